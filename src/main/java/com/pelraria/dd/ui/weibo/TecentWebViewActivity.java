/*
 * Shows a caller-supplied authorize URL, such as the one AuthRequestTokenTask.getAuthorizeURL
 * builds, and returns only the verifier. Trading it for an access token and storing it are left to
 * the caller.
 */
package com.pelraria.dd.ui.weibo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelraria.dd.ui.R;

/**
 * Shows Tencent's authorize page ("authorize_url"); when the page goes to the callback URL the
 * verifier is returned as "authorize_result".
 */
public class TecentWebViewActivity extends Activity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wb_web_view);

		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("TecentWebViewActivity", url);
				if (!url.startsWith(WeiboUtils.CALLBACK_URL)) {
					return false;
				}
				Intent data = new Intent();
				// The extra is null when the redirect has no oauth_verifier, yet the result is
				// still RESULT_OK, so the caller must check for null.
				data.putExtra("authorize_result", Uri.parse(url).getQueryParameter("oauth_verifier"));
				setResult(RESULT_OK, data);
				finish();
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("authorize_url"));
	}
}
