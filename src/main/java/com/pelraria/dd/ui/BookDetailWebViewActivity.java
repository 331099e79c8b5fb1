/*
 * Shows a web page in a title-less WebView with JavaScript and zoom enabled. The address comes
 * from the "web_url" extra. A progress dialog is shown from each page's start until it finishes
 * loading. The back key steps back through the view's history or closes the screen.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelraria.dd.ui.util.DialogFactory;

public class BookDetailWebViewActivity extends Activity {
	
	private ProgressDialog loading;
	private WebView webView;
	private String webURL = "";
        
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dd_web_view);
		
		// getStringExtra gives null when the extra is absent; loadDetail then loads a fixed home
		// page.
		this.webURL = this.getIntent().getStringExtra("web_url");

		loading = DialogFactory.getProgressDlg(this);
		
		webView = (WebView) findViewById(R.id.dandanWebView);
		// Colour 0 is fully transparent, so the layout's background shows behind the page.
		webView.setBackgroundColor(0); // 设置背景色
		loadDetail();
    }

    /**
     * Relies on webView and loading having been set in onCreate before it is called.
     */
    public void loadDetail() {
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		// The client is installed before loadUrl so that the first page's start and finish events
		// also show and dismiss the dialog.
		webView.setWebViewClient(new WebViewClient() {
			@Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	            loading.show();
	            Log.i("TestWebViewActivity", "onPageStarted ...");
            }
			
            @Override
            public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	            loading.dismiss();
	            Log.i("TestWebViewActivity", "onPageFinished ...");
            }
			
		});
		if(webURL != null) {
			Log.i("WebViewActivity", webURL);
			webView.loadUrl(webURL);
		} else {
			webView.loadUrl("http://www.home-page.example");
		}
		
	}

    /* 设置回退 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret = false;
    	if ((keyCode == KeyEvent.KEYCODE_BACK)) { // 表示按返回键
    		// Back closes the screen when no URL was given, the page is the one passed in, or there
    		// is no history to step back through (a redirected start page). Otherwise it steps back.
    		if(this.webURL == null || this.webURL.equals(webView.getUrl()) || !webView.canGoBack()) {
    			finish();
    		} else {
    			webView.goBack(); // 后退
    		}
    		ret = false; // 已处理
    	}else{
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }
	
}
