/*
 * Builds Tencent's authorize address from the dd.tencent base. The query is appended as given, so
 * the caller must encode it; for example, oauth_token=abc gives
 * base/oauth/authorize?oauth_token=abc.
 */
package com.pelraria.dd.weibo.tencent.util;

/**
 * Tencent step 2: the authorize page for a request token ("oauth_token=..."); it redirects to
 * the callback URL with oauth_verifier.
 */
public class AuthRequestTokenTask {

	public static String getAuthorizeURL(String query) {
		return System.getProperty("dd.tencent", "http://open.tencent.example")
				+ "/oauth/authorize?" + query;
	}
}
