/*
 * Checks the own-books screen: paging, opening a book's detail, refusing to edit a web book,
 * deleting a book, and editing a book's journeys through MyJourneyActivity. Each test seeds the
 * fake server through `server`, starts the screen, and polls with `waitFor` until background loads
 * reach the list adapter. The edit flow then goes from the save dialog to the share dialog, and
 * the server's stored book must keep its id while its journey list grows. The second test holds a
 * request unanswered so that cancelling the progress dialog is the only way out.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.custom.CustomDialogSaveBook;
import com.pelraria.dd.ui.custom.ShareBookDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MyJourneyBookActivityTest extends AppTestBase {

	@Test
	public void pagesDeletesOpensAndEditsOwnBooks() {
		// Every seeded journey and book belongs to this logged-in user id, so they all show on the
		// user's own list.
		String uid = login("author");
		String[] j = new String[3];
		for (int i = 0; i < 3; i++) {
			// The dates run 2011-10-01 to 2011-10-03, so the three journeys have distinct, ordered
			// times.
			j[i] = server.addJourney(uid, "Town " + i, "2011-10-0" + (i + 1) + " 09:00:00", "Walk " + i, null, null, "");
		}
		// The one book flagged "0" is made first, so it is the oldest and lands on the second
		// page; it holds all three journeys.
		server.addBook(uid, "Web book", "Town 0", "Town 2", "Town 0-Town 2", "50", "3", "From the site", "0", j);
		// Ten books flagged "1", each with journeys j[0] and j[2]; the mileage is i*10, so "Book
		// 10" carries 100, which the save dialog shows later.
		for (int i = 1; i < 11; i++) {
			server.addBook(uid, "Book " + i, "Town 0", "Town 2", "Town 0-Town 2", "" + i * 10, "3", "Notes " + i, "1",
					j[0], j[2]);
		}
		MyJourneyBookActivity act = start(MyJourneyBookActivity.class, null);
		ListView list = act.findViewById(R.id.myBookList);
		// The first page is ten books, newest first, plus a trailing "more" row, giving 11 rows
		// with "Book 10" on top.
		waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals("Book 10", MyJourneyActivityTest.text(row(list, 0), R.id.labelMyBookTitle));
		((ViewGroup) row(list, 10)).getChildAt(0).performClick();
		// The next page adds the web book plus a new trailing row, so 11 rows become 12 and the
		// web book sits at position 10.
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals("Web book", MyJourneyActivityTest.text(row(list, 10), R.id.labelMyBookTitle));

		// A row opens the detail; a web book can't be edited.
		row(list, 1).performClick();
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(JourneyBookDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The server list runs oldest first: index 0 is the web book and indices 1 to 10 are Books
		// 1 to 10, so get(9) is Book 9, which is list row 1.
		assertEquals(server.books(uid).get(9).get("id"), detail.getStringExtra("book_id"));
		assertEquals("Book 9", MyJourneyActivityTest.text(start(JourneyBookDetailActivity.class, detail).getWindow()
				.getDecorView(), R.id.labelBookTitle));
		// A web book only raises a toast; no edit screen may start.
		row(list, 10).findViewById(R.id.btnEditMyBook).performClick();
		assertEquals(act.getString(R.string.local_book_edit_web), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Delete "Book 9": the row goes once the server agrees.
		row(list, 1).findViewById(R.id.btnDeleteMyBook).performClick();
		// Deleting the row takes the count from 12 to 11, and the server then keeps 10 of its 11
		// books.
		waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals(act.getString(R.string.delete_my_book_success), ShadowToast.getTextOfLatestToast());
		assertEquals(10, server.books(uid).size());
		assertEquals("Book 8", MyJourneyActivityTest.text(row(list, 1), R.id.labelMyBookTitle));
		// The page loads and the delete must not leave their AsyncThread workers running; exactly
		// one may still be alive.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(MyJourneyBookActivity.AsyncThread.class::isInstance).count() == 1);

		// Edit "Book 10": its journeys come ticked; add the middle one and save under the same book.
		String bookId = server.books(uid).get(9).get("id");
		row(list, 0).findViewById(R.id.btnEditMyBook).performClick();
		MyJourneyActivity edit = (MyJourneyActivity) startNext();
		ListView journeys = edit.findViewById(R.id.myJourneyList);
		// Three journeys plus one extra row give 4 rows; the book's two journeys must come ticked
		// once loading has finished.
		waitFor(() -> journeys.getAdapter().getCount() == 4 && box(journeys, 0).isChecked());
		assertTrue(box(journeys, 2).isChecked());
		assertFalse(box(journeys, 1).isChecked());
		ProgressDialog loading = ReflectionHelpers.getField(edit, "loading");
		assertEquals(edit.getString(R.string.dlg_loading), shadowOf(loading).getMessage());
		box(journeys, 1).setChecked(true);
		edit.findViewById(R.id.btnSaveBook).performClick();
		CustomDialogSaveBook dialog = (CustomDialogSaveBook) ShadowDialog.getLatestDialog();
		// The save dialog is prefilled from the edited book: mileage 100 (10 * 10) and its notes.
		assertEquals("100", ((EditText) dialog.findViewById(R.id.inputSaveMileage)).getText().toString());
		assertEquals("Notes 10", ((EditText) dialog.findViewById(R.id.inputSaveContent)).getText().toString());
		dialog.findViewById(R.id.btnSaveConfirm).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareBookDialog);
		List<Map<String, String>> books = server.books(uid);
		assertEquals(10, books.size());
		assertEquals(bookId, books.get(9).get("id"));
		// The saved id list is in journey order, with the newly ticked middle journey between the
		// two it already had.
		assertEquals(j[0] + "," + j[1] + "," + j[2], books.get(9).get("idlist"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnShareCancel).performClick();
	}

	@Test
	public void cancellingTheDialogAbortsALoadTheServerDoesNotAnswer() throws Exception {
		login("waiter");
		// The socket from silentPortal takes the request and never replies, so the load can only
		// end through the dialog.
		try (ServerSocket silent = silentPortal()) {
			MyJourneyBookActivity act = start(MyJourneyBookActivity.class, null);
			Socket held = awaitRequest(silent);
			ShadowDialog.getLatestDialog().cancel();
			// Cancelling must stop the load and show the caution view with the network error,
			// rather than leave the screen waiting.
			waitFor(() -> act.findViewById(R.id.dandanCaution).getVisibility() == View.VISIBLE);
			assertTrue(((TextView) act.findViewById(R.id.labelDDCaution)).getText().toString()
					.startsWith(act.getString(R.string.error_net_ioexception)));
			held.close();
		}
	}

	/**
	 * Delegates to MyJourneyActivityTest.row so both list screens build their rows the same way.
	 */
	private static View row(ListView list, int position) {
		return MyJourneyActivityTest.row(list, position);
	}

	private static CheckBox box(ListView list, int position) {
		return row(list, position).findViewById(R.id.cboxTidyBook);
	}
}
