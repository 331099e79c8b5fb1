/*
 * Shares through Tencent, Sina and Renren and checks both the toasts and the posts recorded for
 * each service. One test records a journey with a camera photo and then one without. Another saves
 * a journey book through ShareBookDialog with one service bound, one bound to unknown tokens and
 * one unbound. The last calls the WeiboUtils share methods directly. bind writes the two
 * preference keys a service is read from, and last returns a service's newest post.
 */
package com.pelraria.dd.ui.weibo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.host.WeiboTestBase;
import com.pelraria.dd.ui.MyJourneyActivity;
import com.pelraria.dd.ui.R;
import com.pelraria.dd.ui.RecordJourneyActivity;
import com.pelraria.dd.ui.custom.ShareBookDialog;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import weibo.WeiboServer;

public class WeiboShareTest extends WeiboTestBase {

	/**
	 * Every shared text is expected to end with this link; for example, "West Lake" is posted as
	 * "West Lake" + LINK.
	 */
	private static final String LINK = "http://www.journeys.example";
	// stores the service's tokens as binding in Settings does; null tokens: ones the service never handed out
	private void bind(String service, String tokenKey, String secretKey, String[] tokens) {
		if (tokens == null) {
			tokens = ws.bind(service);
		}
		// tokens[0] goes under the token key and tokens[1] under the secret key.
		prefs().edit().putString(tokenKey, tokens[0]).putString(secretKey, tokens[1]).commit();
	}

