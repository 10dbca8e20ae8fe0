// Stand-in for the tellazo cloud server (203.0.113.10): the XML and raw commands on port 8888, the firmware update
// server on port 12345 and the HTTP files on port 80 (stubs/apk/, alarm pictures), bound to 127.0.0.1 (or the host tellazo.server names), state in memory.
// Start: java stubs/com/tellazo/CloudServer.java (from the project folder), or CloudServer.start() in a test.
// Console lines (and the static helpers, which send the same lines to the running instance as "@<line>" on port 8888):
// alarm <cameraId> <A-D> <sensorName> <sensorId> <pictureFile> | arm <cameraId> <0|1> | version <code> <name> | code <phone|user> | reset
package com.tellazo;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ThreadLocalRandom;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CloudServer {
	static final String HOST = System.getProperty("tellazo.server", "127.0.0.1");
	static final File DIR = new File("stubs");
	private static boolean started;
	private static final Map<String, Map<String, String>> users = new LinkedHashMap<>(), devs = new LinkedHashMap<>();
	private static final Set<String> shares = new LinkedHashSet<>(), reqs = new LinkedHashSet<>(), armed = new HashSet<>(), sent = new HashSet<>();
	private static final Map<String, String> rels = new LinkedHashMap<>(), codes = new HashMap<>();
	private static final List<Map<String, String>> alarms = new ArrayList<>();
	private static final Map<String, byte[]> pics = new HashMap<>();
	private static final Map<String, Integer> progress = new HashMap<>();
	private static String version;
	private static int nextId = 10001, seq;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("CloudServer on " + HOST + ": 8888, 12345, 80");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String l; (l = in.readLine()) != null; )
			if (!l.isBlank()) System.out.println(admin(l.trim()));
		Thread.currentThread().join();
	}

	/** Binds the three ports once per JVM; when they are taken (a running instance), it returns quietly. */
	public static synchronized void start() {
		if (started) return;
		List<ServerSocket> ss = new ArrayList<>();
		try {
			for (int port : new int[] { 8888, 12345, 80 }) {
				ServerSocket s = new ServerSocket();
				ss.add(s);
				s.bind(new InetSocketAddress(HOST, port));
			}
		} catch (IOException e) {
			for (ServerSocket s : ss) try { s.close(); } catch (IOException x) { }
			return;
		}
		started = true;
		for (ServerSocket s : ss)
			daemon(() -> {
				while (true) {
					Socket c = s.accept();
					daemon(() -> handle(c, s.getLocalPort()));
				}
			});
	}

	public static String alarm(String cameraId, String type, String sensorName, String sensorId, String pictureFile) {
		return admin("alarm " + cameraId + " " + type + " " + sensorName + " " + sensorId + " " + pictureFile);
	}

	public static void setArm(String cameraId, boolean on) { admin("arm " + cameraId + (on ? " 1" : " 0")); }

	public static void setVersion(int code, String name) { admin("version " + code + " " + name); }

	/** The last code "sent" by SMS or mail for this phone number or user text. */
	public static String code(String to) { return admin("code " + to); }

	public static void reset() { admin("reset"); }

	public static String admin(String line) {
		start();
		try (Socket s = new Socket(HOST, 8888)) {
			s.getOutputStream().write(("@" + line + "\n").getBytes(UTF_8));
			return new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	interface Job { void run() throws Exception; }

	private static void daemon(Job j) {
		Thread t = new Thread(() -> { try { j.run(); } catch (Exception e) { } });
		t.setDaemon(true);
		t.start();
	}

	private static void handle(Socket c, int port) throws Exception {
		try (c) {
			if (port == 80) { http(c); return; }
			String q = read(c), r;
			synchronized (CloudServer.class) {
				try {
					r = q.startsWith("@") ? console(q.substring(1).trim()) : port == 12345 ? update(q.substring(3))
							: q.contains("<NET") ? xml(q) : raw(q.trim().split("#", -1));
				} catch (Exception e) {
					r = q.startsWith("@") ? "error: " + e : "failed";
				}
			}
			c.getOutputStream().write((r + "\n").getBytes(UTF_8));
		}
	}

	/** A request has no terminator: it ends at </NET>, a newline (console line), its $NN length, or a pause. */
	private static String read(Socket c) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		c.setSoTimeout(5000);
		try {
			for (int n; (n = c.getInputStream().read(buf)) > 0; c.setSoTimeout(300)) {
				b.write(buf, 0, n);
				String s = b.toString(UTF_8);
				if (s.contains("</NET>") || s.endsWith("\n") && s.startsWith("@")
						|| s.matches("(?s)\\$\\d\\d.*") && s.length() >= 3 + Integer.parseInt(s.substring(1, 3))) break;
			}
		} catch (SocketTimeoutException e) { }
		return b.toString(UTF_8);
	}

	private static void http(Socket c) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), UTF_8));
		String line = in.readLine();
		for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) ;
		String path = line == null ? "" : line.split(" ")[1];
		byte[] body = null;
		synchronized (CloudServer.class) {
			if (path.startsWith("/alarm/")) body = pics.get(path.substring(7));
			else if (path.equals("/apk/version.xml") && version != null) body = version.getBytes(UTF_8);
			else if (path.equals("/apk/version.xml") || path.equals("/apk/ZView.apk")) {
				File f = new File(DIR, path);
				if (f.isFile()) body = Files.readAllBytes(f.toPath());
			}
		}
		OutputStream out = c.getOutputStream();
		out.write(((body == null ? "HTTP/1.0 404 Not Found\r\nContent-Length: 0" : "HTTP/1.0 200 OK\r\nContent-Length: " + body.length)
				+ "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
		if (body != null) out.write(body);
	}

	private static String console(String line) throws IOException {
		String[] w = line.split("\\s+");
		switch (w[0]) {
		case "alarm":
			if (w.length != 6 || !w[2].matches("[A-D]")) break;
			byte[] pic = Files.readAllBytes(Paths.get(w[5]));
			LocalDateTime now = LocalDateTime.now();
			String name = w[1] + "-" + now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "-" + ++seq
					+ (w[5].toLowerCase().endsWith(".png") ? ".png" : ".jpg");
			pics.put(name, pic);
			alarms.add(map("FILENAME", name, "IPCID", w[1], "TYPE", w[2],
					"TIME", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss")), "SENSORNAME", w[3], "SENSORID", w[4]));
			return "alarm " + name;
		case "arm":
			if (w.length != 3) break;
			if (w[2].equals("1")) armed.add(w[1]); else armed.remove(w[1]);
			return "arm " + w[1] + " " + w[2];
		case "version":
			if (w.length != 3) break;
			version = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n<version>" + Integer.parseInt(w[1])
					+ "</version>\n<versionname>" + esc(w[2]) + "</versionname>\n</update>\n";
			return "version " + w[1] + " " + w[2];
		case "code":
			if (w.length == 2) return String.valueOf(codes.get(w[1]));
			break;
		case "reset":
			for (Collection<?> x : List.of(users.keySet(), devs.keySet(), shares, reqs, armed, rels.keySet(), codes.keySet(),
					alarms, sent, pics.keySet(), progress.keySet())) x.clear();
			version = null;
			return "reset";
		}
		return "commands: alarm <cameraId> <A-D> <sensorName> <sensorId> <pictureFile> | arm <cameraId> <0|1>"
				+ " | version <code> <name> | code <phone|user> | reset";
	}

	// ---- port 12345: "$NN" + body; replies "$" + 3-digit length + "#" + value (the client reads substring(5) or split("#")[1])
	private static String update(String body) throws IOException {
		String v = "ERROR";
		if (body.equals("GetVersion")) {
			for (String l : Files.readAllLines(new File(DIR, "firmware.txt").toPath()))
				if (!l.isBlank() && !l.startsWith("#")) { v = l.trim(); break; }
		} else if (body.startsWith("GetProgress#")) {
			int p = progress.merge(body.substring(12), 25, Integer::sum);
			if (p >= 100) progress.remove(body.substring(12));
			v = String.valueOf(Math.min(p, 100));
		}
		return String.format("$%03d#%s", v.length() + 1, v);
	}

	// ---- port 8888, raw commands
	private static String raw(String[] p) {
		Map<String, String> u = find(p[1]);
		switch (p[0]) {
		case "CheckPhone":
			if (!p[1].matches("\\d{11}")) return "failed";
			if (u != null) return "unsuccess";
			send(p[1], p[1]);
			return "success";
		case "GetBackPwd":
			if (u == null) return "unsuccess";
			send(p[1], u.get("PHONE").isEmpty() ? u.get("MAIL") : u.get("PHONE"));
			return "success";
		case "AlterPwd":
			if (u == null || !p[3].equals(codes.get(p[1]))) return "unsuccess";
			codes.remove(p[1]);
			u.put("PASSWD", p[2]);
			return "success";
		case "GetDownHistoryToken":
			u = users.get(p[1]);
			if (u == null || !mine(u).containsKey(p[2]) || !p[3].matches("\\d+-\\d+-\\d+-\\d+-\\d+")) return "0#";
			int[] r = Arrays.stream(p[3].split("-")).mapToInt(Integer::parseInt).toArray();
			StringBuilder out = new StringBuilder();
			int n = 0;
			for (Map<String, String> a : alarms) {
				int[] t = Arrays.stream(a.get("TIME").split("-")).mapToInt(Integer::parseInt).toArray();
				if (a.get("IPCID").equals(p[2]) && t[0] == r[0] && t[1] == r[1] && t[2] == r[2] && t[3] >= r[3] && t[3] < r[4]) {
					n++;
					out.append('#').append(String.join("$", a.get("FILENAME"), a.get("TYPE"), a.get("TIME"),
							a.get("SENSORNAME"), a.get("SENSORID"), url(a)));
				}
			}
			return n + (n == 0 ? "#" : out.toString());
		}
		return "failed";
	}

	private static void send(String key, String to) {
		String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
		codes.put(key, code);
		System.out.println("CloudServer: code " + code + " sent to " + to);
	}

	// ---- port 8888, XML commands
	private static String xml(String q) throws Exception {
		Element e = null;
		for (Node n = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(q.getBytes(UTF_8)))
				.getDocumentElement().getFirstChild(); e == null && n != null; n = n.getNextSibling())
			if (n instanceof Element) e = (Element) n;
		String t = e.getTagName().toUpperCase(), res = "OK", at = "", in = "";
		Map<String, String> u = users.get(e.getAttribute("USERID")), v = find(e.getAttribute("FRIENDNAME")),
				d = devs.get(e.getAttribute("IPCID"));
		String id = e.getAttribute("IPCID"), uid = u == null ? "" : u.get("ID"), vid = v == null ? "" : v.get("ID");
		boolean own = d != null && d.get("OWNER").equals(uid);
		if (t.matches("LOGIN|GETIPCSTATUS|ALTERIPCNAME|IPCDELETE")) {
			u = find(e.getAttribute("NAME"));
			if (u != null && !u.get("PASSWD").equals(e.getAttribute("PASSWD"))) u = null;
			uid = u == null ? "" : u.get("ID");
			own = d != null && d.get("OWNER").equals(uid);
		}
		if (u == null && !t.equals("USERADD")) {
			res = "NO";
			at = t.matches("LOGIN|GETIPCSTATUS") ? " ID=\"-1\"" : "";
		} else switch (t) {
		case "LOGIN": case "GETIPCSTATUS":
			at = user(u);
			in = ipcs(u);
			break;
		case "USERADD": {
			String n = e.getAttribute("NAME"), ph = e.getAttribute("PHONE"), m = e.getAttribute("MAIL");
			res = n.length() < 2 || n.length() > 16 || n.matches("\\d*|.*[@/$#;].*") || e.getAttribute("PASSWD").isEmpty()
					|| !ph.matches("(\\d{11})?") || !m.isEmpty() && !m.contains("@") ? "NO_1"
					: find(n) != null ? "NO_2" : find(m) != null ? "NO_3" : find(ph) != null ? "NO_4"
					: !ph.isEmpty() && !e.getAttribute("CHECK").equals(codes.get(ph)) ? "NO_5" : "OK";
			at = " ID=\"-1\"";
			if (res.equals("OK")) {
				codes.remove(ph);
				u = map("ID", String.valueOf(nextId++), "NAME", n, "PASSWD", e.getAttribute("PASSWD"), "MAIL", m, "PHONE", ph,
						"ADDRESS", "", "TEL", ph, "CHILDNAME", "", "CHILDPHONE", "");
				users.put(u.get("ID"), u);
				at = user(u);
				in = ipcs(u);
			}
			break;
		}
		case "IPCADD": {
			String n = e.getAttribute("IPCNAME");
			if (id.isEmpty()) res = "NO";
			else if (d != null) res = own ? "NO_2" : "NO_1";
			else devs.put(id, map("ID", id, "NAME", n.isEmpty() || n.equals("null") ? id : n,
					"PASSWD", e.getAttribute("IPCPASSWD"), "OWNER", uid));
			break;
		}
		case "ALTERIPCNAME":
			if (own) d.put("NAME", e.getAttribute("IPCNEWNAME")); else res = "NO";
			break;
		case "IPCDELETE":
			if (own) {
				devs.remove(id);
				shares.removeIf(s -> s.startsWith(id + "\t"));
				reqs.removeIf(s -> s.startsWith(id + "\t"));
				alarms.removeIf(a -> a.get("IPCID").equals(id));
			} else if (!shares.remove(id + "\t" + uid)) res = "NO";
			break;
		case "FRIENDADD": {
			int len = e.getAttribute("FRIENDNAME").getBytes(UTF_8).length;
			res = len < 4 || len > 18 || u == v ? "NO_3" : v == null ? "NO_2" : "1".equals(rel(uid, vid)) ? "NO_1" : "OK";
			if (res.equals("OK")) {
				unrel(uid, vid);
				rels.put(uid + "\t" + vid, "0");
			}
			break;
		}
		case "FRIENDCONFIRM":
			if (v != null && "0".equals(rels.get(vid + "\t" + uid)) && e.getAttribute("CONFIRM").matches("1|-1"))
				rels.put(vid + "\t" + uid, e.getAttribute("CONFIRM"));
			else res = "NO";
			break;
		case "FRIENDDEL":
			if (v == null || rel(uid, vid) == null) res = "NO";
			else {
				unrel(uid, vid);
				String a = uid, b = vid;
				shares.removeIf(s -> between(s, a, b));
				reqs.removeIf(s -> between(s, a, b));
			}
			break;
		case "FRIENDSHARE":
			if (v == null || !"1".equals(rel(uid, vid))) res = "NO";
			else for (String i : id.split("/")) {
				Map<String, String> x = devs.get(i);
				if (x == null || !x.get("OWNER").equals(uid)) res = "NO";
			}
			if (res.equals("OK")) for (String i : id.split("/")) {
				shares.add(i + "\t" + vid);
				reqs.remove(i + "\t" + vid);
			}
			break;
		case "SHAREIPC":
			if (d == null || own || shares.contains(id + "\t" + uid)) res = "NO";
			else reqs.add(id + "\t" + uid);
			break;
		case "SHAREIPCCONF":
			if (!own || v == null || !reqs.remove(id + "\t" + vid)) res = "NO";
			else if (e.getAttribute("CONFIRM").equals("1")) shares.add(id + "\t" + vid);
			break;
		case "SHAREDIPCTO":
			if (!own) res = "NO";
			else for (String s : shares)
				if (s.startsWith(id + "\t")) {
					Map<String, String> w = users.get(s.split("\t")[1]);
					in += attrs("USER", "USERNAME", w.get("NAME"), "BIND", w.get("PHONE").isEmpty() ? w.get("MAIL") : w.get("PHONE"));
				}
			in = in.isEmpty() ? "" : "<USERS>" + in + "</USERS>";
			break;
		case "CANCLEFRIENDSHARE":
			if (!own || !shares.remove(id + "\t" + vid)) res = "NO";
			break;
		case "GETUSERINFO":
			at = attrs("", "ADDRESS", u.get("ADDRESS"), "TEL", u.get("TEL"), "CHILDNAME", u.get("CHILDNAME"),
					"CHILDPHONE", u.get("CHILDPHONE"));
			break;
		case "SETUSERINFO":
			for (String k : new String[] { "ADDRESS", "TEL", "CHILDNAME", "CHILDPHONE" })
				if (!e.getAttribute(k).isEmpty()) u.put(k, e.getAttribute(k));
			break;
		case "GETDOWNTOKEN": { // each alarm once per account, oldest first
			Map<String, Map<String, String>> list = mine(u);
			for (Map<String, String> a : alarms)
				if (in.isEmpty() && list.containsKey(a.get("IPCID")) && sent.add(uid + "\t" + a.get("FILENAME")))
					in = attrs("CLOUDINFO", "FILENAME", a.get("FILENAME"), "IPCID", a.get("IPCID"),
							"IPCNAME", list.get(a.get("IPCID")).get("NAME"), "TYPE", a.get("TYPE"), "TIME", a.get("TIME"),
							"SENSORNAME", a.get("SENSORNAME"), "SENSORID", a.get("SENSORID"), "URL", url(a));
			break;
		}
		default:
			res = "NO";
		}
		return "<NET><" + t + "RES" + at + ">" + in + "<RESULT>" + res + "</RESULT></" + t + "RES></NET>";
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	/** An account by name, phone or mail. */
	private static Map<String, String> find(String key) {
		for (Map<String, String> u : users.values())
			if (!key.isEmpty() && (key.equals(u.get("NAME")) || key.equals(u.get("PHONE")) || key.equals(u.get("MAIL")))) return u;
		return null;
	}

	/** Status of a friendship ("0", "1", "-1"), stored under "asker\tother". */
	private static String rel(String a, String b) {
		String s = rels.get(a + "\t" + b);
		return s != null ? s : rels.get(b + "\t" + a);
	}

	private static void unrel(String a, String b) {
		rels.remove(a + "\t" + b);
		rels.remove(b + "\t" + a);
	}

	/** A share or request "device\tuser" from a device of one of a, b to the other. */
	private static boolean between(String s, String a, String b) {
		String[] p = s.split("\t");
		String o = devs.get(p[0]).get("OWNER");
		return o.equals(a) && p[1].equals(b) || o.equals(b) && p[1].equals(a);
	}

	/** The devices in an account's list: its own and those shared to it. */
	private static Map<String, Map<String, String>> mine(Map<String, String> u) {
		Map<String, Map<String, String>> m = new LinkedHashMap<>();
		for (Map<String, String> d : devs.values())
			if (d.get("OWNER").equals(u.get("ID")) || shares.contains(d.get("ID") + "\t" + u.get("ID"))) m.put(d.get("ID"), d);
		return m;
	}

	private static String user(Map<String, String> u) {
		String me = u.get("ID");
		Map<String, String[]> f = new LinkedHashMap<>();
		rels.forEach((k, s) -> {
			String[] p = k.split("\t");
			if (p[0].equals(me)) f.put(p[1], new String[] { "0", s });
			else if (p[1].equals(me)) f.put(p[0], new String[] { "1", s });
		});
		for (String r : reqs)
			if (devs.get(r.split("\t")[0]).get("OWNER").equals(me)) f.putIfAbsent(r.split("\t")[1], new String[] { "1", "-1" });
		StringJoiner friend = new StringJoiner("/");
		f.forEach((o, s) -> {
			StringJoiner ids = new StringJoiner(";");
			for (String r : reqs)
				if (r.endsWith("\t" + o) && devs.get(r.split("\t")[0]).get("OWNER").equals(me)) ids.add(r.split("\t")[0]);
			Map<String, String> w = users.get(o);
			friend.add(String.join("$", w.get("NAME"), w.get("PHONE"), s[0], s[1], ids.toString()));
		});
		return attrs("", "ID", me, "NAME", u.get("NAME"), "PASSWD", u.get("PASSWD"), "FRIEND", friend.toString());
	}

	private static String ipcs(Map<String, String> u) throws IOException {
		Set<String> online = new HashSet<>();
		for (String l : Files.readAllLines(new File(DIR, "cameras.txt").toPath()))
			if (!l.isBlank() && !l.startsWith("#")) online.add(l.trim().split("\\s+")[0]);
		StringBuilder s = new StringBuilder("<IPCS>");
		for (Map<String, String> d : mine(u).values())
			s.append(attrs("IPC", "ID", d.get("ID"), "NAME", d.get("NAME"), "STATUS", online.contains(d.get("ID")) ? "online" : "offline",
					"UUID", d.get("ID"), "ARM", armed.contains(d.get("ID")) ? "1" : "0", "PASSWD", d.get("PASSWD"),
					"OWN", d.get("OWNER").equals(u.get("ID")) ? "1" : "0"));
		return s.append("</IPCS>").toString();
	}

	private static String url(Map<String, String> a) { return "http://" + HOST + "/alarm/" + a.get("FILENAME"); }

	/** Attributes ` K="v"`; with a tag name, a whole empty element. */
	private static String attrs(String tag, String... kv) {
		StringBuilder s = new StringBuilder(tag.isEmpty() ? "" : "<" + tag);
		for (int i = 0; i < kv.length; i += 2) s.append(' ').append(kv[i]).append("=\"").append(esc(kv[i + 1])).append('"');
		return tag.isEmpty() ? s.toString() : s.append("/>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
