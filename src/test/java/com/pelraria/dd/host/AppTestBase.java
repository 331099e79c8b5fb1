/*
 * Sets up the Robolectric phone and backend that the app tests share. Before each test it waits
 * for the application's start-up lookup thread to end, starts the backend once for the whole JVM,
 * points the app's portal and upload properties at it, mounts storage and makes the app's folders.
 * It also clears the static login values. The helpers start activities and record their
 * controllers so teardown can close them. waitFor drives the main looper while worker threads
 * finish, and a silent socket lets tests hold a request that gets no reply.
 */
package com.pelraria.dd.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.ui.CustomApplication;

import backend.BackendServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone and the backend for the app's tests: an SD card mounted, the app's folders made,
 * the backend stand-in running on loopback with the app pointed at it, and helpers to drive
 * activities and wait for the app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Static and created on first use, so every test class shares one backend and its stored
	 * users, books and files pile up across tests.
	 */
	protected static BackendServer server;

	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	protected Application app;

	@Before
	public void setUpPhone() throws Exception {
		// The app's start-up city lookup (CustomApplication) saves what it finds; a late save
		// (this test's or an earlier one's) would overwrite what a test stores, so let it end first.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof CustomApplication.AsynchThread) {
				t.join();
			}
		}
		if (server == null) {
			// Port 0 lets the system choose a free port, and url() reports the one it chose.
			server = BackendServer.start(0);
		}
		// Set again before every test because silentPortal points dd.portal somewhere else.
		System.setProperty("dd.portal", server.url());
		System.setProperty("dd.upload", server.url());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String dir : new String[] { Constants.MEDIA_PATH, Constants.LOCAL_TEMP_DIR, Constants.DATA_BASE_DIR }) {
			new File(dir).mkdirs();
		}
		// Tests start logged out, since login and the app itself write these statics.
		Constants.USER_ID = "";
		Constants.CLIENT_SESSION_VALUE = "";
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDownActivities() {
		for (ActivityController<?> controller : controllers) {
			try {
				// Destroy can throw for an activity the app has already finished and destroyed,
				// and that must not stop the rest from being closed.
				controller.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished and destroyed by the app
			}
		}
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs the activity through create, start and resume, and the controller is kept so
		// tearDownActivities can close it.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	protected Activity startNext() {
		// Takes the oldest activity start recorded on the application and launches its class with
		// the same intent, so the extras reach it.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			fail("no activity was started");
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return start(type, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected void waitFor(BooleanSupplier condition) {
		// The main looper is idled before every check so results that worker threads post to it
		// get handled, and the 20 ms sleep gives those threads time between checks.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** A backend on loopback that takes the app's requests and never answers; the app is pointed at it. */
	protected ServerSocket silentPortal() throws IOException {
		// A backlog of 1 is enough for a single held request, and the 20 ms accept timeout keeps
		// each poll in awaitRequest from blocking the waitFor loop.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		silent.setSoTimeout(20);
		System.setProperty("dd.portal", "http://127.0.0.1:" + silent.getLocalPort());
		return silent;
	}

	/** Waits until a request of the app's reaches the silent backend, and holds its connection. */
	protected Socket awaitRequest(ServerSocket silent) {
		// A one-element array, because the lambda cannot assign to a local variable.
		Socket[] held = new Socket[1];
		waitFor(() -> {
			try {
				// With no request waiting, accept times out after 20 ms and the poll returns
				// false, so waitFor tries again.
				held[0] = silent.accept();
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		return held[0];
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
	}

	/** A user on the server, logged in as the login reply would leave the app. */
	protected String login(String name) {
		// Sets the same statics that a login reply would set, without going through the login
		// screen.
		String uid = server.addUser(name, "secret");
		Constants.USER_ID = uid;
		Constants.CLIENT_SESSION_VALUE = server.session(uid);
		return uid;
	}
}
