/*
 * Drives LoginDialogActivity against the backend across several paths: manual login with good,
 * malformed and wrong credentials; auto-login from stored credentials or from the phone number;
 * the fallback to the manual form; and the registration link. login fills and submits the form,
 * and autoLogin builds the intent whose is_auto_login extra selects the automatic path.
 */
package com.pelraria.dd.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginDialogActivityTest extends AppTestBase {

	private LoginDialogActivity login(String name, String pass) {
		LoginDialogActivity dialog = start(LoginDialogActivity.class, null);
		((EditText) dialog.findViewById(R.id.inputLoginName)).setText(name);
		((EditText) dialog.findViewById(R.id.inputLoginPWD)).setText(pass);
		dialog.findViewById(R.id.btnLoginSubmit).performClick();
		return dialog;
	}

	private Intent autoLogin() {
		return new Intent(app, LoginDialogActivity.class).putExtra("is_auto_login", true);
	}

	@Test
	public void rightPasswordStoresCredentialsAndSession() {
		String uid = server.addUser("right@dd.com", "pw_1");
		LoginDialogActivity dialog = login("right@dd.com", "pw_1");
		// Login completes asynchronously, so each outcome is checked only after the screen
		// finishes.
		waitFor(dialog::isFinishing);
		assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(uid, Constants.USER_ID);
		assertFalse(Constants.CLIENT_SESSION_VALUE.isEmpty());
		// On success, the name and password go into preferences, where the auto-login tests place
		// them too.
		assertEquals("right@dd.com", prefs().getString("pelraria_user_name", ""));
		assertEquals("pw_1", prefs().getString("pelraria_pass_word", ""));
	}

	@Test
	public void badNameIsRefusedBeforeSending() {
		// "no mail" has no @ and is refused on the device: the toast is already there without
		// waiting, and the screen stays open.
		LoginDialogActivity dialog = login("no mail", "pw_1");
		assertEquals(app.getString(R.string.register_bad_name), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersError() {
		server.addUser("wrong@dd.com", "pw_1");
		LoginDialogActivity dialog = login("wrong@dd.com", "pw_2");
		// The screen finishes after a refused login as well.
		waitFor(dialog::isFinishing);
		// The text is the error field of the backend's 602 reply, shown as it arrives.
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertEquals("", Constants.CLIENT_SESSION_VALUE);
		// When the backend refuses, the session stays empty and no password is stored.
		assertEquals("", prefs().getString("pelraria_pass_word", ""));
	}

	@Test
	public void autoLoginUsesTheStoredCredentialsThenThePhonesNumber() {
		// The first login sends this number, and the backend records it against the user. That is
		// what lets the second login in this test succeed with empty preferences.
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("13800000019");
		String uid = server.addUser("auto@dd.com", "pw_1");
		prefs().edit().putString("pelraria_user_name", "auto@dd.com").putString("pelraria_pass_word", "pw_1").commit();
		LoginDialogActivity dialog = start(LoginDialogActivity.class, autoLogin());
		waitFor(dialog::isFinishing);
		assertEquals(app.getString(R.string.auto_login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(uid, Constants.USER_ID);
		// with no name and password stored, the number that logged in before is enough
		Constants.USER_ID = "";
		prefs().edit().clear().commit();
		dialog = start(LoginDialogActivity.class, autoLogin());
		waitFor(dialog::isFinishing);
		assertEquals(app.getString(R.string.auto_login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(uid, Constants.USER_ID);
	}

	@Test
	public void failedAutoLoginOpensTheManualLogin() {
		prefs().edit().putString("pelraria_user_name", "gone@dd.com").putString("pelraria_pass_word", "pw_1").commit();
		LoginDialogActivity dialog = start(LoginDialogActivity.class, autoLogin());
		waitFor(() -> ShadowToast.showedToast("Wrong user name or password"));
		assertEquals(app.getString(R.string.auto_login_failed), ShadowToast.getTextOfLatestToast());
		// The fallback is started for result without the auto-login extra, and the form it opens
		// is pre-filled with the stored name.
		Intent manual = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertFalse(manual.getBooleanExtra("is_auto_login", false));
		Activity form = start(LoginDialogActivity.class, manual);
		assertEquals("gone@dd.com", ((EditText) form.findViewById(R.id.inputLoginName)).getText().toString());
	}

	@Test
	public void autoLoginLeavesTheScreenUpWhileItWaits() throws Exception {
		prefs().edit().putString("pelraria_user_name", "slow@dd.com").putString("pelraria_pass_word", "pw_1").commit();
		try (ServerSocket silent = silentPortal()) {
			start(LoginDialogActivity.class, autoLogin());
			// No toast may show while the request is unanswered; auto_login_failed appears only
			// after the try block closes the socket.
			assertEquals(0, ShadowToast.shownToastCount());
		}
		waitFor(() -> app.getString(R.string.auto_login_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void registerLinkOpensRegistration() {
		LoginDialogActivity dialog = start(LoginDialogActivity.class, null);
		dialog.findViewById(R.id.btnLoginReg).performClick();
		assertEquals(RegisterDialogActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The login screen closes as registration opens.
		assertTrue(dialog.isFinishing());
	}
}
