/*
 * Binds the Pelraria account from settings by logging in through the login screen, then unbinds it
 * with a second click. The label, Constants.USER_ID, the stored credentials and the session value
 * are checked after each step.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.host.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Pelraria account part of SettingActivity: bind by logging in, unbind. */
public class SettingPelrariaAccountTest extends AppTestBase {

	/**
	 * Kept in a field so that closeSettings can take the activity through pause, stop and destroy
	 * after the test.
	 */
	private ActivityController<SettingActivity> settings;

	@After
	public void closeSettings() {
		settings.pause().stop().destroy();
	}

	private String label() {
		return ((TextView) settings.get().findViewById(R.id.labelBoundPelraria)).getText().toString();
	}

	@Test
	public void bindLogsInAndUnbindForgetsTheAccount() {
		String uid = server.addUser("bind@dd.com", "pw_1");
		settings = Robolectric.buildActivity(SettingActivity.class).setup();
		String account = app.getString(R.string.set_label_bound_pelraria);
		assertEquals(app.getString(R.string.btn_text_bound) + account, label());

		settings.get().findViewById(R.id.btnBoundPelraria).performClick();
		Activity login = startNext();
		((EditText) login.findViewById(R.id.inputLoginName)).setText("bind@dd.com");
		((EditText) login.findViewById(R.id.inputLoginPWD)).setText("pw_1");
		login.findViewById(R.id.btnLoginSubmit).performClick();
		// Login completes asynchronously, so the test waits for the login screen to finish before
		// pausing and resuming settings and rereading its label.
		waitFor(login::isFinishing);
		settings.pause().resume();
		assertEquals(app.getString(R.string.btn_text_unbound) + account, label());
		assertEquals(uid, Constants.USER_ID);

		settings.get().findViewById(R.id.btnBoundPelraria).performClick();
		assertEquals(app.getString(R.string.btn_text_bound) + account, label());
		// Both keys must exist and be empty: a missing key would read "x", so the joined string
		// would not be "".
		assertEquals("", prefs().getString("pelraria_user_name", "x") + prefs().getString("pelraria_pass_word", "x"));
		// Unbinding clears both the session value and the user id.
		assertEquals("", Constants.CLIENT_SESSION_VALUE + Constants.USER_ID);
	}
}
