/*
 * Plain stand-in for the measurement server that the MCC library talks to (registration, remote settings,
 * collection uploads, time sync, header check, self-care messages, quests). The real server commands the devices
 * and can't be had, so this small HTTP server on 127.0.0.1 answers in the formats the library parses,
 * from what it receives, and keeps every upload so that a test can read it.
 * It is also the speed-test peers, which do the real work: the setup text naming its own URLs, a download
 * that streams bytes until the client stops reading, an upload sink that drains what is posted, and a
 * ping file.
 * Start: java -cp target/classes com.bralatro.standin.MccServerStandIn [port]   (default: 18080, the port
 * of the base_url meta-data in AndroidManifest.xml).
 */
package com.bralatro.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MccServerStandIn implements HttpHandler {

	public static final int DEFAULT_PORT = 18080;

	/** One request as received: path, query and (gunzipped) body. */
	public static class Upload {
		public final String path;
		public final Map<String, String> query;
		public final String body;

		Upload(String path, Map<String, String> query, String body) {
			this.path = path;
			this.query = query;
			this.body = body;
		}
	}

	private static final Pattern DEVICE = Pattern.compile("<(installation_id|device_id|imei)>([^<]*)<");
	private static final String DOWNLOAD_FILE = "random3000x3000.jpg";
	private static final byte[] CHUNK = new byte[64 * 1024];
	static {
		new java.util.Random().nextBytes(CHUNK);
	}

	private static final Pattern KEY = Pattern.compile("<key>([^<]*)</key>");

	private final HttpServer server;
	private final List<Upload> received = Collections.synchronizedList(new ArrayList<Upload>());
	/** Registration id per device, keyed on the first device identity the registration names. */
	private final Map<String, String> registrations = new HashMap<String, String>();
	private final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private volatile String headerMsisdn = "";
	private volatile String quests = "{\"quests\":[]}";
	private volatile String achievements = "{\"achievements\":[]}";
	/** Operator messages for BMessage.ashx, each a <message> element keyed on its id. */
	private final SortedMap<Long, String> messages = Collections.synchronizedSortedMap(new TreeMap<Long, String>());
	private final java.util.concurrent.atomic.AtomicLong uploadedBytes = new java.util.concurrent.atomic.AtomicLong();

	public MccServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new MccServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
	}

	public void stop() {
		server.stop(0);
	}

	/** A remote setting that MccSettings.ashx answers when the device asks for its key, e.g. "mccapi/datamonitorenabled". */
	public void setSetting(String key, String value) {
		settings.put(key.toLowerCase(), value);
	}

	/** The MSISDN that the header check reports, as an operator's network would add it. */
	public void setHeaderMsisdn(String msisdn) {
		headerMsisdn = msisdn;
	}

	/**
	 * What QuestApi/Quest answers: whether the user is in the quest whitelist, and the quests, each a JSON object
	 * as QuestHttpThread and Quest read it (e.g. {"id":"7","type":"POI","title":"...","latitude":51.5,"longitude":-0.1}).
	 */
	public void setQuests(boolean inWhitelist, String... questObjects) {
		quests = "{\"in_whitelist\":" + inWhitelist + ",\"quests\":[" + String.join(",", questObjects) + "]}";
	}

	/** What QuestApi/BadgeNotification answers: achievements, each a JSON object as QuestAchievements reads it. */
	public void setAchievements(String... achievementObjects) {
		achievements = "{\"achievements\":[" + String.join(",", achievementObjects) + "]}";
	}

	/**
	 * An operator's message on a reported problem (the problem's event uid), dated now. BMessage.ashx answers the
	 * messages whose id is above the lastmessageid the device sends.
	 */
	public void addMessage(long id, String eventUid, String source, String type, String text) {
		messages.put(id, "<message id=\"" + id + "\" eventuid=\"" + xml(eventUid) + "\" utcdate=\""
				+ System.currentTimeMillis() + "\" source=\"" + xml(source) + "\" type=\"" + xml(type) + "\">"
				+ xml(text) + "</message>");
	}

	/** Bytes drained by the speed-test upload sink so far. */
	public long uploadedBytes() {
		return uploadedBytes.get();
	}

	/** Everything received under the given endpoint, e.g. "JsonCollectionHandler.ashx", oldest first. */
	public List<Upload> received(String endpoint) {
		List<Upload> result = new ArrayList<Upload>();
		synchronized (received) {
			for (Upload upload : received) {
				if (upload.path.endsWith("/" + endpoint)) {
					result.add(upload);
				}
			}
		}
		return result;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/" + DOWNLOAD_FILE)) {
				stream(exchange);
				return;
			} else if (path.endsWith("/dataspeed.ashx")) {
				long size = exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
				uploadedBytes.addAndGet(size);
				reply(exchange, 200, String.valueOf(size));
				return;
			}
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String body = readBody(exchange);
			Upload upload = new Upload(path, query, body);
			received.add(upload);
			String endpoint = path.substring(path.lastIndexOf('/') + 1);
			if (endpoint.equals("ReferenceTime.ashx")) {
				long deviceTime = Long.parseLong(query.get("time"));
				reply(exchange, 200, String.valueOf(System.currentTimeMillis() - deviceTime));
			} else if (endpoint.equals("Get.ashx")) {
				reply(exchange, 200, "MSISDN=" + headerMsisdn + ";IMSI=");
			} else if (endpoint.equals("RegistrationHandler.ashx")) {
				register(exchange, upload);
			} else if (endpoint.equals("MccSettings.ashx")) {
				StringBuilder xml = new StringBuilder("<settings>");
				Matcher keys = KEY.matcher(body);
				while (keys.find()) {
					String value = settings.get(keys.group(1).toLowerCase());
					if (value != null) {
						xml.append("<setting key=\"").append(keys.group(1)).append("\">").append(value).append("</setting>");
					}
				}
				reply(exchange, 200, xml.append("</settings>").toString());
			} else if (endpoint.startsWith("speedtest_setup.android.")) {
				// Line format of SetupTestTask: "urls", Wi-Fi download, Wi-Fi upload, mobile download,
				// mobile upload, ping, Wi-Fi ping, mobile ping.
				String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/MCCCollect/";
				String transfer = base + DOWNLOAD_FILE + "\n" + base + "dataspeed.ashx\n";
				String ping = base + "latency.txt\n";
				reply(exchange, 200, "urls\n" + transfer + transfer + ping + ping + ping);
			} else if (endpoint.equals("latency.txt")) {
				reply(exchange, 200, "pong");
			} else if (endpoint.equals("BMessage.ashx")) {
				StringBuilder xml = new StringBuilder("<messages>");
				synchronized (messages) {
					xml.append(String.join("", messages.tailMap(Long.parseLong(query.get("lastmessageid")) + 1).values()));
				}
				reply(exchange, 200, xml.append("</messages>").toString());
			} else if (path.endsWith("/QuestApi/Quest")) {
				reply(exchange, 200, quests);
			} else if (path.endsWith("/QuestApi/BadgeNotification")) {
				reply(exchange, 200, achievements);
			} else if (endpoint.equals("JsonCollectionHandler.ashx") || endpoint.equals("Report.ashx")
					|| endpoint.equals("DriveTestCollectionHandler.ashx")) {
				reply(exchange, 200, "OK");
			} else {
				reply(exchange, 404, "Not found");
			}
		} catch (Exception e) {
			reply(exchange, 500, String.valueOf(e));
		}
	}

	/** A POST issues an id for the device it names; a GET re-check answers for an id issued before. */
	private void register(HttpExchange exchange, Upload upload) throws IOException {
		String id;
		synchronized (registrations) {
			if (upload.body.length() > 0) {
				Matcher device = DEVICE.matcher(upload.body);
				String key = device.find() ? device.group(2) : upload.body;
				id = registrations.get(key);
				if (id == null) {
					id = UUID.randomUUID().toString();
					registrations.put(key, id);
				}
			} else {
				id = upload.query.get("registrationid");
				if (!registrations.containsValue(id)) {
					reply(exchange, 404, "Unknown registration");
					return;
				}
			}
		}
		reply(exchange, 200, "<registration version=\"1\"><registration_id>" + id
				+ "</registration_id><message>Registered</message></registration>");
	}

	/** Streams bytes until the client stops reading, for at most a minute. */
	private void stream(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().close();
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		long end = System.currentTimeMillis() + 60000;
		try {
			while (System.currentTimeMillis() < end) {
				out.write(CHUNK);
			}
			out.close();
		} catch (IOException e) {
			exchange.close();
		}
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return result;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		in.transferTo(bytes);
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")) && bytes.size() > 0) {
			InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			bytes = new ByteArrayOutputStream();
			gzip.transferTo(bytes);
		}
		return bytes.toString("UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
