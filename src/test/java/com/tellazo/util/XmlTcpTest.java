package com.tellazo.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XmlTcp's framing: which reply lines it delivers, joined how, and which failure it reports when nothing is delivered. */
@RunWith(RobolectricTestRunner.class)
public class XmlTcpTest {
	/**
	 * Filled by the server thread and by XmlTcp's callbacks, and read by the test thread. poll
	 * with a timeout lets a test wait for an event or prove none came.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * Written by the server thread and read after join returns, which makes the write visible to
	 * the test thread.
	 */
	private String received;
	private Thread testThread;

	@Before
	public void setUp() {
		System.setProperty("tellazo.server", "127.0.0.1");
		testThread = Thread.currentThread();
	}

	/** Serves one connection: reads the command, writes the pieces with pauses, closes; returns the delivered reply. */
	private String exchange(String cmd, String... pieces) throws Exception {
		// Port 0 picks a free port. A backlog of 1 suits the single connection, and the address
		// matches the tellazo.server value set in setUp.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (Socket c = ss.accept()) {
				InputStream in = c.getInputStream();
				byte[] b = new byte[cmd.getBytes(UTF_8).length];
				// Reads exactly the command's UTF-8 byte count, looping because one read may
				// return fewer bytes. For the command containing 小明, this count exceeds its char
				// count.
				for (int n = 0; n < b.length; ) n += in.read(b, n, b.length - n);
				received = new String(b, UTF_8);
				OutputStream out = c.getOutputStream();
				for (String p : pieces) {
					out.write(p.getBytes(UTF_8));
					out.flush();
					// The 50 ms pauses tend to make each piece arrive in its own read, so XmlTcp
					// has to join pieces itself.
					Thread.sleep(50);
				}
			} catch (Exception e) {
				events.add("server " + e);
			}
		});
		t.start();
		// The handed address is replaced by tellazo.server.
		new XmlTcp(cmd).connect("cloud.invalid", ss.getLocalPort(), listener);
		// The server thread gets at most 5 s, and the first event is then awaited for up to 2 s
		// more. Only that one event is returned, and tests poll again to prove nothing else
		// followed.
		t.join(5000);
		ss.close();
		return events.poll(2, TimeUnit.SECONDS);
	}

	private final XmlTcp.OnTcpListener listener = new XmlTcp.OnTcpListener() {
		public void onConnectSuccess(XmlTcp t) { events.add("success"); }
		public void onConnectFail(XmlTcp t) { events.add("fail"); }
		public void onDisConnect(XmlTcp t) { events.add("disconnect"); }
		public void onReceiveData(XmlTcp t, String data) {
			// A callback on the JUnit thread is recorded as a marker instead of the data, so any
			// test expecting data fails unless XmlTcp delivers from another thread.
			events.add(Thread.currentThread() == testThread ? "on the test thread" : data);
		}
	};

	@Test
	public void xmlReplyInPiecesIsJoinedUpToNetEnd() throws Exception {
		String cmd = "<?xml version=\"1.0\"?>\r\n<NET>\r\n<LOGIN TYPE=\"pc\" NAME=\"小明\" PASSWD=\"p\"/>\r\n</NET>\r\n";
		assertEquals("<NET><RESULT>OK</RESULT></NET>",
				exchange(cmd, "<NET>\n", "<RESULT>O", "K</RESULT>\r\n", "</NET>\n", "<NET>more</NET>\n"));
		// The command must reach the server byte for byte, with its \r\n line ends and non-ASCII
		// name.
		assertEquals(cmd, received);
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void rawRepliesEndAtHashSuccessOrSixCharacters() throws Exception {
		assertEquals("success", exchange("CheckPhone#13800000000", "success\n"));
		assertEquals("CheckPhone#13800000000", received);
		// As the method name says, failed (six characters) ends a reply. waiting, which does not
		// end one, is joined to the next line, which contains '#'.
		assertEquals("failed", exchange("x", "failed\n"));
		assertEquals("waiting2#a$D$t$s$1$u", exchange("GetDownHistoryToken#1#2#2024-5-1-0-24#", "waiting\n", "2#a$D$t$s$1$u\n"));
	}

	@Test
	public void connectFailWhenTheServerClosesFirstAndDisconnectWhenRefused() throws Exception {
		// partial has no '#', is neither success nor six characters long, and tail ends without a
		// newline, so the server closes before a full reply and onConnectFail is expected.
		assertEquals("fail", exchange("GetBackPwd#bob", "partial\n", "tail"));
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Binding and then closing yields a port that is most likely free, so the connection is
		// refused.
		closed.close();
		new XmlTcp("x").connect("cloud.invalid", closed.getLocalPort(), listener);
		// The disconnect callback has up to 6 s to arrive, and the following 200 ms poll checks
		// that no second callback follows it.
		assertEquals("disconnect", events.poll(6, TimeUnit.SECONDS));
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}
}
