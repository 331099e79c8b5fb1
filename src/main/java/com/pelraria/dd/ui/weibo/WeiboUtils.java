/*
 * Posts to the three services through one path. Each shareTo method reads that service's saved
 * token pair and answers with the unbound message when either is missing. Otherwise it builds the
 * form fields and hands them to share, which adds pictures and calls post. post is the one HTTP
 * call, also used by the OAuth steps; it turns a non-200 reply into an IOException, which share
 * maps to the failure message. Base hosts come from the dd.tencent, dd.sina and dd.renren system
 * properties, read on every call.
 */
package com.pelraria.dd.ui.weibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.ui.R;
import com.pelraria.dd.ui.util.CustomFormFile;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.kobjects.base64.Base64;

/**
 * Shares to Tencent, Sina and Renren. Each share returns the text to show the user.
 */
public class WeiboUtils {

	// Where each service's authorize page redirects; the web views take the result from this URL.
	public static final String CALLBACK_URL = "http://www.journeys.example/weibo/callback";

	public static String shareToTencent(Context context, String content, String[] picPaths) {
		SharedPreferences sp = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
		String token = sp.getString(Constants.SP_KEY_TECENT_OAUTH_TOKEN, "");
		String secret = sp.getString(Constants.SP_KEY_TECENT_OAUTH_TOKEN_SECRET, "");
		// A missing key reads as the empty default, so an account never bound, or one whose key
		// was removed, stops here with no network call.
		if ("".equals(token) || "".equals(secret)) {
			return context.getResources().getString(R.string.share_when_unbound_tencent);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_token", token));
		params.add(new BasicNameValuePair("oauth_token_secret", secret));
		params.add(new BasicNameValuePair("content", content));
		// picPaths may hold several paths; each non-empty one becomes its own pic field.
		return share(context, System.getProperty("dd.tencent", "http://open.tencent.example") + "/t/add",
				params, picPaths, R.string.share_when_success_tencent, R.string.share_when_failed_tencent);
	}

	public static String shareToSina(String status, Context context, String picPath) {
		SharedPreferences sp = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
		String token = sp.getString(Constants.SP_KEY_SINA_TOKEN, "");
		String secret = sp.getString(Constants.SP_KEY_SINA_ACCESS_TOKEN, "");
		if ("".equals(token) || "".equals(secret)) {
			return context.getResources().getString(R.string.share_when_unbound_sina);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_token", token));
		params.add(new BasicNameValuePair("oauth_token_secret", secret));
		params.add(new BasicNameValuePair("status", status));
		// The single path is wrapped in an array; a null or empty path is skipped in share, so the
		// status goes out without a picture.
		return share(context, System.getProperty("dd.sina", "http://api.sina.example") + "/statuses/update",
				params, new String[] { picPath }, R.string.share_when_success_sina, R.string.share_when_failed_sina);
	}

	public static String shareToRenren(String name, String caption, String url, String description, Context context) {
		SharedPreferences sp = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
		String token = sp.getString(Constants.SP_KEY_RENREN_ACCESS_TOKEN, "");
		String secret = sp.getString(Constants.SP_KEY_RENREN_CLIENT_SECRET, "");
		if ("".equals(token) || "".equals(secret)) {
			return context.getResources().getString(R.string.share_when_unbound_renren);
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", token));
		params.add(new BasicNameValuePair("client_secret", secret));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("caption", caption));
		params.add(new BasicNameValuePair("url", url));
		params.add(new BasicNameValuePair("description", description));
		// Renren gets no pictures, so share is given null and skips the picture step.
		return share(context, System.getProperty("dd.renren", "http://graph.renren.example") + "/feed/publish",
				params, null, R.string.share_when_success_renren, R.string.share_when_failed_renren);
	}

	// Each picture goes as base64 in a "pic" field beside the text.
	private static String share(Context context, String url, List<NameValuePair> params,
			String[] picPaths, int successId, int failedId) {
		try {
			if (picPaths != null) {
				for (String picPath : picPaths) {
					if (picPath != null && !"".equals(picPath)) {
						// Any exception while reading or encoding a picture ends in the failure
						// message, and nothing is posted.
						params.add(new BasicNameValuePair("pic", Base64.encode(new CustomFormFile(picPath).getFileData())));
					}
				}
			}
			post(url, params);
			// The reply's content is not checked; a 200 status alone counts as success.
			return context.getResources().getString(successId);
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(failedId);
		}
	}

	/**
	 * Form-encoded POST; the reply is form-encoded too (a=1&b=2). Any status but 200 throws.
	 */
	public static Map<String, String> post(String url, List<NameValuePair> params) throws IOException {
		Log.i("WeiboUtils", url);
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// Creates a new client for each call and blocks the calling thread until the reply is
		// read.
		HttpResponse response = new DefaultHttpClient().execute(httpPost);
		// The body is read before the status check so that the exception message carries the
		// server's reply.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException(response.getStatusLine() + " " + body);
		}
		Map<String, String> result = new HashMap<String, String>();
		// Each name=value pair becomes a map entry, and a repeated name keeps its last value. An
		// empty body gives an empty map, so callers see null for missing keys.
		for (NameValuePair pair : URLEncodedUtils.parse(body, Charset.forName("UTF-8"))) {
			result.put(pair.getName(), pair.getValue());
		}
		return result;
	}
}
