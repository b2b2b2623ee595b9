// Stands in for the FreeWiFi web service (http://freewifi.example:8081/fw_ws/):
// keeps shared WiFis, nicknames and usage figures in memory.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class FreeWifiServer {

	record Wifi(long id, long created, long updated, long bssid, String ssid, String capabilities,
			String passwd, double lat, double lon, int status, String iid) {}

	private final Map<Long, Wifi> wifis = new LinkedHashMap<>();
	private final Map<String, String> nicks = new HashMap<>();
	/** the usage figures received, for the tests to read */
	public static final List<String[]> tracks = new ArrayList<>();
	private long nextId = 1;

	public static void main(String[] args) throws IOException {
		start(8081);
		System.out.println("FreeWiFi stub listening on http://127.0.0.1:8081/fw_ws/");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		FreeWifiServer s = new FreeWifiServer();
		server.createContext("/fw_ws/", ex -> {
			try (ex) {
				try {
					s.handle(ex);
				} catch (RuntimeException e) {
					// a request it can't read, as a real service answers it
					send(ex, 400, "text/plain", "Bad request: " + e);
				}
			}
		});
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/fw_ws/".length());
		Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
		switch (route) {
		case "GET connection_test.txt" -> send(ex, 200, "text/plain", "FreeWiFi_TEST_SUCCESSFUL\n");
		case "GET terms.jsp" -> send(ex, 200, "text/html", page("Terms of use", "Shared WiFis are used at your own risk."));
		case "GET welcome_terms.html" -> send(ex, 200, "text/html", page("Welcome", "By sharing a WiFi you allow others to use it."));
		case "POST w/freeWifi" -> {
			Map<String, String> f = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			long bssid = Long.parseLong(f.get("bssid"), 16);
			long now = System.currentTimeMillis();
			Wifi old = wifis.get(bssid);
			wifis.put(bssid, new Wifi(old != null ? old.id : nextId++, old != null ? old.created : now, now, bssid,
					f.get("ssid"), f.get("capabilities"), f.get("passwd"), Double.parseDouble(f.get("lat")),
					Double.parseDouble(f.get("lon")), Integer.parseInt(f.get("status")), f.get("iid")));
			send(ex, 202, null, null);
		}
		case "GET w/findFreeWifi" -> {
			double lat = num(q, "lat"), lon = num(q, "lon"), acc = num(q, "accuracy");
			Comparator<Wifi> byDistance = Comparator.comparingDouble(w -> km(lat, lon, w.lat, w.lon));
			sendWifis(ex, q, w -> km(lat, lon, w.lat, w.lon) <= acc, byDistance);
		}
		case "GET w/findFreeWifiBox" -> sendWifis(ex, q, w -> w.lat >= num(q, "latMin") && w.lat <= num(q, "latMax")
				&& w.lon >= num(q, "lonMin") && w.lon <= num(q, "lonMax"), null);
		case "GET w/stat/top" -> {
			Map<String, Integer> counts = new HashMap<>();
			wifis.values().forEach(w -> counts.merge(w.iid, 1, Integer::sum));
			List<Map.Entry<String, Integer>> ranked = counts.entrySet().stream()
					.sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
					.limit(Long.parseLong(q.get("limit"))).toList();
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<topListEntries>\n");
			for (int i = 0; i < ranked.size(); i++) {
				String iid = ranked.get(i).getKey();
				xml.append("<topListEntry><position>").append(i + 1).append("</position><amount>")
						.append(ranked.get(i).getValue()).append("</amount><nickName>").append(esc(nick(iid)))
						.append("</nickName><iid>").append(esc(iid)).append("</iid></topListEntry>\n");
			}
			send(ex, 200, "application/xml", xml.append("</topListEntries>\n").toString());
		}
		case "PUT w/stat/changeNick" -> {
			String iid = q.get("iid"), nick = q.get("nickName");
			boolean taken = Stream.concat(wifis.values().stream().map(Wifi::iid), nicks.keySet().stream())
					.anyMatch(o -> !o.equals(iid) && nick(o).equalsIgnoreCase(nick));
			if (taken) {
				send(ex, 400, "text/plain", "Nickname " + nick + " is already taken.");
			} else {
				nicks.put(iid, nick);
				send(ex, 200, null, null);
			}
		}
		case "PUT w/stat/t" -> {
			tracks.add(new String[] { q.get("iid"), q.get("k"), q.get("va") });
			send(ex, 204, null, null);
		}
		default -> send(ex, 404, "text/plain", "Not found");
		}
	}

	private void sendWifis(HttpExchange ex, Map<String, String> q, Predicate<Wifi> where, Comparator<Wifi> order) throws IOException {
		long since = q.containsKey("since") ? Long.parseLong(q.get("since")) : Long.MIN_VALUE;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<freeWifis>\n");
		wifis.values().stream().filter(w -> w.updated > since && where.test(w))
				.sorted(order != null ? order : Comparator.comparingLong(Wifi::id))
				.limit(Long.parseLong(q.get("limit"))).forEach(w -> xml.append("<freeWifi><id>").append(w.id)
						.append("</id><created>").append(df.format(new Date(w.created)))
						.append("</created><updated>").append(df.format(new Date(w.updated)))
						.append("</updated><bssid>").append(w.bssid).append("</bssid><ssid>").append(esc(w.ssid))
						.append("</ssid><capabilities>").append(esc(w.capabilities)).append("</capabilities><passwd>")
						.append(esc(w.passwd)).append("</passwd><lat>").append(w.lat).append("</lat><lon>").append(w.lon)
						.append("</lon><status>").append(w.status).append("</status></freeWifi>\n"));
		send(ex, 200, "application/xml", xml.append("</freeWifis>\n").toString());
	}

	private String nick(String iid) {
		return nicks.getOrDefault(iid, "User-" + iid.substring(0, Math.min(8, iid.length())));
	}

	// Equirectangular distance in km.
	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371;
	}

	private static double num(Map<String, String> q, String key) {
		return Double.parseDouble(q.get(key));
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String page(String title, String text) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><p>" + text + "</p></body></html>\n";
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
