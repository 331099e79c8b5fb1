package com.pelraria.dd.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.host.AppTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class DMediaPlayerActivityTest extends AppTestBase {

	@Before
	public void freeSpace() {
		// Reports 1000 total, free and available blocks for the external storage directory, so the
		// card does not read as full.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	@Test
	public void downloadsWithProgressThenViewsAndReusesTheFile() throws Exception {
		// The set first byte lets the content check tell the downloaded copy from an array of
		// zeros.
		byte[] photo = new byte[3000];
		photo[0] = 7;
		String url = server.putFile("lake19.jpg", photo);
		File local = new File(Constants.LOCAL_TEMP_DIR + "lake19.jpg");
		// With no copy in the temp folder, the first open has to download.
		local.delete();
		DMediaPlayerActivity activity = open(url);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals("file://" + local.getPath(), view.getDataString());
		assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
		assertEquals("已经下载：100.0%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(activity.isFinishing());

		// a second open finds the file in the temp folder and downloads nothing
		Files.write(local.toPath(), new byte[] { 1 });
		open(url);
		assertEquals("file://" + local.getPath(), shadowOf(app).getNextStartedActivity().getDataString());
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void viewsOtherFilesAsVideoAndToastsAFailedDownload() throws Exception {
		String url = server.putFile("drums19.amr", new byte[] { 3 });
		new File(Constants.LOCAL_TEMP_DIR + "drums19.amr").delete();
		open(url);
		assertEquals("video/*", shadowOf(app).getNextStartedActivity().getType());

		DMediaPlayerActivity activity = start(DMediaPlayerActivity.class,
				new Intent(app, DMediaPlayerActivity.class).putExtra("media_url", server.url() + "/files/0/gone19.jpg"));
		waitFor(activity::isFinishing);
		assertEquals(app.getString(R.string.download_media_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// the failed download leaves no file behind: once the server has it, it is downloaded
		open(server.putFile("gone19.jpg", new byte[] { 5 }));
		shadowOf(app).getNextStartedActivity();
		assertArrayEquals(new byte[] { 5 }, Files.readAllBytes(new File(Constants.LOCAL_TEMP_DIR + "gone19.jpg").toPath()));
	}

	@Test
	public void destroyEndsBothWorkerThreads() throws Exception {
		ActivityController<DMediaPlayerActivity> player = Robolectric.buildActivity(DMediaPlayerActivity.class,
				new Intent(app, DMediaPlayerActivity.class).putExtra("media_url", server.putFile("wave32.jpg", new byte[] { 1 }))).setup();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		player.destroy();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof DMediaPlayerActivity.AsyncThread) {
				// A join limited to 5 seconds, so a thread that never ends fails the assert
				// instead of hanging the run.
				t.join(5000);
				assertFalse(t.isAlive());
			}
		}
	}

	private DMediaPlayerActivity open(String url) {
		DMediaPlayerActivity activity = start(DMediaPlayerActivity.class,
				new Intent(app, DMediaPlayerActivity.class).putExtra("media_url", url));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return activity;
	}
}
