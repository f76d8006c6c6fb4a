/*
 * Stand-in for the camera vendor's push server (the base URL Camera.GetVendorParams(1) returns):
 * plain Java on the JDK's com.sun.net.httpserver, loopback only, no Android class.
 * andreg.php / andunreg.php register and drop a push token for a camera UID, fcmpoll.php hands a
 * token its queued events and clears them, alarm.php is where a (stand-in) camera reports an alarm.
 * Run it on its own: java standin.PushServer [PORT]   (default CameraServer.DEFAULT_PUSH_PORT)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public class PushServer implements AutoCloseable {
	public static final String ALL_UIDS = "AllUpgradedUid";

	private final HttpServer server;
	/** uid -> tokens registered for it. */
	private final Map<String, Set<String>> regs = new HashMap<>();
	/** token -> poll lines waiting for it. */
	private final Map<String, List<String>> queues = new HashMap<>();
	private BiConsumer<String, String[]> listener;

	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "push-standin");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

	public synchronized Set<String> tokens(String uid) {
		Set<String> s = regs.get(uid);
		return s == null ? new LinkedHashSet<>() : new LinkedHashSet<>(s);
	}

	/** Hears each push as it is sent: the token and the message (title key, body key, UID, time). */
	public synchronized void setDeliveryListener(BiConsumer<String, String[]> l) { listener = l; }

	/** Queues an event of the given type (0 offline, 1 motion, 2 information) for every token of uid. */
	public int alarm(String uid, int type, String msg) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String line = "#NOTIF#=" + type + "##" + clean(uid) + "##" + time + "##" + clean(msg) + "##";
		Set<String> toks;
		BiConsumer<String, String[]> l;
		synchronized (this) {
			toks = tokens(uid);
			for (String t : toks) queues.computeIfAbsent(t, k -> new ArrayList<>()).add(line);
			l = listener;
		}
		if (l != null) for (String t : toks) l.accept(t, message(type, uid, time));
		return toks.size();
	}

	/**
	 * The push notification of an event: the app's string resource names for its title and body
	 * (the body takes the UID and the time), then those two arguments.
	 */
	static String[] message(int type, String uid, String time) {
		String title = type == 0 ? "evttype_offline" : type == 1 ? "evttype_motion_detection" : "evttype_information";
		String body = type == 0 ? "evt_offline_full_desc" : type == 1 ? "evt_motion_full_desc" : null;
		return new String[] {title, body, uid, time};
	}

	public void close() {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	private synchronized void register(String uid, String tok) {
		regs.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(tok);
	}

	private synchronized void unregister(String uid, String tok) {
		for (Map.Entry<String, Set<String>> e : regs.entrySet())
			if (ALL_UIDS.equals(uid) || e.getKey().equals(uid)) e.getValue().remove(tok);
		regs.values().removeIf(Set::isEmpty);
	}

	private synchronized String poll(String tok) {
		List<String> q = queues.remove(tok);
		if (q == null) q = List.of();
		StringBuilder sb = new StringBuilder("msgCnt=").append(q.size());
		for (String line : q) sb.append('\n').append(line);
		return sb.append('\n').toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		try {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			byte[] in = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
				params(new String(in, StandardCharsets.UTF_8)).forEach(p::putIfAbsent);
			String path = ex.getRequestURI().getPath();
			String app = p.getOrDefault("APP", ""), uid = p.getOrDefault("UID", ""), dev = p.getOrDefault("Dev", "");
			String tk = p.getOrDefault("TK", ""), id = p.getOrDefault("ID", "");
			boolean reg = path.equals("/andreg.php"), unreg = path.equals("/andunreg.php");
			if (reg || unreg || path.equals("/fcmpoll.php")) {
				boolean ok = !dev.isEmpty() && (reg || unreg
						? !uid.isEmpty() && tk.equals(sha1("alex" + app + "kim" + uid + "mira" + dev))
						: tk.equals(sha1("alex" + app + "kim" + dev + "mira" + id)));
				if (!ok) { code = 403; body = "Forbidden: bad TK\n"; }
				else if (reg) { register(uid, dev); body = "OK"; }
				else if (unreg) { unregister(uid, dev); body = "OK"; }
				else body = poll(dev);
			} else if (path.equals("/alarm.php")) {
				int type;
				try { type = Integer.parseInt(p.getOrDefault("TYPE", "1").trim()); } catch (NumberFormatException e) { type = -1; }
				if (uid.isEmpty() || type < 0) { code = 400; body = "Bad request: UID and numeric TYPE needed\n"; }
				else body = String.valueOf(alarm(uid, type, p.getOrDefault("MSG", "")));
			} else { code = 404; body = "Not found\n"; }
		} catch (RuntimeException e) {
			code = 400;
			body = "Bad request: " + e.getMessage() + "\n";
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(out); }
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return m;
		for (String kv : raw.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			m.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** Keeps a field from breaking the "##"-separated, one-line-per-event poll reply. */
	private static String clean(String s) {
		return s == null ? "" : s.replaceAll("[\r\n]+", " ").replaceAll("#{2,}", "#");
	}

	public static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : CameraServer.DEFAULT_PUSH_PORT;
		PushServer s = new PushServer(port);
		System.out.println("Push server stand-in at " + s.baseUrl());
		System.out.println("Alarm intake: " + s.baseUrl() + "alarm.php?UID=<uid>&TYPE=1&MSG=<text>");
	}
}
