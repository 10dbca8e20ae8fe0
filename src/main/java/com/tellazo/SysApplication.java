/*
 * Keeps its own list of open activities, filled by the lifecycle callbacks it registers on itself
 * and emptied as they are destroyed. It exposes the Application object through a static instance
 * set in onCreate.
 */
package com.tellazo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Holds every live activity (those that call addActivity and, through the lifecycle callbacks,
 * all others), so that exit() closes the whole app. The process itself is left running.
 */
public class SysApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private static SysApplication instance;
	private final ArrayList<Activity> activities = new ArrayList<Activity>();

	public static SysApplication getInstance() {
		// Null until the Application's onCreate has run.
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(this);
	}

	public void addActivity(Activity activity) {
		// Checked because an activity may add itself and also be added by onActivityCreated.
		if (!activities.contains(activity))
			activities.add(activity);
	}

	public void exit() {
		// Iterates over a copy, so changes to the list during finishing cannot break the loop.
		// Clearing afterward drops activities whose destroy callback has not arrived yet.
		for (Activity activity : new ArrayList<Activity>(activities))
			activity.finish();
		activities.clear();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		addActivity(activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		activities.remove(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {}

	@Override
	public void onActivityResumed(Activity activity) {}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivityStopped(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
