/*
 * Tests BookDetailWebViewActivity. It loads the URL from the web_url extra, or a home page when
 * there is none. A progress dialog shows from page start to page finish. Back steps through the
 * web view's history while there is somewhere to go back to, and otherwise closes the screen. The
 * page callbacks are called directly on the shadow's WebViewClient, since the shadow loads
 * nothing.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.pelraria.dd.host.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class BookDetailWebViewActivityTest extends AppTestBase {

	@Test
	public void loadsThePageWithProgressAndStepsBackBeforeClosing() {
		String url = server.putFile("road.html", "<p>road</p>".getBytes());
		BookDetailWebViewActivity activity = start(BookDetailWebViewActivity.class,
				new Intent(app, BookDetailWebViewActivity.class).putExtra("web_url", url));
		WebView view = (WebView) activity.findViewById(R.id.dandanWebView);
		ShadowWebView web = shadowOf(view);
		assertEquals(url, web.getLastLoadedUrl());
		// The shadow never loads pages, so the client's callbacks are fired by hand to drive the
		// dialog.
		web.getWebViewClient().onPageStarted(view, url, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		web.getWebViewClient().onPageFinished(view, url);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a link followed inside the page: back returns to the given page, then closes
		web.pushEntryToHistory(url);
		// Two history entries: the first back calls goBack once and keeps the screen open, and the
		// second back finishes it.
		web.pushEntryToHistory(url + "#more");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRedirectedPageClosesOnBack() {
		BookDetailWebViewActivity activity = start(BookDetailWebViewActivity.class,
				new Intent(app, BookDetailWebViewActivity.class).putExtra("web_url", "http://books.example/road"));
		// The only history entry differs from the given URL by a trailing slash, and back still
		// closes instead of going back.
		shadowOf((WebView) activity.findViewById(R.id.dandanWebView)).pushEntryToHistory("http://books.example/road/");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAUrlLoadsTheHomePageAndBackCloses() {
		BookDetailWebViewActivity activity = start(BookDetailWebViewActivity.class, null);
		// No intent means no web_url extra, so the activity falls back to this address.
		assertEquals("http://www.home-page.example", shadowOf((WebView) activity.findViewById(R.id.dandanWebView)).getLastLoadedUrl());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
