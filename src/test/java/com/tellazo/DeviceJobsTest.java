/*
 * Drives the camera list screen (MessagesActivity) and the ways to add a camera (LAN search, typed
 * ID, QR scan, the camera's own hotspot), along with the settings and delete jobs reached from a
 * row. Each test creates its own accounts on the cloud with raw XML commands through account, own
 * and share, then signIn sets Config and Data.user as the sign-in screen would. main opens the
 * list and waits for the server's rows, which rows() joins into one "|"-separated string for
 * comparison. Every list opened is kept in opened and destroyed in tearDown, which ends its
 * polling before the next test.
 */
package com.tellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tellazo.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tellazo.file.ApWifiPassword;
import com.tellazo.file.ApWifiSearch;
import com.tellazo.file.DeviceSettings;
import com.tellazo.friends.SHARE;
import com.tellazo.friends.ShareCancel;
import com.tellazo.util.CountDownDialog;
import com.tellazo.util.XmlData;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	/**
	 * Every list screen opened in this test, in order, so tearDown can destroy all of them.
	 */
	private final List<ActivityController<MessagesActivity>> opened = new ArrayList<>();
	/**
	 * The list screen opened last and its ListView; row, rows and shows read these, so main has to
	 * run before them.
	 */
	private Activity home;
	private ListView list;
	/**
	 * Every MediaPlayer created during the test, in creation order, so the last entry is the
	 * newest sound.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

	@Before
	public void setUp() {
		Screens.freshState();
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((mp, s) -> sounds.add(s));
	}

	/** Stops the lists opened, which ends their polling. */
	@After
	public void tearDown() {
		for (ActivityController<MessagesActivity> c : opened)
			c.pause().stop().destroy();
	}

	// ---- jobs ----

	@Test
	public void listShowsTheAccountsCamerasAndFollowsTheServer() throws Exception {
		String owner = account("i7owner");
		own(owner, "TLZ000002", "门口");
		String me = account("i7list");
		own(me, "TLZ000001", "客厅");
		own(me, "I7GHOST1", "车库");
		// The owner grants i7list the camera TLZ000002, so it shows on i7list's list as shared.
		share(me, "i7list", owner, "TLZ000002");
		CloudServer.setArm("TLZ000001", true);
		signIn("i7list");
		// Worked example of a row: name and status, the ID in brackets, the arm label, and " 分享"
		// when the share icon is visible.
		assertEquals("门口 (在线)(TLZ000002)撤防 分享|客厅 (在线)(TLZ000001)布防|车库 (离线)(I7GHOST1)撤防", main());
		own(me, "TLZ000003", "书房");
		// The new camera appears after a poll, without the list being opened again.
		shows("门口 (在线)(TLZ000002)撤防 分享|客厅 (在线)(TLZ000001)布防|书房 (在线)(TLZ000003)撤防|车库 (离线)(I7GHOST1)撤防");
		// Deletes the camera on the server behind the list's back, then a pull asks the list to
		// refresh.
		cloud("IPCDELETE NAME=\"i7list\" PASSWD=\"pw\" IPCID=\"TLZ000003\"");
		pull();
		TextView head = ((View) list.getParent()).findViewById(R.id.updated_at);
		// The header reports a fresh update before the rows are read.
		assertTrue(Screens.waitFor(() -> head.getText().toString().equals("刚刚更新"), 6000));
		assertEquals("门口 (在线)(TLZ000002)撤防 分享|客厅 (在线)(TLZ000001)布防|车库 (离线)(I7GHOST1)撤防", rows());
	}

	@Test
	public void armAndDisarmFromTheList() throws Exception {
		String me = account("i7arm");
		own(me, "TLZ000001", "客厅");
		own(me, "I7GHOST1", "车库");
		signIn("i7arm");
		assertEquals("客厅 (在线)(TLZ000001)撤防|车库 (离线)(I7GHOST1)撤防", main());
		row(0).findViewById(R.id.lay_arm).performClick();
		toast("布防成功");
		assertTrue(ShadowJNI.camera("TLZ000001").armed);
		assertEquals(R.raw.arm_ok, sounds.get(sounds.size() - 1).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(sounds.size() - 1).getState());
		Data.deviceList.clear(); // opened anew, the list takes the arm state from the server
		assertEquals("客厅 (在线)(TLZ000001)布防|车库 (离线)(I7GHOST1)撤防", main());
		row(0).findViewById(R.id.lay_arm).performClick();
		toast("撤防成功");
		assertFalse(ShadowJNI.camera("TLZ000001").armed);
		assertEquals(R.raw.disarm_ok, sounds.get(sounds.size() - 1).getSourceResId());
		assertEquals("客厅 (在线)(TLZ000001)撤防|车库 (离线)(I7GHOST1)撤防", rows());
		row(1).findViewById(R.id.lay_arm).performClick();
		// The condition is never true, so this just lets 500 ms pass.
		Screens.waitFor(() -> false, 500);
		// Tapping arm on the offline camera shows no toast at all.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void addACameraFoundOnTheLan() throws Exception {
		own(account("i7other"), "TLZ000003", "邻居");
		String me = account("i7lan");
		own(me, "TLZ000002", "门口");
		signIn("i7lan");
		main();
		Activity add = open(home, R.id.main_tab_txllayout1);
		add.findViewById(R.id.linear_search_local).performClick();
		toast("搜索到 3 台设备");
		ListView found = add.findViewById(R.id.roster_listView);
		// The camera already in the account is the one marked as added, which lan() detects by its
		// grey name color.
		assertEquals("ID:TLZ000001 IP:192.168.1.101|ID:TLZ000002 IP:192.168.1.102 已添加|ID:TLZ000003 IP:192.168.1.103", lan(found));
		found.getAdapter().getView(1, null, found).performClick();
		// Tapping the camera already added is refused.
		toast("该设备已添加，请选择其他设备");
		found.getAdapter().getView(0, null, found).performClick();
		Activity local = next();
		assertEquals(AddLocalDeviceActivity.class, local.getClass());
		local.findViewById(R.id.add_btn).performClick();
		toast("密码不能为空");
		((EditText) local.findViewById(R.id.add_device_psw)).setText("123456");
		local.findViewById(R.id.add_btn).performClick();
		assertTrue(Screens.waitFor(local::isFinishing, 5000));
		toast("添加设备成功");
		// A camera added from the LAN is named by its ID.
		shows("门口 (在线)(TLZ000002)撤防|TLZ000001 (在线)(TLZ000001)撤防");
		found.getAdapter().getView(2, null, found).performClick();
		local = next();
		((EditText) local.findViewById(R.id.add_device_psw)).setText("888888");
		local.findViewById(R.id.add_btn).performClick();
		// A camera owned by another account raises a share request instead of being added.
		confirm("该设备已被其他用户添加，是否请求分享？");
		toast("请求成功，请等待对方确认");
		// The request is on the owner's share list as the requesting user and the camera.
		assertEquals("i7lan TLZ000003", asked("i7other"));
	}

	@Test
	public void addACameraByItsId() throws Exception {
		own(account("i7holder"), "TLZ000003", "邻居");
		account("i7remote");
		signIn("i7remote");
		// The first add goes through the add menu; the second starts AddRemoteDeviceActivity
		// directly.
		Activity add = open(Screens.start(AddDeviceActivity.class, null), R.id.linear_add_remote);
		add.findViewById(R.id.add_btn).performClick();
		toast("设备ID和密码不能为空");
		((EditText) add.findViewById(R.id.add_device_id)).setText("TLZ000002");
		((EditText) add.findViewById(R.id.add_device_psw)).setText("123456");
		add.findViewById(R.id.add_btn).performClick();
		assertTrue(Screens.waitFor(add::isFinishing, 5000));
		toast("添加设备成功");
		assertEquals("TLZ000002 (在线)(TLZ000002)撤防", main());
		add = Screens.start(AddRemoteDeviceActivity.class, null);
		((EditText) add.findViewById(R.id.add_device_id)).setText("TLZ000003");
		((EditText) add.findViewById(R.id.add_device_psw)).setText("888888");
		add.findViewById(R.id.add_btn).performClick();
		confirm("该设备已被其他用户添加，是否请求分享？");
		toast("请求成功，请等待对方确认");
		assertEquals("i7remote TLZ000003", asked("i7holder"));
	}

	@Test
	public void scanTheIdFromAQrCode() throws Exception {
		Activity add = Screens.start(AddRemoteDeviceActivity.class, null);
		add.findViewById(R.id.add_device_img).performClick();
		// The scan screen is started for a result, which is handed back by hand further down.
		Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
		Activity capture = Screens.follow(scan);
		SurfaceView view = capture.findViewById(R.id.preview_view);
		// Calls surfaceCreated by hand on every callback; the next assertions show the preview
		// running afterwards.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(view.getHolder());
		// Reads the capture screen's private camera field to reach the camera it opened.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Feeds a frame of the preview size that holds the QR code for TLZ000003.
		shadowOf(camera).invokePreviewCallback(nv21("TLZ000003", size.width, size.height));
		assertTrue(capture.isFinishing());
		// Hands the capture screen's result code and data back to the add screen.
		shadowOf(add).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("TLZ000003", ((EditText) add.findViewById(R.id.add_device_id)).getText().toString());
	}

	@Test
	public void configureACameraThroughItsHotspot() throws Exception {
		// Empties the camera's WiFi name so the final check can only pass through the new setting.
		ShadowJNI.camera("TLZ000001").wifiSsid = "";
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Three networks are scanned, and the toast below says only one is offered as a hotspot.
		shadowOf(wifi).setScanResults(List.of(ap("HomeNet", "[WPA2-PSK-CCMP]", -40), ap("SanZAP", "[WPA2-PSK-CCMP]", -30), ap("Cafe", "[ESS]", -85)));
		AddDeviceActivity add = Screens.start(AddDeviceActivity.class, null);
		add.findViewById(R.id.linear_search_ap).performClick();
		toast("搜索到 1 个热点");
		ListView aps = add.findViewById(R.id.roster_listView);
		View sanz = aps.getAdapter().getView(0, null, aps);
		assertEquals("SanZAP", ((TextView) sanz.findViewById(R.id.txt_wifi_name)).getText().toString());
		sanz.performClick();
		// Tapping the hotspot adds a network config, whose SSID is quoted by the WifiConfiguration
		// convention.
		assertEquals("\"SanZAP\"", wifi.getConfiguredNetworks().get(0).SSID);
		Activity search = next();
		assertEquals(ApWifiSearch.class, search.getClass());
		ListView nets = search.findViewById(R.id.apListView);
		// Two networks are listed; the next test shows the camera's hotspot is not among them.
		assertEquals(2, nets.getAdapter().getCount());
		nets.getAdapter().getView(0, null, nets).performClick();
		// Picking a network before the phone has joined the hotspot is refused.
		toast("请等待手机成功连接热点SanZAP后再进行配置");
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setSSID("SanZAP");
		shadowOf(wifi).setConnectionInfo(joined);
		// The phone now reports SanZAP as its network, and a CONNECTED state change is broadcast;
		// idle() delivers it.
		search.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		shadowOf(Looper.getMainLooper()).idle();
		nets.getAdapter().getView(0, null, nets).performClick();
		Activity pwd = next();
		assertEquals(ApWifiPassword.class, pwd.getClass());
		((EditText) pwd.findViewById(R.id.wifi_password)).setText("home1234");
		pwd.findViewById(R.id.btn_sure).performClick();
		toast("配置成功，设备正在连接WiFi");
		// The camera record now carries the network and password that were sent.
		assertEquals("HomeNet home1234", ShadowJNI.camera("TLZ000001").wifiSsid + " " + ShadowJNI.camera("TLZ000001").wifiPwd);
	}

	@Test
	public void hotspotScreenListsTheNetworksOfAScanEndingAfterItOpens() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The scan starts empty, so the screen opens with no rows.
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
		Activity search = Screens.start(ApWifiSearch.class, null);
		ListView nets = search.findViewById(R.id.apListView);
		assertEquals(0, nets.getAdapter().getCount());
		shadowOf(wifi).setScanResults(List.of(ap("HomeNet", "[WPA2-PSK-CCMP]", -40), ap("SanZAP", "[WPA2-PSK-CCMP]", -30)));
		// A scan-results broadcast makes the screen rebuild its list from the new results.
		search.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, nets.getAdapter().getCount());
		assertEquals("HomeNet", text(nets.getAdapter().getView(0, null, nets), R.id.txt_wifi_name));
	}

	@Test
	public void cameraSettings() throws Exception {
		String me = account("i7set");
		own(me, "TLZ000002", "门口");
		own(me, "I7GHOST1", "车库");
		signIn("i7set");
		main();
		Activity set = more(0, DeviceSettings.class);
		TextView tf = set.findViewById(R.id.txvTfCapacity);
		set.findViewById(R.id.settings_layout9).performClick();
		// The first capacity read shows a 15200M total with some space left.
		assertTrue(Screens.waitFor(() -> tf.getText().toString().matches("共15200M, 剩余\\d+M"), 6000));
		set.findViewById(R.id.settings_layout10).performClick();
		confirm("确认要进行格式化吗？");
		toast("设备即将重启并完成格式化操作");
		set.findViewById(R.id.settings_layout9).performClick();
		// After the format, the space left equals the total.
		assertTrue(Screens.waitFor(() -> tf.getText().toString().equals("共15200M, 剩余15200M"), 2000));
		set.findViewById(R.id.settings_layout11).performClick();
		confirm("确认要重启设备吗？");
		toast("设备正在重启...");
		assertTrue(ShadowDialog.getLatestDialog() instanceof CountDownDialog);
		// Closes the restart countdown so later dialogs can be found as the latest.
		ShadowDialog.getLatestDialog().dismiss();
		// Reads the flip state first, because the flip toggles it.
		boolean flipped = ShadowJNI.camera("TLZ000002").flipped;
		set.findViewById(R.id.settings_layout13).performClick();
		confirm("确认要翻转图像吗？");
		dialog("设置成功，请等待设备重启!");
		assertEquals(!flipped, ShadowJNI.camera("TLZ000002").flipped);
		// The offline camera at row 1 refuses the capacity read.
		Activity off = more(1, DeviceSettings.class);
		off.findViewById(R.id.settings_layout9).performClick();
		toast("该设备已经离线");
	}

	@Test
	public void deleteMyCameraAndRemoveOneSharedToMe() throws Exception {
		String owner = account("i7giver");
		own(owner, "TLZ000002", "门口");
		String me = account("i7del");
		own(me, "TLZ000001", "客厅");
		share(me, "i7del", owner, "TLZ000002");
		signIn("i7del");
		assertEquals("门口 (在线)(TLZ000002)撤防 分享|客厅 (在线)(TLZ000001)撤防", main());
		Activity set = more(1, DeviceSettings.class);
		set.findViewById(R.id.settings_layout3).performClick();
		confirm("确认删除该设备吗？");
		toast("删除成功");
		assertTrue(set.isFinishing());
		shows("门口 (在线)(TLZ000002)撤防 分享");
		// For a camera shared to me, the same menu item opens ShareCancel instead of
		// DeviceSettings.
		more(0, ShareCancel.class).findViewById(R.id.share_cancel_sure).performClick();
		confirm("确认删除该设备吗？");
		toast("删除成功");
		shows("");
		// Removing a shared camera leaves it in the owner's account.
		assertTrue(cloud("LOGIN NAME=\"i7giver\" PASSWD=\"pw\"").contains("ID=\"TLZ000002\""));
	}

	// ---- rules ----

	@Test
	public void listFollowsAnArmStateChangedElsewhere() throws Exception {
		own(account("i7far"), "TLZ000001", "客厅");
		signIn("i7far");
		assertEquals("客厅 (在线)(TLZ000001)撤防", main());
		CloudServer.setArm("TLZ000001", true);
		shows("客厅 (在线)(TLZ000001)布防");
	}

	@Test
	public void drawingTheListLeavesNoSnapshotOpen() throws Exception {
		// Writes a 200x120 snapshot for TLZ000001 at this path before the list is drawn.
		File snap = Screens.picture(new File(Environment.getExternalStorageDirectory(), "ZView/picture/TLZ000001.png"), 200, 120);
		own(account("i7snap"), "TLZ000001", "客厅");
		signIn("i7snap");
		main();
		rows();
		// Once the rows are drawn, no descriptor of this process is still open on the snapshot.
		assertEquals(0, openOn(snap));
	}

	@Test
	public void addingACameraAlreadyInMyAccountFails() throws Exception {
		own(account("i7twice"), "TLZ000002", "门口");
		signIn("i7twice");
		Activity add = Screens.start(AddRemoteDeviceActivity.class, null);
		((EditText) add.findViewById(R.id.add_device_id)).setText("TLZ000002");
		((EditText) add.findViewById(R.id.add_device_psw)).setText("123456");
		add.findViewById(R.id.add_btn).performClick();
		dialog("添加设备失败");
	}

	@Test
	public void anUnreachableHotspotTellsFailure() {
		String ap = System.getProperty("tellazo.ap", "127.0.0.1");
		System.setProperty("tellazo.ap", "127.0.0.254");
		try {
			Activity pwd = Screens.start(ApWifiPassword.class, new Intent(RuntimeEnvironment.getApplication(), ApWifiPassword.class).putExtra("ssid", "HomeNet"));
			((EditText) pwd.findViewById(R.id.wifi_password)).setText("home1234");
			pwd.findViewById(R.id.btn_sure).performClick();
			toast("配置失败");
		} finally {
			System.setProperty("tellazo.ap", ap);
		}
	}

	@Test
	public void aCameraWithoutTfCardSaysSo() throws Exception {
		own(account("i7notf"), "TLZ000003", "书房");
		signIn("i7notf");
		main();
		Activity set = more(0, DeviceSettings.class);
		set.findViewById(R.id.settings_layout9).performClick();
		toast("该设备没有TF卡");
		set.findViewById(R.id.settings_layout10).performClick();
		confirm("确认要进行格式化吗？");
		// Formatting is refused too, after the confirmation.
		toast("该设备没有TF卡");
	}

	// ---- helpers ----

	private static String cloud(String cmd) throws Exception {
		// Wraps one command in the XML envelope the server takes, with CRLF line ends and
		// TYPE="android".
		return Screens.cloud("<?xml version=\"1.0\"?>\r\n<NET>\r\n<" + cmd + " TYPE=\"android\"/>\r\n</NET>\r\n");
	}

	/** A new account with password "pw"; its id. */
	private static String account(String name) throws Exception {
		return new XmlData(cloud("USERADD NAME=\"" + name + "\" PASSWD=\"pw\" MAIL=\"\" PHONE=\"\" CHECK=\"\"")).getUser().getID();
	}

	private static void own(String uid, String cam, String name) throws Exception {
		cloud("IPCADD USERID=\"" + uid + "\" IPCID=\"" + cam + "\" IPCNAME=\"" + name + "\" IPCPASSWD=\"123456\"");
	}

	/** The owner grants the share that name (id uid) asks for. */
	private static void share(String uid, String name, String owner, String cam) throws Exception {
		// A share needs two steps: the request from uid, then the owner's confirmation with
		// CONFIRM="1".
		cloud("SHAREIPC USERID=\"" + uid + "\" IPCID=\"" + cam + "\"");
		cloud("SHAREIPCCONF USERID=\"" + owner + "\" FRIENDNAME=\"" + name + "\" IPCID=\"" + cam + "\" CONFIRM=\"1\"");
	}

	/** The share requests the owner sees: "user camera". */
	private static String asked(String owner) throws Exception {
		// Only the first share request is read.
		SHARE r = new XmlData(cloud("LOGIN NAME=\"" + owner + "\" PASSWD=\"pw\"")).getShareList().get(0);
		return r.getRequestUser() + " " + r.getDeviceID();
	}

	/** What the sign-in screen leaves: the account in Config and Data.user. */
	private static void signIn(String name) throws Exception {
		Config.userName = name;
		Config.passwd = "pw";
		Data.user = new XmlData(cloud("LOGIN NAME=\"" + name + "\" PASSWD=\"pw\"")).getUser();
	}

	/** Opens the camera list; its rows once the server answered. */
	private String main() {
		opened.add(Robolectric.buildActivity(MessagesActivity.class).setup());
		home = opened.get(opened.size() - 1).get();
		list = home.findViewById(R.id.roster_listView);
		// Up to 6 s for at least one row, so main cannot be used for a list that is meant to be
		// empty.
		assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() > 0, 6000));
		return rows();
	}

	/** Waits, at most two polls, for the list to show these rows. */
	private void shows(String rows) {
		// seen holds the adapter from the previous check. The condition passes only when the
		// adapter object has changed and the rows match, so after the first check it waits for a
		// new poll's adapter. The first check compares against null and can pass at once.
		Object[] seen = { null };
		Screens.waitFor(() -> seen[0] != (seen[0] = list.getAdapter()) && rows.equals(rows()), 12000);
		// Checked again outside the wait so a timeout fails with the expected and actual rows.
		assertEquals(rows, rows());
	}

	private View row(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private String rows() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View r = row(i);
			// Each row is name text, ID text and arm label, plus " 分享" when the share icon is
			// visible, joined with "|".
			s.append(i > 0 ? "|" : "").append(text(r, R.id.main_device_info)).append(text(r, R.id.main_device_id))
					.append(text(r, R.id.txv_setarm)).append(r.findViewById(R.id.main_share).getVisibility() == View.VISIBLE ? " 分享" : "");
		}
		return s.toString();
	}

	private static String lan(ListView l) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View r = l.getAdapter().getView(i, null, l);
			// A grey name (0xFF888888) marks a camera already in the account.
			s.append(i > 0 ? "|" : "").append(text(r, R.id.recent_local_name)).append(' ').append(text(r, R.id.recent_local_ip))
					.append(((TextView) r.findViewById(R.id.recent_local_name)).getCurrentTextColor() == 0xFF888888 ? " 已添加" : "");
		}
		return s.toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Drags the list down past its header and lets go. */
	private void pull() {
		// Sends DOWN at y=10, MOVEs every 20 pixels up to 610, and UP at 630, all at x=50 with the
		// same event time t: 32 events in all.
		long t = SystemClock.uptimeMillis();
		for (int y = 10; y <= 630; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 10 ? MotionEvent.ACTION_DOWN : y == 630 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, y, 0));
	}

	/** Taps view id on a screen; the screen that opens. */
	private static Activity open(Activity from, int id) throws Exception {
		from.findViewById(id).performClick();
		return next();
	}

	private static Activity next() throws Exception {
		return Screens.follow(Screens.nextStarted(1000));
	}

	/** Taps "设置" in the "more" dialog of row i; the screen it opens. */
	private Activity more(int i, Class<?> screen) throws Exception {
		row(i).findViewById(R.id.main_relative_more).performClick();
		((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview)).performItemClick(null, 2, 2);
		Activity a = next();
		assertEquals(screen, a.getClass());
		return a;
	}

	private static AlertDialog dialog(String message) {
		// getMessage gives a CharSequence, so String.valueOf turns it into text before comparing.
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 5000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void confirm(String message) {
		dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for a toast (plain or TipsToast) showing text, then forgets the toasts shown. */
	private static void toast(String text) {
		// The failure message is the expected text; the wait is 6 s.
		assertTrue(text, Screens.waitFor(() -> text.equals(Screens.toast()), 6000));
		ShadowToast.reset();
	}

	/** How many descriptors of this process are open on f. */
	private static int openOn(File f) throws Exception {
		int n = 0;
		// Reads the process's descriptor links under /proc/self/fd, which exist only on Linux. A
		// descriptor that closes while being read throws IOException and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				// Compares against the real path so symbolic links in the file's path still match.
				if (Files.readSymbolicLink(fd.toPath()).equals(f.toPath().toRealPath())) n++;
			} catch (IOException e) { }
		return n;
	}

	private static ScanResult ap(String ssid, String caps, int level) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.capabilities = caps;
		r.level = level;
		return r;
	}

	/** An NV21 preview frame of a QR code holding text. */
	private static byte[] nv21(String text, int w, int h) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
		// NV21 is w*h luma bytes followed by w*h/2 chroma bytes; for example, a 4x2 frame takes 12
		// bytes.
		byte[] f = new byte[w * h * 3 / 2];
		for (int i = 0; i < f.length; i++)
			f[i] = i < w * h ? (byte) (m.get(i % w, i / w) ? 0 : 255) : (byte) 128;
		return f;
	}
}
