/*
 * Binds Tencent, Sina and Renren one after another from the settings screen, then unbinds them,
 * checking each label and the stored token keys. For each service, a click starts a web screen,
 * and the test hands that screen's WebViewClient the redirect target of the page it loaded.
 * Settings is paused and resumed around that flow before its label is read again.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelraria.dd.host.WeiboTestBase;
import com.pelraria.dd.ui.weibo.TecentWebViewActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


public class SettingBindTest extends WeiboTestBase {

	@Test
	public void bindsAndUnbindsEachMicroBlog() throws Exception {
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity s = c.get();
		// Each row holds a bind button, its label and the service-name string. The label reads
		// btn_text_bound plus that name before binding, and btn_text_unbound plus it after.
		int[][] rows = { { R.id.btnBoundTecent, R.id.labelBoundTecent, R.string.set_label_micblog_tecent },
				{ R.id.btnBoundSina, R.id.labelBoundSina, R.string.set_label_micblog_sina },
				{ R.id.btnBoundRenren, R.id.labelBoundRenren, R.string.set_label_micblog_renren } };
		for (int[] row : rows) {
			assertEquals(s.getString(R.string.btn_text_bound) + s.getString(row[2]), label(s, row[1]));
			s.findViewById(row[0]).performClick();
			c.pause();
			// Peeking reads the started intent without removing it from Robolectric's queue of
			// started activities.
			Intent request = shadowOf(app).peekNextStartedActivity();
			Activity web = startNext();
			WebView view = (WebView) web.findViewById(row[0] == R.id.btnBoundRenren ? R.id.webRenren : R.id.web);
			// The loaded URL is fetched without following redirects. Its Location header is then
			// passed to shouldOverrideUrlLoading, as though the WebView were navigating there.
			HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
			page.setInstanceFollowRedirects(false);
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, page.getHeaderField("Location"));
			// Only Tencent's screen is checked by class name here, and only its result intent is
			// delivered back to settings by hand.
			if (row[0] == R.id.btnBoundTecent) {
				assertEquals(TecentWebViewActivity.class.getName(), request.getComponent().getClassName());
				shadowOf(s).receiveResult(request, Activity.RESULT_OK, shadowOf(web).getResultIntent());
			}
			c.resume();
			assertEquals(s.getString(R.string.btn_text_unbound) + s.getString(row[2]), label(s, row[1]));
		}
		String[] keys = { "tencent_oauth_token", "tencent_oauth_token_secreate", "sina_token", "sina_access_token",
				"renren_access_token", "renren_client_secret" };
		for (String key : keys) {
			// The "" default makes a key that was never written fail as well.
			assertNotEquals("", prefs().getString(key, ""));
		}
		// A second click on a bound service unbinds it at once, with no web screen, and all six
		// keys read empty afterwards.
		for (int[] row : rows) {
			s.findViewById(row[0]).performClick();
			assertEquals(s.getString(R.string.btn_text_bound) + s.getString(row[2]), label(s, row[1]));
		}
		for (String key : keys) {
			assertEquals("", prefs().getString(key, ""));
		}
		c.pause().stop().destroy();
	}

	private static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
