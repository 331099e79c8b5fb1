/*
 * Drives the public book search: the first load by the saved city, paging with the "more" row, the
 * search fields, refresh, errors, and a load that gets no reply. Each test seeds the fake server,
 * starts the screen and polls the list adapter. Rows are built fresh from the adapter, so the
 * checks do not depend on what is laid out on screen. City names carry digit suffixes, so they do
 * not match books that other tests leave on the server.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelraria.dd.host.AppTestBase;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchJourneyBookActivityTest extends AppTestBase {

	/**
	 * Set by each test; the helpers below read their views from it.
	 */
	private SearchJourneyBookActivity activity;

	@Test
	public void searchesByCityAndFieldsPagesRefreshesAndOpensABook() {
		String uid = login("searcher");
		for (int i = 1; i <= 12; i++) {
			// Twelve books ending in Turpan5 plus one from Hami5 make 13 that match the saved
			// city; the Harbin5 book matches neither end.
			server.addBook(uid, "Grapes " + i, "Urumqi", "Turpan5", "Urumqi-Turpan5", "180", "2", "", "1");
		}
		String hami = server.addBook(uid, "From Hami", "Hami5", "Turpan5", "Hami5-Turpan5", "400", "3", "", "1");
		server.addBook(uid, "Elsewhere", "Harbin5", "Mohe5", "Harbin5-Mohe5", "900", "5", "", "1");
		prefs().edit().putString("location_city", "Turpan5").commit();
		activity = start(SearchJourneyBookActivity.class, null);
		// The first page shows 10 of the 13 books plus the "more" row, newest first, so "From
		// Hami" comes first.
		waitFor(() -> rows() == 11);
		assertEquals("From Hami", title(0));
		assertEquals("Hami5-Turpan5", ((TextView) row(0).findViewById(R.id.bookListItemPath)).getText().toString());
		assertEquals(app.getString(R.string.btn_more_list_item), ((TextView) ((ViewGroup) row(10)).getChildAt(0)).getText().toString());

		// "more" asks for page 1: the three oldest books follow, then an empty placeholder row
		((ViewGroup) row(10)).getChildAt(0).performClick();
		// Page 1 holds the remaining 3 books; with the trailing row that gives 10 + 3 + 1 = 14,
		// and the oldest book sits at position 12.
		waitFor(() -> rows() == 14);
		assertEquals("Grapes 1", title(12));
		assertEquals(0, ((ViewGroup) row(13)).getChildCount());

		// Tapping the key field opens the box of extra search fields.
		activity.findViewById(R.id.searchKeyInput).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.searchParamsBox).getVisibility());
		type(R.id.searchKeyInput, "Turpan5");
		type(R.id.searchOriginArea, "Hami5");
		type(R.id.searchJourneyMileage, "400");
		type(R.id.searchJourneyDays, "3");
		activity.findViewById(R.id.searchBtn).performClick();
		list().layout(0, 0, 320, list().getBottom() + 1); // the layout pass that follows the click
		// Only "From Hami" matches all four fields, giving one book row plus one trailing row.
		waitFor(() -> rows() == 2);
		assertEquals(View.GONE, activity.findViewById(R.id.searchParamsBox).getVisibility());
		row(0).performClick();
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(JourneyBookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(hami, detail.getStringExtra("book_id"));
		assertEquals("From Hami", detail.getStringExtra("book_title"));

		// The other fields keep their values, so only the key changes and nothing matches.
		type(R.id.searchKeyInput, "Atlantis5");
		activity.findViewById(R.id.searchBtn).performClick();
		waitFor(() -> activity.findViewById(R.id.dandanCaution).getVisibility() == View.VISIBLE);
		// With no results the list is hidden and the caution view shows the no-data message.
		assertEquals(View.GONE, list().getVisibility());
		assertTrue(((TextView) activity.findViewById(R.id.labelDDCaution)).getText().toString()
				.endsWith(app.getString(R.string.error_dd_no_search_data)));

		activity.findViewById(R.id.btnRefresh).performClick();
		// Refresh reloads by the saved city and brings back the first page with the list visible.
		waitFor(() -> list().getVisibility() == View.VISIBLE && rows() == 11);
		assertEquals(View.GONE, activity.findViewById(R.id.dandanCaution).getVisibility());

		// "more" after a refresh goes on with the city's books, not with the last user search
		((ViewGroup) row(10)).getChildAt(0).performClick();
		waitFor(() -> rows() == 14);
		assertEquals("Grapes 1", title(12));
	}

	@Test
	public void anErrorReplyToMoreLeavesTheRowsAndAFullLastPageEndsTheList() {
		String uid = login("pager");
		for (int i = 1; i <= 10; i++) {
			// i % 2 + 1 alternates 2 and 1, so no book lasts 9 days.
			server.addBook(uid, "Loop " + i, "Dali6", "Lijiang6", "Dali6-Lijiang6", "200", "" + (i % 2 + 1), "", "1");
		}
		activity = start(SearchJourneyBookActivity.class, null);
		// No city is saved here, so the first load may end with rows or with the caution view;
		// either way it has to finish before searching.
		waitFor(() -> rows() > 0 || activity.findViewById(R.id.dandanCaution).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.searchKeyInput).performClick();
		type(R.id.searchKeyInput, "Lijiang6");
		activity.findViewById(R.id.searchBtn).performClick();
		// Ten matches fill the first page exactly, so a "more" row is still added, giving 11.
		waitFor(() -> rows() == 11 && title(0).equals("Loop 10"));

		// "more" reads the fields again: nothing matches, the server answers 604
		type(R.id.searchJourneyDays, "9");
		((ViewGroup) row(10)).getChildAt(0).performClick();
		waitFor(() -> "No journey books found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A failed "more" leaves the rows already shown in place and does not switch to the
		// caution view.
		assertEquals(11, rows());
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.dandanCaution).getVisibility());

		// page 1 of exactly ten books is empty: the "more" row turns into an empty row
		type(R.id.searchJourneyDays, "");
		((ViewGroup) row(10)).getChildAt(0).performClick();
		// The row at position 10 stays, but empty, so the count is still 11.
		waitFor(() -> ((ViewGroup) row(10)).getChildCount() == 0);
		assertEquals(11, rows());
	}

	@Test
	public void cancellingTheDialogAbortsASearchTheServerDoesNotAnswer() throws Exception {
		try (ServerSocket silent = silentPortal()) {
			activity = start(SearchJourneyBookActivity.class, null);
			// The socket from silentPortal takes the request and never replies, so the load can
			// only end through the dialog.
			Socket held = awaitRequest(silent);
			ShadowDialog.getLatestDialog().cancel();
			waitFor(() -> activity.findViewById(R.id.dandanCaution).getVisibility() == View.VISIBLE);
			assertEquals(app.getString(R.string.error_net_ioexception), ShadowToast.getTextOfLatestToast());
			held.close();
		}
	}

	@Test
	public void leavingTheScreenWhileItLoadsClosesTheDialog() throws Exception {
		try (ServerSocket silent = silentPortal()) {
			// setup() runs create, start and resume, so the load and its progress dialog begin at
			// once.
			ActivityController<SearchJourneyBookActivity> screen = Robolectric.buildActivity(SearchJourneyBookActivity.class).setup();
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			// Tearing the screen down mid-load must dismiss the progress dialog.
			screen.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.hotJourneyBook);
	}

	private int rows() {
		return list().getAdapter().getCount();
	}

	/**
	 * Each call builds a new view from the adapter; clicks on it run the adapter's listeners
	 * without a layout pass.
	 */
	private View row(int position) {
		ListAdapter adapter = list().getAdapter();
		return adapter.getView(position, null, list());
	}

	private String title(int position) {
		return ((TextView) row(position).findViewById(R.id.bookListItemTitle)).getText().toString();
	}
}
