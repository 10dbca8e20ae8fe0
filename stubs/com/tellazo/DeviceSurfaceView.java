/*
 * Hands out one fixed holder and fires only surfaceCreated, on attach; unlike Android,
 * surfaceChanged and surfaceDestroyed never follow.
 */
package com.tellazo;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for a phone's video surface, which the players and the QR preview draw on, as a Robolectric shadow of
 * SurfaceView (registered in robolectric.properties): it has a Surface (never valid here, so nothing locks a canvas)
 * and reports it created once attached.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
	final Surface surface = new Surface();
	final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
	}
}
