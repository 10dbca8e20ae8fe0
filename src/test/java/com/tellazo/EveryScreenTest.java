/*
 * Starts every activity declared in the manifest and every listed dialog and popup, checks that
 * each one draws content, and saves a screenshot of it through Screens. The setup signs a user in
 * against the cloud stub with one online camera. It also fills the static Data and Config state,
 * gives the WiFi shadow two networks and writes a PNG snapshot file. The test then shares one
 * Intent's extras with every activity, so each screen finds the position, SSID, picture path and
 * command strings it reads. Screens.freshState runs first in the setup, so every test starts from
 * the same account and camera.
 */
package com.tellazo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import com.example.tellazo.R;
import com.tellazo.file.*;
import com.tellazo.friends.DialogAddFriends;
import com.tellazo.peizhi.*;
import com.tellazo.util.CountDownDialog;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.XmlData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Opens every activity of the manifest and every dialog and popup of the code, and saves a screenshot of each. */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenTest {
	/**
	 * Path of the PNG written in the setup, reused as the "str" and "picList" extras and by
	 * DialogSnap.
	 */
	private String picture;

	@Before
	public void signedInWithOneCamera() throws Exception {
		// Clears state left by earlier tests before the account is created.
		Screens.freshState();
		User u = new User();
		u.setNAME("3screens");
		u.setPASSWD("123456");
		Screens.cloud(XmlData.getAddUserStr(u, "", "", ""));
		// The login reply carries the new user's numeric ID as an ID="..." attribute. The assert
		// fails the setup when the reply has none.
		Matcher m = Pattern.compile(" ID=\"(\\d+)\"").matcher(Screens.cloud(XmlData.getLoginStr(u)));
		assertTrue(m.find());
		u.setID(m.group(1));
		// Registers the camera on the server under the same ID, name and password as the DEVICE
		// built below, so server and local list agree.
		Screens.cloud(XmlData.getAddDeviceStr(u, "TLZ000001", "客厅", "123456"));
		Data.user = u;
		Config.userid = u.getID();
		Config.userName = u.getNAME();
		Config.passwd = u.getPASSWD();
		DEVICE d = new DEVICE();
		d.setID("TLZ000001");
		d.setDID("TLZ000001");
		d.setNAME("客厅");
		d.setPASSWD("123456");
		d.setSTATUS("online");
		d.setARM("0");
		d.setOWN("1");
		// The session comes from JNI.P2Pconnect, and every later command to the camera goes
		// through it.
		d.setSession(JNI.P2Pconnect("TLZ000001"));
		Data.deviceList.clear();
		Data.deviceList.add(d);
		// One open network ("[ESS]") and one WPA2 network. HomeNet is the SSID passed as the
		// "ssid" extra.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("SanZAP", "00:11:22:33:44:55", "[ESS]", -40, 2412),
				ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
		File dir = new File(Environment.getExternalStorageDirectory(), "ZViewMessage");
		dir.mkdirs();
		// The file name uses the same device name and ID as the camera, so screens that parse it
		// find that camera.
		picture = dir + "/客厅_TLZ000001_A_遥控器_01_2024-05-01-10-05-00_YES";
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xFF3A7BD5);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyActivityOpens() throws Exception {
		// With the ISO day of 10 characters, rec is 10+1+10+25 = 46 characters long.
		String day = LocalDate.now().toString(), rec = day + "/" + day + "_08:30:00_08:30:05_VGA.va";
		// The four-digit field is rec's length plus 4, so for a 46-character rec it reads "0050".
		String count = "$" + String.format("%04d", rec.length() + 4) + "0057" + rec;
		// Feeds count to the camera's session as if the camera had sent it, before any activity
		// starts.
		JNI.cmdFromP2P(Data.deviceList.get(0).getSession(), 1, count, 5);
		ArrayList<String> pics = new ArrayList<String>();
		pics.add(picture);
		// One superset of extras for all activities. cmd's length field is rec's length plus 9,
		// "0055" for a 46-character rec.
		Intent extras = new Intent().putExtra("position", 0).putExtra("pos", 0).putExtra("ssid", "HomeNet")
				.putExtra("dec", "WPA2PSK").putExtra("type", "H").putExtra("name", "开关1").putExtra("friend", "3friend")
				.putExtra("mdeviceid", "TLZ000002").putExtra("str", picture).putExtra("fname", "").putStringArrayListExtra("picList", pics)
				.putExtra("cmd", "$" + String.format("%04d", rec.length() + 9) + "0056" + rec + "#")
				.putExtra("cmd0", count)
				.putExtra("path", new File(ShadowJNI.TF_ROOT, "TLZ000001/" + rec).getPath());
		// Reads the activity list from the installed package, so a newly declared activity is
		// covered without changing the test.
		ActivityInfo[] all = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : all) {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
			// Copies the shared extras into a fresh Intent aimed at this class, so no activity
			// sees another's changes to its intent.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(extras).setClass(RuntimeEnvironment.getApplication(), cls)).setup();
			// The condition is never true, so this acts as a fixed pause of up to 400 ms for the
			// screen to settle.
			Screens.waitFor(() -> false, 400);
			Activity a = c.get();
			// An empty content view means the activity set no layout. The class name in the
			// message tells which activity failed.
			assertTrue(info.name, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
			Screens.screenshot(a, cls.getSimpleName());
			// Pause and stop run at once, and destroy runs inside Screens.withClockMoving before
			// the next activity is built.
			Screens.withClockMoving(c.pause().stop()::destroy);
		}
	}

	@Test
	public void everyDialogAndPopupOpens() throws Exception {
		// A bare Activity serves only as the context and window owner for the dialogs and popups.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog[] dialogs = {new DialogUserAddress(a, R.style.dialog, null), new DialogUserChildName(a, R.style.dialog, null),
				new DialogUserChildPhone(a, R.style.dialog, null), new PriorityDlg(a, 0), new LoadingDialog(a, "正在加载"),
				new DialogPreSettings(a, R.style.dialog, null), new DialogDefaultSettings(a, R.style.dialog, null),
				new DialogSnap(a, R.style.dialog, picture), new DialogAddFriends(a, R.style.dialog),
				new CodingDlg(a, 0, R.style.dialog, null), new DialogAlterSensor(a, R.style.dialog, 0, null, null), new CountDownDialog(a, 40)};
		for (Dialog d : dialogs) {
			// Android accepts requestWindowFeature only before content is added, so it has to come
			// before show.
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.show();
			if (d instanceof DialogSnap)
				((DialogSnap) d).mImgSnap.setImageBitmap(BitmapFactory.decodeFile(picture));
			Screens.waitFor(() -> false, 100);
			// Both checks are needed: the dialog is showing, and its content view has children.
			assertTrue(d.getClass().getName(), d.isShowing() && ((ViewGroup) d.findViewById(android.R.id.content)).getChildCount() > 0);
			Screens.screenshot(d.getWindow().getDecorView(), d.getClass().getSimpleName());
			// CountDownDialog closes through its own dialogDismiss, and every other dialog through
			// dismiss.
			if (d instanceof CountDownDialog)
				((CountDownDialog) d).dialogDismiss();
			else
				d.dismiss();
		}
		// The activity's content view serves as the anchor for every popup.
		View anchor = a.findViewById(android.R.id.content);
		// Each constructor gets the activity and null or fixed sample arguments.
		PopupWindow[] pops = {new PopWindowLogOff(a, null), new PopWindowQingxidu(a, null, "sd"),
				new PopWindowYuzhiwei(a, new int[] {1, 0, 1, 0, 0, 0}, null, null), new IntelligentSwitchSelect(a, null)};
		for (PopupWindow p : pops) {
			// Only IntelligentSwitchSelect is shown with showAtLocation. The others must have a
			// public showPopupWindow(View), or getMethod throws and the test fails.
			if (p instanceof IntelligentSwitchSelect)
				p.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
			else
				p.getClass().getMethod("showPopupWindow", View.class).invoke(p, anchor);
			Screens.waitFor(() -> false, 100);
			assertTrue(p.getClass().getName(), p.isShowing());
			// The root view of the popup's content is what gets captured.
			Screens.screenshot(p.getContentView().getRootView(), p.getClass().getSimpleName());
			p.dismiss();
		}
	}
}
