/*
 * Covers the journey recording form: the checks that run before saving, attaching each kind of
 * media, editing an existing journey, and failed or cancelled network work. An attachment is
 * chosen by starting the camera or one of the recording and picking screens, feeding its result
 * back, and letting the upload run to its toast. Saving then posts the form, and the fake server
 * must store the uploaded file bytes unchanged under the journey's fileid. `save` and `upload`
 * poll toasts, because both steps run on background threads that post back to the main looper.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.custom.SelectTimeDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RecordJourneyActivityTest extends AppTestBase {

	@Test
	public void checksTheFormThenSavesAJourneyWithEachAttachment() throws Exception {
		String uid = login("recorder");
		RecordJourneyActivity act = start(RecordJourneyActivity.class, null);
		EditText city = act.findViewById(R.id.recordArea), time = act.findViewById(R.id.recordTime),
				content = act.findViewById(R.id.uploadJourneyInput);
		// The checks run in a fixed order, each with its own toast: place, then time, then empty
		// content, then content that is too long.
		save(act, R.string.save_journey_empty_place);
		city.setText("Hangzhou");
		save(act, R.string.save_journey_empty_time);
		long now = SystemClock.uptimeMillis();
		// A touch-down on the time field opens SelectTimeDialog; confirming it fills the field as
		// yyyy-MM-dd HH:mm:ss.
		time.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Dialog timeDialog = ShadowDialog.getLatestDialog();
		assertTrue(timeDialog instanceof SelectTimeDialog && timeDialog.isShowing());
		timeDialog.findViewById(R.id.btnSelectTimeConfirm).performClick();
		assertTrue(time.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		save(act, R.string.save_journey_empty_content);
		// new char[141] is filled with '\0', so the replace gives 141 'x' characters, enough to
		// trigger the too-long toast.
		content.setText(new String(new char[141]).replace('\0', 'x'));
		save(act, R.string.save_journey_content_too_long);

		// The camera's bitmap, then a video, a sound and a local picture as their screens return them.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		File video = write("trip.3gp", new byte[] { 0, 0, 0, 20, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 0, 0,
				'3', 'g', 'p', '4' });
		File sound = write("trip.amr", "#!AMR\n|||||||||||||||||||||||||".getBytes("ISO-8859-1"));
		File picture = write("trip.png", Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="));
		// results, buttons, screens and files line up by index: camera, video, audio, then a local
		// picture.
		Intent[] results = { new Intent().putExtra("data", photo), new Intent().putExtra("data", video.getPath()),
				new Intent().putExtra("data", sound.getPath()),
				new Intent().putExtra("data", picture.getPath()).putExtra("data_type", "type_image")
						.putExtra("data_icon", Utils.getBASE64OfImage(BitmapFactory.decodeFile(picture.getPath()))) };
		int[] buttons = { R.id.uploadCamera, R.id.uploadVideo, R.id.uploadAudio, R.id.uploadSelectRes };
		String[] screens = { null, RecordVideoActivity.class.getName(), RecordAudioActivity.class.getName(),
				AttachmentCategoryActivity.class.getName() };
		byte[][] files = { jpeg.toByteArray(), Files.readAllBytes(video.toPath()), Files.readAllBytes(sound.toPath()),
				Files.readAllBytes(picture.toPath()) };
		for (int i = 0; i < buttons.length; i++) {
			act.findViewById(buttons[i]).performClick();
			Intent asked = shadowOf(app).getNextStartedActivity();
			// The camera is reached by its capture action; the other three are the app's own
			// screens, named by class.
			if (screens[i] == null) {
				assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
			} else {
				assertEquals(screens[i], asked.getComponent().getClassName());
			}
			shadowOf(act).receiveResult(asked, Activity.RESULT_OK, results[i]);
			List<String> progress = upload();
			// The upload dialog's last message must end at 100.0%.
			assertTrue(progress.get(progress.size() - 1).endsWith("100.0%"));

			city.setText("Place " + i);
			time.setText("2011-11-2" + i + " 10:00:00");
			content.setText("Journey " + i);
			save(act, R.string.save_journey_success);
			List<Map<String, String>> saved = server.journeys(uid);
			Map<String, String> journey = saved.get(saved.size() - 1);
			// Each pass adds one journey, so after attachment i the server holds i + 1.
			assertEquals(i + 1, saved.size());
			assertEquals("Place " + i, journey.get("wayto"));
			assertEquals("2011-11-2" + i + " 10:00:00", journey.get("waydate"));
			assertEquals("Journey " + i, journey.get("contents"));
			// The stored file must equal the source bytes exactly, for every kind of attachment.
			assertArrayEquals(files[i], server.fileBytes(journey.get("fileid")));
			assertFalse(journey.get("pic").isEmpty());
			// A successful save clears all three fields, ready for the next pass.
			assertEquals("", city.getText().toString() + time.getText() + content.getText());
		}
		// As on the book list, the recording screen must not leave its AsynchThread workers
		// running; only one may remain.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(RecordJourneyActivity.AsynchThread.class::isInstance).count() == 1);
	}

	@Test
	public void editsAJourneyOpenedFromMyJourneys() {
		String uid = login("editor");
		String icon = Utils.getBASE64OfImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		// The journey carries a one-byte sound file and an icon; the test checks that both survive
		// the edit unchanged.
		String id = server.addJourney(uid, "Suzhou", "2011-11-20 09:30:00", "Gardens", "garden.amr", new byte[] { 7 }, icon);
		String fileid = server.journeys(uid).get(0).get("fileid");
		MyJourneyActivity list = start(MyJourneyActivity.class, null);
		ListView rows = list.findViewById(R.id.myJourneyList);
		// One journey plus the list's extra row gives 2 rows.
		waitFor(() -> rows.getAdapter().getCount() == 2);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btnEditMyJourney).performClick();
		RecordJourneyActivity act = (RecordJourneyActivity) startNext();
		EditText content = act.findViewById(R.id.uploadJourneyInput);
		assertEquals("Suzhou", ((EditText) act.findViewById(R.id.recordArea)).getText().toString());
		assertEquals("2011-11-20 09:30:00", ((EditText) act.findViewById(R.id.recordTime)).getText().toString());
		assertEquals("Gardens", content.getText().toString());
		// -1 means the preview was not built from a drawable resource, so it comes from the
		// journey's own icon; compare the icon_photo fallback in the failed-upload test.
		assertEquals(-1, shadowOf(((ImageView) act.findViewById(R.id.recordMediaView)).getDrawable()).getCreatedFromResId());
		content.setText("Gardens and canals");
		save(act, R.string.save_journey_success);
		assertTrue(act.isFinishing());
		Map<String, String> journey = server.journeys(uid).get(0);
		assertEquals(1, server.journeys(uid).size());
		assertEquals(id, journey.get("id"));
		assertEquals("Gardens and canals", journey.get("contents"));
		// Editing only the text keeps the journey's id, file and icon, and updates its single
		// record in place.
		assertEquals(fileid, journey.get("fileid"));
		assertEquals(icon, journey.get("pic"));
	}

	@Test
	public void cancellingTheDialogAbortsASaveTheServerDoesNotAnswer() throws Exception {
		login("hurried");
		try (ServerSocket silent = silentPortal()) {
			RecordJourneyActivity act = start(RecordJourneyActivity.class, null);
			EditText city = act.findViewById(R.id.recordArea);
			city.setText("Ningbo");
			((EditText) act.findViewById(R.id.recordTime)).setText("2011-11-30 10:00:00");
			((EditText) act.findViewById(R.id.uploadJourneyInput)).setText("Harbour");
			act.findViewById(R.id.btnSaveJourney).performClick();
			Socket held = awaitRequest(silent);
			ShadowDialog.getLatestDialog().cancel();
			waitFor(() -> act.getString(R.string.error_net_ioexception).equals(ShadowToast.getTextOfLatestToast()));
			// After a cancelled save the form keeps what was typed.
			assertEquals("Ningbo", city.getText().toString());
			held.close();
		}
	}

	@Test
	public void aPhotoThatCannotBeWrittenIsReportedAsAFailedUpload() {
		RecordJourneyActivity act = start(RecordJourneyActivity.class, null);
		// Moving the media folder aside makes writing the camera bitmap fail; the nanoTime suffix
		// keeps the temporary name from clashing.
		File dir = new File(Constants.MEDIA_PATH), away = new File(Constants.MEDIA_DIR, "away" + System.nanoTime());
		assertTrue(dir.renameTo(away));
		try {
			act.findViewById(R.id.uploadCamera).performClick();
			shadowOf(act).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
			assertEquals(app.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
			// On failure the preview falls back to the icon_photo placeholder.
			assertEquals(R.drawable.icon_photo, shadowOf(((ImageView) act.findViewById(R.id.recordMediaView)).getDrawable()).getCreatedFromResId());
		} finally {
			// The folder is moved back in finally, so a failed assertion cannot leave it missing.
			away.renameTo(dir);
		}
	}

	private void save(Activity act, int toast) {
		act.findViewById(R.id.btnSaveJourney).performClick();
		// Polls until the latest toast is the expected one, since the save's result toast is
		// posted from a background thread.
		waitFor(() -> act.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	private File write(String name, byte[] bytes) throws Exception {
		// Source files go to the local temp folder, away from the media folders the pickers scan.
		File file = new File(Constants.LOCAL_TEMP_DIR, name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Runs the main looper task by task until the upload's toast; returns the texts the upload dialog showed. */
	private List<String> upload() throws InterruptedException {
		// The dialog is taken before any task runs, so its messages can be read as the upload
		// posts them.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		List<String> shown = new ArrayList<String>();
		int toasts = ShadowToast.shownToastCount();
		long end = System.currentTimeMillis() + 10000;
		// The loop ends on the first new toast or after 10 s, whichever comes first.
		while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
			// When the looper is idle the upload thread has not yet posted, so this waits briefly
			// instead of spinning.
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				// Running one task at a time samples the dialog after every progress update, not
				// just the final text.
				looper.runOneTask();
				if (dialog.isShowing()) {
					shown.add(shadowOf(dialog).getMessage().toString());
				}
			}
		}
		assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		return shown;
	}
}
