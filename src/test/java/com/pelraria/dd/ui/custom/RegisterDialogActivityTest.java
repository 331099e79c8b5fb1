/*
 * Drives RegisterDialogActivity through four cases. A new name registers, stores the credentials
 * and opens login. Malformed forms are refused on the device. A name the backend already holds is
 * refused with the backend's text. A cancelled request can be retried. register fills the three
 * fields and submits.
 */
package com.pelraria.dd.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.R;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterDialogActivityTest extends AppTestBase {

	private RegisterDialogActivity register(String name, String pass, String repeat) {
		RegisterDialogActivity dialog = start(RegisterDialogActivity.class, null);
		((EditText) dialog.findViewById(R.id.inputRegistName)).setText(name);
		((EditText) dialog.findViewById(R.id.inputRegistPWD)).setText(pass);
		((EditText) dialog.findViewById(R.id.inputRegistPWD2)).setText(repeat);
		dialog.findViewById(R.id.btnRegistSubmit).performClick();
		return dialog;
	}

	@Test
	public void registerStoresCredentialsAndOpensLogin() {
		RegisterDialogActivity dialog = register("new@dd.com", "pw_1", "pw_1");
		waitFor(dialog::isFinishing);
		assertEquals(app.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		assertEquals("new@dd.com", prefs().getString("pelraria_user_name", ""));
		assertEquals("pw_1", prefs().getString("pelraria_pass_word", ""));
		assertEquals(LoginDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void badFormsAreRefusedWithTheirText() {
		// Each case breaks one rule: a name without @, the password "PW", or a repeat that
		// differs. texts holds the toast expected for the case at the same index.
		String[][] cases = { { "no mail", "pw_1", "pw_1" }, { "a@dd.com", "PW", "PW" }, { "a@dd.com", "pw_1", "pw_2" } };
		int[] texts = { R.string.register_bad_name, R.string.register_bad_pwd, R.string.register_pwd_not_equal };
		for (int i = 0; i < cases.length; i++) {
			RegisterDialogActivity dialog = register(cases[i][0], cases[i][1], cases[i][2]);
			assertEquals(app.getString(texts[i]), ShadowToast.getTextOfLatestToast());
			// These forms are refused before any request, so the toast is checked without waiting
			// and the screen stays open.
			assertFalse(dialog.isFinishing());
		}
	}

	@Test
	public void takenNameIsRefusedByTheServer() {
		server.addUser("taken@dd.com", "pw_1");
		RegisterDialogActivity dialog = register("taken@dd.com", "pw_2", "pw_2");
		// The text is the error field of the backend's 603 reply; the form stays open and no name
		// is stored.
		waitFor(() -> "User name already taken".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isFinishing());
		assertEquals("", prefs().getString("pelraria_user_name", ""));
	}

	@Test
	public void cancelAbortsTheRequestThenATryAgainRegistersAndEndsTheOldWorker() throws Exception {
		RegisterDialogActivity dialog;
		try (ServerSocket silent = silentPortal()) {
			dialog = register("late@dd.com", "pw_1", "pw_1");
			awaitRequest(silent);
			// Cancelling after the request reached the socket gives error_net_ioexception and
			// keeps the form open for another try.
			ShadowDialog.getLatestDialog().cancel();
			waitFor(() -> app.getString(R.string.error_net_ioexception).equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(dialog.isFinishing());
		// trying again registers and ends the first worker
		List<Thread> first = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof RegisterDialogActivity.AsyncThread).collect(Collectors.toList());
		// The second submit goes to the backend's URL through the dd.portal property.
		System.setProperty("dd.portal", server.url());
		dialog.findViewById(R.id.btnRegistSubmit).performClick();
		waitFor(dialog::isFinishing);
		// Every worker collected before the retry must have ended once the retry succeeds.
		waitFor(() -> first.stream().noneMatch(Thread::isAlive));
	}
}
