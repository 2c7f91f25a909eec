// Stand-in for the servers the app calls (deals, station tips, app and data-package updates),
// which cannot be had here. One JDK HTTP server on 127.0.0.1:80; the host names reach it through
// the hosts file stubs/hosts (-Djdk.net.hosts.file). Run alone:
//   java -cp target/classes stubserver.StubServer stubs/stubserver/server.properties
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {
	static final String DIR = "stubs/stubserver/";
	/**
	 * Pages have a fixed size here: find_deals ignores any limit parameter that the Dianping API
	 * accepts.
	 */
	static final int DEALS_PER_PAGE = 3, TIPS_PER_PAGE = 5;
	private static HttpServer sServer;

	private final Properties mConfig;
	private final List<String[]> mDeals = new ArrayList<String[]>();
	private final List<Map<String, String>> mTips = new ArrayList<Map<String, String>>();

	StubServer(Properties config) throws IOException {
		mConfig = config;
		for (String line : Files.readAllLines(Paths.get(DIR + "deals.tsv"), StandardCharsets.UTF_8))
			if (!line.startsWith("#") && line.length() > 0)
				mDeals.add(line.split("\t"));
	}

	/** Starts the server once per JVM with server.properties; later calls change nothing. */
	public static synchronized void startOnce() throws IOException {
		if (sServer == null)
			start(load(DIR + "server.properties"));
	}

	/** (Re)starts the server with the given settings. */
	public static synchronized void start(Properties config) throws IOException {
		if (sServer != null)
			sServer.stop(0);
		StubServer s = new StubServer(config);
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		sServer.createContext("/", s::handle);
		sServer.start();
	}

	/** Stops the server, as when the services cannot be reached. */
	public static synchronized void stop() {
		if (sServer != null)
			sServer.stop(0);
		sServer = null;
	}

	public static Properties load(String path) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			p.load(in);
		}
		return p;
	}

	public static void main(String[] args) throws IOException {
		start(load(args.length > 0 ? args[0] : DIR + "server.properties"));
		System.out.println("stand-in server on 127.0.0.1:80");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			// A deal page served here holds only the deal's title and description, not Dianping's
			// full web page.
			if (host.equals("api.dianping.com") && path.equals("/v1/deal/find_deals"))
				send(ex, 200, "application/json", deals(q));
			else if (host.equals("api.dianping.com") && path.startsWith("/img/"))
				send(ex, 200, "image/png", image(path));
			else if (host.equals("api.dianping.com") && path.startsWith("/deal/"))
				send(ex, 200, "text/html", ("<html><body><h2>" + deal(path.substring(6))[1] + "</h2><p>" + deal(path.substring(6))[2] + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/api/raider/") && ex.getRequestMethod().equals("POST"))
				send(ex, 200, "application/json", addTip(body(ex)));
			else if (path.equals("/api/raider/"))
				send(ex, 200, "application/json", tips(q));
			else if (path.startsWith("/api/raider/") && ex.getRequestMethod().equals("PUT"))
				like(ex, path.substring("/api/raider/".length()).replace("/", ""), body(ex));
			else if (path.equals("/android/updateapk/"))
				send(ex, 200, "application/json", json("ver", mConfig.getProperty("app.version"), "url", "http://api.transit.example/android/app/cqmetro.apk"));
			else if (path.equals("/android/updateinfo/"))
				send(ex, 200, "application/json", updateInfo(q));
			else if (path.equals("/android/package/5.zip"))
				send(ex, 200, "application/zip", Files.readAllBytes(Paths.get(mConfig.getProperty("package.file"))));
			else
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private byte[] deals(Map<String, String> q) {
		TreeMap<String, String> signed = new TreeMap<String, String>(q);
		String appkey = signed.remove("appkey"), sign = signed.remove("sign");
		StringBuilder codes = new StringBuilder(String.valueOf(appkey));
		for (Map.Entry<String, String> e : signed.entrySet())
			codes.append(e.getKey()).append(e.getValue());
		codes.append(mConfig.getProperty("deals.secret"));
		if (!mConfig.getProperty("deals.appkey").equals(appkey) || !sha1(codes.toString()).equals(sign))
			return "{\"status\":\"ERROR\",\"error\":{\"errorCode\":10011,\"errorMessage\":\"wrong sign\"}}".getBytes(StandardCharsets.UTF_8);
		final double lat = Double.parseDouble(q.get("latitude")), lng = Double.parseDouble(q.get("longitude"));
		List<String[]> near = new ArrayList<String[]>(mDeals);
		near.sort(Comparator.comparingDouble(d -> distance(lat, lng, d)));
		int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
		StringBuilder sb = new StringBuilder("{\"status\":\"OK\",\"deals\":[");
		for (int i = (page - 1) * DEALS_PER_PAGE; i >= 0 && i < Math.min(near.size(), page * DEALS_PER_PAGE); i++) {
			String[] d = near.get(i);
			if (sb.charAt(sb.length() - 1) == '}')
				sb.append(',');
			sb.append("{\"deal_id\":").append(quote(d[0])).append(",\"title\":").append(quote(d[1]))
					.append(",\"description\":").append(quote(d[2])).append(",\"current_price\":").append(d[3])
					.append(",\"distance\":").append(Math.round(distance(lat, lng, d)))
					.append(",\"s_image_url\":").append(quote("http://api.dianping.com/img/" + d[0] + ".png"))
					.append(",\"deal_h5_url\":").append(quote("http://api.dianping.com/deal/" + d[0]))
					.append(",\"businesses\":[{\"id\":").append(d[6]).append(",\"name\":").append(quote(d[7])).append("}]}");
		}
		return sb.append("]}").toString().getBytes(StandardCharsets.UTF_8);
	}

	private String[] deal(String id) {
		for (String[] d : mDeals)
			if (d[0].equals(id))
				return d;
		throw new IllegalArgumentException("no deal " + id);
	}

	/** A deal's picture: a solid square in a colour of its own. */
	private byte[] image(String path) throws IOException {
		String id = path.substring(5).replace(".png", "");
		BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((deal(id)[0].hashCode() % 360) / 360f, 0.6f, 0.9f));
		g.fillRect(0, 0, 60, 60);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private synchronized byte[] tips(Map<String, String> q) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : mTips)
			if (t.get("cityid").equals(q.get("cityid")) && t.get("stationid").equals(q.get("stationid")))
				found.add(t);
		found.sort(Comparator.comparingInt((Map<String, String> t) -> -Integer.parseInt(t.get("liked"))));
		int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
		StringBuilder sb = new StringBuilder("{\"objects\":[");
		for (int i = offset; i < Math.min(found.size(), offset + TIPS_PER_PAGE); i++) {
			Map<String, String> t = found.get(i);
			sb.append(i > offset ? "," : "").append("{\"content\":").append(quote(t.get("content")))
					.append(",\"username\":").append(quote(t.get("username"))).append(",\"liked\":").append(t.get("liked"))
					.append(",\"post_time\":").append(quote(t.get("post_time"))).append(",\"id\":").append(t.get("id")).append('}');
		}
		String next = offset + TIPS_PER_PAGE < found.size() ? quote("api/raider/?format=json&cityid=" + q.get("cityid")
				+ "&stationid=" + q.get("stationid") + "&order_by=-liked&offset=" + (offset + TIPS_PER_PAGE)) : "null";
		return sb.append("],\"meta\":{\"next\":").append(next).append(",\"total_count\":").append(found.size()).append("}}")
				.toString().getBytes(StandardCharsets.UTF_8);
	}

	private synchronized byte[] addTip(String body) {
		Map<String, String> tip = new LinkedHashMap<String, String>();
		for (String key : new String[] { "username", "content", "cityid", "stationid" })
			tip.put(key, field(body, key));
		tip.put("liked", "0");
		tip.put("post_time", java.time.LocalDateTime.now().withNano(0).toString());
		tip.put("id", String.valueOf(mTips.size() + 1));
		mTips.add(tip);
		return json("id", tip.get("id"));
	}

	private synchronized void like(HttpExchange ex, String id, String body) throws IOException {
		for (Map<String, String> t : mTips)
			if (t.get("id").equals(id)) {
				t.put("liked", String.valueOf(Integer.parseInt(t.get("liked")) + Integer.parseInt(body.replaceAll("[^0-9]", ""))));
				ex.sendResponseHeaders(204, -1);
				ex.close();
				return;
			}
		send(ex, 404, "text/plain", "no tip".getBytes(StandardCharsets.UTF_8));
	}

	/** A newer app is offered as its apk; otherwise the data package with its version. */
	private byte[] updateInfo(Map<String, String> q) {
		String app = mConfig.getProperty("app.version");
		if (Double.parseDouble(app) > Double.parseDouble(q.get("lav")))
			return json("url", "http://api.transit.example/android/app/", "filename", "cqmetro.apk", "ver", app,
					"comment", "新版本 " + app, "commentzht", "新版本 " + app, "commenten", "New version " + app);
		return json("url", "http://api.transit.example/android/package/", "filename", "5.zip", "ver", mConfig.getProperty("package.version"));
	}

	private static double distance(double lat, double lng, String[] deal) {
		double dLat = Math.toRadians(Double.parseDouble(deal[4]) - lat), dLng = Math.toRadians(Double.parseDouble(deal[5]) - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(Double.parseDouble(deal[4]))) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02X", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (pair.contains("="))
					q.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return q;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A string field of a flat JSON object. */
	private static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		if (!m.find())
			throw new IllegalArgumentException("no " + key);
		Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
		StringBuffer sb = new StringBuffer();
		while (esc.find()) {
			String e = esc.group(1);
			String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16)) : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e;
			esc.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		return esc.appendTail(sb).toString();
	}

	/** A JSON string, sent as UTF-8 text. */
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append('"').toString();
	}

	private static byte[] json(String... keyValues) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keyValues.length; i += 2)
			sb.append(i > 0 ? "," : "").append(quote(keyValues[i])).append(':').append(quote(keyValues[i + 1]));
		return sb.append('}').toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") || type.endsWith("zip") ? "" : "; charset=utf-8"));
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
