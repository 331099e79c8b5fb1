/*
 * Checks the journey-book save dialog in two ways. First, empty fields are reported one at a time
 * in form order. Second, a save cancelled while its request is pending shows save_book_failed and
 * opens no ShareBookDialog, and no new AsyncThread remains once the dialog is dismissed. show
 * builds the one-journey book both tests save.
 */
package com.pelraria.dd.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import com.pelraria.dd.frame.msg.model.Journey;
import com.pelraria.dd.frame.msg.model.JourneyBook;
import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.MyJourneyActivity;
import com.pelraria.dd.ui.R;

import java.net.ServerSocket;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CustomDialogSaveBookTest extends AppTestBase {

	@Test
	public void asksForTheFirstEmptyFieldInFormOrder() {
		login("checker");
		MyJourneyActivity act = start(MyJourneyActivity.class, null);
		CustomDialogSaveBook dialog = show(act);
		int[] fields = { R.id.inputSaveOrigin, R.id.inputSaveTarget, R.id.inputSaveDays, R.id.inputSaveMileage,
				R.id.inputSaveSummarize, R.id.inputSaveContent };
		int[] toasts = { R.string.save_book_origin_empty, R.string.save_book_target_empty,
				R.string.save_book_days_empty, R.string.save_book_mileage_empty, R.string.save_book_sumerize_empty,
				R.string.save_book_content_empty };
		// All six fields are emptied first, so the first click reports the origin.
		for (int field : fields) {
			((EditText) dialog.findViewById(field)).setText("");
		}
		// Each pass clicks confirm, expects the toast for field i, then fills field i with "1".
		// For example, the third click, with origin and target filled, reports
		// save_book_days_empty.
		for (int i = 0; i < fields.length; i++) {
			dialog.findViewById(R.id.btnSaveConfirm).performClick();
			assertEquals(act.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			((EditText) dialog.findViewById(fields[i])).setText("1");
		}
		dialog.dismiss();
	}

	private static CustomDialogSaveBook show(Activity act) {
		Journey journey = new Journey();
		journey.setWayto("Xian");
		journey.setWaydate("2011-11-01 08:00:00");
		JourneyBook book = new JourneyBook();
		book.getJourneyList().add(journey);
		CustomDialogSaveBook dialog = new CustomDialogSaveBook(act);
		dialog.setJourneyBook(book);
		dialog.show();
		return dialog;
	}

	@Test
	public void cancelAbortsTheSaveAndNoShareFollowsAndDismissEndsTheWorkers() throws Exception {
		login("canceller");
		// Threads alive before the test are remembered so that the final wait looks only at
		// AsyncThreads started after this point.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		CustomDialogSaveBook dialog = show(start(Activity.class, null));
		((EditText) dialog.findViewById(R.id.inputSaveMileage)).setText("300");
		((EditText) dialog.findViewById(R.id.inputSaveContent)).setText("Autumn trip");
		try (ServerSocket silent = silentPortal()) {
			dialog.findViewById(R.id.btnSaveConfirm).performClick();
			// The newest dialog is cancelled only after the request has reached the socket, so the
			// cancel lands on a save still in progress.
			awaitRequest(silent);
			ShadowDialog.getLatestDialog().cancel();
			waitFor(() -> dialog.getContext().getString(R.string.save_book_failed).equals(ShadowToast.getTextOfLatestToast()));
		}
		// The cancelled save must not go on to open the share dialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ShareBookDialog);
		dialog.dismiss();
		// Dismissing the dialog must end its worker threads; the wait ends once none started
		// during this test is left.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t instanceof CustomDialogSaveBook.AsyncThread && !before.contains(t)));
	}
}
