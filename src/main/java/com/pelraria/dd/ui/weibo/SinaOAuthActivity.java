/*
 * Runs Sina's three-step binding from one screen. onCreate posts for a request token, keeps it and
 * its secret in fields, then opens the authorize page. The WebView client waits for the redirect
 * to CALLBACK_URL and trades those saved fields plus the verifier for the access token. Either
 * failure shows the bound-failed toast and closes the screen, and no result code is set.
 */
package com.pelraria.dd.ui.weibo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Binds Sina: request token, the authorize page, then the access token and its secret, stored
 * as "sina_token" and "sina_access_token".
 */
public class SinaOAuthActivity extends Activity {

	private WebView webView;
	private String sinaURL;
	private String requestToken;
	private String requestTokenSecret;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sina_oauth);

		// Read once here, so both requests of one binding use the same base even if the property
		// changes meanwhile.
		sinaURL = System.getProperty("dd.sina", "http://api.sina.example");
		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("SinaOAuthActivity", url);
				if (!url.startsWith(WeiboUtils.CALLBACK_URL)) {
					return false;
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("oauth_token", requestToken));
				params.add(new BasicNameValuePair("oauth_token_secret", requestTokenSecret));
				// The verifier comes from the redirect's query. The token and secret are those
				// saved in onCreate, which is why that request runs before the page loads.
				params.add(new BasicNameValuePair("oauth_verifier", Uri.parse(url).getQueryParameter("oauth_verifier")));
				try {
					Map<String, String> accessToken = WeiboUtils.post(sinaURL + "/oauth/access_token", params);
					SharedPreferences.Editor editor = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE).edit();
					editor.putString(Constants.SP_KEY_SINA_TOKEN, accessToken.get("oauth_token"));
					editor.putString(Constants.SP_KEY_SINA_ACCESS_TOKEN, accessToken.get("oauth_token_secret"));
					// commit writes before returning, so the keys exist by the time finish runs.
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
					makeToast();
				}
				// The screen closes after success and failure alike.
				finish();
				return true;
			}
		});

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_callback", WeiboUtils.CALLBACK_URL));
		try {
			Map<String, String> reqToken = WeiboUtils.post(sinaURL + "/oauth/request_token", params);
			requestToken = reqToken.get("oauth_token");
			requestTokenSecret = reqToken.get("oauth_token_secret");
			webView.loadUrl(sinaURL + "/oauth/authorize?oauth_token=" + requestToken);
		} catch (Exception e) {
			e.printStackTrace();
			makeToast();
			finish();
		}
	}

	private void makeToast() {
		Toast.makeText(this, getResources().getString(R.string.toast_bound_failed), Toast.LENGTH_LONG).show();
	}
}
