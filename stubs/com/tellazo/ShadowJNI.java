/*
 * Answers JNI's native calls from in-memory camera state. Each receive call (video, audio,
 * sending) blocks on the class monitor until a stop, pause, disconnect or deinit call changes its
 * generation counter or clears its stream, and then wakes it with notifyAll. Meanwhile getFrame,
 * getAudioBuf and the TF readers hand out a computed frame or tone only once enough milliseconds
 * have passed since the last one. Command strings go through command, which checks the "$" framing
 * and passes the four-digit code to answer.
 */
package com.tellazo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the native library behind com.tellazo.JNI (P2P link, video decoder, audio codec) and for the
 * cameras behind it, as a Robolectric shadow. The cameras come from stubs/cameras.txt (property tellazo.cameras);
 * each keeps its state in memory and answers the commands that the app sends through JNI.cmdFromP2P and
 * JNI.cmdFromP2PCode. Live video is an RGB565 picture computed per frame (moving colour bars, frame number in
 * binary in a band), audio a 440 Hz tone. Recordings (openVideoFile, the TF card in tellazo.tf or
 * tmpdir/tellazo-tf/<id>/) use a file format of its own: "TLZV", width, height, then per frame its length and the
 * deflated RGB565 picture. Also listens on 127.0.0.1:5000 as the camera's hotspot that ApWifiPassword configures,
 * for the first listed camera.
 */
@Implements(JNI.class)
@DoNotInstrument
public class ShadowJNI {
	private static final int MAGIC = 0x544c5a56;
	private static final String CLOUD = "com.tellazo.CloudServer";
	private static final short[] BARS = {(short) 0xFFFF, (short) 0xFFE0, 0x07FF, 0x07E0, (short) 0xF81F, (short) 0xF800, 0x001F, 0};
	private static final String[] TYPES = {"A遥控", "B烟感", "C气感", "D门磁"};
	private static final File CAM_FILE = new File(System.getProperty("tellazo.cameras", "stubs/cameras.txt"));
	static final File TF_ROOT = new File(System.getProperty("tellazo.tf", System.getProperty("java.io.tmpdir") + "/tellazo-tf"));
	private static final Map<String, Cam> CAMS = load();

	/** One camera's state. */
	public static class Cam {
		public final String id;
		public String password, ip, version, wifiSsid = "", wifiPwd = "", plan = "", quality = "0921", codec = "G726";
		public final List<String> wifi = new ArrayList<String>(), moves = new ArrayList<String>();
		public final int tfMB;
		public boolean armed, listen, flipped;
		public long talkBytes, cruiseUntil, updateUntil;
		public final Map<String, String[]> sensors = new LinkedHashMap<String, String[]>();
		public final Map<String, String[]> switches = new LinkedHashMap<String, String[]>();
		public final Set<String> presets = new LinkedHashSet<String>();
		int sensorSeq;
		boolean samplesMade;

		Cam(String[] a) {
			id = a[0];
			password = a[1];
			ip = a[2];
			version = a[3];
			if (a.length > 4 && !a[4].equals("-"))
				wifi.addAll(Arrays.asList(a[4].split(";")));
			tfMB = a.length > 5 ? Integer.parseInt(a[5]) : 0;
		}
	}

	/** A recording being read. */
	static class Rd {
		DataInputStream in;
		int w, h;
		long last, lastAudio;
	}

	private static final Map<Integer, Cam> sessions = new HashMap<Integer, Cam>();
	private static final Map<Integer, Long> streams = new HashMap<Integer, Long>();
	private static final Map<Integer, Rd> plays = new HashMap<Integer, Rd>();
	private static int nextSession = 1, vSession, vW, vH, audioSession, sendSession, lxSeek;
	private static long gen, audioGen, sendGen, frameNo, lastFrame, lastAudio, sample;
	private static DataOutputStream rec;
	private static int recW;
	private static Rd lx;
	private static String lxPath;

	static {
		Thread t = new Thread(ShadowJNI::hotspot, "camera-hotspot");
		t.setDaemon(true);
		t.start();
	}

	public static Cam camera(String id) {
		return CAMS.get(id);
	}

