/*
 * Tests JourneyBookDetailActivity against a book whose journeys cover the attachment kinds: video,
 * sound, a web page, and one with no file. The screen fetches the book and its comments on worker
 * threads and draws them. It draws an icon with a play button for each attachment, and a
 * view-detail button that opens the page for each journey that has one. It posts non-empty
 * comments, and saves the book to the local database, then hides the save button for good. An
 * error reply draws nothing and makes a later save fail.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.host.AppTestBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class JourneyBookDetailActivityTest extends AppTestBase {

	/**
	 * The icon payload given to each journey that has an attachment; the plain journey gets an
	 * empty one.
	 */
	private static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

	@Test
	public void showsTheBookTakesACommentSavesItLocallyAndOpensTheWebDetail() {
		String uid = login("walker");
		// Set so the comment posted later can be checked to carry this nickname.
		Constants.NICK_NAME = "walker";
		String video = server.addJourney(uid, "Erhai", "2011-10-01 09:00:00", "By the lake", "lake.3gp", new byte[] { 1 }, ICON);
		String sound = server.addJourney(uid, "Xizhou", "2011-10-02 10:00:00", "Drums", "drums.amr", new byte[] { 2 }, ICON);
		String page = server.addJourney(uid, "Shaxi", "2011-10-03 11:00:00", "Old town", "shaxi.html", "<p>Shaxi</p>".getBytes(), ICON);
		String plain = server.addJourney(uid, "Home", "2011-10-04 12:00:00", "Back", null, null, "");
		// The book takes its journeys in this order, and the attachment and view-detail indexes
		// used later follow it.
		String book = server.addBook(uid, "Walker's Dali", "Dali", "Shaxi", "Dali-Xizhou-Shaxi", "120", "3", "Three towns", "0",
				video, sound, page, plain);
		server.addComment(book, uid, "friend", "Lovely");
		// Deleting the local database makes the save button show and the later save write a new
		// row.
		new File(Constants.DATA_BASE_DIR + "dandan.db").delete();
		Intent intent = new Intent(app, JourneyBookDetailActivity.class).putExtra("book_id", book).putExtra("book_title", "Walker's Dali");
		JourneyBookDetailActivity activity = start(JourneyBookDetailActivity.class, intent);
		waitFor(() -> texts(activity).contains("Lovely"));
		// the detail's and the comments' workers: only the last one is left running
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(JourneyBookDetailActivity.AsyncThread.class::isInstance).count() == 1);
		assertTrue(texts(activity).containsAll(Arrays.asList("Walker's Dali", app.getString(R.string.detail_path) + "Dali-Xizhou-Shaxi",
				app.getString(R.string.detail_destination) + "Shaxi", app.getString(R.string.detail_days) + "3",
				app.getString(R.string.detail_synopsis) + "Three towns", "Erhai", "2011-10-01 09:00:00", "By the lake", "Back", "friend")));

		// three attachments, each an icon with a button on it; the journey without a file has none
		List<View> attachments = views(activity.findViewById(R.id.bookDetailBox), RelativeLayout.class);
		// Attachments are the RelativeLayouts whose first child is an ImageView for the icon;
		// their second child is the button.
		attachments.removeIf(v -> !(((ViewGroup) v).getChildAt(0) instanceof ImageView));
		assertEquals(3, attachments.size());
		for (View attachment : attachments) {
			assertNotNull(((ImageView) ((ViewGroup) attachment).getChildAt(0)).getDrawable());
		}
		((ViewGroup) attachments.get(0)).getChildAt(1).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(DMediaPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getStringExtra("media_url").endsWith("/lake.3gp"));

		// not a micro book: "view detail" opens the web page of the journey it follows
		List<View> viewDetail = views(activity.findViewById(R.id.bookDetailBox), Button.class);
		viewDetail.removeIf(v -> !app.getString(R.string.detail_btn_view_web).equals(((Button) v).getText().toString()));
		// The third view-detail button belongs to the journey with the web page, and opens the web
		// view on it.
		viewDetail.get(2).performClick();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(BookDetailWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("web_url").endsWith("/shaxi.html"));

		EditText input = (EditText) activity.findViewById(R.id.inputComment);
		input.performClick();
		input.setText("Fine road");
		activity.findViewById(R.id.btnSubmitComment).performClick();
		waitFor(() -> texts(activity).contains("Fine road"));
		// The first comment came from the server, so the posted one is at index 1 and carries the
		// nickname set above.
		assertEquals("walker", server.comments(book).get(1).get("nickname"));
		input.setText("");
		// An empty comment shows no dialog and sends nothing, so the server still holds two
		// comments.
		activity.findViewById(R.id.btnSubmitComment).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, server.comments(book).size());

		// the title's quote goes into the SQL as data
		activity.findViewById(R.id.btnSaveBook).performClick();
		assertEquals(app.getString(R.string.local_book_save_success), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.btnSaveBook).getVisibility());
		// Read straight from the database file with a bound id, to check the stored columns apart
		// from the screen.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Constants.DATA_BASE_DIR + "dandan.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor row = db.rawQuery("select title, path, destination, synopsis from journey_book where _id=?", new String[] { book });
		assertTrue(row.moveToFirst());
		assertEquals(Arrays.asList("Walker's Dali", "Dali-Xizhou-Shaxi", "Shaxi", "Three towns"),
				Arrays.asList(row.getString(0), row.getString(1), row.getString(2), row.getString(3)));
		row.close();
		db.close();
		// A new screen for a book that is already saved keeps the save button hidden.
		JourneyBookDetailActivity again = start(JourneyBookDetailActivity.class, intent);
		assertEquals(View.GONE, again.findViewById(R.id.btnSaveBook).getVisibility());
	}

	@Test
	public void anErrorReplyDrawsNothingAndLeavesNothingToSave() {
		// An id the server does not know gets an error reply, which the filter shows as a toast.
		Intent intent = new Intent(app, JourneyBookDetailActivity.class).putExtra("book_id", "999999");
		JourneyBookDetailActivity activity = start(JourneyBookDetailActivity.class, intent);
		waitFor(() -> "No such journey book".equals(ShadowToast.getTextOfLatestToast()));
		// Nothing drawn in the detail box means there is no book for save to store.
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.bookDetailBox)).getChildCount());
		activity.findViewById(R.id.btnSaveBook).performClick();
		assertEquals(app.getString(R.string.local_book_save_failed), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Depth-first and in child order, with the root included when it matches, so indexes follow
	 * the on-screen layout order.
	 */
	static List<View> views(View root, Class<?> type) {
		List<View> found = new ArrayList<View>();
		if (type.isInstance(root)) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	private static List<String> texts(JourneyBookDetailActivity activity) {
		List<String> texts = new ArrayList<String>();
		for (View v : views(activity.getWindow().getDecorView(), TextView.class)) {
			// EditText is a TextView too, so it is left out and typed input is not mistaken for
			// shown text.
			if (!(v instanceof EditText)) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}
}
