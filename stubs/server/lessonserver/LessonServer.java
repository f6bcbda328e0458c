/*
 * Stand-in for the company's lesson server, which can't be had here. A small HTTP server (JDK
 * com.sun.net.httpserver only) on 127.0.0.1 that answers the app's requests by path, from the
 * catalog file stubs/server/catalog.xml and from what the app sent. The app reaches it unchanged
 * through the JVM's http.proxyHost / http.proxyPort (useAsProxy), whatever host its URLs name.
 */
package lessonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class LessonServer {

	/** The site address the main login hands out; every path is answered whatever the host. */
	public static final String SITE = "http://mobile.lessons.example";
	private static final String[] COURSE_ATTRIBUTES = { "_id", "name", "parentid", "leaf", "sort_order", "info",
			"teacherid", "path", "weibo" };

	/** A question the app sent: text, or a photo uploaded as multipart. */
	public static class Question {
		public final String device;
		public final String qid;
		public final String content;
		public final String fileName;
		public final byte[] photo;

		Question(String device, String qid, String content, String fileName, byte[] photo) {
			this.device = device;
			this.qid = qid;
			this.content = content;
			this.fileName = fileName;
			this.photo = photo;
		}
	}

	/** The current app version: an older tqpadver is offered the apk. */
	public volatile String appVersion;
	/** Device serials (tqpadsn) that may log in and read bulletins. */
	public final Set<String> devices = Collections.synchronizedSet(new HashSet<String>());
	/** Milliseconds to wait between 4 KiB chunks of a lesson file (0: none). */
	public volatile int chunkDelayMillis;
	/** Answers declare no length (chunked), as a server behind a compressing proxy does. */
	public volatile boolean chunked;
	/** Bytes reported through ReduceCnt, by lesson id. */
	public final Map<String, Long> flow = new ConcurrentHashMap<String, Long>();
	public final List<Question> questions = Collections.synchronizedList(new ArrayList<Question>());
	/** Every request as it came: path and query, then the Range header when there was one. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final String serial;
	private final String weibo;
	private final int apkSize;
	private final List<Map<String, String>> courses = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> lessons = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> bulletins = new ArrayList<Map<String, String>>();
	private final Map<String, String> advColors = new LinkedHashMap<String, String>();
	private final Map<String, List<String[]>> answers = new HashMap<String, List<String[]>>();
	private long lastDateline;
	private final HttpServer server;

	public LessonServer(File catalog) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(catalog).getDocumentElement();
		appVersion = root.getAttribute("appversion");
		serial = root.getAttribute("serial");
		weibo = root.getAttribute("weibo");
		apkSize = Integer.parseInt(root.getAttribute("apksize"));
		for (Map<String, String> device : read(root, "device")) {
			devices.add(device.get("sn"));
		}
		courses.addAll(read(root, "course"));
		lessons.addAll(read(root, "lesson"));
		bulletins.addAll(read(root, "bulletin"));
		for (Map<String, String> adv : read(root, "adv")) {
			advColors.put(adv.get("name"), adv.get("color"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", new byte[0]);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "lesson-server");
			t.setDaemon(true);
			return t;
		}));
	}

	private static List<Map<String, String>> read(Element root, String tag) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		NodeList nodes = root.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			NamedNodeMap attributes = nodes.item(i).getAttributes();
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (int j = 0; j < attributes.getLength(); j++) {
				map.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
			}
			list.add(map);
		}
		return list;
	}

	public int start() {
		server.start();
		return port();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points the JVM's HTTP proxy at this server, so every host the app names reaches it. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.setProperty("http.nonProxyHosts", "");
	}

	/** The bytes of a lesson's file: the same every time for the same lesson. */
	public byte[] lessonFile(String lessonId) {
		Map<String, String> lesson = find(lessons, "_id", lessonId);
		return lesson == null ? null : content(Integer.parseInt(lesson.get("size")), Integer.parseInt(lessonId));
	}

	private static byte[] content(int size, int seed) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 31 + seed + i / 251);
		}
		return data;
	}

	private static Map<String, String> find(List<Map<String, String>> list, String key, String value) {
		for (Map<String, String> map : list) {
			if (map.get(key).equals(value)) {
				return map;
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws Exception {
		URI uri = exchange.getRequestURI();
		String path = uri.getRawPath();
		Map<String, String> q = query(uri.getRawQuery());
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(path + "?" + uri.getRawQuery() + (range == null ? "" : " " + range));
		String device = q.getOrDefault("tqpadmac", "");
		StringBuilder xml = new StringBuilder();
		switch (path) {
		case "/xmlaction!mainloginxml.do":
			if (older(q.getOrDefault("tqpadver", ""), appVersion)) {
				node(xml, "SUCCESS", "value", "2");
				node(xml, "randserial", "value", SITE + "/houda/MEStudy.apk");
			} else {
				node(xml, "SUCCESS", "value", "1");
				node(xml, "randserial", "value", SITE);
			}
			break;
		case "/xmlaction!loginxml.do":
			if (devices.contains(q.get("tqpadsn"))) {
				node(xml, "SUCCESS", "value", "1");
				node(xml, "randserial", "value", serial, "weibo", weibo);
			} else {
				node(xml, "SUCCESS", "value", "0");
				node(xml, "errormsg", "emsg", "该设备未授权，请联系客服");
			}
			break;
		case "/xmlaction!sourcexml.do": {
			long courseId = Long.parseLong(q.getOrDefault("courseid", "0"));
			long lessonId = Long.parseLong(q.getOrDefault("lessonid", "0"));
			node(xml, "SUCCESS", "value", "1");
			for (Map<String, String> c : courses) {
				if (Long.parseLong(c.get("_id")) > courseId) {
					List<String> attributes = new ArrayList<String>();
					for (String name : COURSE_ATTRIBUTES) {
						attributes.add(name);
						attributes.add(c.get(name));
					}
					node(xml, "course", attributes.toArray(new String[0]));
				}
			}
			for (Map<String, String> l : lessons) {
				if (Long.parseLong(l.get("_id")) > lessonId) {
					node(xml, "lesson", "_id", l.get("_id"), "name", l.get("name"), "course_id", l.get("course_id"),
							"type", l.get("type"), "sort_order", l.get("sort_order"), "photo", l.get("photo"), "url",
							SITE + "/xmlaction!lessonxml.do?lid=" + l.get("_id"));
				}
			}
			break;
		}
		case "/xmlaction!lessonxml.do": {
			Map<String, String> lesson = find(lessons, "_id", q.getOrDefault("lid", ""));
			if (lesson != null) {
				node(xml, "SUCCESS", "value", "1");
				node(xml, "downurl", "value", SITE + "/files/" + lesson.get("file"));
			} else {
				node(xml, "SUCCESS", "value", "0");
				node(xml, "errormsg", "emsg", "课件不存在");
			}
			break;
		}
		case "/xmlaction!advxml.do":
			node(xml, "SUCCESS", "value", "1");
			for (String name : advColors.keySet()) {
				node(xml, "adv", "photo", SITE + "/images/" + name);
			}
			break;
		case "/xmlaction!noticexml.do":
			if (devices.contains(q.get("tqpadsn"))) {
				node(xml, "SUCCESS", "value", "1");
				for (Map<String, String> b : bulletins) {
					node(xml, "bulletin", "title", b.get("title"), "date", b.get("date"), "sort_order",
							b.get("sort_order"), "url", b.get("url"));
				}
			} else {
				node(xml, "SUCCESS", "value", "0");
				node(xml, "errormsg", "emsg", "该设备未授权，请联系客服");
			}
			break;
		case "/xmlaction!ReduceCnt.do":
			flow.merge(q.getOrDefault("lid", ""), Long.parseLong(q.getOrDefault("stss", "0")), Long::sum);
			node(xml, "SUCCESS", "value", "1");
			break;
		case "/xmlaction!questionxml.do":
			questions.add(question(exchange, device, q));
			node(xml, "SUCCESS", "value", "1");
			break;
		case "/xmlaction!answerxml.do":
			node(xml, "SUCCESS", "value", "1");
			synchronized (answers) {
				for (String[] answer : answers.getOrDefault(device, Collections.<String[]>emptyList())) {
					node(xml, "chat", "content", answer[0], "dateline", answer[1], "photo", answer[2]);
				}
			}
			break;
		case "/teacher!answer.do":
			answer(device, q.getOrDefault("content", ""));
			node(xml, "SUCCESS", "value", "1");
			break;
		default:
			file(exchange, path, range);
			return;
		}
		send(exchange, 200, "text/xml; charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + xml + "</root>").getBytes(StandardCharsets.UTF_8));
	}

	/** A teacher answers a device's questions; dateline is in seconds and never repeats. */
	public void answer(String device, String content) {
		answer(device, content, "");
	}

	/** A teacher's answer with a picture, given by its address. */
	public void answer(String device, String content, String photo) {
		synchronized (answers) {
			lastDateline = Math.max(lastDateline + 1, System.currentTimeMillis() / 1000);
			answers.computeIfAbsent(device, k -> new ArrayList<String[]>())
					.add(new String[] { content, String.valueOf(lastDateline), photo });
		}
	}

	private Question question(HttpExchange exchange, String device, Map<String, String> q) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String fileName = null;
		byte[] photo = null;
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int headerStart = text.indexOf(boundary) + boundary.length();
			int dataStart = text.indexOf("\r\n\r\n", headerStart) + 4;
			int dataEnd = text.indexOf("\r\n" + boundary, dataStart);
			String headers = text.substring(headerStart, dataStart);
			int nameAt = headers.indexOf("filename=\"") + 10;
			fileName = headers.substring(nameAt, headers.indexOf('"', nameAt));
			photo = Arrays.copyOfRange(body, dataStart, dataEnd);
		}
		return new Question(device, q.get("mobile_qid"), q.getOrDefault("content", ""), fileName, photo);
	}

	private void file(HttpExchange exchange, String path, String range) throws Exception {
		byte[] data = null;
		String type = "application/octet-stream";
		if (path.startsWith("/files/")) {
			Map<String, String> lesson = find(lessons, "file", path.substring(7));
			data = lesson == null ? null : lessonFile(lesson.get("_id"));
		} else if (path.startsWith("/images/") && advColors.containsKey(path.substring(8))) {
			data = banner(advColors.get(path.substring(8)));
			type = "image/png";
		} else if (path.equals("/houda/MEStudy.apk")) {
			data = content(apkSize, 7);
			type = "application/vnd.android.package-archive";
		}
		if (data == null) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		int from = 0;
		if (range != null && range.startsWith("bytes=")) {
			from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, chunked ? 0 : data.length - from);
		OutputStream out = exchange.getResponseBody();
		for (int at = from; at < data.length; at += 4096) {
			out.write(data, at, Math.min(4096, data.length - at));
			out.flush();
			if (chunkDelayMillis > 0) {
				Thread.sleep(chunkDelayMillis);
			}
		}
	}

	private static byte[] banner(String color) throws IOException {
		BufferedImage image = new BufferedImage(320, 120, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.decode(color).getRGB();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : chunked ? 0 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	private static void node(StringBuilder xml, String tag, String... attributes) {
		xml.append('<').append(tag);
		for (int i = 0; i < attributes.length; i += 2) {
			xml.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
		}
		xml.append("/>");
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	/** Compares dotted version numbers: is a older than b? */
	static boolean older(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
			int n = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
			if (m != n) {
				return m < n;
			}
		}
		return false;
	}
}