	/** Puts every camera back as the camera list gives it, its TF card emptied until first use puts the samples back. */
	public static synchronized void reset() {
		for (Cam c : CAMS.values())
			delete(tfDir(c));
		CAMS.clear();
		CAMS.putAll(load());
	}

	private static Map<String, Cam> load() {
		Map<String, Cam> m = new LinkedHashMap<String, Cam>();
		try {
			for (String l : Files.readAllLines(CAM_FILE.toPath(), StandardCharsets.UTF_8)) {
				String[] a = l.trim().split("\\s+");
				if (a.length >= 4 && !a[0].startsWith("#"))
					m.put(a[0], new Cam(a));
			}
		} catch (IOException e) {
			throw new UncheckedIOException("camera list " + CAM_FILE.getAbsolutePath(), e);
		}
		return m;
	}

	/**
	 * Under Robolectric this empty body replaces JNI's own static initializer, so none of JNI's
	 * static set-up runs.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	// ---- library set-up ----

	@Implementation
	protected static int P2Pinit(String initString) {
		return 0;
	}

	@Implementation
	protected static int P2PDeinit() {
		synchronized (ShadowJNI.class) {
			sessions.clear();
			streams.clear();
			plays.clear();
			audioGen++;
			sendGen++;
			ShadowJNI.class.notifyAll();
		}
		return 0;
	}

	@Implementation
	protected static int DecodeInit() {
		return 0;
	}

	@Implementation
	protected static int DecodeRelease() {
		return 0;
	}

	@Implementation
	protected static int initVar() {
		return 0;
	}

	@Implementation
	protected static int getFlag(int mode, int channel) {
		return 0;
	}

	@Implementation
	protected static int clearBuf() {
		return 0;
	}

	@Implementation
	protected static int clearBufAudio() {
		return 0;
	}

	// ---- P2P link ----

	@Implementation
	protected static synchronized int P2Pconnect(String ID) {
		for (Cam c : CAMS.values()) {
			if (c.id.equalsIgnoreCase(ID)) {
				sessions.put(nextSession, c);
				return nextSession++;
			}
		}
		return -1;
	}

	@Implementation
	protected static synchronized int P2PCheck(int session) {
		return sessions.containsKey(session) ? 0 : -1;
	}

	@Implementation
	protected static synchronized int P2PDisconnect(int session) {
		sessions.remove(session);
		streams.remove(session);
		plays.remove(session);
		if (audioSession == session)
			audioGen++;
		if (sendSession == session)
			sendGen++;
		ShadowJNI.class.notifyAll();
		return 0;
	}

	@Implementation
	protected static synchronized String IPCSearch(int ID) {
		StringBuilder sb = new StringBuilder();
		for (Cam c : CAMS.values())
			sb.append(sb.length() > 0 ? "#" : "").append(c.ip).append(':').append(c.id);
		return sb.toString();
	}

	// ---- live video ----

	@Implementation
	protected static synchronized int recvVencFromP2P(int session, int channel) {
		Cam c = sessions.get(session);
		if (c == null)
			return -1;
		long g = ++gen;
		streams.put(session, g);
		vSession = session;
		vW = c.quality.equals("0920") ? 1280 : 640;
		vH = vW == 1280 ? 720 : 480;
		while (Long.valueOf(g).equals(streams.get(session)) && await()) {
		}
		return 0;
	}

	@Implementation
	protected static synchronized int pauseRecvVencFromP2P(int session) {
		streams.remove(session);
		ShadowJNI.class.notifyAll();
		return 0;
	}

	@Implementation
	protected static synchronized int stopRecvStreamFromP2P() {
		streams.clear();
		ShadowJNI.class.notifyAll();
		return 0;
	}

	@Implementation
	protected static synchronized int getFrame(Object arr) {
		long now = System.currentTimeMillis();
		if (!streams.containsKey(vSession) || now - lastFrame < 40)
			return 0;
		lastFrame = now;
		byte[] f = render(vW, vH, frameNo++, sessions.get(vSession).flipped);
		put(arr, f);
		if (rec != null && (recW == 0 || recW == vW)) {
			try {
				if (recW == 0) {
					rec.writeInt(MAGIC);
					rec.writeInt(vW);
					rec.writeInt(vH);
					recW = vW;
				}
				writeFrame(rec, f);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return f.length;
	}

	// ---- audio ----

	@Implementation
	protected static synchronized int recvAudioFromP2P(int session, int channel) {
		if (!sessions.containsKey(session))
			return -1;
		long g = ++audioGen;
		audioSession = session;
		while (audioGen == g && await()) {
		}
		return 0;
	}

	@Implementation
	protected static synchronized int stopRecvAudioFromP2P() {
		audioGen++;
		audioSession = 0;
		ShadowJNI.class.notifyAll();
		return 0;
	}

	@Implementation
	protected static synchronized int getAudioBuf(Object arr) {
		Cam c = sessions.get(audioSession);
		long now = System.currentTimeMillis();
		if (c == null || !c.listen || now - lastAudio < 20)
			return 0;
		lastAudio = now;
		put(arr, tone());
		return 1;
	}

	@Implementation
	protected static synchronized int sendAudioToP2P(int session, int channel) {
		if (!sessions.containsKey(session))
			return -1;
		long g = ++sendGen;
		sendSession = session;
		while (sendGen == g && await()) {
		}
		return 0;
	}

	@Implementation
	protected static synchronized int StopSendAudioToP2P() {
		sendGen++;
		sendSession = 0;
		ShadowJNI.class.notifyAll();
		return 0;
	}

	@Implementation
	protected static synchronized int encodeAudioG711(byte[] arr, int len) {
		talk(len, "G711");
		return len / 2;
	}

	@Implementation
	protected static synchronized int encodeAudioG726(byte[] arr, int len) {
		talk(len, "G726");
		return len / 4;
	}

	/** Counts the talk audio the camera can decode: encoded with the codec its 0070 reply names. */
	private static void talk(int len, String codec) {
		Cam c = sessions.get(sendSession);
		if (c != null && c.codec.equals(codec))
			c.talkBytes += len;
	}

