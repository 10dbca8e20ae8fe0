/*
 * Drives the camera configuration screens opened from DeviceSettings and checks each job twice: by
 * the toast the screen shows, and by what reached the per-camera records in ShadowJNI or the
 * account on the cloud. setUp clears shared state through Screens.freshState, logs in an account
 * with two cameras and opens a P2P session for each one, so every test starts with Data.user and
 * Data.deviceList already filled. The helpers chain screens together: tap clicks a view and starts
 * whatever Intent that click fired, type fills fields, and see waits for a toast and then clears
 * the toast log. Tests that cut a session or edit a camera record put it back when a later step
 * needs it.
 */
package com.tellazo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.tellazo.R;
import com.tellazo.file.DeviceSettings;
import com.tellazo.peizhi.IntelligentSwitchStudy;
import com.tellazo.peizhi.LuxiangPlayer;
import com.tellazo.peizhi.SearchArm;
import com.tellazo.peizhi.SearchVideo;
import com.tellazo.util.CountDownDialog;
import com.tellazo.util.XmlData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The camera configuration screens, reached from DeviceSettings, against the cloud and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {
	/**
	 * Device IDs of the login account's two cameras; renameCamera and
	 * allDayRecordPlanGoesToTheChosenCamera show that list position 0 is CAM and position 1 is
	 * CAM2.
	 */
	static final String CAM = "TLZ000001", CAM2 = "TLZ000002";
	Context app;
	/**
	 * Controller of the DeviceSettings built last, kept so a test can pause and resume it after a
	 * child screen has finished.
	 */
	ActivityController<DeviceSettings> settings;

	@Before
	public void setUp() throws Exception {
		Screens.freshState();
		app = RuntimeEnvironment.getApplication();
		// Gives every data source a 500 ms media info, so any sound a screen prepares has info to
		// play from.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Parses the login reply the cloud gives for the two-camera account, the same way the
		// sign-in flow fills Data.
		XmlData login = new XmlData(Screens.cloud(XmlData.getLoginStr(Screens.accountWithTwoCameras("i8cfg", "pw8888"))));
		Data.user = login.getUser();
		Data.deviceList.addAll(login.getDeviceList());
		// Every camera gets a live session before any screen opens; failure tests cut one with
		// P2PDisconnect and restore it with setSession.
		for (DEVICE d : Data.deviceList)
			d.setSession(JNI.P2Pconnect(d.getDID()));
	}

	/** DeviceSettings for the camera at pos, as the camera list opens it. */
	DeviceSettings settings(int pos) {
		// The "position" extra is the index into Data.deviceList; setup() runs the activity
		// through create, start and resume.
		settings = Robolectric.buildActivity(DeviceSettings.class, new Intent(app, DeviceSettings.class).putExtra("position", pos)).setup();
		return settings.get();
	}

	/** Taps a view and starts the screen the tap opened. */
	static Activity tap(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// The click must start an activity within 3000 ms; Screens.follow then builds that
		// activity, so a tap that opens nothing fails here.
		return Screens.follow(Screens.nextStarted(3000));
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Waits for a toast saying s, then forgets the toasts shown so far. */
	static void see(String s) {
		// The assertion message carries the last toast seen, which shows what appeared instead.
		// Resetting afterwards means a later see of the same text needs a new toast.
		assertTrue("toast: " + Screens.toast(), Screens.waitFor(() -> s.equals(Screens.toast()), 10000));
		ShadowToast.reset();
	}

	/** A view with this id in any window (popups included). */
	static View inWindows(int id) {
		// Looks through every root view, not only the activity's window, because the smart-switch
		// choice appears in a separate popup window.
		for (String n : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View v = WindowManagerGlobal.getInstance().getRootView(n).findViewById(id);
			if (v != null)
				return v;
		}
		return null;
	}

	static View row(ListView l, int i) {
		// Builds a fresh row with no convert view, so the text reflects the adapter's data at this
		// moment rather than a recycled view.
		return l.getAdapter().getView(i, null, l);
	}

	@Test
	public void renameCamera() throws Exception {
		Activity a = tap(settings(0), R.id.settings_layout1);
		type(a, R.id.alterDeviceName_edit, "车库");
		a.findViewById(R.id.alterDeviceName_sure).performClick();
		see("设置成功");
		assertTrue(a.isFinishing());
		// Runs the settings screen through onPause and onResume, and the next line checks the name
		// it shows afterwards.
		settings.pause().resume();
		assertEquals("车库", text(settings.get(), R.id.settings_devicename));
		// A fresh login on the cloud proves the new name reached the server and was not only
		// changed on the phone.
		assertEquals("车库", new XmlData(Screens.cloud(XmlData.getLoginStr(Data.user))).getDeviceList().get(0).getNAME());
	}

	@Test
	public void changeCameraPassword() throws Exception {
		ShadowJNI.Cam c = ShadowJNI.camera(CAM);
		String old = c.password;
		Activity a = tap(settings(0), R.id.settings_layout2);
		password(a, old, "abc12345", "abc12345");
		see("设置成功");
		assertEquals("abc12345", c.password);
		// Puts the original password back on the camera record.
		c.password = old;
	}

	void password(Activity a, String old, String p1, String p2) {
		type(a, R.id.alterDevicePwd_edit_prepassword, old);
		type(a, R.id.alterDevicePwd_edit_newpassword, p1);
		type(a, R.id.alterDevicePwd_edit_newpassword2, p2);
		a.findViewById(R.id.alterDevicePwd_sure).performClick();
	}

	@Test
	public void pairListRenameAndDeleteSensors() throws Exception {
		ShadowJNI.Cam c = ShadowJNI.camera(CAM);
		Activity s = tap(tap(settings(0), R.id.settings_layout4), R.id.security_setting_sensor);
		ListView list = s.findViewById(R.id.sensor_setting_listview);
		// Sensor type labels and their radio buttons are paired by index, so pass i pairs type i.
		String[] types = {"门磁", "烟感", "气感", "遥控"};
		int[] radios = {R.id.meng_ci, R.id.yan_gan, R.id.qi_gan, R.id.bao_jing};
		for (int i = 0; i < 4; i++) {
			s.findViewById(R.id.sensor_setting_code).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			d.findViewById(radios[i]).performClick();
			d.findViewById(R.id.btn_sure).performClick();
			see("对码成功");
			// The count is read after the pairing toast, and the list is awaited until it has that
			// many rows.
			int n = c.sensors.size();
			assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n, 5000));
			// Treats the last key as the sensor just paired, which relies on c.sensors keeping
			// insertion order.
			String id = new ArrayList<>(c.sensors.keySet()).get(n - 1);
			assertEquals("类型: " + types[i] + "(" + id + ")", text(row(list, n - 1), R.id.txvSensorType));
		}
		int last = list.getAdapter().getCount() - 1;
		String id = new ArrayList<>(c.sensors.keySet()).get(last);
		row(list, last).findViewById(R.id.vSensorEdit).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.alter_sensor_name)).setText("A");
		d.findViewById(R.id.alter_sensor_sure).performClick();
		// A one-character name is refused. The same dialog stays open, so the next setText reuses
		// it.
		see("无效的名称！");
		((EditText) d.findViewById(R.id.alter_sensor_name)).setText("大门遥控");
		d.findViewById(R.id.alter_sensor_sure).performClick();
		see("修改成功");
		// Index 1 of a sensor record holds its name.
		assertEquals("大门遥控", c.sensors.get(id)[1]);
		assertTrue(Screens.waitFor(() -> text(row(list, last), R.id.txvSensorID).equals("名称: 大门遥控"), 5000));
		row(list, last).findViewById(R.id.vSensorDelete).performClick();
		// Deleting the last row leaves exactly last rows, so the count drops by one.
		assertTrue(Screens.waitFor(() -> list.getAdapter().getCount() == last, 5000));
		assertFalse(c.sensors.containsKey(id));
	}

	@Test
	public void joinWifiNetworkTheCameraSees() throws Exception {
		ShadowJNI.Cam c = ShadowJNI.camera(CAM);
		Activity a = tap(settings(0), R.id.settings_layout5);
		ListView list = a.findViewById(R.id.roster_listView);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null, 5000));
		assertEquals(c.wifi.size(), list.getAdapter().getCount());
		View office = row(list, 1);
		// A c.wifi entry lists the network name before the first '/'; the row shows only that
		// part.
		assertEquals(c.wifi.get(1).split("/")[0], text(office, R.id.txt_wifi_name));
		office.performClick();
		Activity p = Screens.follow(Screens.nextStarted(3000));
		p.findViewById(R.id.btn_sure).performClick();
		// Sending with an empty password is refused before anything reaches the camera.
		see("请输入WiFi密码");
		type(p, R.id.wifi_password, "office123");
		p.findViewById(R.id.btn_sure).performClick();
		see("WiFi设置成功，设备正在重启");
		assertEquals(c.wifi.get(1).split("/")[0], c.wifiSsid);
		assertEquals("office123", c.wifiPwd);
	}

	@Test
	public void allDayRecordPlanGoesToTheChosenCamera() throws Exception {
		String first = ShadowJNI.camera(CAM).plan;
		Activity a = tap(settings(1), R.id.settings_layout6);
		a.findViewById(R.id.allday).performClick();
		a.findViewById(R.id.videoplan_apply).performClick();
		see("设置成功");
		// Worked example of the expected all-day plan: the fixed settings, then the day count 7,
		// then for each day d its number and 00:00:00 to 23:59:59, so d=1 adds
		// "1#00:00:00#23:59:59#".
		StringBuilder days = new StringBuilder("#delete#motion#30#720P#yes#7#");
		for (int d = 1; d <= 7; d++)
			days.append(d).append("#00:00:00#23:59:59#");
		assertEquals(days.toString(), ShadowJNI.camera(CAM2).plan);
		// The first camera's plan is unchanged, which shows the plan went only to the camera
		// opened at position 1.
		assertEquals(first, ShadowJNI.camera(CAM).plan);
	}

	@Test
	public void firmwareUpdateRunsTo100AndTheCameraThenHasTheNewest() throws Exception {
		// Makes the camera report a version older than the server's newest, V1.0.4, so an update
		// is offered.
		ShadowJNI.camera(CAM2).version = "V1.0.3";
		Activity a = tap(settings(1), R.id.settings_layout7);
		assertTrue(Screens.waitFor(() -> text(a, R.id.editText_newVer).equals("V1.0.4"), 5000));
		assertEquals("V1.0.3", text(a, R.id.editText_curVer));
		a.findViewById(R.id.btn_firmwareUpdate).performClick();
		// Accepts the confirmation dialog that the update button raises.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The CountDownDialog appears only once the download succeeds; 20 s allows for the
		// progress running to its end.
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CountDownDialog, 20000));
		assertEquals("固件下载成功，设备即将重启完成升级", ShadowToast.getTextOfLatestToast());
		// A new DeviceSettings and firmware screen read the version again, so the camera now has
		// to report V1.0.4 itself.
		Activity b = tap(settings(1), R.id.settings_layout7);
		assertTrue(Screens.waitFor(() -> text(b, R.id.editText_curVer).equals("V1.0.4") && text(b, R.id.editText_newVer).equals("V1.0.4"), 5000));
		b.findViewById(R.id.btn_firmwareUpdate).performClick();
		see("当前已是最新版本");
	}

	@Test
	public void firmwareUpdateCanBeTriedAgainAfterAFailedStart() throws Exception {
		DEVICE d = Data.deviceList.get(1);
		Activity a = tap(settings(1), R.id.settings_layout7);
		assertTrue(Screens.waitFor(() -> text(a, R.id.editText_newVer).equals("V1.0.4"), 5000));
		// Cuts the session after the versions have loaded, so only starting the update fails.
		JNI.P2PDisconnect(d.getSession());
		a.findViewById(R.id.btn_firmwareUpdate).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		see("升级失败");
		// Reconnects and retries on the same screen, which proves a failed start leaves the button
		// usable.
		d.setSession(JNI.P2Pconnect(d.getDID()));
		a.findViewById(R.id.btn_firmwareUpdate).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CountDownDialog, 20000));
	}

	@Test
	public void firmwareNewerThanTheServersByATwoDigitPartNeedsNoUpdate() throws Exception {
		// Compared part by part as numbers, 10 is greater than 4, so V1.0.10 is newer than V1.0.4
		// even though "1" sorts before "4" as text.
		ShadowJNI.camera(CAM2).version = "V1.0.10";
		Activity a = tap(settings(1), R.id.settings_layout7);
		assertTrue(Screens.waitFor(() -> text(a, R.id.editText_curVer).equals("V1.0.10") && text(a, R.id.editText_newVer).equals("V1.0.4"), 5000));
		a.findViewById(R.id.btn_firmwareUpdate).performClick();
		see("当前已是最新版本");
	}

	@Test
	public void smartSwitchLearnsOpenAndCloseCodes() throws Exception {
		// This row opens a popup, not an activity, so the next line finds the button through
		// inWindows.
		settings(0).findViewById(R.id.settings_layout8).performClick();
		inWindows(R.id.switch_btn1).performClick();
		Intent i = Screens.nextStarted(3000);
		// The switch type chosen in the popup travels as the "type" extra.
		assertEquals("H", i.getStringExtra("type"));
		Activity sw = Screens.follow(i);
		sw.findViewById(R.id.intelligent_switch_sure).performClick();
		// Confirming without a name is refused.
		see("请先给开关命名！");
		type(sw, R.id.intelligent_switch_edit, "台灯");
		Activity st = tap(sw, R.id.intelligent_switch_sure);
		st.findViewById(R.id.intelligent_study_open).performClick();
		see("学习打开成功");
		st.findViewById(R.id.intelligent_study_close).performClick();
		see("学习关闭成功");
		assertEquals("已学习打开", text(st, R.id.intelligent_study_open));
		String[] learned = null;
		for (String[] s : ShadowJNI.camera(CAM).switches.values())
			if (s[0].equals("台灯"))
				learned = s;
		// Worked example of the stored switch record: name, type "H", then two fields that are
		// both "1" after learning open and close succeed.
		assertArrayEquals(new String[] {"台灯", "H", "1", "1"}, learned);
	}

	@Test
	public void renameRefusesShortSameAndTakenNames() throws Exception {
		Activity a = tap(settings(0), R.id.settings_layout1);
		// Each pair is a name and the toast it must raise: a single character, the camera's
		// current name, and the other camera's name.
		for (String[] t : new String[][] {{"车", "请输入新的设备名称"}, {"门口", "新名称与原名称相同"}, {"客厅", "该名称已存在"}}) {
			type(a, R.id.alterDeviceName_edit, t[0]);
			a.findViewById(R.id.alterDeviceName_sure).performClick();
			see(t[1]);
		}
		// None of the refusals closes the screen.
		assertFalse(a.isFinishing());
		// The server still holds the old name.
		assertEquals("门口", new XmlData(Screens.cloud(XmlData.getLoginStr(Data.user))).getDeviceList().get(0).getNAME());
	}

	@Test
	public void passwordChangeRefusesWrongOldSameUnconfirmedAndBadNew() throws Exception {
		ShadowJNI.Cam c = ShadowJNI.camera(CAM);
		String old = c.password;
		Activity a = tap(settings(0), R.id.settings_layout2);
		// Four refusals in order: wrong old password, new equal to old, two different new entries,
		// and a new password too short.
		password(a, old + "9", "abc12345", "abc12345");
		see("原密码错误");
		password(a, old, old, old);
		see("新密码与原密码相同");
		password(a, old, "abc12345", "abc54321");
		see("两次输入的新密码不一致");
		password(a, old, "ab", "ab");
		see("新密码格式错误");
		// The camera's password is untouched after every refusal.
		assertEquals(old, c.password);
	}

	@Test
	public void wifiScanWithNoNetworkSaysSo() throws Exception {
		ShadowJNI.Cam c = ShadowJNI.camera(CAM2);
		// Copies the camera's network list before emptying it; the finally block puts the networks
		// back even when an assertion fails.
		List<String> seen = new ArrayList<>(c.wifi);
		c.wifi.clear();
		try {
			Activity a = tap(settings(1), R.id.settings_layout5);
			see("正在搜索WiFi网络…");
			// With nothing found the screen never sets an adapter on the list.
			assertNull(((ListView) a.findViewById(R.id.roster_listView)).getAdapter());
		} finally {
			c.wifi.addAll(seen);
		}
	}

	/**
	 * Opens the time picker behind a field, sets the given hour at minute 0, and confirms.
	 */
	static void time(Activity a, int id, int hour) {
		a.findViewById(id).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, 0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void timedRecordPlanNeedsADayAndBeginBeforeEnd() throws Exception {
		Activity a = tap(settings(1), R.id.settings_layout6);
		// Switches to timed periods and clicks the audio and motion options and the VGA
		// resolution; the last line of this test shows the motion and audio fields of the plan
		// turning "no" and the resolution VGA.
		for (int id : new int[] {R.id.period, R.id.cRecordAudio, R.id.cRecordMove, R.id.rbVGA})
			a.findViewById(id).performClick();
		a.findViewById(R.id.videoplan_apply).performClick();
		see("请选择时段");
		a.findViewById(R.id.date1).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Rows 0 and 2 are shown as "一, 三" and sent as days 1 and 3.
		shadowOf(days).clickOnItem(0);
		shadowOf(days).clickOnItem(2);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("一, 三", text(a, R.id.date1));
		time(a, R.id.begin1, 18);
		// An end at 08:00 before a begin at 18:00 is refused.
		time(a, R.id.end1, 8);
		a.findViewById(R.id.videoplan_apply).performClick();
		see("非法的时间设置");
		time(a, R.id.begin1, 8);
		time(a, R.id.end1, 18);
		a.findViewById(R.id.videoplan_apply).performClick();
		see("设置成功");
		// Worked example: after the fixed settings come the day count 2, then day 1 and day 3,
		// each with 08:00:00 to 18:00:00.
		assertEquals("#delete#no#30#VGA#no#2#1#08:00:00#18:00:00#3#08:00:00#18:00:00#", ShadowJNI.camera(CAM2).plan);
	}

	/** Opens the record plan of the second camera, for periods, and checks the days at these rows in the first period's dialog. */
	Activity timedPlan(int... rows) throws Exception {
		Activity a = tap(settings(1), R.id.settings_layout6);
		a.findViewById(R.id.period).performClick();
		a.findViewById(R.id.date1).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem toggles a row, so clicking a row twice unchecks it; for example, rows 0, 2,
		// 0, 4 leave rows 2 and 4 checked.
		for (int row : rows)
			shadowOf(days).clickOnItem(row);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		time(a, R.id.begin1, 8);
		time(a, R.id.end1, 18);
		return a;
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void aDayUncheckedInTheRecordPlanIsNotSent() throws Exception {
		// Row 0 is checked and then unchecked, leaving days 3 and 5.
		Activity a = timedPlan(0, 2, 0, 4);
		assertEquals("三, 五", text(a, R.id.date1));
		a.findViewById(R.id.videoplan_apply).performClick();
		see("设置成功");
		assertEquals("#delete#motion#30#720P#yes#2#3#08:00:00#18:00:00#5#08:00:00#18:00:00#", ShadowJNI.camera(CAM2).plan);
	}

	/**
	 * Without the zh-rCN qualifier the day labels differ, but the plan still carries day numbers 1
	 * and 3.
	 */
	@Test
	public void recordPlanDaysReachTheCameraOnAnEnglishPhone() throws Exception {
		Activity a = timedPlan(0, 2);
		a.findViewById(R.id.videoplan_apply).performClick();
		see("设置成功");
		assertEquals("#delete#motion#30#720P#yes#2#1#08:00:00#18:00:00#3#08:00:00#18:00:00#", ShadowJNI.camera(CAM2).plan);
	}

	@Test
	public void searchVideoListsTheDaysRecordingsAndPlaysOne() throws Exception {
		// SearchVideo reads the camera from the "pos" extra, not from "position".
		Intent start = new Intent(app, SearchVideo.class).putExtra("pos", 1);
		// The manifest has to declare the screen, or the resolve returns null.
		assertNotNull(app.getPackageManager().resolveActivity(start, 0));
		Activity a = Screens.start(SearchVideo.class, start);
		// the app's clock starts near 0 under Robolectric; SearchVideo takes a click within 1 s of the last (0) as a double click
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		a.findViewById(R.id.check_btn).performClick();
		ListView list = a.findViewById(R.id.roster_listView);
		// Waits up to 30 s for the two recordings of the day to be listed.
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 30000));
		assertTrue(text(row(list, 0), R.id.tv_empty_tips).endsWith("_08:30:00_08:30:05_VGA.va"));
		shadowOf(list).performItemClick(0);
		Intent i = Screens.nextStarted(3000);
		// Eight zeros are appended so substring(1, 5) exists even for a short cmd. The four digits
		// after the first character must equal the length of the text after the first five
		// characters, counted with that padding.
		String play = i.getStringExtra("cmd") + "00000000";
		assertEquals(play.length() - 5, Integer.parseInt(play.substring(1, 5)));
		ActivityController<LuxiangPlayer> lc = Robolectric.buildActivity(LuxiangPlayer.class, i).setup();
		LuxiangPlayer p = lc.get();
		assertEquals("客厅", text(p, R.id.deviceName));
		SeekBar bar = p.findViewById(R.id.seekBar1);
		// Playback has to move the bar past 5 within 8 s.
		assertTrue(Screens.waitFor(() -> bar.getProgress() > 5, 8000));
		// The bar's maximum is 75 for this recording.
		assertEquals(75, bar.getMax());
		Screens.withClockMoving(() -> lc.pause().stop().destroy());
	}

	@Test
	public void searchArmListsTheDaysAlarmPicturesAndOpensOne() throws Exception {
		File pic = Screens.picture(File.createTempFile("i8pic", ".png"), 40, 30);
		// The listed name is the stored alarm name with its first six characters dropped.
		String name = CloudServer.alarm(CAM, "B", "厨房", "S01", pic.getPath()).substring(6);
		Intent start = new Intent(app, SearchArm.class).putExtra("position", 0);
		assertNotNull(app.getPackageManager().resolveActivity(start, 0));
		Activity a = Screens.start(SearchArm.class, start);
		((Spinner) a.findViewById(R.id.end_t)).setSelection(24);
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.check_btn).performClick();
		ListView list = a.findViewById(R.id.checkarm_listView);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
		assertEquals(name, text(row(list, 0), R.id.tv_empty_tips));
		shadowOf(list).performItemClick(0);
		Activity p = Screens.follow(Screens.nextStarted(5000));
		ImageView iv = (ImageView) ((ViewFlipper) p.findViewById(R.id.viewflipper)).getChildAt(0);
		assertNotNull(iv.getDrawable());
		// The picture was written 40 pixels wide, so width 40 proves this file is the one shown.
		assertEquals(40, iv.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void sensorRenameTheCameraDoesNotAnswerSaysItFailed() throws Exception {
		ShadowJNI.Cam c = ShadowJNI.camera(CAM);
		// Gives the camera one sensor so the list has a row to edit.
		c.sensors.put("01", new String[] {"A", "遥控01"});
		Activity s = tap(tap(settings(0), R.id.settings_layout4), R.id.security_setting_sensor);
		ListView list = s.findViewById(R.id.sensor_setting_listview);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000));
		// Cuts the session only after the list has loaded, so only the rename fails.
		JNI.P2PDisconnect(Data.deviceList.get(0).getSession());
		row(list, 0).findViewById(R.id.vSensorEdit).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.alter_sensor_name)).setText("大门遥控");
		d.findViewById(R.id.alter_sensor_sure).performClick();
		see("修改失败");
		// The rename dialog closes even when the rename fails.
		assertFalse(d.isShowing());
		assertEquals("遥控01", c.sensors.get("01")[1]);
	}

	@Test
	public void smartSwitchLearningThatFailsSaysSoAndCanBeTriedAgain() throws Exception {
		DEVICE cam = Data.deviceList.get(0);
		// Starts the learning screen directly with the extras the switch screen passes it.
		Activity st = Screens.start(IntelligentSwitchStudy.class, new Intent(app, IntelligentSwitchStudy.class)
				.putExtra("position", 0).putExtra("type", "H").putExtra("name", "台灯"));
		Button open = st.findViewById(R.id.intelligent_study_open), close = st.findViewById(R.id.intelligent_study_close);
		JNI.P2PDisconnect(cam.getSession());
		open.performClick();
		see("学习打开失败");
		// After a failure the button shows its original label, and both buttons accept clicks
		// again.
		assertEquals("学习打开", open.getText().toString());
		assertTrue(open.isClickable() && close.isClickable());
		cam.setSession(JNI.P2Pconnect(CAM));
		open.performClick();
		see("学习打开成功");
		JNI.P2PDisconnect(cam.getSession());
		close.performClick();
		see("学习关闭失败");
		assertEquals("学习关闭", close.getText().toString());
		assertTrue(close.isClickable());
		cam.setSession(JNI.P2Pconnect(CAM));
		close.performClick();
		see("学习关闭成功");
	}

	@Test
	public void wifiListedByNameAloneOpensItsPasswordScreen() throws Exception {
		// An entry with no '/' becomes the fourth row.
		ShadowJNI.camera(CAM).wifi.add("Guest");
		Activity a = tap(settings(0), R.id.settings_layout5);
		ListView list = a.findViewById(R.id.roster_listView);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5000));
		row(list, 3).performClick();
		// Without a '/', the whole entry is passed on as the ssid.
		assertEquals("Guest", Screens.nextStarted(3000).getStringExtra("ssid"));
	}

	@Test
	public void searchVideoListsEachOfTwoRecordingsStartedInOneMinute() throws Exception {
		// Both recordings fall on today's card, and they start 40 s apart within the same minute,
		// 08:30.
		String today = LocalDate.now().toString();
		List<String> names = Arrays.asList(today + "_08:30:00_08:30:20_VGA.va", today + "_08:30:40_08:31:00_VGA.va");
		LiveJobsTest.onCard(today, names.toArray(new String[0]));
		Activity a = Screens.start(SearchVideo.class, new Intent(app, SearchVideo.class).putExtra("pos", 0));
		// past the double-click window of the last accepted click, which SearchVideo keeps in a static field
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		a.findViewById(R.id.check_btn).performClick();
		// the next test's clock starts again near 0: forget this click
		Field last = SearchVideo.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, 0);
		ListView list = a.findViewById(R.id.roster_listView);
		assertTrue(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 30000));
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < 2; i++)
			shown.add(text(row(list, i), R.id.tv_empty_tips));
		// Compared as sets, so the rows may come in either order.
		assertEquals(new HashSet<>(names), shown);
	}
}
