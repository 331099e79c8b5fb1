/*
 * Tests how CommonsMessageFilter handles a server reply on a live Activity. A session timeout
 * (601) opens the login dialog for a result, with auto-login on when a stored user name and
 * password, or the phone's line number, are available. Any other error shows its text as a toast,
 * and only error code 0 lets the message through. The helpers share the screen field: filter
 * starts a fresh Activity for each call, and loginAsked then reads the next activity that screen
 * started for a result. The last test checks how MsgHead sets its error flags from the decoded
 * errorcode.
 */
package com.pelraria.dd.frame.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;

import com.pelraria.dd.frame.msg.beans.CommonsMessage;
import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.MyJourneyActivity;
import com.pelraria.dd.ui.custom.LoginDialogActivity;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class CommonsMessageFilterTest extends AppTestBase {

	/**
	 * Written by filter and by the journeys test, then read by loginAsked, so one of those must
	 * run first.
	 */
	private Activity screen;

	/**
	 * The error text is placed into the JSON without escaping, so it must contain no quote or
	 * backslash.
	 */
	private static CommonsMessage reply(int code, String error) throws Exception {
		CommonsMessage msg = new CommonsMessage();
		msg.decode(("{\"appid\":1,\"errorcode\":" + code + ",\"error\":\"" + error + "\",\"data\":{}}").getBytes());
		return msg;
	}

	private boolean filter(ICodeable msg) {
		// A new Activity for each call keeps one call's started activities apart from the next
		// call's.
		screen = start(Activity.class, null);
		return new CommonsMessageFilter().doFilter(screen, msg);
	}

	/** The login the filter asked for: its is_auto_login flag, or null when none was opened. */
	private Boolean loginAsked() {
		// Taking the record consumes it, so each filtered reply is checked against its own request
		// only.
		IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		if (asked == null) {
			return null;
		}
		assertEquals(LoginDialogActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(601, asked.requestCode);
		return asked.intent.getBooleanExtra("is_auto_login", false);
	}

	@Test
	public void sessionTimeoutOnMyJourneysOpensTheLogin() {
		// No user is logged in here, so the screen's own request gets a session timeout reply and
		// the screen opens the login itself.
		MyJourneyActivity journeys = start(MyJourneyActivity.class, null);
		waitFor(() -> shadowOf(journeys).peekNextStartedActivityForResult() != null);
		screen = journeys;
		assertEquals(false, loginAsked());
	}

	@Test
	public void sessionTimeoutLogsInAutomaticallyWhenItCan() throws Exception {
		// A user name alone gives a plain login, a stored password as well turns auto-login on,
		// and after both are cleared a line number on the phone also turns it on.
		prefs().edit().putString("pelraria_user_name", "a@dd.com").commit();
		assertFalse(filter(reply(601, "timeout")));
		assertEquals(false, loginAsked());
		prefs().edit().putString("pelraria_pass_word", "pw_1").commit();
		assertFalse(filter(reply(601, "timeout")));
		assertEquals(true, loginAsked());
		prefs().edit().clear().commit();
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("13800000000");
		assertFalse(filter(reply(601, "timeout")));
		assertEquals(true, loginAsked());
	}

	@Test
	public void otherErrorsShowTheirText() throws Exception {
		assertFalse(filter(reply(604, "No journey books found")));
		assertEquals("No journey books found", ShadowToast.getTextOfLatestToast());
		CommonsMessage offline = new CommonsMessage();
		// A head built on the client side with its own text, as for a request that never reached
		// the server, is shown as a toast like a server error.
		offline.setMsgHead(new MsgHead(true, "no network"));
		assertFalse(filter(offline));
		assertEquals("no network", ShadowToast.getTextOfLatestToast());
		assertNull(loginAsked());
		// Code 0 returns true and shows no toast, so the count stays at the two error toasts shown
		// above.
		assertTrue(filter(reply(0, "")));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void headFlagsFollowTheErrorCode() throws Exception {
		MsgHead head = reply(0, "").getMsgHead();
		assertFalse(head.isServerError() || head.isClientError());
		head = reply(602, "Wrong user name or password").getMsgHead();
		assertTrue(head.isServerError());
		assertFalse(head.isClientError());
		assertEquals(602, head.getErrorCode());
		assertEquals("Wrong user name or password", head.getErrorInfo());
		// A reply with no errorcode field makes decode throw instead of treating the code as 0.
		assertThrows(JSONException.class, () -> new MsgHead().decode("{\"appid\":1,\"error\":\"\"}".getBytes()));
	}
}
