/*
 * Runs the Renren binding inside a WebView. It loads the authorize page from the dd.renren base
 * and lets the page navigate freely. It catches the redirect to CALLBACK_URL to store the tokens
 * and close with RESULT_OK.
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

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.ui.R;

/**
 * Shows Renren's authorize page; the callback URL carries access_token and client_secret, which
 * are stored in "sp_dandan".
 */
public class RenRenWebViewActivity extends Activity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wb_renren_web_view);

		webView = (WebView) findViewById(R.id.webRenren);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("RenRenWebViewActivity", url);
				// Returning false lets the WebView load every other page itself.
				if (!url.startsWith(WeiboUtils.CALLBACK_URL)) {
					return false;
				}
				Uri uri = Uri.parse(url);
				SharedPreferences.Editor editor = getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE).edit();
				// getQueryParameter gives null when a parameter is absent, and putString with null
				// removes the key. shareToRenren then reports the account as unbound.
				editor.putString(Constants.SP_KEY_RENREN_ACCESS_TOKEN, uri.getQueryParameter("access_token"));
				editor.putString(Constants.SP_KEY_RENREN_CLIENT_SECRET, uri.getQueryParameter("client_secret"));
				editor.commit();
				// Leaving by Back never reaches here, so the caller then sees RESULT_CANCELED.
				setResult(RESULT_OK);
				finish();
				return true;
			}
		});
		webView.loadUrl(System.getProperty("dd.renren", "http://graph.renren.example")
				+ "/oauth/authorize?redirect_uri=" + Uri.encode(WeiboUtils.CALLBACK_URL));
	}
}