	@Test
	public void savedJourneyIsSharedToTickedServices() {
		login("ann");
		bind("tencent", Constants.SP_KEY_TECENT_OAUTH_TOKEN, Constants.SP_KEY_TECENT_OAUTH_TOKEN_SECRET, null);
		bind("sina", Constants.SP_KEY_SINA_TOKEN, Constants.SP_KEY_SINA_ACCESS_TOKEN, null);
		bind("renren", Constants.SP_KEY_RENREN_ACCESS_TOKEN, Constants.SP_KEY_RENREN_CLIENT_SECRET, null);
		RecordJourneyActivity a = start(RecordJourneyActivity.class, null);
		a.findViewById(R.id.uploadCamera).performClick();
		Intent camera = shadowOf(app).getNextStartedActivity();
		// The camera's reply carries an 8 by 8 bitmap in the "data" extra. The upload this starts
		// must show upload_success before the form is filled.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		waitFor(() -> ShadowToast.showedToast(a.getString(R.string.upload_success)));
		((EditText) a.findViewById(R.id.recordArea)).setText("Hangzhou");
		((EditText) a.findViewById(R.id.recordTime)).setText("10:30");
		((EditText) a.findViewById(R.id.uploadJourneyInput)).setText("West Lake");
		for (int box : new int[] { R.id.cboxShareTecent, R.id.cboxShareSina, R.id.cboxShareRenren }) {
			a.findViewById(box).performClick();
		}
		a.findViewById(R.id.btnSaveJourney).performClick();
		// The test waits for Renren's toast and expects Tencent's and Sina's to have shown by
		// then.
		waitFor(() -> ShadowToast.showedToast(a.getString(R.string.share_when_success_renren)));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.share_when_success_tencent)));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.share_when_success_sina)));
		WeiboServer.Post tencent = last("tencent"), sina = last("sina"), renren = last("renren");
		// Tencent takes the text in "content" and Sina in "status"; both get the same single
		// picture.
		assertEquals("West Lake" + LINK, tencent.fields.get("content"));
		assertEquals("West Lake" + LINK, sina.fields.get("status"));
		assertEquals(1, tencent.pics.size());
		assertArrayEquals(tencent.pics.get(0), sina.pics.get(0));
		// Map.of equality means Renren receives exactly these four fields; name joins area and
		// time with a slash, giving "Hangzhou/10:30".
		assertEquals(Map.of("name", "Hangzhou/10:30", "caption", a.getString(R.string.share_content_footer), "url", LINK,
				"description", "West Lake"), renren.fields);

		// the next journey has no attachment: it is shared as text, without the earlier photo
		int renrenPosts = ws.posts("renren").size();
		((EditText) a.findViewById(R.id.recordArea)).setText("Hangzhou");
		((EditText) a.findViewById(R.id.recordTime)).setText("11:00");
		((EditText) a.findViewById(R.id.uploadJourneyInput)).setText("Lingyin");
		a.findViewById(R.id.btnSaveJourney).performClick();
		// Waiting for Renren's count to grow tells this save apart from the first one.
		waitFor(() -> ws.posts("renren").size() > renrenPosts);
		assertEquals("Lingyin" + LINK, last("tencent").fields.get("content"));
		// Neither post has a picture, so the first journey's photo is not reused.
		assertTrue(last("tencent").pics.isEmpty());
		assertTrue(last("sina").pics.isEmpty());
	}

	@Test
	public void savedBookIsSharedOrAnswersNotBoundOrFailed() throws Exception {
		login("bob");
		bind("tencent", Constants.SP_KEY_TECENT_OAUTH_TOKEN, Constants.SP_KEY_TECENT_OAUTH_TOKEN_SECRET, null);
		// Sina is bound to tokens "t" and "s", which were never handed out, so its share must
		// fail; Renren is left unbound.
		bind("sina", Constants.SP_KEY_SINA_TOKEN, Constants.SP_KEY_SINA_ACCESS_TOKEN, new String[] { "t", "s" });
		byte[] icon = { 1, 2, 3 };
		// The icon is written to LOCAL_TEMP_DIR + USER_ID + "_5.jpg". The test expects
		// getShareBookPicPath for ids 4 and 5 to resolve to this file, because Tencent must
		// receive exactly these three bytes.
		try (FileOutputStream out = new FileOutputStream(Constants.LOCAL_TEMP_DIR + Constants.USER_ID + "_5.jpg")) {
			out.write(icon);
		}
		int sinaPosts = ws.posts("sina").size();
		MyJourneyActivity a = start(MyJourneyActivity.class, null);
		ShareBookDialog d = new ShareBookDialog(a);
		d.setFeedTitle("Lakes");
		d.setFeedContent("Three days by the lakes");
		d.setFeedUrl("http://book.example/9");
		d.setImagePath(Utils.getShareBookPicPath(new String[] { "4", "5" }));
		d.show();
		// asyncHandler is read by reflection, and the boxes are ticked only after the dialog has
		// set it.
		waitFor(() -> ReflectionHelpers.getField(d, "asyncHandler") != null);
		for (int box : new int[] { R.id.cboxShareTecent, R.id.cboxShareSina, R.id.cboxShareRenren }) {
			d.findViewById(box).performClick();
		}
		d.findViewById(R.id.btnShareConfirm).performClick();
		waitFor(() -> !d.isShowing());
		assertTrue(ShadowToast.showedToast(a.getString(R.string.share_when_success_tencent)));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.share_when_failed_sina)));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.share_when_unbound_renren)));
		// The book is posted as the feed content followed by the feed URL; the title "Lakes" is
		// not part of it.
		assertEquals("Three days by the lakeshttp://book.example/9", last("tencent").fields.get("content"));
		assertArrayEquals(icon, last("tencent").pics.get(0));
		// Sina's failed share adds no post.
		assertEquals(sinaPosts, ws.posts("sina").size());
	}

	@Test
	public void eachServiceAnswersNotBoundThenFailedForUnknownTokens() {
		// With nothing stored, each method returns its unbound text; after unknown tokens are
		// stored, it returns its failed text.
		assertEquals(app.getString(R.string.share_when_unbound_tencent), WeiboUtils.shareToTencent(app, "x", null));
		assertEquals(app.getString(R.string.share_when_unbound_sina), WeiboUtils.shareToSina("x", app, null));
		assertEquals(app.getString(R.string.share_when_unbound_renren), WeiboUtils.shareToRenren("n", "c", LINK, "x", app));
		String[] unknown = { "t", "s" };
		bind("tencent", Constants.SP_KEY_TECENT_OAUTH_TOKEN, Constants.SP_KEY_TECENT_OAUTH_TOKEN_SECRET, unknown);
		bind("sina", Constants.SP_KEY_SINA_TOKEN, Constants.SP_KEY_SINA_ACCESS_TOKEN, unknown);
		bind("renren", Constants.SP_KEY_RENREN_ACCESS_TOKEN, Constants.SP_KEY_RENREN_CLIENT_SECRET, unknown);
		assertEquals(app.getString(R.string.share_when_failed_tencent), WeiboUtils.shareToTencent(app, "x", null));
		assertEquals(app.getString(R.string.share_when_failed_sina), WeiboUtils.shareToSina("x", app, null));
		assertEquals(app.getString(R.string.share_when_failed_renren), WeiboUtils.shareToRenren("n", "c", LINK, "x", app));
	}

	/**
	 * Fails with the service's name when that service has no post, instead of an index error.
	 */
	private static WeiboServer.Post last(String service) {
		List<WeiboServer.Post> posts = ws.posts(service);
		assertFalse(service + " got no post", posts.isEmpty());
		return posts.get(posts.size() - 1);
	}
}
