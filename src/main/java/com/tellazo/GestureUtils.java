/*
 * Reads the current display width and height in pixels from the resources and returns them in a
 * new mutable Screen on each call.
 */
package com.tellazo;

import android.content.Context;
import android.util.DisplayMetrics;

public class GestureUtils {

	public static Screen getScreenPix(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Screen screen = new Screen();
		screen.widthPixels = dm.widthPixels;
		screen.heightPixels = dm.heightPixels;
		return screen;
	}

	public static class Screen {
		public int widthPixels;
		public int heightPixels;
	}
}
