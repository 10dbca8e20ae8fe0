/*
 * Keeps a toast on screen longer than the platform's fixed lengths. show() re-shows the toast
 * every 1.9 seconds when the requested time is over two seconds. A second timer then cancels both
 * the repeats and the toast once the requested time has passed. Both timers post through a
 * main-looper handler, so the toast is only shown and cancelled on the main thread.
 */
package com.tellazo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 类似Toast，但是能够自定义Toast显示的时间
 */
public class MyToast {
	private Timer showTimer = new Timer();
	private Timer cancelTimer = new Timer();
	private Toast toast;
	private double time;
	/**
	 * Static, so each makeText call replaces the handler used by every instance.
	 */
	private static Handler handler;

	private MyToast() {
	}

	/**
	 * 设置Toast持续时间
	 */
	public void setTime(double time) {
		this.time = time;
	}

	public void setToast(Toast toast) {
		this.toast = toast;
	}

	/**
	 * 类似Toast的makeText
	 */
	@SuppressLint("ShowToast")
	public static MyToast makeText(Context context, String text, double time) {
		MyToast mToast = new MyToast();
		mToast.setTime(time);
		mToast.setToast(Toast.makeText(context, text, Toast.LENGTH_SHORT));
		handler = new Handler(context.getMainLooper());
		return mToast;
	}

	/**
	 * 类似Toast的show()
	 */
	public void show() {
		toast.show();
		// A short toast lasts about two seconds. Re-showing it every 1900 ms, just under that,
		// keeps it visible without gaps.
		if (time > 2) {
			showTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new ShowRunnable());
				}
			}, 0, 1900);
		}
		// For a time of 5, the cancel runs at 5000 ms, after re-shows at 0, 1900 and 3800 ms.
		cancelTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new CancelRunnable());
			}
		}, (long) (time * 1000));
	}

	private class ShowRunnable implements Runnable {
		@Override
		public void run() {
			toast.show();
		}
	}

	private class CancelRunnable implements Runnable {
		@Override
		public void run() {
			showTimer.cancel();
			toast.cancel();
		}
	}

}
