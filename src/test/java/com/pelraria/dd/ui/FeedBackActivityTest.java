/*
 * Tests FeedBackActivity. The mail address and text are checked on the device, with a toast for a
 * bad address or empty text. A valid message reaches the server's feedback list with the logged-in
 * user's id. On success the text box is cleared and the address kept. An anonymous message sent
 * over wifi alone reaches the server with an empty uid and email.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.pelraria.dd.host.AppTestBase;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class FeedBackActivityTest extends AppTestBase {

	/**
	 * Set by feedback so the tests can read the boxes after the click.
	 */
	private EditText mail, text;

	private FeedBackActivity feedback(String email, String content) {
		FeedBackActivity screen = start(FeedBackActivity.class, null);
		mail = (EditText) screen.findViewById(R.id.inputFeedBackMail);
		text = (EditText) screen.findViewById(R.id.inputFeedBack);
		mail.setText(email);
		text.setText(content);
		screen.findViewById(R.id.btnSendFeedBack).performClick();
		return screen;
	}

	@Test
	public void messageReachesTheServerWithTheUser() {
		String uid = login("fb@dd.com");
		// The backend is shared by all tests, so only rows added after this count belong to this
		// test.
		int before = server.feedback().size();
		feedback("fb@dd.com", "Great app");
		// Waits for both the stored row and the cleared text box, since the clear happens only
		// after the send.
		waitFor(() -> server.feedback().size() > before && text.getText().length() == 0);
		Map<String, String> row = server.feedback().get(before);
		assertEquals("fb@dd.com", row.get("email"));
		assertEquals(uid, row.get("uid"));
		assertEquals("Great app", row.get("content"));
		assertEquals(app.getString(R.string.send_feed_success), ShadowToast.getTextOfLatestToast());
		assertEquals("fb@dd.com", mail.getText().toString());
	}

	@Test
	public void wrongMailOrEmptyTextIsRefused() throws Exception {
		int before = server.feedback().size();
		feedback("not a mail", "Hello");
		assertEquals(app.getString(R.string.toast_email_wrong), ShadowToast.getTextOfLatestToast());
		feedback("", "");
		assertEquals(app.getString(R.string.toast_feed_empty), ShadowToast.getTextOfLatestToast());
		// Gives any request that was started by mistake time to arrive before the test checks that
		// none did.
		Thread.sleep(200);
		assertEquals(before, server.feedback().size());
	}

	@Test
	public void anonymousMessageHasNoUserOrMailAndGoesOverWifiOnly() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network and a connected wifi, so the send has to go over wifi.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		int before = server.feedback().size();
		feedback("", "Anonymous note");
		waitFor(() -> server.feedback().size() > before);
		List<Map<String, String>> rows = server.feedback();
		// The user sent no address and is not logged in, so both fields reach the server as empty
		// strings.
		assertTrue(rows.get(before).get("uid").isEmpty() && rows.get(before).get("email").isEmpty());
	}
}
