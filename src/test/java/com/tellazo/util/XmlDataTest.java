/*
 * Unit tests that feed XmlData hand-built server replies, then check the parsed result, user,
 * devices, friends and share requests, plus its side effect on Config.userid. The user helper
 * builds one reply shape whose element name, FRIEND attribute and IPCS content vary per case.
 */
package com.tellazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tellazo.Config;
import com.tellazo.DEVICE;
import com.tellazo.friends.FRIENDS;
import com.tellazo.friends.SHARE;

import org.junit.Test;

/** How XmlData reads the server's user elements, device lists and FRIEND entries. */
public class XmlDataTest {

	/**
	 * NAME and PASSWD are always alice and pw. tag picks the user element, so the same body can
	 * pose as a login, status or add-user reply.
	 */
	private static String user(String tag, String id, String friend, String ipcs) {
		return "<NET><" + tag + " ID=\"" + id + "\" NAME=\"alice\" PASSWD=\"pw\" FRIEND=\"" + friend + "\"><IPCS>" + ipcs
				+ "</IPCS><RESULT>OK</RESULT></" + tag + "></NET>";
	}

	@Test
	public void userElementAndDeviceList() {
		for (String tag : new String[] { "LOGINRES", "getipcstatusres", "USERADDRES" }) {
			// Config.userid is reset before each parse, so the later assertion proves that this
			// parse set it.
			Config.userid = "-1";
			XmlData d = new XmlData(user(tag, "10001", "", "<IPC ID=\"TLZ1\" NAME=\"门口\" STATUS=\"online\" UUID=\"P2P-1\""
					+ " ARM=\"1\" PASSWD=\"123456\" OWN=\"1\"/><IPC ID=\"TLZ2\" NAME=\"b\" STATUS=\"offline\" UUID=\"P2P-2\" ARM=\"0\" OWN=\"0\"/>"));
			assertEquals("OK", d.getResult());
			assertEquals("10001 alice pw", d.getUser().getID() + " " + d.getUser().getNAME() + " " + d.getUser().getPASSWD());
			assertEquals("10001", Config.userid);
			assertEquals(2, d.getDeviceList().size());
			DEVICE a = d.getDeviceList().get(0), b = d.getDeviceList().get(1);
			// The last field is the session, which a freshly parsed device is expected to hold as
			// -1.
			assertEquals("TLZ1 门口 online P2P-1 1 123456 1 -1", a.getID() + " " + a.getNAME() + " " + a.getSTATUS() + " "
					+ a.getDID() + " " + a.getARM() + " " + a.getPASSWD() + " " + a.getOWN() + " " + a.getSession());
			// TLZ2 has no PASSWD attribute and is expected to give an empty password. A null would
			// print as "null" and fail the comparison.
			assertEquals("offline 0 ", b.getSTATUS() + " " + b.getOWN() + " " + b.getPASSWD());
			// An empty FRIEND is expected to give an empty friend list but a null share list.
			assertEquals(0, d.getFriends().size());
			assertNull(d.getShareList());
		}
		// A refused login: ID -1 keeps the previous Config.userid, and the last RESULT counts.
		XmlData d = new XmlData("<NET><LOGINRES ID=\"-1\"><RESULT>OK</RESULT></LOGINRES><RESULT>NO</RESULT></NET>");
		assertEquals("NO", d.getResult());
		assertEquals("10001", Config.userid);
	}

	@Test
	public void friendEntriesAndShareRequests() {
		// Entries are split by '/', and their fields by '$': account, phone, initiative, status,
		// then device IDs split by ';'. Example: bob$13800000000$1$0$TLZ1;TLZ2 gives bob,
		// 13800000000, 1, 0, TLZ1;TLZ2, while carol has an empty phone and no IDs.
		XmlData d = new XmlData(user("LOGINRES", "10001", "bob$13800000000$1$0$TLZ1;TLZ2/carol$$0$1$/dave$$1$-1$TLZ3", ""));
		assertEquals(3, d.getFriends().size());
		StringBuilder s = new StringBuilder();
		for (FRIENDS f : d.getFriends())
			s.append(f.getAccount()).append(',').append(f.getPhone()).append(',').append(f.getInitiative()).append(',')
					.append(f.getStatus()).append(',').append(f.getShareID()).append(' ');
		assertEquals("bob,13800000000,1,0,TLZ1;TLZ2 carol,,0,1, dave,,1,-1,TLZ3 ", s.toString());
		s.setLength(0);
		// Each device ID becomes its own request, whatever the status. bob's two IDs give two
		// requests, carol's none and dave's (status -1) one, in entry order.
		for (SHARE r : d.getShareList()) s.append(r.getRequestUser()).append(':').append(r.getDeviceID()).append(' ');
		assertEquals("bob:TLZ1 bob:TLZ2 dave:TLZ3 ", s.toString());

		// One entry (no '/') is read the same way.
		d = new XmlData(user("LOGINRES", "10001", "bob$$0$1$TLZ9", ""));
		assertEquals("bob 1", d.getFriends().get(0).getAccount() + " " + d.getFriends().get(0).getStatus());
		assertEquals("bob:TLZ9", d.getShareList().get(0).getRequestUser() + ":" + d.getShareList().get(0).getDeviceID());

		// An entry with fewer than four '$' ends the whole parse: no result, no devices.
		d = new XmlData(user("LOGINRES", "10001", "bob$1", "<IPC ID=\"TLZ1\"/>"));
		assertNull(d.getResult());
		assertEquals(0, d.getDeviceList().size());
	}
}
