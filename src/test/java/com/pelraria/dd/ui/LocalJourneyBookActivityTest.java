/*
 * Exercises LocalJourneyBookActivity under Robolectric against a real SQLite file named dandan.db
 * in Constants.DATA_BASE_DIR. Tests seed journey_book rows through the app's DatabaseService,
 * close it, then start the screen and read its rows back through the list adapter. The @Before
 * step deletes that file so every test begins with no saved books. assertCaution checks the shared
 * end state: the list is gone and the caution label shows the given string. The last test swaps
 * the database folder for a plain file, so the reload on resume has to fail.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.frame.engine.db.DatabaseService;
import com.pelraria.dd.host.AppTestBase;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LocalJourneyBookActivityTest extends AppTestBase {

	private LocalJourneyBookActivity activity;

	@Before
	public void noSavedBooks() {
		// Removing the file before each test keeps rows seeded by one test out of the next;
		// deleting a file that is not there just returns false.
		new File(Constants.DATA_BASE_DIR + "dandan.db").delete();
	}

	@Test
	public void listsSavedBooksNewestFirstOpensAndDeletesThem() {
		// Seeding goes through the app's own helper, so the rows land in the tables it creates.
		// The helper is closed before the activity starts, so the activity opens the file on its
		// own.
		DatabaseService helper = new DatabaseService(app, "dandan.db", null, 1);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Book 9 is saved a day after book 7, so newest-first puts book 9 at position 0 and book 7
		// at position 1.
		db.insert("journey_book", null, book(7, "Old road", "Xi'an-Lanzhou", "2011-11-01 10:00:00"));
		db.insert("journey_book", null, book(9, "New road", "Lanzhou-Xining", "2011-11-02 10:00:00"));
		helper.close();
		activity = start(LocalJourneyBookActivity.class, null);
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("New road", text(0, R.id.localBookListItemTitle));
		assertEquals("Lanzhou-Xining", text(0, R.id.localBookListItemPath));
		assertEquals("Old road", text(1, R.id.localBookListItemTitle));

		// Clicking the newest row starts the detail screen, with the row's _id passed as the
		// string "9" and its title beside it.
		row(0).performClick();
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(JourneyBookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("9", detail.getStringExtra("book_id"));
		assertEquals("New road", detail.getStringExtra("book_title"));

		// Deleting a row reloads the list to one row. Deleting that last row leaves no books, and
		// the caution replaces the list.
		row(0).findViewById(R.id.btnDeleteLocalBook).performClick();
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Old road", text(0, R.id.localBookListItemTitle));
		row(0).findViewById(R.id.btnDeleteLocalBook).performClick();
		assertCaution(R.string.error_dd_no_local_book);
	}

	@Test
	public void cautionsWhenNothingIsSavedOrThereIsNoCard() {
		activity = start(LocalJourneyBookActivity.class, null);
		assertCaution(R.string.error_dd_no_local_book);
		// With the card reported as removed, a fresh start shows the no-card caution instead of
		// the no-book one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity = start(LocalJourneyBookActivity.class, null);
		assertCaution(R.string.error_dd_no_sd_card);
	}

	@Test
	public void theCardGoneAfterAPauseLeavesNoRowsOfTheClosedCursor() throws Exception {
		DatabaseService helper = new DatabaseService(app, "dandan.db", null, 1);
		helper.getWritableDatabase().insert("journey_book", null, book(7, "Old road", "Xi'an-Lanzhou", "2011-11-01 10:00:00"));
		helper.close();
		// A controller is used so the test can pause and resume the same activity by hand.
		ActivityController<LocalJourneyBookActivity> screen = Robolectric.buildActivity(LocalJourneyBookActivity.class).setup();
		activity = screen.get();
		// Pausing first lets the removal below happen while the screen is in the background, as
		// when a card is pulled out.
		screen.pause();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		File dir = new File(Constants.DATA_BASE_DIR);
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
		try {
			dir.createNewFile(); // the folder can't be made again
			// On resume the reload cannot open the database. The screen must toast the failure,
			// show the no-card caution and list no rows from the cursor it had before the pause.
			screen.resume();
			assertEquals(app.getString(R.string.local_book_load_failed), ShadowToast.getTextOfLatestToast());
			assertCaution(R.string.error_dd_no_sd_card);
			assertEquals(0, list().getAdapter().getCount());
		} finally {
			// The activity is torn down first, then the plain file is removed and the real folder
			// made again so later tests find it.
			screen.pause().stop().destroy();
			dir.delete();
			dir.mkdirs();
		}
	}

	private void assertCaution(int text) {
		assertEquals(View.GONE, list().getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dandanCaution).getVisibility());
		assertEquals(app.getString(text), ((TextView) activity.findViewById(R.id.labelDDCaution)).getText().toString());
	}

	/**
	 * Uses the same time for createTime and s_time, so either column gives the same order.
	 */
	private static ContentValues book(int id, String title, String path, String savedAt) {
		ContentValues row = new ContentValues();
		row.put("_id", id);
		row.put("title", title);
		row.put("nickName", "walker");
		row.put("path", path);
		row.put("destination", "");
		row.put("createTime", savedAt);
		row.put("s_time", savedAt);
		return row;
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.localJourneyList);
	}

	/**
	 * Asks the adapter for a new view with no recycled one, so clicks on it run the listeners the
	 * adapter binds.
	 */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}
}
