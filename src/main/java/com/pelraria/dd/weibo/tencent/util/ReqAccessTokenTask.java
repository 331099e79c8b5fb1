/*
 * Posts the token, its secret and the verifier to the access_token path through WeiboUtils.post
 * and returns the parsed reply map. A non-200 reply or a network failure is thrown to the caller.
 */
package com.pelraria.dd.weibo.tencent.util;

import com.pelraria.dd.ui.weibo.WeiboUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tencent step 3: trades the authorized request token and its verifier for an access token and
 * secret (oauth_token, oauth_token_secret).
 */
public class ReqAccessTokenTask {

	/**
	 * The parameters come in the order secret, token, verifier, unlike the fields sent, so
	 * swapping the first two sends each value under the other's name.
	 */
	public static Map<String, String> reqAccessToken(String secret, String token,
			String verifier) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("oauth_token", token));
		params.add(new BasicNameValuePair("oauth_token_secret", secret));
		params.add(new BasicNameValuePair("oauth_verifier", verifier));
		return WeiboUtils.post(System.getProperty("dd.tencent", "http://open.tencent.example")
				+ "/oauth/access_token", params);
	}
}
