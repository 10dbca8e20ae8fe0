/*
 * Helpers that the Robolectric tests share. They poll a condition while driving the main looper,
 * start activities and follow the intents the app fires, and clear the static app state and
 * CloudServer's data between tests. They also send single requests to CloudServer on port 8888 and
 * render views to PNG files. nextStarted is built on waitFor. cloud and accountWithTwoCameras need
 * CloudServer listening, which freshState ensures, so a test calls freshState first.
 */
package com.tellazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.example.tellazo.R;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.XmlData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Test helpers: runs what the app posts, follows the activities it starts, and takes screenshots. */
public final class Screens {
	private Screens() {}

	/** Runs the main looper, letting background threads work, until cond holds or timeoutMs passes. */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		// end is a wall-clock deadline in real time. The looper's simulated clock is moved
		// separately, 50 ms per round, so both kinds of time pass while waiting.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Work already due on the main looper runs before cond is tested, so a condition met
			// by posted work is seen without a wait.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			// The deadline is checked only after one idle-and-test round, so a timeoutMs of 0
			// still runs the looper once and tests cond once.
			if (System.currentTimeMillis() > end) return false;
			// Advancing the paused looper by 50 ms lets delayed posts come due. The real 50 ms
			// sleep that follows gives background threads time to post their results, so each
			// round costs at least 50 ms of real time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			// An interrupt ends the wait as a timeout and returns false.
			try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
		}
	}

	/** Runs action while Robolectric's clock moves, for app threads that pace themselves on it while the main thread waits for them. */
	public static void withClockMoving(Runnable action) {
		// done is set in the finally block, so the helper thread stops even when action throws.
		AtomicBoolean done = new AtomicBoolean();
		// Under Robolectric, SystemClock.sleep advances the simulated clock instead of blocking,
		// so each 10 ms call moves it while the main thread is busy inside action.
		new Thread(() -> {
			while (!done.get()) SystemClock.sleep(10);
		}).start();
		try {
			action.run();
		} finally {
			done.set(true);
		}
	}

	/** Starts an activity from its intent, as Android would, and brings it to the resumed state. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// A null intent is replaced by an explicit one for cls. setup() runs the lifecycle through
		// resume, and posts delayed by onCreate or onResume come due only as waitFor moves the
		// looper clock.
		return Robolectric.buildActivity(cls, intent == null ? new Intent(RuntimeEnvironment.getApplication(), cls) : intent).setup().get();
	}

	/** The next activity the app started, if any, after running the looper up to timeoutMs. */
	public static Intent nextStarted(long timeoutMs) {
		// A one-element array lets the lambda store the intent it takes, since a captured local
		// must be effectively final.
		Intent[] found = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// reported once. If nothing is started before the timeout, found[0] stays null and null is
		// returned.
		waitFor(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		return found[0];
	}

	/** Starts the activity named by an intent the app started. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Intent intent) throws Exception {
		// The class comes from the intent's component. For an intent without an explicit
		// component, getComponent() is null and this line throws NullPointerException.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Unlike start, the intent is passed on unchanged, so extras the app put in reach the new
		// activity.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts a test from its own state: the cloud stand-in without accounts, the cameras as their list gives them, no one signed in. */
	public static void freshState() {
		// start binds the ports only once per JVM. reset then clears the accounts, devices,
		// shares, alarms and codes, so one test's server data does not reach the next.
		CloudServer.start();
		CloudServer.reset();
		ShadowJNI.reset();
		// Data and Config hold static fields, so what an earlier test in the same JVM left there
		// would still be visible. These lines clear it.
		Data.deviceList.clear();
		Data.friendsList.clear();
		Data.shareList.clear();
		Data.imageMes.clear();
		Data.rName = new String[]{};
		Data.user = null;
		// "-1" is also the ID CloudServer puts in a refused LOGIN or GETIPCSTATUS reply.
		Config.userid = "-1";
		Config.userName = Config.passwd = "";
	}

	/** Sends one request to the cloud stand-in and returns its one-line reply. */
	public static String cloud(String request) throws Exception {
		// CloudServer serves one request per connection, so the socket is closed after the single
		// reply.
		try (Socket s = new Socket(CloudServer.HOST, 8888)) {
			// No terminator is written. CloudServer ends a request at </NET>, a $NN length or a
			// 300 ms pause, so a raw command with none of these waits out the pause before the
			// reply.
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			// readLine drops the newline that CloudServer appends to every reply.
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	/** Registers an account owning TLZ000001 (门口) and TLZ000002 (客厅) on the cloud stand-in, keeps its id as sign-in does, and returns it. */
	public static User accountWithTwoCameras(String name, String passwd) throws Exception {
		User u = new User();
		u.setNAME(name);
		u.setPASSWD(passwd);
		// With an empty phone, CloudServer's USERADD skips the code check. The ID is read from the
		// USERADDRES reply, so it is whatever number the server assigned.
		u.setID(new XmlData(cloud(XmlData.getAddUserStr(u, "", "", ""))).getUser().getID());
		cloud(XmlData.getAddDeviceStr(u, "TLZ000001", "门口", "123456"));
		// The owner registers both cameras, so the account's IPCS list marks them OWN="1". Their
		// STATUS is online only if cameras.txt lists their IDs.
		cloud(XmlData.getAddDeviceStr(u, "TLZ000002", "客厅", "123456"));
		StoreUtil.saveString(RuntimeEnvironment.getApplication(), "key_user_id", u.getID());
		return u;
	}

	/** The text of the latest toast, plain or TipsToast (its tips_msg), or null when none was shown. */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// A TipsToast carries a custom view holding tips_msg. A toast without a custom view, or
		// with one lacking that id, leaves v null, and the text the shadow recorded is used
		// instead.
		View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.tips_msg);
		return v != null ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Writes a w x h PNG picture to f and returns f. */
	public static File picture(File f, int w, int h) throws Exception {
		// f must have a parent path. For a bare file name, getParentFile() is null and this throws
		// NullPointerException. If mkdirs fails, the FileOutputStream throws.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The new bitmap is all transparent pixels. For PNG, which is lossless, the quality
			// value 100 is ignored.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Draws the activity's window into target/screens/name.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		return screenshot(activity.getWindow().getDecorView(), name);
	}

	/** Draws a window's root view (an activity's or dialog's decor view, a popup's content) into target/screens/name.png. */
	public static File screenshot(View root, String name) throws Exception {
		// A view with no size yet gets 480 x 800. The two checks differ: a view 320 wide but 0
		// high keeps its layout and is drawn into a 320 x 800 bitmap.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		if (root.getWidth() == 0) {
			// EXACTLY specs force the chosen size whatever the view's layout params ask for.
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, the project folder under Maven. A
		// repeated name overwrites the earlier picture.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
