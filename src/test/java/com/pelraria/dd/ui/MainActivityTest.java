/*
 * Tests MainActivity's start-up against the fake server from AppTestBase. Covers login from saved
 * preferences, the version check, the guide, pad refusal and the advised or forced update flows
 * that end in an install intent. startMain sets the server's latest version, update type and APK
 * bytes, and gives external storage free space, before the screen starts. Start-up work finishes
 * off the main thread, so next waits until an activity has been started before taking it. answer
 * runs DialogOkNoActivity with the intent MainActivity sent, clicks one button and feeds the
 * dialog's result back into MainActivity. The @After step clears the server's version so no test
 * sees another's update.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.custom.DialogOkNoActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	/**
	 * The bytes the server serves as the update; assertInstalls compares the downloaded file with
	 * them byte for byte.
	 */
	private static final byte[] APK = "the new dandan apk".getBytes();

	@After
	public void noNewerVersion() {
		server.setLatestVersion(null, null, null);
	}

	private MainActivity startMain(String verno, String updatetype, byte[] apk) {
		server.setLatestVersion(verno, updatetype, apk);
		// Registers 1000 blocks total, free and available for the card, so storage does not read
		// as full during a download.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		return start(MainActivity.class, null);
	}

	private Intent next() {
		// peek leaves the intent queued, so the wait does not consume it; the get call then
		// removes it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Runs the dialog MainActivity opened, clicks a button and hands its result back. */
	private void answer(MainActivity main, Intent asked, int button) {
		Activity dialog = start(DialogOkNoActivity.class, asked);
		dialog.findViewById(button).performClick();
		shadowOf(main).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	/**
	 * The install is ACTION_VIEW on the downloaded file with the APK MIME type. The progress
	 * dialog's last message ends at "100.0%", showing the download ran to the end.
	 */
	private void assertInstalls() throws Exception {
		Intent install = next();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(APK, Files.readAllBytes(Paths.get(install.getData().getPath())));
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(loading).getMessage().toString().endsWith("100.0%"));
	}

	@Test
	public void startMakesFoldersLogsInAndGoesHome() throws Exception {
		// Deletes MEDIA_DIR deepest paths first, since reverse order puts children before their
		// folders. That lets the test check that start-up makes the folders again.
		try (java.util.stream.Stream<java.nio.file.Path> tree = Files.walk(Paths.get(Constants.MEDIA_DIR))) {
			tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		String uid = server.addUser("start@dd.com", "pw1");
		// Saved credentials match the new server user. version_record "1.0" equals the server's
		// version, so start-up goes home with no guide or update.
		prefs().edit().putString("pelraria_user_name", "start@dd.com").putString("pelraria_pass_word", "pw1")
				.putString("version_record", "1.0").commit();
		startMain("1.0", "2", APK);
		assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
		// The login lands after home has started, so the user id is waited for rather than read at
		// once.
		waitFor(() -> uid.equals(Constants.USER_ID));
		assertTrue(!Constants.CLIENT_SESSION_VALUE.isEmpty());
		for (String dir : new String[] { Constants.MEDIA_PATH, Constants.LOCAL_TEMP_DIR, Constants.DATA_BASE_DIR }) {
			assertTrue(dir, new File(dir).isDirectory());
		}
	}

	@Test
	public void firstRunOfAVersionOpensTheGuide() {
		// A stored record of "0.9", unlike the "1.0" the other tests store, sends start-up to the
		// guide instead of home.
		prefs().edit().putString("version_record", "0.9").commit();
		startMain("0.9", "2", APK);
		assertEquals(FuncGuiderActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w700dp-h900dp-mdpi")
	public void padIsRefused() {
		MainActivity main = start(MainActivity.class, null);
		assertEquals(app.getString(R.string.error_device_is_pad), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void phoneWiderThan600PixelsIsNoPad() {
		prefs().edit().putString("version_record", "1.0").commit();
		startMain("1.0", "0", APK);
		assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void advisedUpdateDialogClosedWithoutDataGoesHome() {
		prefs().edit().putString("version_record", "1.0").commit();
		// Update type "1" with server version 9.9 opens the advised-update dialog. A cancelled
		// result with no data must still lead home.
		MainActivity main = startMain("9.9", "1", APK);
		shadowOf(main).receiveResult(next(), Activity.RESULT_CANCELED, null);
		assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void advisedUpdateDownloadsAndInstallsOnYes() throws Exception {
		// Answering Yes in the advised dialog starts the same download and install as a forced
		// update.
		MainActivity main = startMain("9.9", "1", APK);
		answer(main, next(), R.id.btnActDialogOk);
		assertInstalls();
	}

	@Test
	public void advisedUpdateRefusedGoesHome() {
		prefs().edit().putString("version_record", "1.0").commit();
		MainActivity main = startMain("9.9", "1", APK);
		answer(main, next(), R.id.btnActDialogNo);
		assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void forcedUpdateDownloadsAndInstalls() throws Exception {
		// Update type "2" asks nothing: a toast announces the forced upgrade and the download
		// starts at once.
		startMain("2.0", "2", APK);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(app.getString(R.string.need_force_upgrade), ShadowToast.getTextOfLatestToast());
		assertInstalls();
	}

	@Test
	public void failedDownloadAsksToDownloadAgain() {
		// A null APK makes the download fail. MainActivity then asks, through DialogOkNoActivity
		// with a redownload_info extra, whether to download again; answering No finishes it.
		MainActivity main = startMain("2.0", "2", null);
		Intent asked = next();
		assertEquals(DialogOkNoActivity.class.getName(), asked.getComponent().getClassName());
		assertEquals(app.getString(R.string.upgrade_redownload), asked.getStringExtra("redownload_info"));
		answer(main, asked, R.id.btnActDialogNo);
		assertTrue(main.isFinishing());
	}

	@Test
	public void unreachableServerStillGoesHome() {
		// Points the portal at port 1 on the local host, where nothing listens. The check fails
		// with the network-error toast, but start-up still goes home.
		System.setProperty("dd.portal", "http://127.0.0.1:1");
		prefs().edit().putString("version_record", "1.0").commit();
		start(MainActivity.class, null);
		assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(app.getString(R.string.error_net_ioexception), ShadowToast.getTextOfLatestToast());
	}
}
