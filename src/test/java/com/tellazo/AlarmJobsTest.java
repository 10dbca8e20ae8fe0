/*
 * Tests the alarm path end to end: MessagesActivity starts NotifyService, the service polls the
 * cloud for the signed-in account's alarms, saves each alarm picture into the ZViewMessage folder
 * on external storage, posts a notification, plays a sound, and the camera list blinks an icon on
 * that camera's row. Alarms are raised through CloudServer.alarm, and the tests wait on the saved
 * files and posted notifications rather than on fixed delays. Saved names hold the camera name,
 * camera id, alarm type, sensor name, sensor id, a timestamp and a NO/YES seen flag, and the
 * picture grid and the swipe viewers read their captions from these names.
 */
package com.tellazo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.tellazo.FragPictureActivity;
import com.example.tellazo.R;
import com.tellazo.util.NotifyService;
import com.tellazo.util.XmlData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
	/**
	 * The tests use these as the two cameras of the account made in setUp.
	 */
	static final String CAM = "TLZ000001", CAM2 = "TLZ000002";
	Context app;
	File dir;
	User user;
	MessagesActivity main;
	/**
	 * Built by hand from the intent MessagesActivity starts, because Robolectric does not run
	 * started services itself.
	 */
	NotifyService service;
	NotificationManager nm;

	@Before
	public void setUp() throws Exception {
		Screens.freshState();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		dir = new File(Environment.getExternalStorageDirectory(), "ZViewMessage");
		// Every media source is given a 600000 ms length and no preparation delay, so the
		// service's alarm sound can be prepared and played under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		user = Screens.accountWithTwoCameras("i11alm", "pw1111");
		// Config gets the signed-in user's name and password, as a sign-in would.
		Config.userName = user.getNAME();
		Config.passwd = user.getPASSWD();
	}

	/** Opens the camera list and runs the alarm service it starts. */
	void openApp() {
		main = Screens.start(MessagesActivity.class, null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
		// Only after startCommand does the service begin polling for alarms.
		service = Robolectric.buildService(NotifyService.class, started).create().startCommand(0, 1).get();
	}

	/** Raises an alarm with a picture of w x h on the cloud. */
	static void raise(String cam, String type, String sensor, String id, int w, int h) throws Exception {
		// The picture's width tells the viewer tests which alarm is being shown.
		File f = Screens.picture(File.createTempFile("i11", ".png"), w, h);
		CloudServer.alarm(cam, type, sensor, id, f.getPath());
		f.delete();
	}

	/** Raises an alarm and waits until the service has saved its picture. */
	void alarm(String type, String sensor, String id, int w, int h) throws Exception {
		// The count is taken before raising, so this also waits correctly for a second or later
		// alarm.
		int before = alarmFiles().length;
		raise(CAM, type, sensor, id, w, h);
		assertTrue(Screens.waitFor(() -> alarmFiles().length > before, 8000));
	}

	String[] alarmFiles() {
		String[] l = dir.list();
		// dir.list() returns null until the folder exists, which counts as no files.
		return l == null ? new String[0] : l;
	}

	int notifications() {
		return shadowOf(nm).getAllNotifications().size();
	}

	MediaPlayer sound() throws Exception {
		// The service keeps its player in a private field, so it is read by reflection.
		Field f = NotifyService.class.getDeclaredField("mp");
		f.setAccessible(true);
		return (MediaPlayer) f.get(service);
	}

	View alarmIcon(String cameraId) {
		ListView list = main.findViewById(R.id.roster_listView);
		// Only rows the list has laid out are searched, so this returns null until the camera's
		// row exists.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.main_device_id)).getText().toString().contains(cameraId))
				return list.getChildAt(i).findViewById(R.id.img_alarming);
		return null;
	}

	static int shownWidth(Activity viewer) {
		ViewFlipper flipper = viewer.findViewById(R.id.alarmviewflipper);
		// The flipper's first child holds the picture on show, and its bitmap width identifies it.
		return ((BitmapDrawable) ((ImageView) flipper.getChildAt(0)).getDrawable()).getBitmap().getWidth();
	}

	static void fling(GestureDetector.OnGestureListener viewer, float fromX, float toX) {
		// onFling is called directly with a down and an up event at the same height; the x
		// velocity is toX - fromX, so 400 to 100 gives -300, a right-to-left swipe.
		viewer.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0),
				MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 300, 0), toX - fromX, 0);
	}

	@Test
	public void newAlarmIsSavedNotifiedSoundedAndBlinksInTheCameraList() throws Exception {
		openApp();
		assertTrue(Screens.waitFor(() -> alarmIcon(CAM) != null && alarmIcon(CAM2) != null, 8000));
		raise(CAM, "B", "厨房", "S01", 40, 30);
		assertTrue(Screens.waitFor(() -> notifications() == 1, 8000));
		assertEquals(1, alarmFiles().length);
		// NO marks an unseen alarm; the timestamp is year, then five two-digit parts joined by
		// dashes.
		assertTrue(alarmFiles()[0], alarmFiles()[0].matches("门口_TLZ000001_B_厨房_S01_\\d{4}(-\\d\\d){5}_NO"));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("门口(TLZ000001)", shadowOf(n).getContentTitle().toString());
		assertEquals("烟感报警：厨房(S01)已触发", shadowOf(n).getContentText().toString());
		// While the app is not in the foreground, tapping the notification opens Main_Activity.
		assertEquals(Main_Activity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(sound().isPlaying());
		assertTrue(Screens.waitFor(() -> alarmIcon(CAM).getVisibility() == View.VISIBLE, 1000));
		assertNotNull(alarmIcon(CAM).getAnimation());
		// Only the alarming camera's icon is shown.
		assertEquals(View.GONE, alarmIcon(CAM2).getVisibility());
		// After a pause long enough for more polls, there is still one notification and one file,
		// so a polled alarm is never saved or notified twice.
		Screens.waitFor(() -> false, 3500);
		assertEquals(1, notifications());
		assertEquals(1, alarmFiles().length);
	}

	@Test
	public void blinkingIconOpensTheCamerasAlarmPicturesMarkedSeenAndStopsTheSound() throws Exception {
		openApp();
		assertTrue(Screens.waitFor(() -> alarmIcon(CAM) != null, 8000));
		alarm("B", "厨房", "S01", 40, 30);
		alarm("D", "大门", "S02", 20, 10);
		assertTrue(Screens.waitFor(() -> alarmIcon(CAM).getVisibility() == View.VISIBLE, 1000));
		alarmIcon(CAM).performClick();
		Screens.waitFor(() -> false, 100);
		// Clicking the icon stops the sound and renames every saved file from NO to YES.
		assertFalse(sound().isPlaying());
		for (String f : alarmFiles()) assertTrue(f, f.endsWith("_YES"));
		Activity grid = Screens.follow(Screens.nextStarted(2000));
		assertTrue(grid instanceof FragPictureActivity);
		GridView gv = grid.findViewById(R.id.gridview);
		assertTrue(Screens.waitFor(() -> gv.getChildCount() == 2, 2000));
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		PicLoaderForAlarm viewer = (PicLoaderForAlarm) Screens.follow(Screens.nextStarted(2000));
		String text = ((TextView) viewer.findViewById(R.id.alarmpicload_textinfo)).getText().toString();
		// The caption is built from the first picture's name: time, type and sensor with its id.
		assertTrue(text, text.matches("时间: \\d{4}年\\d\\d月\\d\\d日\\d\\d:\\d\\d:\\d\\d\n类型: 烟感\n传感器: 厨房\\(S01\\)"));
		assertEquals(40, shownWidth(viewer));
		// A right-to-left swipe moves on to the next picture, the 20-pixel one.
		fling(viewer, 400, 100);
		assertEquals(20, shownWidth(viewer));
		gv.getOnItemLongClickListener().onItemLongClick(gv, gv.getChildAt(1), 1, 1);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除图片吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> gv.getAdapter().getCount() == 1, 1000));
		Screens.waitFor(() -> false, 3500);
		// Only the long-pressed second picture was deleted, so the smoke alarm (type B) is what
		// remains.
		assertEquals(1, alarmFiles().length);
		assertTrue(alarmFiles()[0].contains("_B_"));
		// The icon goes away once the camera has no unseen alarms left.
		assertTrue(Screens.waitFor(() -> alarmIcon(CAM).getVisibility() == View.GONE, 6000));
	}

	@Test
	public void nameOutsideTheFolderIsNotSavedAndARunningAppOpensTheCameraList() throws Exception {
		// A camera whose name holds a path step is added before the app opens, so its alarm is
		// polled like any other.
		Screens.cloud(XmlData.getAddDeviceStr(user, "TLZ000003", "../x", "888888"));
		openApp();
		raise("TLZ000003", "A", "遥控器", "S09", 10, 10);
		Screens.waitFor(() -> false, 3500);
		assertEquals(0, notifications());
		assertEquals(0, alarmFiles().length);
		// The picture must not be written outside the folder either, under a name starting with
		// x_.
		assertFalse(Arrays.stream(dir.getParentFile().list()).anyMatch(f -> f.startsWith("x_")));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName(app, MessagesActivity.class);
		ArrayList<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		tasks.add(task);
		// Reporting MessagesActivity as the running task makes the app count as open.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
		raise(CAM2, "C", "厨房", "S03", 10, 10);
		assertTrue(Screens.waitFor(() -> notifications() == 1, 8000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("气感报警：厨房(S03)已触发", shadowOf(n).getContentText().toString());
		// With the app open, the notification opens the camera list instead of Main_Activity.
		assertEquals(MessagesActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void serviceRestartedWithoutItsIntentPollsForTheStoredAccount() throws Exception {
		service = Robolectric.buildService(NotifyService.class).create().get();
		// A null intent is what the system passes when it restarts a sticky service, and the
		// service then polls for the account kept in Config.
		service.onStartCommand(null, 0, 1);
		raise(CAM, "B", "厨房", "S01", 40, 30);
		assertTrue(Screens.waitFor(() -> notifications() == 1, 8000));
		assertEquals(1, alarmFiles().length);
	}

	@Test
	public void destroyedServiceNoLongerPolls() throws Exception {
		// The service is started with the account id and destroyed at once.
		Robolectric.buildService(NotifyService.class, new Intent(app, NotifyService.class).putExtra("userid", user.getID()))
				.create().startCommand(0, 1).destroy();
		Screens.waitFor(() -> false, 300);
		raise(CAM, "B", "厨房", "S01", 40, 30);
		// No picture may be saved within 5 seconds after the service is destroyed.
		assertFalse(Screens.waitFor(() -> alarmFiles().length > 0, 5000));
		assertEquals(0, notifications());
	}

	@Test
	public void viewerWrapsAtBothEndsIgnoresShortFlingsAndCancelledDeleteKeepsThePicture() throws Exception {
		ArrayList<String> pics = new ArrayList<>();
		// Each width is written into the sensor id and the seconds, so the 30-pixel picture is
		// S030 at second 30.
		for (int w : new int[] { 30, 20 })
			pics.add(Screens.picture(new File(dir, "门口_TLZ000001_A_遥控器_S0" + w + "_2024-05-06-07-08-" + w + "_YES"), w, 10).getPath());
		Intent open = new Intent(app, PicLoaderForAlarm.class).putExtra("str", pics.get(0))
				.putStringArrayListExtra("picList", pics).putExtra("position", 0);
		PicLoaderForAlarm viewer = Screens.start(PicLoaderForAlarm.class, open);
		assertEquals("时间: 2024年05月06日07:08:30\n类型: 遥控\n传感器: 遥控器(S030)",
				((TextView) viewer.findViewById(R.id.alarmpicload_textinfo)).getText().toString());
		// Swiping right on the first picture wraps to the last one, 20 pixels wide.
		fling(viewer, 100, 400);
		assertEquals(20, shownWidth(viewer));
		// Swiping left on the last picture wraps back to the first.
		fling(viewer, 400, 100);
		assertEquals(30, shownWidth(viewer));
		// A 100-pixel swipe is too short and leaves the picture unchanged.
		fling(viewer, 400, 300);
		assertEquals(30, shownWidth(viewer));
		FragPictureActivity grid = Screens.start(FragPictureActivity.class,
				new Intent(app, FragPictureActivity.class).putStringArrayListExtra("picList", pics));
		GridView gv = grid.findViewById(R.id.gridview);
		gv.getOnItemLongClickListener().onItemLongClick(gv, null, 0, 0);
		// Cancelling the delete dialog keeps the entry in the grid and the file on disk.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.waitFor(() -> false, 100);
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals(2, alarmFiles().length);
	}

	@Test
	public void viewersTakeAShortNameAndFlingPastAMissingPicture() throws Exception {
		ArrayList<String> pics = new ArrayList<>();
		pics.add(new File(dir, "门口_TLZ000001_A_遥控器_S01_2024-05-06-07-08-09_YES").getPath());
		// Only the second file is written; the first path names no file on disk.
		pics.add(Screens.picture(new File(dir, "门口_TLZ000001"), 30, 10).getPath());
		PicLoaderForAlarm viewer = Screens.start(PicLoaderForAlarm.class, new Intent(app, PicLoaderForAlarm.class)
				.putStringArrayListExtra("picList", pics).putExtra("position", 1));
		// A name without all its parts leaves every caption field empty.
		assertEquals("时间: \n类型: \n传感器: ", ((TextView) viewer.findViewById(R.id.alarmpicload_textinfo)).getText().toString());
		viewer = Screens.start(PicLoaderForAlarm.class, new Intent(app, PicLoaderForAlarm.class)
				.putStringArrayListExtra("picList", pics).putExtra("position", 0));
		PicLoader local = Screens.start(PicLoader.class, new Intent(app, PicLoader.class)
				.putStringArrayListExtra("picList", pics).putExtra("position", 0));
		// Both viewers get the same three swipes, which pass over the missing picture and end on
		// the 30-pixel one.
		for (GestureDetector.OnGestureListener v : new GestureDetector.OnGestureListener[] { viewer, local }) {
			fling(v, 400, 100);
			fling(v, 100, 400);
			fling(v, 100, 400);
		}
		assertEquals(30, shownWidth(viewer));
		assertEquals(30, ((BitmapDrawable) ((ImageView) ((ViewFlipper) local.findViewById(R.id.viewflipper)).getChildAt(0)).getDrawable()).getBitmap().getWidth());
	}
}
