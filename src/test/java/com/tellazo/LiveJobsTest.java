/*
 * Drives the app's camera screens end to end under Robolectric. Each test builds a signed-in or
 * listed camera, then opens activities through open(), which records every controller so
 * closeScreens can tear them down newest first. It then taps views, dispatches touch events or
 * calls surface callbacks, and lets the looper run until results appear. Assertions read back the
 * camera's recorded state (quality, moves, presets, cruise deadline, listen flag, talk bytes),
 * files under external storage, and what views, dialogs, popups and toasts show. Helpers such as
 * list, player and more chain the screens in the order a user reaches them.
 */
package com.tellazo;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.tellazo.R;
import com.tellazo.peizhi.LocalPictureAndVideo;
import com.tellazo.peizhi.LuxiangPlayer;
import com.tellazo.peizhi.ReplayRecord;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.XmlData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/** Live view, recordings and pictures, against the camera (ShadowJNI) and cloud (CloudServer) stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
	/**
	 * The one camera id the tests own and list; picture, video and cover paths under external
	 * storage are built from it.
	 */
	static final String CAM = "TLZ000001";
	/**
	 * Fetched again in setUp after the state reset, so every test reads quality, moves, presets,
	 * listen, talkBytes and cruiseUntil of its own run.
	 */
	ShadowJNI.Cam cam;
	/**
	 * Every controller open() built, in creation order; closeScreens walks it backwards.
	 */
	final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setUp() {
		Screens.freshState();
		cam = ShadowJNI.camera(CAM);
	}

	@After
	public void closeScreens() {
		// Newest first, so a screen opened on top of another goes before the one beneath it;
		// controllers a test already destroyed itself are skipped.
		for (int i = opened.size() - 1; i >= 0; i--)
			if (!opened.get(i).get().isDestroyed())
				Screens.withClockMoving(opened.get(i).pause().stop()::destroy);
	}

	/** An account owning the camera, signed in as the app keeps it. */
	static void account(String name) throws Exception {
		User u = new User();
		u.setNAME(name);
		u.setPASSWD("pw9999");
		// The id comes from the cloud's reply to the add-user request, so the add-device request
		// below carries the id the cloud assigned.
		u.setID(new XmlData(Screens.cloud(XmlData.getAddUserStr(u, "", "", ""))).getUser().getID());
		// Binding the camera must be answered with a reply containing "OK", otherwise the test
		// stops here.
		assertTrue(Screens.cloud(XmlData.getAddDeviceStr(u, CAM, "客厅", "123456")).contains("OK"));
		Config.userName = name;
		Config.passwd = "pw9999";
		StoreUtil.saveString(RuntimeEnvironment.getApplication(), "key_user_id", u.getID());
	}

	/** A camera in the list as it holds one after sign-in, online, not yet linked. */
	static void listed(String id) {
		DEVICE d = new DEVICE();
		d.setID(id);
		d.setDID(id);
		d.setNAME("客厅");
		d.setSTATUS("online");
		d.setARM("0");
		d.setOWN("1");
		// A negative session marks the camera as not yet linked; list() waits for it to turn
		// positive.
		d.setSession(-1);
		Data.deviceList.add(d);
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
		// The activity class is read from the intent's component, so an intent taken from
		// nextStarted opens the screen the app asked for, with its extras; setup() takes it
		// through create, start and resume before it is recorded for teardown.
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		opened.add(c);
		return c;
	}

	<T extends Activity> ActivityController<T> open(Class<T> cls) throws Exception {
		// Every screen opened by class gets position 0, the first listed camera that listed() and
		// player() set up.
		return open(new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("position", 0));
	}

	/** The camera list, once its first row is drawn and linked. */
	ActivityController<MessagesActivity> list() throws Exception {
		ActivityController<MessagesActivity> m = open(MessagesActivity.class);
		// Both conditions must hold within 20 s: the first row is drawn (row() is non-null) and
		// the first device has a positive session.
		assertTrue(Screens.waitFor(() -> row(m) != null && Data.deviceList.get(0).getSession() > 0, 20000));
		return m;
	}

	static View row(ActivityController<MessagesActivity> m) {
		return ((ViewGroup) m.get().findViewById(R.id.roster_listView)).getChildAt(0);
	}

	/** The row's "more" dialog, then the screen its grid item opens. */
	<T extends Activity> T more(ActivityController<MessagesActivity> m, int item) throws Exception {
		row(m).findViewById(R.id.main_relative_more).performClick();
		AbsListView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		// The grid fills after the dialog shows; waiting for all three items keeps
		// getChildAt(item) from returning null. Item 0 leads the tests to LocalPictureAndVideo and
		// item 1 to ReplayRecord.
		assertTrue(Screens.waitFor(() -> grid.getChildCount() == 3, 2000));
		grid.performItemClick(grid.getChildAt(item), item, item);
		return this.<T>open(Screens.nextStarted(2000)).get();
	}

	/** Live view of the first listed camera (the test camera if none is), once the buffering dialog goes. */
	ActivityController<Player> player() throws Exception {
		// Only when the list is empty, so a test that listed another id first, such as TLZ000099,
		// keeps that camera.
		if (Data.deviceList.isEmpty())
			listed(CAM);
		ActivityController<Player> p = open(Player.class);
		// Ready means no ProgressDialog is still showing; an AlertDialog, as shown for an
		// unreachable camera, does not hold the wait.
		assertTrue(Screens.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 10000));
		return p;
	}

	/** Lets the app run for ms: Robolectric's clock, which the players time their frames by, moves only while the looper runs. */
	static void pause(long ms) {
		// The condition is never true, so the wait always lasts the full ms and its result is
		// ignored.
		Screens.waitFor(() -> false, ms);
	}

	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	static boolean shows(Activity a, int id, int drawable) {
		// Constant states are compared because two drawables loaded from the same resource are
		// distinct objects that share one state.
		return ((ImageView) a.findViewById(id)).getDrawable().getConstantState() == a.getDrawable(drawable).getConstantState();
	}

	static File sd(String path) {
		return new File(android.os.Environment.getExternalStorageDirectory(), path);
	}

	static File newest(String dir) {
		String[] n = sd(dir).list();
		// The files' names carry their date and time, so the lexical sort puts the newest last; an
		// empty folder gives null.
		Arrays.sort(n);
		return n.length == 0 ? null : new File(sd(dir), n[n.length - 1]);
	}

	static File snap(Player p) {
		// The dialog showing before the tap is kept so that an earlier DialogSnap cannot satisfy
		// the wait.
		Dialog before = ShadowDialog.getLatestDialog();
		click(p, R.id.sy_snap);
		assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof DialogSnap, 5000));
		return newest("ZView/" + CAM + "/picture");
	}

	/** A camera picture: a colour bar at the top left, the grey of the frame number band at the bottom left. */
	static boolean cameraPicture(Bitmap b) {
		int top = b.getPixel(0, 0);
		// The bottom-left pixel must match exactly. Each top-left channel must be 0 or 255, since
		// x % 255 is 0 only for those in 0..255: red 255 gives 0 and passes, while 128 gives 128
		// and fails.
		return b.getPixel(0, b.getHeight() - 1) == 0xFF212021 && Color.red(top) % 255 == 0 && Color.green(top) % 255 == 0 && Color.blue(top) % 255 == 0;
	}

	static Bitmap shown(ImageView v) {
		// Null for any other drawable, such as a LayerDrawable or no drawable at all.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	static PopupWindow popup() {
		// The latest popup shown anywhere in the app; presets() compares it with the one before a
		// tap.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void touch(View v, int action, float x, float y, long downTime) {
		// Every event of one gesture is given the same downTime, while its event time is the
		// current uptime.
		v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A finger across a view's middle: down at fromX, held for ms, moved halfway to toX and lifted there 20 ms later. */
	static void swipe(Activity a, int over, float fromX, float toX, long ms) {
		View v = a.findViewById(over), root = a.getWindow().getDecorView();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Events go to the decor view in window coordinates, so y is the target's vertical middle
		// in the window and x is taken as given.
		float y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(root, ACTION_DOWN, fromX, y, t);
		// The hold moves the looper clock ms + 10, so 310 lasts 320 ms; the tests use 310 and 0 to
		// get a held drag and a quick fling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 10));
		touch(root, ACTION_MOVE, (fromX + toX) / 2, y, t);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		touch(root, ACTION_UP, toX, y, t);
	}

	/** Taps a seek bar at a fraction of its width. */
	static void seek(SeekBar s, float at) {
		long t = SystemClock.uptimeMillis();
		Screens.withClockMoving(() -> {
			// Down and up share the same position, so the bar sees a tap at that fraction; at 0.8
			// on a 500-px bar it lands at x 400.
			touch(s, ACTION_DOWN, s.getWidth() * at, s.getHeight() / 2f, t);
			touch(s, ACTION_UP, s.getWidth() * at, s.getHeight() / 2f, t);
		});
	}

	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, so file and list changes are in place before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveViewFromTheListShowsFramesAndBackWritesTheCover() throws Exception {
		account("i9live");
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is registered so the player has one to listen to; the test checks its
		// listener is gone after destroy.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<MessagesActivity> m = list();
		row(m).findViewById(R.id.main_device_snap).performClick();
		ActivityController<Player> pc = open(Screens.nextStarted(2000));
		Player p = pc.get();
		TextView flow = p.findViewById(R.id.flow), speed = p.findViewById(R.id.speed);
		// "0 MB" and "0.00 MB" both count as nothing received; the wait ends once the traffic
		// counter shows data.
		assertTrue(Screens.waitFor(() -> !flow.getText().toString().matches("0(\\.00)? MB"), 10000));
		assertTrue(speed.getText().toString().matches("\\d+\\.\\d\\d KB/S"));
		// The playback button only finishes the player; the test drives destroy itself so the
		// sensor listener can be checked on both sides of it.
		click(p, R.id.sy_playback);
		assertTrue(p.isFinishing());
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		pc.pause().stop().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		// Leaving the live view writes a 240-px-wide cover picture named after the camera.
		Bitmap cover = BitmapFactory.decodeFile(sd("ZView/picture/" + CAM + ".png").getPath());
		assertEquals(240, cover.getWidth());
		assertTrue(cameraPicture(cover));
		// Bringing the list back through restart lets the row reload, and its snapshot turns into
		// a LayerDrawable once the cover is shown.
		m.pause().stop().restart().start().resume();
		assertTrue(Screens.waitFor(() -> ((ImageView) row(m).findViewById(R.id.main_device_snap)).getDrawable() instanceof LayerDrawable, 5000));
	}

	@Test
	public void pictureQualitySwitchesTheStreamAndThePictureSize() throws Exception {
		Player p = player().get();
		// Each row holds the popup item to tap, the code the camera must then report as its
		// quality (prefixed by "0"), and the width expected of a snapshot.
		for (int[] c : new int[][] {{R.id.linear2, 920, 1280}, {R.id.linear1, 922, 640}, {R.id.linear0, 921, 640}}) {
			click(p, R.id.sy_picture);
			popup().getContentView().findViewById(c[0]).performClick();
			// The latest dialog right after the tap is the buffering one; the stream counts as
			// switched once the camera's quality matches and that dialog is hidden.
			Dialog buffering = ShadowDialog.getLatestDialog();
			assertTrue(Screens.waitFor(() -> cam.quality.equals("0" + c[1]) && !buffering.isShowing(), 10000));
			Bitmap b = BitmapFactory.decodeFile(snap(p).getPath());
			assertEquals(c[2], b.getWidth());
			assertTrue(cameraPicture(b));
		}
	}

	@Test
	public void snapshotSavesTheNextFrameShowsItAndDeleteRemovesIt() throws Exception {
		File f = snap(player().get());
		DialogSnap d = (DialogSnap) ShadowDialog.getLatestDialog();
		assertTrue(cameraPicture(BitmapFactory.decodeFile(f.getPath())));
		// The dialog's preview is 250 px wide whatever the picture size.
		assertEquals(250, shown(d.mImgSnap).getWidth());
		d.findViewById(R.id.player_txv_delete).performClick();
		assertFalse(d.isShowing());
		assertFalse(f.exists());
	}

	@Test
	public void recordWritesTheFramesUntilPressedAgainAndTheFileIsListed() throws Exception {
		Player p = player().get();
		click(p, R.id.sy_record);
		// The record button shows its stop icon while recording.
		assertTrue(shows(p, R.id.sy_record, R.drawable.png_playback_stop));
		pause(1000);
		click(p, R.id.sy_record);
		assertTrue(shows(p, R.id.sy_record, R.drawable.png_cam_white));
		File f = newest("ZView/" + CAM + "/video");
		assertTrue(f.getName().matches("VGA_\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.264"));
		// Waits until JNI reports more than 5 for the file, i.e. frames were written.
		assertTrue(Screens.waitFor(() -> JNI.getFileLen(f.getPath()) > 5, 2000));
		long len = f.length();
		// The length must stay the same over 300 ms, showing that writing stopped with the second
		// tap.
		pause(300);
		assertEquals(len, f.length());
		Activity local = open(LocalPictureAndVideo.class).get();
		ViewGroup rows = local.findViewById(R.id.localrecordfile_listview);
		// The local screen lists exactly one video, the file just written.
		assertTrue(Screens.waitFor(() -> rows.getChildCount() == 1, 2000));
		assertEquals(f.getName(), ((TextView) rows.getChildAt(0).findViewById(R.id.picturename)).getText());
	}

	@Test
	public void listenPlaysTheCameraAndHoldingTalkSendsTheMicrophoneInItsCodec() throws Exception {
		List<byte[]> played = new CopyOnWriteArrayList<>();
		// Every buffer the app plays through AudioTrack is collected here.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		AtomicLong mic = new AtomicLong();
		// The microphone source hands out zeros at microphone speed and counts every byte read,
		// e.g. 320 bytes take 20 ms.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
				LockSupport.parkNanos(n * 62_500L); // as slow as a microphone: 16 bytes a millisecond
				mic.addAndGet(n);
				return n;
			}
		});
		// Set before player() so it is in place when the live view starts.
		cam.codec = "G711";
		Player p = player().get();
		click(p, R.id.sy_talk);
		assertTrue(cam.listen);
		assertEquals(View.VISIBLE, p.findViewById(R.id.play_bottom2).getVisibility());
		assertTrue(Screens.waitFor(() -> played.size() > 5, 5000));
		byte[] tone = played.get(played.size() - 1);
		// Played buffers are 320 bytes; bytes 100 and 101 being not both zero shows sound, not
		// silence.
		assertEquals(320, tone.length);
		assertNotEquals(0, tone[100] | tone[101]);
		TextView talk = p.findViewById(R.id.sy_talktalk);
		// Holding the talk button changes its label, and bytes must reach the camera before the
		// finger lifts.
		touch(talk, ACTION_DOWN, 1, 1, SystemClock.uptimeMillis());
		assertEquals("松开结束", talk.getText());
		assertTrue(Screens.waitFor(() -> cam.talkBytes > 0, 5000));
		touch(talk, ACTION_UP, 1, 1, SystemClock.uptimeMillis());
		assertEquals("按住讲话", talk.getText());
		long sent = cam.talkBytes;
		// The camera can have received no more than the microphone delivered.
		assertTrue(sent <= mic.get());
		// Cancel ends listening: no buffers are played and no talk bytes are sent in the next 200
		// ms, and the first bottom bar is back.
		click(p, R.id.sy_talkcancel);
		assertFalse(cam.listen);
		int n = played.size();
		pause(200);
		assertEquals(n, played.size());
		assertEquals(sent, cam.talkBytes);
		assertEquals(View.VISIBLE, p.findViewById(R.id.play_bottom1).getVisibility());
	}

	@Test
	public void dragStepsFlingMovesAndCruiseStartsStopsAndResets() throws Exception {
		Player p = player().get();
		float mid = p.findViewById(R.id.player_surface).getWidth() / 2f;
		// A held drag from x 10 to the middle records two camera moves; a quick fling from the
		// middle back to x 10 then records a third.
		swipe(p, R.id.player_surface, 10, mid, 310);
		assertEquals(Arrays.asList("0913", "0900"), cam.moves);
		swipe(p, R.id.player_surface, mid, 10, 0);
		assertEquals("0901", cam.moves.get(2));

		// Threads are listed before the tap so that only the new "Timer-" threads it starts, the
		// cruise polls, are watched.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		click(p, R.id.sy_updown);
		Set<Thread> poll = new HashSet<>(Thread.getAllStackTraces().keySet());
		poll.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
		// A deadline in the future means the camera is cruising; the second tap sets it to 0.
		assertTrue(cam.cruiseUntil > System.currentTimeMillis());
		assertTrue(shows(p, R.id.sy_updown, R.drawable.png_up_down_blue));
		click(p, R.id.sy_updown);
		assertEquals(0, cam.cruiseUntil);
		assertTrue(shows(p, R.id.sy_updown, R.drawable.png_up_down_white));
		// A poll already under way still answers "not cruising"; its reset lands before the next tap, as between a hand's taps.
		assertTrue(Screens.waitFor(() -> poll.stream().noneMatch(Thread::isAlive), 5000));
		click(p, R.id.sy_leftright);
		assertTrue(shows(p, R.id.sy_leftright, R.drawable.png_right_left_blue));
		// Clearing the deadline ends the cruise on the camera's side; the poll must then turn the
		// icon white within 5 s.
		cam.cruiseUntil = 0;
		assertTrue(Screens.waitFor(() -> shows(p, R.id.sy_leftright, R.drawable.png_right_left_white), 5000));
	}

	@Test
	public void controlOffIgnoresGesturesATouchEndsCruiseAndOneCruiseEndsTheOther() throws Exception {
		Player p = player().get();
		float mid = p.findViewById(R.id.player_surface).getWidth() / 2f;
		// With control off, neither a held drag nor a fling records a move.
		click(p, R.id.sy_control);
		swipe(p, R.id.player_surface, 10, mid, 310);
		swipe(p, R.id.player_surface, mid, 10, 0);
		assertTrue(cam.moves.isEmpty());
		click(p, R.id.sy_control);
		// Starting the left-right cruise ends the up-down one, so only left-right stays blue.
		click(p, R.id.sy_updown);
		click(p, R.id.sy_leftright);
		assertTrue(shows(p, R.id.sy_updown, R.drawable.png_up_down_white));
		assertTrue(shows(p, R.id.sy_leftright, R.drawable.png_right_left_blue));
		// A tap in place, mid to mid with no hold, ends the cruise and resets its icon.
		swipe(p, R.id.player_surface, mid, mid, 0);
		assertEquals(0, cam.cruiseUntil);
		assertTrue(shows(p, R.id.sy_leftright, R.drawable.png_right_left_white));
	}

	PopWindowYuzhiwei presets(Player p) {
		PopupWindow before = popup();
		click(p, R.id.sy_yuzhiwei);
		// Waits for a popup other than the one before the tap and for it to be showing.
		assertTrue(Screens.waitFor(() -> popup() != before && popup().isShowing(), 5000));
		return (PopWindowYuzhiwei) popup();
	}

	static int thumbnail(ImageView v) {
		// 0 when there is no bitmap, so the waits can compare widths directly.
		return shown(v) == null ? 0 : shown(v).getWidth();
	}

	@Test
	public void presetsSaveGoToAndDeleteWithThumbnails() throws Exception {
		Player p = player().get();
		PopWindowYuzhiwei w = presets(p);
		// img2 opens the dialog that saves preset 1 ("preSetting1"); img1 saves the watch position
		// ("Init_xy"), both with a 96-px thumbnail.
		w.getContentView().findViewById(R.id.img2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.playe_yuzhiwei_save).performClick();
		assertTrue(cam.presets.contains("preSetting1"));
		assertTrue(Screens.waitFor(() -> thumbnail(w.mImgPreSetting1) == 96, 5000));
		w.getContentView().findViewById(R.id.img1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.playe_kanshouwei_save).performClick();
		assertTrue(cam.presets.contains("Init_xy"));
		assertTrue(Screens.waitFor(() -> thumbnail(w.mImgDefault) == 96, 5000));
		File watch = sd("ZView/picture/preSettings/" + CAM + "_defaultSetting.png");
		assertTrue(cameraPicture(BitmapFactory.decodeFile(watch.getPath())));
		w.dismiss();

		PopWindowYuzhiwei again = presets(p);
		// A reopened popup shows the saved thumbnails again, while slot 2, never saved, stays
		// empty.
		assertTrue(Screens.waitFor(() -> thumbnail(again.mImgPreSetting1) == 96 && thumbnail(again.mImgDefault) == 96, 2000));
		assertEquals(0, thumbnail(again.mImgPreSetting2));
		// Tapping a preset's name moves the camera to it and closes the popup.
		again.mTxvPreSetting1.performClick();
		assertEquals(Arrays.asList("preSetting1"), cam.moves);
		assertFalse(again.isShowing());

		PopWindowYuzhiwei last = presets(p);
		last.getContentView().findViewById(R.id.img1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Deleting the watch position removes it from the camera and its thumbnail file, then
		// closes both the dialog and the popup.
		d.findViewById(R.id.playe_kanshouwei_delete).performClick();
		assertFalse(cam.presets.contains("Init_xy"));
		assertFalse(watch.exists());
		assertFalse(d.isShowing() || last.isShowing());
	}

	@Test
	public void fullScreenTurnsToTheLandscapeLayoutWithTheSameControls() throws Exception {
		ActivityController<Player> pc = player();
		Player p = pc.get();
		click(p, R.id.sy_full_screen);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
		// The requested orientation alone does not change the configuration here; the test sets
		// the qualifier and delivers the change itself.
		RuntimeEnvironment.setQualifiers("+land");
		pc.configurationChange();
		// The landscape layout's root is a FrameLayout and the portrait one's is not.
		assertTrue(((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
		assertTrue(shows(p, R.id.sy_full_screen, R.drawable.png_screen1));
		assertTrue(cameraPicture(BitmapFactory.decodeFile(snap(p).getPath())));
		click(p, R.id.sy_full_screen);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		pc.configurationChange();
		assertFalse(((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
	}

	@Test
	public void localVideosPlayWithSeekingAndPicturesFlipAndDelete() throws Exception {
		ActivityController<Player> pc = player();
		File first = snap(pc.get());
		// 1.1 s between the snapshots keeps their names apart, so the second sorts after the
		// first.
		pause(1100);
		File second = snap(pc.get());
		click(pc.get(), R.id.sy_record);
		pause(1500);
		click(pc.get(), R.id.sy_record);
		// The player is destroyed before the list opens, so the recording is closed when the local
		// screen reads it.
		pc.pause().stop().destroy();
		LocalPictureAndVideo local = more(list(), 0);

		ViewGroup rows = local.findViewById(R.id.localrecordfile_listview);
		assertTrue(Screens.waitFor(() -> rows.getChildCount() == 1, 2000));
		rows.getChildAt(0).findViewById(R.id.picturename).performClick();
		ActivityController<H264Android> hc = open(Screens.nextStarted(2000));
		H264Android h = hc.get();
		SeekBar bar = h.findViewById(R.id.seekBar);
		String video = newest("ZView/" + CAM + "/video").getPath();
		// The bar's range is the length JNI reports for the video, so progress is measured in the
		// same units.
		assertEquals(JNI.getFileLen(video), bar.getMax());
		assertTrue(Screens.waitFor(() -> cameraPicture(h.VideoBit), 3000));
		// A tap at 0.8 must land past halfway, and playback must go on from there until its thread
		// ends at the file's end.
		seek(bar, 0.8f);
		int at = bar.getProgress();
		assertTrue(at > bar.getMax() / 2);
		assertTrue(Screens.waitFor(() -> bar.getProgress() > at, 10000));
		assertTrue(Screens.waitFor(() -> !h.thread.isAlive(), 5000));
		hc.pause().stop().destroy();
		// Deleting the row and confirming removes the video file and empties the list.
		rows.getChildAt(0).findViewById(R.id.imageDelete).performClick();
		yes();
		assertFalse(new File(video).exists());
		assertTrue(Screens.waitFor(() -> rows.getChildCount() == 0, 2000));

		click(local, R.id.local_picture_and_video_picture);
		// The picture tab is built after the click, so the grid is looked up again on every poll
		// until it holds both snapshots.
		assertTrue(Screens.waitFor(() -> local.findViewById(R.id.gridview) != null && ((AbsListView) local.findViewById(R.id.gridview)).getChildCount() == 2, 2000));
		AbsListView grid = local.findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity pic = open(Screens.nextStarted(2000)).get();
		ViewGroup flipper = pic.findViewById(R.id.viewflipper);
		// The first grid item opens the first snapshot, and a swipe from right to left flips to
		// the second.
		assertTrue(shown((ImageView) flipper.getChildAt(0)).sameAs(BitmapFactory.decodeFile(first.getPath())));
		swipe(pic, R.id.viewflipper, flipper.getWidth() - 10, 10, 0);
		assertTrue(shown((ImageView) flipper.getChildAt(0)).sameAs(BitmapFactory.decodeFile(second.getPath())));
		// A long press on the first picture with confirmation deletes its file and leaves one
		// item.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		yes();
		assertFalse(first.exists());
		assertTrue(Screens.waitFor(() -> grid.getChildCount() == 1, 2000));
	}

	/** A view of the shown replay tab. */
	static View tab(Activity a, int id) {
		ViewGroup tabs = a.findViewById(R.id.peizhi_replayrecord_mainfrag);
		// Only a visible tab counts, so a hidden tab holding the same id gives null.
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (tabs.getChildAt(i).getVisibility() == View.VISIBLE && tabs.getChildAt(i).findViewById(id) != null)
				return tabs.getChildAt(i).findViewById(id);
		return null;
	}

	static void search(ReplayRecord r, int tabId) {
		click(r, tabId);
		// The check button is looked up in the shown tab, so the wait also covers the tab switch.
		assertTrue(Screens.waitFor(() -> tab(r, R.id.check_btn) != null, 2000));
		tab(r, R.id.check_btn).performClick();
	}

	/** Plays the first recording the tab lists in LuxiangPlayer: frames move the seek bar, sound plays, a tap seeks. */
	void playFirst(ReplayRecord r, int tabId, int listId, List<byte[]> played) throws Exception {
		search(r, tabId);
		AbsListView rows = r.findViewById(listId);
		// The camera answers the search with two recordings.
		assertTrue(Screens.waitFor(() -> rows.getChildCount() == 2, 5000));
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ActivityController<LuxiangPlayer> lc = open(Screens.nextStarted(2000));
		assertEquals("客厅", ((TextView) lc.get().findViewById(R.id.deviceName)).getText().toString());
		SeekBar bar = lc.get().findViewById(R.id.seekBar1);
		// The wait ends once the bar has the range 75 and has moved past 3, showing frames are
		// arriving.
		assertTrue(Screens.waitFor(() -> bar.getMax() == 75 && bar.getProgress() > 3, 10000));
		// Cleared so only sound from this recording counts.
		played.clear();
		assertTrue(Screens.waitFor(() -> played.size() > 3, 3000));
		seek(bar, 0.8f);
		int at = bar.getProgress();
		// 0.8 of 75 is 60; at least 55 is accepted.
		assertTrue(at >= 55);
		assertTrue(Screens.waitFor(() -> bar.getProgress() > at + 3, 5000));
		// Torn down here because playFirst runs twice on the same replay screen.
		Screens.withClockMoving(lc.pause().stop()::destroy);
	}

	@Test
	public void replayOpensAlarmPicturesAndPlaysAlarmAndTfRecordings() throws Exception {
		account("i9replay");
		// A 64×48 picture is posted to the cloud as an alarm of the camera, then must open at the
		// same width.
		File png = Screens.picture(File.createTempFile("alarm", ".png"), 64, 48);
		CloudServer.alarm(CAM, "D", "前门", "03", png.getPath());
		ReplayRecord r = more(list(), 1);
		r.findViewById(R.id.alarm_picture_check).performClick();
		AbsListView alarms = r.findViewById(R.id.alarm_picture_listview);
		assertTrue(Screens.waitFor(() -> alarms.getChildCount() == 1, 5000));
		assertEquals("类型: 门磁", ((TextView) alarms.getChildAt(0).findViewById(R.id.alarm_picture_type)).getText());
		alarms.performItemClick(alarms.getChildAt(0), 0, 0);
		Activity pic = open(Screens.nextStarted(5000)).get();
		assertEquals(64, shown((ImageView) ((ViewGroup) pic.findViewById(R.id.viewflipper)).getChildAt(0)).getWidth());

		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		// Both tabs play in turn, sharing one buffer list that playFirst clears.
		playFirst(r, R.id.alarmRecord, R.id.replayrecordalarmListView, played);
		playFirst(r, R.id.tfRecord, R.id.replayrecordtfListView, played);
	}

	@Test
	public void replayShowsOnlyTheChosenTabAfterTheScreenIsRecreated() throws Exception {
		listed(CAM);
		ActivityController<ReplayRecord> rc = open(ReplayRecord.class);
		// Recreated before any tab is chosen; after the tap only the alarm-record tab may be
		// visible.
		rc.recreate();
		ReplayRecord r = rc.get();
		click(r, R.id.alarmRecord);
		assertTrue(Screens.waitFor(() -> tab(r, R.id.replayrecordalarmListView) != null, 2000));
		assertNull(tab(r, R.id.alarm_picture_listview));
	}

	/** The recording player's playback loops alive now. */
	static long playLoops() {
		// Counts live threads of LuxiangPlayer's nested LoopThread class.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getClass().getName().endsWith("LuxiangPlayer$LoopThread")).count();
	}

	@Test
	public void recordingKeepsOnePlaybackLoopWhenItsSurfaceIsRecreated() throws Exception {
		listed(CAM);
		ReplayRecord r = this.<ReplayRecord>open(ReplayRecord.class).get();
		search(r, R.id.tfRecord);
		AbsListView rows = r.findViewById(R.id.replayrecordtfListView);
		assertTrue(Screens.waitFor(() -> rows.getChildCount() == 2, 5000));
		// Counted before opening, since loops from earlier tests may still be alive.
		long before = playLoops();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ActivityController<LuxiangPlayer> lc = open(Screens.nextStarted(2000));
		SeekBar bar = lc.get().findViewById(R.id.seekBar1);
		assertTrue(Screens.waitFor(() -> bar.getProgress() > 3, 10000));
		SurfaceHolder h = ((SurfaceView) lc.get().findViewById(R.id.player_surface)).getHolder();
		// The callback list is copied because the callbacks run against the holder while it is
		// iterated.
		for (SurfaceHolder.Callback c : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) h).getCallbacks())) {
			c.surfaceDestroyed(h);
			c.surfaceCreated(h);
		}
		// The wait must time out: for 3 s no more than one new loop may be alive after the surface
		// is destroyed and created again.
		assertFalse(Screens.waitFor(() -> playLoops() > before + 1, 3000));
	}

	@Test
	public void anUnreachableCameraAndACameraWithoutCardSayWhy() throws Exception {
		// The test expects this id to be unreachable: an alert explains it and the device's status
		// turns offline.
		listed("TLZ000099");
		player();
		assertEquals("IPC可能断电掉线，请检查重试", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals("offline", Data.deviceList.get(0).getSTATUS());
		Data.deviceList.clear();
		listed("TLZ000003");
		ReplayRecord r = this.<ReplayRecord>open(ReplayRecord.class).get();
		r.findViewById(R.id.alarm_picture_check).performClick();
		assertTrue(Screens.waitFor(() -> "没有报警记录".equals(Screens.toast()), 5000));
		search(r, R.id.alarmRecord);
		assertTrue(Screens.waitFor(() -> "没有录像记录".equals(Screens.toast()), 5000));
		// Resetting toasts makes sure the TF search's toast is a new one, not the one from the
		// alarm search.
		ShadowToast.reset();
		search(r, R.id.tfRecord);
		assertTrue(Screens.waitFor(() -> "没有录像记录".equals(Screens.toast()), 5000));
	}

	@Test
	public void localPicturesAndVideosShowOneTabAfterTurningThePhone() throws Exception {
		listed(CAM);
		ActivityController<LocalPictureAndVideo> c = open(LocalPictureAndVideo.class);
		click(c.get(), R.id.local_picture_and_video_picture);
		c.recreate();
		ViewGroup tabs = c.get().findViewById(R.id.local_picture_and_video_fragment);
		assertTrue(Screens.waitFor(() -> tabs.getChildCount() >= 2, 2000));
		int shown = 0;
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (tabs.getChildAt(i).getVisibility() == View.VISIBLE)
				shown++;
		// Exactly two tabs exist after recreation, and one of them is visible.
		assertEquals(2, tabs.getChildCount());
		assertEquals(1, shown);
	}

	/** Empty recordings put on the camera's TF card, in its folder for today or its alarm folder. */
	static void onCard(String folder, String... names) throws Exception {
		// Folders sit under TF_ROOT by camera id, and the files are created empty.
		File dir = new File(ShadowJNI.TF_ROOT, CAM + "/" + folder);
		dir.mkdirs();
		for (String n : names)
			new File(dir, n).createNewFile();
	}

	/** The names the replay list's rows show. */
	static Set<String> names(AbsListView rows) {
		Set<String> s = new HashSet<>();
		// Rows are built from the adapter for every item, not only the drawn ones, so the set
		// covers the whole list; repeated names collapse.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			s.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_empty_tips)).getText().toString());
		return s;
	}

	@Test
	public void alarmRecordingsNamedByHourAndMinuteAreListed() throws Exception {
		listed(CAM);
		String today = LocalDate.now().toString();
		// Alarm recordings carry only hour and minute after the date and type.
		onCard("alarm", today + "_door_10:05.va", today + "_door_14:20.va");
		ReplayRecord r = this.<ReplayRecord>open(ReplayRecord.class).get();
		search(r, R.id.alarmRecord);
		AbsListView rows = r.findViewById(R.id.replayrecordalarmListView);
		assertTrue(Screens.waitFor(() -> rows.getChildCount() == 2, 5000));
		assertEquals(new HashSet<>(Arrays.asList(today + "_door_10:05.va", today + "_door_14:20.va")), names(rows));
	}

	@Test
	public void tfRecordingsEndingInOneMinuteAreEachListedOnce() throws Exception {
		listed(CAM);
		String today = LocalDate.now().toString();
		// Both recordings end in the same minute, 08:30; two rows with exactly these names show
		// that each is listed once.
		List<String> names = Arrays.asList(today + "_08:29:30_08:30:10_VGA.va", today + "_08:30:15_08:30:50_VGA.va");
		onCard(today, names.toArray(new String[0]));
		ReplayRecord r = this.<ReplayRecord>open(ReplayRecord.class).get();
		search(r, R.id.tfRecord);
		AbsListView rows = r.findViewById(R.id.replayrecordtfListView);
		assertTrue(Screens.waitFor(() -> rows.getChildCount() == 2, 5000));
		assertEquals(new HashSet<>(names), names(rows));
	}
}
