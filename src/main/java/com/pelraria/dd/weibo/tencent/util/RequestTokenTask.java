/*
 * Posts only the callback field to the request_token path. That callback must match the prefix the
 * web views watch, or the redirect back from the authorize page is never caught.
 */
package com.pelraria.dd.weibo.tencent.util;

import com.pelraria.dd.ui.weibo.WeiboUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tencent step 1: a request token and its secret (oauth_token, oauth_token_secret).
 */
public class RequestTokenTask {

	public static Map<String, String> reqToken() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_callback", WeiboUtils.CALLBACK_URL));
		return WeiboUtils.post(System.getProperty("dd.tencent", "http://open.tencent.example")
				+ "/oauth/request_token", params);
	}
}
