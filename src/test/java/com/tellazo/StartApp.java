/*
 * One test that walks the app's start-up chain with the Screens helpers. Unlike StartTest, it
 * starts CloudServer without calling freshState.
 */
package com.tellazo;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric with the stand-ins from stubs/: the launcher activity is opened from the
 * package's launch intent, as Android opens it; each activity it goes on to is followed, and the screen reached
 * is printed and saved as target/screens/start.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// CloudServer is started before the launcher activity, so any request sent during start-up
		// finds the ports bound.
		CloudServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Screens.follow(launch);
		// Each round waits up to 6 s of real time. The loop ends at the first 6 s with no new
		// activity, so a run always lasts at least 6 s past the last screen.
		for (Intent next; (next = Screens.nextStarted(6000)) != null; ) {
			screen = Screens.follow(next);
		}
		System.out.println("Screen reached: " + screen.getClass().getName());
		System.out.println("Screenshot: " + Screens.screenshot(screen, "start").getAbsolutePath());
	}
}
