/*
 * Tests MyJourneyActivity against the fake server. Journeys load newest first, ten at a time,
 * below a footer row that fetches the next page. The newest journey's icon comes from a local
 * cache file and its play button opens the player. Selected journeys are tidied into a book whose
 * dialog fields and saved server record are checked. row and text read views straight from the
 * list adapter, and field reads the save dialog's inputs. The second test lays out the list while
 * a reload is pending.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.custom.CustomDialogSaveBook;
import com.pelraria.dd.ui.custom.ShareBookDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyJourneyActivityTest extends AppTestBase {

	@Test
	public void pagesJourneysAndTidiesThemIntoABook() {
		String uid = login("tidier");
		String pic = Utils.getBASE64OfImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		String[] ids = new String[21];
		// Place i is dated 2011-11-(i+1), so Place 20 is the newest; only that one has a video and
		// a picture.
		for (int i = 0; i < 21; i++) {
			ids[i] = server.addJourney(uid, "Place " + i, String.format("2011-11-%02d 08:00:00", i + 1), "Day " + i,
					i == 20 ? "trip.3gp" : null, new byte[] { 1, 2 }, i == 20 ? pic : "");
		}
		MyJourneyActivity act = start(MyJourneyActivity.class, null);
		ListView list = act.findViewById(R.id.myJourneyList);
		// Newest first, ten a page; "more" asks for page 1, then page 2.
		for (int shown : new int[] { 10, 20, 21 }) {
			// The adapter count is the journeys shown plus the footer row. After the first page,
			// 10 + 1 = 11, and row 9 holds Place 11, the oldest shown.
			waitFor(() -> list.getAdapter().getCount() == shown + 1);
			assertEquals("Place " + (21 - shown), text(row(list, shown - 1), R.id.labelCity));
			ViewGroup last = (ViewGroup) row(list, shown);
			// While pages remain, the footer's child asks for the next page. With all 21 shown,
			// the footer is empty.
			if (shown < 21) {
				last.getChildAt(0).performClick();
			} else {
				assertEquals(0, last.getChildCount());
			}
		}
		// Waits until exactly one MyJourneyActivity.AsyncThread is alive before checking the
		// icons.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(MyJourneyActivity.AsyncThread.class::isInstance).count() == 1);

		// The newest journey's icon comes from the cache; its play button opens the player.
		assertTrue(new File(Constants.LOCAL_TEMP_DIR + uid + "_" + ids[20] + ".jpg").exists());
		View first = row(list, 0);
		ImageView icon = first.findViewById(R.id.imgAttachement);
		// The row first shows the icon_novideo placeholder. Once the cached picture loads, the
		// drawable no longer comes from a resource (id -1) and is a BitmapDrawable.
		assertEquals(R.drawable.icon_novideo, shadowOf(icon.getDrawable()).getCreatedFromResId());
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == -1);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		first.findViewById(R.id.btnPlay).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(DMediaPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getStringExtra("media_url").startsWith(server.url() + "/files/"));

		// Tidy: pick three journeys out of time order, then save them as a book.
		act.findViewById(R.id.btnTidyUp).performClick();
		// Newest first puts Place 20 - p at position p, so 0, 14 and 5 pick Place 20, Place 6 and
		// Place 15.
		for (int position : new int[] { 0, 14, 5 }) {
			((CheckBox) row(list, position).findViewById(R.id.cboxTidyBook)).setChecked(true);
		}
		act.findViewById(R.id.btnSaveBook).performClick();
		CustomDialogSaveBook dialog = (CustomDialogSaveBook) ShadowDialog.getLatestDialog();
		// Origin and target are the earliest and latest picks. Days count both ends: Place 6 is on
		// the 7th and Place 20 on the 21st, so 21 - 7 + 1 = 15.
		assertEquals("Place 6", field(dialog, R.id.inputSaveOrigin));
		assertEquals("Place 20", field(dialog, R.id.inputSaveTarget));
		assertEquals("15", field(dialog, R.id.inputSaveDays));
		assertEquals(act.getString(R.string.save_book_from) + "Place 6" + act.getString(R.string.save_book_to)
				+ "Place 20" + 15 + act.getString(R.string.save_book_day_count), field(dialog, R.id.inputSaveSummarize));
		((EditText) dialog.findViewById(R.id.inputSaveMileage)).setText("300");
		((EditText) dialog.findViewById(R.id.inputSaveContent)).setText("Autumn trip");
		dialog.findViewById(R.id.btnSaveConfirm).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareBookDialog);
		assertEquals(act.getString(R.string.save_book_success), ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> books = server.books(uid);
		assertEquals(1, books.size());
		// The book keeps its journeys in time order, not click order: ids are comma-joined and
		// places are dash-joined.
		assertEquals(ids[6] + "," + ids[15] + "," + ids[20], books.get(0).get("idlist"));
		assertEquals("Place 6-Place 15-Place 20", books.get(0).get("wayto"));
		ShareBookDialog share = (ShareBookDialog) ShadowDialog.getLatestDialog();
		assertEquals(server.url() + "/book/" + books.get(0).get("id"), share.getFeedUrl());
		share.findViewById(R.id.btnShareCancel).performClick();
	}

	@Test
	public void returningToTheListLaysItOutBeforeTheReply() {
		// One journey means two adapter rows, the journey plus the footer.
		server.addJourney(login("returner"), "Place", "2011-11-01 08:00:00", "Day", null, null, "");
		ActivityController<MyJourneyActivity> screen = Robolectric.buildActivity(MyJourneyActivity.class).setup();
		ListView list = screen.get().findViewById(R.id.myJourneyList);
		waitFor(() -> list.getAdapter().getCount() == 2);
		screen.pause().resume();
		// Growing the list by one pixel forces a layout pass while the reload's reply is still
		// pending. The list must still end with its two rows.
		list.layout(0, 0, 320, list.getBottom() + 1); // a layout pass before the reply
		waitFor(() -> list.getAdapter().getCount() == 2);
		screen.pause().stop().destroy();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String field(CustomDialogSaveBook dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}
}
