/*
 * Stand-in for the app's backend server, written from what the app sends and reads (form-encoded
 * POSTs answered with {"appid","errorcode","error","data"}; the session in the Cookie header as
 * the bare sessioncode; the multipart upload of FileUpload; GET downloads of fileurl/downurl).
 * It holds everything in memory while it runs and computes every answer from that data.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class BackendServer {

	/** Paths answered with 601 when the Cookie holds no known session. */
	private static final List<String> NEED_USER = Arrays.asList("/client/journey/journey.aspx", "/client/journey/",
			"/client/journey/savetoroadbook.aspx", "/client/roadbook/MyRoadBook.aspx", "/client/roadbook/roadbook.aspx",
			"/client/roadbook/comment.aspx");

	private HttpServer server;
	private ExecutorService executor;
	private int nextId = 1;
	private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> phones = new HashMap<String, String>();
	private final Map<String, Map<String, String>> journeys = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> books = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> comments = new LinkedHashMap<String, Map<String, String>>();
	private final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
	private final Map<String, String> fileNames = new HashMap<String, String>();
	private final Map<String, byte[]> fileData = new HashMap<String, byte[]>();
	private String latestVersion, updateType, apkUrl = "";

	public static BackendServer start(int port) throws IOException {
		BackendServer s = new BackendServer();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public synchronized String addUser(String name, String pass) {
		String id = "" + nextId++;
		users.put(id, map("id", id, "user", name, "pass", pass));
		return id;
	}

	/** A session for uid, as login gives; a test puts it in the app's session value. */
	public synchronized String session(String uid) {
		String code = UUID.randomUUID().toString();
		sessions.put(code, uid);
		return code;
	}

	/** fileName null: a journey without a file. pic: the base64 icon the app sends ("" for none). */
	public synchronized String addJourney(String uid, String wayto, String waydate, String contents, String fileName,
			byte[] file, String pic) {
		String fileid = fileName == null ? "" : storeFile(fileName, file);
		return saveJourney(form("uid", uid, "wayto", wayto, "waydate", waydate, "contents", contents, "fileid", fileid,
				"pic", pic));
	}

	public synchronized String addBook(String uid, String title, String departure, String destination, String wayto,
			String mileage, String days, String contents, String ismicro, String... journeyIds) {
		return saveBook(form("uid", uid, "title", title, "departure", departure, "destination", destination, "wayto",
				wayto, "mileage", mileage, "days", days, "contents", contents, "ismicro", ismicro, "idlist",
				String.join(",", journeyIds)));
	}

	public synchronized String addComment(String roadid, String uid, String nickname, String comment) {
		String id = "" + nextId++;
		comments.put(id, map("roadid", roadid, "id", id, "uid", uid, "nickname", nickname, "comment", comment,
				"addtime", now()));
		return id;
	}

	/** Returns the file's URL on this server. */
	public synchronized String putFile(String name, byte[] bytes) {
		return fileUrl(storeFile(name, bytes));
	}

	/** Clients below verno are told updatetype ("1" advise, "2" force) and get apk from downurl. */
	public synchronized void setLatestVersion(String verno, String updatetype, byte[] apk) {
		latestVersion = verno;
		updateType = updatetype;
		apkUrl = putFile("dd.apk", apk);
	}

	/** Rows with the keys email, uid, content. */
	public synchronized List<Map<String, String>> feedback() {
		return new ArrayList<Map<String, String>>(feedback);
	}

	/** Rows with the keys roadid, id, uid, nickname, comment, addtime; oldest first. */
	public synchronized List<Map<String, String>> comments(String roadid) {
		return select(comments.values(), "roadid", roadid);
	}

	/** Rows with the keys id, uid, wayto, waydate, contents, fileid, pic; oldest first. */
	public synchronized List<Map<String, String>> journeys(String uid) {
		return select(journeys.values(), "uid", uid);
	}

	/** Rows with the keys id, uid, title, departure, destination, wayto, mileage, days, contents, ismicro, idlist, addtime. */
	public synchronized List<Map<String, String>> books(String uid) {
		return select(books.values(), "uid", uid);
	}

	public synchronized byte[] fileBytes(String fileid) {
		return fileData.get(fileid);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String type = "application/json; charset=UTF-8";
		byte[] out;
		synchronized (this) {
			if (path.startsWith("/files/")) {
				// Downloads: /files/<fileid>/<name>, by GET.
				out = fileData.get(path.split("/")[2]);
				type = "application/octet-stream";
			} else if (path.startsWith("/book/")) {
				out = bookPage(path.substring(6));
				type = "text/html; charset=UTF-8";
			} else if (path.equals("/client/upload/")) {
				out = upload(body, ex.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
			} else {
				String reply = answer(path, parse(new String(body, StandardCharsets.UTF_8)),
						cookie == null ? "" : cookie.trim());
				out = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
			}
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	private String answer(String path, Map<String, String> p, String cookie) {
		if (NEED_USER.contains(path) && !sessions.containsKey(cookie)) {
			return head(601, "Session timed out, please log in", "{}");
		}
		switch (path) {
		case "/client/login/": {
			// With no user name, the phone number that an earlier login sent logs its user in.
			boolean byPhone = p.get("user").isEmpty();
			Map<String, String> u = byPhone ? users.get(phones.get(p.get("mob"))) : userByName(p.get("user"));
			if (u == null || !byPhone && !u.get("pass").equals(p.get("pass"))) {
				return head(602, "Wrong user name or password", "{}");
			}
			if (!p.get("mob").isEmpty()) {
				phones.put(p.get("mob"), u.get("id"));
			}
			return ok(json(map("sessioncode", session(u.get("id")), "logintype", u.get("id"), "nickname", u.get("user"))));
		}
		case "/client/reg/":
			if (userByName(p.get("user")) != null) {
				return head(603, "User name already taken", "{}");
			}
			addUser(p.get("user"), p.get("pass"));
			return ok("{}");
		case "/client/update/": {
			boolean older = latestVersion != null && compareVersions(p.get("clientverno"), latestVersion) < 0;
			return ok(json(map("updatetype", older ? updateType : "0", "clientverno",
					latestVersion == null ? p.get("clientverno") : latestVersion, "downurl", apkUrl, "info", "")));
		}
		case "/client/journey/journey.aspx":
			if (!p.get("id").isEmpty() && !journeys.containsKey(p.get("id"))) {
				return head(604, "No such journey", "{}");
			}
			saveJourney(p);
			return ok("{}");
		case "/client/journey/": {
			List<String> rows = new ArrayList<String>();
			for (Map<String, String> j : newestFirst(journeys(p.get("uid")))) {
				rows.add(journeyRow(j));
			}
			return ok(page(rows, p));
		}
		case "/client/journey/savetoroadbook.aspx":
			if (!p.get("roadid").isEmpty() && !books.containsKey(p.get("roadid"))) {
				return head(604, "No such journey book", "{}");
			}
			return ok(json(map("url", url() + "/book/" + saveBook(p))));
		case "/client/roadbook/": {
			List<String> rows = new ArrayList<String>();
			for (Map<String, String> b : newestFirst(new ArrayList<Map<String, String>>(books.values()))) {
				if (Stream.of("wayto", "destination", "departure", "title").anyMatch(k -> b.get(k).contains(p.get("key")))
						&& b.get("departure").contains(p.get("departure"))
						&& b.get("destination").contains(p.get("destination"))
						&& (p.get("mileage").isEmpty() || p.get("mileage").equals(b.get("mileage")))
						&& (p.get("days").isEmpty() || p.get("days").equals(b.get("days")))) {
					rows.add(json(b));
				}
			}
			return rows.isEmpty() ? head(604, "No journey books found", "{}") : ok(page(rows, p));
		}
		case "/client/roadbook/MyRoadBook.aspx": {
			List<String> rows = new ArrayList<String>();
			for (Map<String, String> b : newestFirst(books(p.get("uid")))) {
				rows.add(json(b));
			}
			return ok(page(rows, p));
		}
		case "/client/roadbook/roadbook.aspx":
			if (!"del".equals(p.get("action")) || books.remove(p.get("roadid")) == null) {
				return head(604, "No such journey book", "{}");
			}
			comments.values().removeIf(c -> c.get("roadid").equals(p.get("roadid")));
			return ok("{}");
		case "/client/roadbook/getinfo.aspx": {
			Map<String, String> b = books.get(p.get("id"));
			if (b == null) {
				return head(604, "No such journey book", "{}");
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>(b);
			List<String> rows = new ArrayList<String>();
			for (Map<String, String> j : bookJourneys(b)) {
				rows.add(journeyRow(j));
				if (!d.containsKey("attachurl") && fileNames.containsKey(j.get("fileid"))) {
					d.put("attachtype", ext(j.get("fileid")));
					d.put("attachurl", fileUrl(j.get("fileid")));
				}
			}
			d.putIfAbsent("attachtype", "");
			d.putIfAbsent("attachurl", "");
			d.put("nickname", nick(b.get("uid")));
			d.put("count", "" + comments(b.get("id")).size());
			d.put("url", url() + "/book/" + b.get("id"));
			d.put("table", rows);
			return ok(json(d));
		}
		case "/client/comment/": {
			List<String> rows = new ArrayList<String>();
			for (Map<String, String> c : newestFirst(comments(p.get("roadid")))) {
				rows.add(json(c));
			}
			return ok(page(rows, p));
		}
		case "/client/roadbook/comment.aspx":
			if (!"add".equals(p.get("action")) || !books.containsKey(p.get("roadid"))) {
				return head(604, "No such journey book", "{}");
			}
			addComment(p.get("roadid"), p.get("uid"), p.get("nickname"), p.get("comment"));
			return ok("{}");
		case "/client/guestbook/guestbook.aspx":
			feedback.add(map("email", p.get("email"), "uid", p.get("uid"), "content", p.get("content")));
			return ok("{}");
		default:
			return null;
		}
	}

	/** FileUpload's multipart body: the part with a filename is the file. */
	private String upload(byte[] body, String contentType) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		int at = text.indexOf("filename=\"");
		if (at < 0) {
			return head(604, "No file in the upload", "{}");
		}
		String name = text.substring(at + 10, text.indexOf('"', at + 10));
		int start = text.indexOf("\r\n\r\n", at) + 4;
		int end = text.indexOf("\r\n--" + boundary, start);
		String fileid = storeFile(new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
				Arrays.copyOfRange(body, start, end));
		return ok(json(map("fileid", fileid)));
	}

	private byte[] bookPage(String id) {
		Map<String, String> b = books.get(id);
		if (b == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(html(b.get("title")))
				.append("</title></head><body><h1>").append(html(b.get("title"))).append("</h1><p>")
				.append(html(b.get("wayto"))).append("</p><p>").append(html(b.get("contents"))).append("</p>");
		for (Map<String, String> j : bookJourneys(b)) {
			sb.append("<p>").append(html(j.get("waydate") + " " + j.get("wayto") + ": " + j.get("contents"))).append("</p>");
		}
		return sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** p: action=add, wayto, waydate, contents, fileid, pic, uid, [id] (id = edit). */
	private String saveJourney(Map<String, String> p) {
		Map<String, String> j = journeys.get(p.get("id"));
		if (j == null) {
			String id = "" + nextId++;
			j = map("id", id, "uid", p.get("uid"));
			journeys.put(id, j);
		}
		for (String k : new String[] { "wayto", "waydate", "contents", "fileid" }) {
			j.put(k, p.get(k));
		}
		// An edit that sends no icon keeps the journey's icon, as it keeps its file.
		if (!p.get("pic").isEmpty() || !j.containsKey("pic")) {
			j.put("pic", p.get("pic"));
		}
		return j.get("id");
	}

	/** p: [roadid] (= update), uid, idlist, wayto, departure, destination, mileage, days, title, contents, ismicro. */
	private String saveBook(Map<String, String> p) {
		Map<String, String> b = books.get(p.get("roadid"));
		if (b == null) {
			String id = "" + nextId++;
			b = map("id", id, "uid", p.get("uid"), "addtime", now());
			books.put(id, b);
		}
		for (String k : new String[] { "title", "departure", "destination", "wayto", "mileage", "days", "contents",
				"ismicro", "idlist" }) {
			b.put(k, p.get(k));
		}
		if (b.get("ismicro").isEmpty()) {
			b.put("ismicro", "1");
		}
		return b.get("id");
	}

	private List<Map<String, String>> bookJourneys(Map<String, String> b) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String id : b.get("idlist").split(",")) {
			if (journeys.containsKey(id)) {
				list.add(journeys.get(id));
			}
		}
		return list;
	}

	private String journeyRow(Map<String, String> j) {
		Map<String, Object> r = new LinkedHashMap<String, Object>(j);
		r.put("nickname", nick(j.get("uid")));
		r.put("fileext", ext(j.get("fileid")));
		r.put("fileurl", fileUrl(j.get("fileid")));
		return json(r);
	}

	/** currrecord is a page index; data.count is the total. */
	private static String page(List<String> rows, Map<String, String> p) {
		int size = p.get("pagesize").isEmpty() ? 10 : Integer.parseInt(p.get("pagesize"));
		int from = Math.min(rows.size(), (p.get("currrecord").isEmpty() ? 0 : Integer.parseInt(p.get("currrecord"))) * size);
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("count", rows.size());
		d.put("table", rows.subList(from, Math.min(rows.size(), from + size)));
		return json(d);
	}

	private String storeFile(String name, byte[] bytes) {
		String id = "" + nextId++;
		fileNames.put(id, name);
		fileData.put(id, bytes);
		return id;
	}

	private String fileUrl(String fileid) {
		String name = fileNames.get(fileid);
		return name == null ? ""
				: url() + "/files/" + fileid + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private String ext(String fileid) {
		String name = fileNames.getOrDefault(fileid, "");
		return name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
	}

	private Map<String, String> userByName(String name) {
		for (Map<String, String> u : users.values()) {
			if (u.get("user").equals(name)) {
				return u;
			}
		}
		return null;
	}

	private String nick(String uid) {
		return users.containsKey(uid) ? users.get(uid).get("user") : "";
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String s) {
		s = s.replaceAll("\\D", "");
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	private static List<Map<String, String>> select(Collection<Map<String, String>> rows, String key, String value) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : rows) {
			if (r.get(key).equals(value)) {
				list.add(r);
			}
		}
		return list;
	}

	private static <T> List<T> newestFirst(List<T> list) {
		Collections.reverse(list);
		return list;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Form fields; an absent field reads as "". */
	private static Map<String, String> form(String... kv) {
		Map<String, String> m = new HashMap<String, String>() {
			@Override
			public String get(Object k) {
				String v = super.get(k);
				return v == null ? "" : v;
			}
		};
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return m;
	}

	private static Map<String, String> parse(String body) {
		Map<String, String> m = form();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return m;
	}

	private static String ok(String data) {
		return head(0, "", data);
	}

	private static String head(int code, String error, String data) {
		return "{\"appid\":1,\"errorcode\":" + code + ",\"error\":" + quote(error) + ",\"data\":" + data + "}";
	}

	/** Strings quoted, numbers bare, lists as arrays of the JSON objects they hold. */
	@SuppressWarnings("unchecked")
	private static String json(Map<String, ?> m) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, ?> e : m.entrySet()) {
			Object v = e.getValue();
			sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(v instanceof List
					? "[" + String.join(",", (List<String>) v) + "]" : v instanceof Number ? v.toString() : quote((String) v));
		}
		return sb.append('}').toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
		}
		return sb.append('"').toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