	// ---- recording to a phone file, and playing it back ----

	@Implementation
	protected static synchronized int openVideoFile(String filePath) {
		stopVideoRecord();
		try {
			rec = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)));
			recW = 0;
			return 1;
		} catch (IOException e) {
			return 0;
		}
	}

	@Implementation
	protected static synchronized int stopVideoRecord() {
		if (rec != null) {
			try {
				rec.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			rec = null;
		}
		return 0;
	}

	@Implementation
	protected static synchronized int getFileLen(String filePath) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)))) {
			if (in.readInt() != MAGIC)
				return 0;
			in.readInt();
			in.readInt();
			int n = 0;
			try {
				for (;; n++)
					in.skipNBytes(in.readInt());
			} catch (IOException end) {
				return n;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	@Implementation
	protected static synchronized int seekFile(int index) {
		lxSeek = index;
		if (lxPath != null)
			openLuXiang(lxPath);
		return 0;
	}

	@Implementation
	protected static synchronized int openLuXiang(String path) {
		close(lx);
		lx = open(new File(path), lxSeek);
		lxPath = lx == null ? null : path;
		return lx == null ? 0 : 1;
	}

	@Implementation
	protected static synchronized int getFrameL(byte[] arr) {
		byte[] f = lx == null ? null : next(lx);
		if (f == null)
			return 0;
		System.arraycopy(f, 0, arr, 0, Math.min(f.length, arr.length));
		return 1;
	}

	@Implementation
	protected static synchronized int stopLuXiang() {
		close(lx);
		lx = null;
		lxPath = null;
		return 0;
	}

	// ---- TF card and alarm recordings played from the camera ----

	@Implementation
	protected static synchronized int getFrameTF(Object arr, int session, int channel) {
		Rd r = plays.get(session);
		long now = System.currentTimeMillis();
		if (r == null || now - r.last < 50)
			return 0;
		byte[] f = next(r);
		if (f == null) {
			close(plays.remove(session));
			return 0;
		}
		r.last = now;
		put(arr, f);
		return 1;
	}

	@Implementation
	protected static synchronized int getAudioBufTF(Object arr, int session, int channel) {
		Rd r = plays.get(session);
		long now = System.currentTimeMillis();
		if (r == null || now - r.lastAudio < 20)
			return 0;
		r.lastAudio = now;
		put(arr, tone());
		return 1;
	}

	@Implementation
	protected static synchronized int pauseTF(int session) {
		close(plays.remove(session));
		return 0;
	}

	// ---- commands ----

	@Implementation
	protected static String cmdFromP2P(int session, int chl, String cmd, int timeout) {
		return command(session, cmd);
	}

	@Implementation
	protected static String cmdFromP2PCode(int session, int chl, String cmd, int timeout) {
		return command(session, cmd);
	}

	/** Request "$" + 4-digit length + 4-digit code + payload; reply code + 4-digit status + payload. */
	private static synchronized String command(int session, String req) {
		Cam c = sessions.get(session);
		if (c == null || req == null || req.length() < 9 || req.charAt(0) != '$')
			return null;
		String code = req.substring(5, 9);
		return code + answer(c, session, code, req.substring(9));
	}

	private static String answer(Cam c, int session, String code, String p) {
		String[] a = p.split("#", -1);
		switch (code) {
		case "0029":
		case "1029":
			c.armed = code.equals("0029");
			try {
				Class.forName(CLOUD).getMethod("setArm", String.class, boolean.class).invoke(null, c.id, c.armed);
			} catch (ReflectiveOperationException | LinkageError e) {
				// no cloud stand-in running here
			}
			return "0001";
		case "0004":
			samples(c);
			return c.tfMB == 0 ? "0010" : c.tfMB + "#" + (c.tfMB - (used(tfDir(c)) + (1 << 20) - 1) / (1 << 20));
		case "0044":
			if (c.tfMB == 0)
				return "0010";
			samples(c);
			delete(tfDir(c));
			return "0001";
		case "0006":
			c.cruiseUntil = 0;
			c.listen = false;
			return "0001";
		case "0031":
			c.flipped = !c.flipped;
			return "0001";
		case "0032":
			if (a.length < 2 || !a[0].equals(c.password))
				return "0015";
			if (!a[1].matches("[0-9A-Za-z]{6,16}"))
				return "0014";
			c.password = a[1];
			return "0001";
		case "0027":
			return c.wifi.size() + (c.wifi.isEmpty() ? "" : "#" + String.join("#", c.wifi));
		case "0022":
			for (String w : c.wifi) {
				if (a.length >= 3 && w.startsWith(a[0] + "/")) {
					c.wifiSsid = a[0];
					c.wifiPwd = a[2];
					return "0001";
				}
			}
			return "0002";
		case "0021":
			c.plan = p;
			return "0001";
		case "1010":
			firmware(c);
			return c.version;
		case "1011":
			firmware(c);
			if (c.updateUntil > 0)
				return "0016";
			c.updateUntil = System.currentTimeMillis() + 8000;
			return "0001";
		case "1014":
			c.updateUntil = 0;
			return "0001";
		case "1028":
			for (String t : TYPES) {
				if (t.startsWith(p) && p.length() == 1) {
					String id = String.format("%02d", ++c.sensorSeq);
					c.sensors.put(id, new String[] {p, t.substring(1) + id});
					return "0001";
				}
			}
			return "0000";
		case "1030":
			StringBuilder sb = new StringBuilder("0001");
			for (Map.Entry<String, String[]> e : c.sensors.entrySet())
				sb.append('#').append(e.getKey()).append('/').append(e.getValue()[0]).append('/').append(e.getValue()[1]);
			return c.sensors.isEmpty() ? "00010#" : sb.toString();
		case "1032":
			return sensor(c, a) == null || c.sensors.remove(a[0]) == null ? "0000" : "0001";
		case "1033":
			String[] s = sensor(c, a);
			if (s == null || a.length < 3 || a[2].isEmpty())
				return "0000";
			s[1] = a[2];
			return "0001";
		case "0036":
		case "0037":
			if (a.length < 3)
				return "0000";
			String[] sw = c.switches.computeIfAbsent(a[0], k -> new String[] {"", "", "0", "0"});
			sw[0] = a[1];
			sw[1] = a[2];
			sw[code.equals("0036") ? 2 : 3] = "1";
			return "0001";
		case "0040":
		case "1040":
			c.listen = code.equals("0040");
			return "0001";
		case "0070":
			return "0001" + c.codec;
		case "0920":
		case "0921":
		case "0922":
			c.quality = code;
			return "0001";
		case "0900": case "0901": case "0902": case "0903": case "0904":
		case "0911": case "0912": case "0913": case "0914":
			c.moves.add(code);
			return "0001";
		case "0908":
			c.cruiseUntil = 0;
			return "0001";
		case "0909":
		case "0910":
			c.cruiseUntil = System.currentTimeMillis() + 8000;
			return "0001";
		case "0915":
			return System.currentTimeMillis() < c.cruiseUntil ? "0001Y" : "0001N";
		case "0039":
			return "0001" + (c.presets.isEmpty() ? "" : "#" + String.join("#", c.presets));
		case "0014":
			if (p.isEmpty())
				return "0000";
			c.presets.add(p);
			return "0001";
		case "0015":
			return c.presets.remove(p) ? "0001" : "0000";
		case "0016":
			if (!c.presets.contains(p))
				return "0000";
			c.moves.add(p);
			return "0001";
		case "0055":
		case "0059":
			if (c.tfMB == 0)
				return "0000";
			samples(c);
			File dir = code.equals("0055") ? new File(tfDir(c), p) : new File(tfDir(c), "alarm");
			StringBuilder list = new StringBuilder();
			for (String n : names(dir))
				list.append("#/mnt/sd/").append(dir.getName()).append('/').append(n);
			return list.length() == 0 ? "0000" : "0001" + list;
		case "0057":
		case "0060":
			File f = recording(c, code.equals("0057"), p);
			return f == null ? "0000" : "0001" + getFileLen(f.getPath());
		case "0056":
		case "0061":
			File g = recording(c, code.equals("0056"), a[0]);
			Rd r = g == null ? null : open(g, a.length > 1 && a[1].matches("\\d+") ? Integer.parseInt(a[1]) : 0);
			if (r == null)
				return "0000";
			close(plays.put(session, r));
			return "0001";
		case "0058":
			close(plays.remove(session));
			return "0001";
		default:
			return "0000";
		}
	}

	private static String[] sensor(Cam c, String[] a) {
		String[] s = c.sensors.get(a[0]);
		return s != null && a.length > 1 && s[0].equals(a[1]) ? s : null;
	}

	/** An update ends 8 s after it started (the update server counts 25 % a poll, one poll each 2 s): the camera then runs the newest version in firmware.txt. */
	private static void firmware(Cam c) {
		if (c.updateUntil == 0 || System.currentTimeMillis() < c.updateUntil)
			return;
		c.updateUntil = 0;
		try {
			for (String l : Files.readAllLines(new File(CAM_FILE.getParentFile(), "firmware.txt").toPath())) {
				if (!l.trim().isEmpty() && !l.startsWith("#")) {
					c.version = l.trim();
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ---- TF card folder ----

	private static File tfDir(Cam c) {
		return new File(TF_ROOT, c.id);
	}

	/** On first use, puts two recordings of today on the card and two alarm recordings, unless there are some. */
	private static void samples(Cam c) {
		if (c.samplesMade || c.tfMB == 0)
			return;
		c.samplesMade = true;
		String d = LocalDate.now().toString();
		File day = new File(tfDir(c), d), alarm = new File(tfDir(c), "alarm");
		if (names(day).isEmpty()) {
			sample(new File(day, d + "_08:30:00_08:30:05_VGA.va"), 640, 480);
			sample(new File(day, d + "_09:15:00_09:15:05_720P.va"), 1280, 720);
		}
		if (names(alarm).isEmpty()) {
			sample(new File(alarm, d + "_10:05:00_10:05:05_VGA.va"), 640, 480);
			sample(new File(alarm, d + "_14:20:00_14:20:05_VGA.va"), 640, 480);
		}
	}

	private static void sample(File f, int w, int h) {
		f.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
			out.writeInt(MAGIC);
			out.writeInt(w);
			out.writeInt(h);
			for (int i = 0; i < 75; i++)
				writeFrame(out, render(w, h, i, false));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static List<String> names(File dir) {
		String[] n = dir.list((d, name) -> name.endsWith(".va"));
		List<String> l = n == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(n));
		l.sort(null);
		return l;
	}

	/** The recording a play or count request names: its last path segment, in the date folder or in alarm/. */
	private static File recording(Cam c, boolean tf, String path) {
		if (c.tfMB == 0)
			return null;
		samples(c);
		String name = path.substring(path.lastIndexOf('/') + 1);
		File f = new File(new File(tfDir(c), tf ? name.split("_")[0] : "alarm"), name);
		return name.endsWith(".va") && f.isFile() ? f : null;
	}

	private static long used(File f) {
		long n = f.isFile() ? f.length() : 0;
		File[] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++)
			n += used(l[i]);
		return n;
	}

	private static void delete(File f) {
		File[] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++)
			delete(l[i]);
		f.delete();
	}

	// ---- pictures, sound, recording files ----

	/** RGB565 little-endian: 8 colour bars moving 8 px a frame, and a band with the frame number in 16 bits. */
	static byte[] render(int w, int h, long n, boolean flip) {
		byte[] f = new byte[w * h * 2], bar = new byte[w * 2], band = new byte[w * 2];
		int shift = (int) (n * 8 % w), cell = w / 16;
		for (int x = 0; x < w; x++) {
			int sx = flip ? w - 1 - x : x;
			px(bar, x, BARS[(sx + shift) % w * 8 / w]);
			px(band, x, sx % cell > 3 && (n >> (15 - sx / cell) & 1) != 0 ? (short) 0xFFFF : 0x2104);
		}
		for (int y = 0; y < h; y++) {
			boolean inBand = flip ? y < h / 8 : y >= h - h / 8;
			System.arraycopy(inBand ? band : bar, 0, f, y * w * 2, w * 2);
		}
		return f;
	}

	private static void px(byte[] b, int x, int c) {
		b[2 * x] = (byte) c;
		b[2 * x + 1] = (byte) (c >> 8);
	}

	/** 20 ms of a 440 Hz tone: 160 samples of 8 kHz mono 16-bit PCM, little-endian. */
	private static byte[] tone() {
		byte[] b = new byte[320];
		for (int i = 0; i < 160; i++, sample++)
			px(b, i, (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000)));
		return b;
	}

	private static void put(Object arr, byte[] data) {
		ByteBuffer b = ((ByteBuffer) arr).duplicate();
		b.clear();
		b.put(data);
	}

	private static void writeFrame(DataOutputStream out, byte[] f) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(b)) {
			z.write(f);
		}
		out.writeInt(b.size());
		b.writeTo(out);
	}

	private static Rd open(File f, int skip) {
		Rd r = new Rd();
		try {
			r.in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
			if (r.in.readInt() != MAGIC)
				throw new IOException("not a recording: " + f);
			r.w = r.in.readInt();
			r.h = r.in.readInt();
		} catch (IOException e) {
			close(r);
			return null;
		}
		try {
			for (int i = 0; i < skip; i++)
				r.in.skipNBytes(r.in.readInt());
		} catch (IOException end) {
			// asked past the last frame: nothing left to play
		}
		return r;
	}

	private static byte[] next(Rd r) {
		try {
			byte[] z = new byte[r.in.readInt()];
			r.in.readFully(z);
			return new InflaterInputStream(new ByteArrayInputStream(z)).readNBytes(r.w * r.h * 2);
		} catch (IOException e) {
			return null;
		}
	}

	private static void close(Rd r) {
		try {
			if (r != null && r.in != null)
				r.in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean await() {
		try {
			ShadowJNI.class.wait();
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	// ---- the camera's own Wi-Fi hotspot, configured by ApWifiPassword on port 5000 ----

	private static void hotspot() {
		try (ServerSocket ss = new ServerSocket(5000, 5, InetAddress.getByName(System.getProperty("tellazo.ap", "127.0.0.1")))) {
			for (;;) {
				try (Socket s = ss.accept()) {
					String req = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
					String[] a = req.length() > 9 ? req.substring(9).split("#", -1) : new String[0];
					boolean ok = req.startsWith("0022", 5) && a.length >= 3 && !CAMS.isEmpty();
					if (ok) {
						synchronized (ShadowJNI.class) {
							Cam c = CAMS.values().iterator().next();
							c.wifiSsid = a[0];
							c.wifiPwd = a[2];
						}
					}
					s.getOutputStream().write((ok ? "00220001\n" : "00220002\n").getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (IOException e) {
			// port taken: the hotspot of an earlier sandbox already listens
		}
	}
}
