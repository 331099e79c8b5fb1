/*
 * Runs a loopback HTTP server whose handlers share maps keyed by "service:token", so a token
 * handed out for one service is never accepted by another. A tencent or sina sign-in must go
 * request_token, then authorize, then access_token. Authorize only works for a token whose
 * callback the first step stored, and it records a verifier. Access_token checks the secret and
 * the verifier, then deletes all three entries, so each request token works once. Every access
 * grant, whether from access_token, renren's authorize or a direct bind call, lands in
 * accessTokens through bind. Post consults accessTokens before keeping anything.
 */
package weibo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Tencent, Sina and Renren micro-blog sign-in and posting services, on
 * 127.0.0.1 (plain JDK). Each service lives under its own path: url() + "/tencent", "/sina",
 * "/renren" (the values for the dd.tencent, dd.sina, dd.renren system properties).
 * Requests are form-encoded; replies are form-encoded ("a=1&b=2"), 200 on success, 401 with
 * "error=..." otherwise.
 * <pre>
 * tencent, sina (OAuth-1-like, no signatures):
 *   POST /oauth/request_token  oauth_callback          -> oauth_token, oauth_token_secret
 *   GET  /oauth/authorize?oauth_token=T                 -> 302 to oauth_callback?oauth_token=T&amp;oauth_verifier=V
 *   POST /oauth/access_token   oauth_token, oauth_token_secret, oauth_verifier (request token used once)
 *                                                       -> oauth_token, oauth_token_secret (access)
 *   POST /t/add (tencent), /statuses/update (sina)  oauth_token, oauth_token_secret (access),
 *        content / status, pic (base64, repeatable)     -> id
 * renren:
 *   GET  /oauth/authorize?redirect_uri=U                -> 302 to U?access_token=A&amp;client_secret=S
 *   POST /feed/publish  access_token, client_secret, name, caption, url, description -> id
 * </pre>
 * A post is kept only when its token and secret are a pair this server handed out for that
 * service.
 */
public class WeiboServer {

	/** A kept post: its text fields (credentials left out) and its decoded pictures. */
	public static final class Post {
		public final String service;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final List<byte[]> pics = new ArrayList<byte[]>();

		Post(String service) {
			this.service = service;
		}
	}

	private final HttpServer server;
	// keys are "service:token", values the token's secret
	private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private final List<Post> posts = new CopyOnWriteArrayList<Post>();

	private WeiboServer(HttpServer server) {
		this.server = server;
	}

	public static WeiboServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final WeiboServer ws = new WeiboServer(http);
		for (final String service : new String[] { "tencent", "sina" }) {
			http.createContext("/" + service + "/oauth/", ex -> ws.oauth1(service, ex));
		}
		http.createContext("/tencent/t/add", ex -> ws.post("tencent", "oauth_token", "oauth_token_secret", ex));
		http.createContext("/sina/statuses/update", ex -> ws.post("sina", "oauth_token", "oauth_token_secret", ex));
		http.createContext("/renren/oauth/authorize", ex -> ws.renrenAuthorize(ex));
		http.createContext("/renren/feed/publish", ex -> ws.post("renren", "access_token", "client_secret", ex));
		http.start();
		return ws;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Posts kept for "tencent", "sina" or "renren", oldest first. */
	public List<Post> posts(String service) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts) {
			if (p.service.equals(service)) {
				list.add(p);
			}
		}
		return list;
	}

	private void oauth1(String service, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/request_token")) {
			String callback = first(form(body(ex)), "oauth_callback");
			if (callback == null) {
				reply(ex, 401, "error=missing_oauth_callback");
				return;
			}
			String token = newToken();
			String secret = newToken();
			requestTokens.put(service + ":" + token, secret);
			callbacks.put(service + ":" + token, callback);
			reply(ex, 200, "oauth_token=" + enc(token) + "&oauth_token_secret=" + enc(secret));
		} else if (path.endsWith("/authorize")) {
			String token = first(form(ex.getRequestURI().getRawQuery()), "oauth_token");
			String callback = callbacks.get(service + ":" + token);
			if (callback == null) {
				reply(ex, 401, "error=unknown_request_token");
				return;
			}
			String verifier = newToken();
			verifiers.put(service + ":" + token, verifier);
			redirect(ex, callback + "?oauth_token=" + enc(token) + "&oauth_verifier=" + enc(verifier));
		} else if (path.endsWith("/access_token")) {
			Map<String, List<String>> form = form(body(ex));
			String key = service + ":" + first(form, "oauth_token");
			String secret = requestTokens.get(key);
			String verifier = verifiers.get(key);
			if (secret == null || verifier == null || !secret.equals(first(form, "oauth_token_secret"))
					|| !verifier.equals(first(form, "oauth_verifier"))) {
				reply(ex, 401, "error=invalid_request_token_or_verifier");
				return;
			}
			requestTokens.remove(key);
			callbacks.remove(key);
			verifiers.remove(key);
			reply(ex, 200, grant(service, "oauth_token", "oauth_token_secret"));
		} else {
			reply(ex, 404, "error=not_found");
		}
	}

	private void renrenAuthorize(HttpExchange ex) throws IOException {
		String redirect = first(form(ex.getRequestURI().getRawQuery()), "redirect_uri");
		if (redirect == null) {
			reply(ex, 401, "error=missing_redirect_uri");
			return;
		}
		redirect(ex, redirect + "?" + grant("renren", "access_token", "client_secret"));
	}

	private void post(String service, String tokenField, String secretField, HttpExchange ex) throws IOException {
		Map<String, List<String>> form = form(body(ex));
		String secret = accessTokens.get(service + ":" + first(form, tokenField));
		if (secret == null || !secret.equals(first(form, secretField))) {
			reply(ex, 401, "error=invalid_access_token");
			return;
		}
		Post post = new Post(service);
		for (Map.Entry<String, List<String>> e : form.entrySet()) {
			if (e.getKey().equals("pic")) {
				for (String pic : e.getValue()) {
					post.pics.add(Base64.getDecoder().decode(pic));
				}
			} else if (!e.getKey().equals(tokenField) && !e.getKey().equals(secretField)) {
				post.fields.put(e.getKey(), e.getValue().get(0));
			}
		}
		posts.add(post);
		reply(ex, 200, "id=" + posts.size());
	}

	/** Hands out an access token and its secret for the service, as a finished sign-in does: {token, secret}. */
	public String[] bind(String service) {
		String[] pair = { newToken(), newToken() };
		accessTokens.put(service + ":" + pair[0], pair[1]);
		return pair;
	}

	// hands out an access token and secret, returned as "tokenField=A&secretField=S"
	private String grant(String service, String tokenField, String secretField) throws UnsupportedEncodingException {
		String[] pair = bind(service);
		return tokenField + "=" + enc(pair[0]) + "&" + secretField + "=" + enc(pair[1]);
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		return bos.toString("UTF-8");
	}

	private static Map<String, List<String>> form(String s) throws UnsupportedEncodingException {
		Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
		if (s == null || s.isEmpty()) {
			return form;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
			form.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
		}
		return form;
	}

	private static String first(Map<String, List<String>> form, String name) {
		List<String> values = form.get(name);
		return values == null ? null : values.get(0);
	}

	private static String enc(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		reply(ex, 302, "");
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
