/*
 * Plays a recorded video file frame by frame onto a SurfaceView. initUI reads the "path" extra,
 * sizes the bitmap from the path, asks JNI for the frame count and starts a LoopThread. That
 * thread opens the file natively, pulls RGB_565 frames into rgbBuffer, copies them into VideoBit
 * and draws them into rectF, holding each frame for at least 90 ms. surfaceChanged writes the
 * surface size under lock, and the thread reads it under the same lock. A seek-bar drag joins the
 * running thread, and releasing the bar starts a new one at the chosen frame index.
 */
package com.tellazo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import com.example.tellazo.R;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 录像 类  H264Android.java
 */
@SuppressLint("InlinedApi") 
public class H264Android extends Activity{

	/** 录像文件 路径 */
	String path;
	/** 录像文件 名称 */
	String name;
	/** 上下文 */
	private Context context;
	
	/** 用于视频显示 的SurfaceView */
	private SurfaceView mSurface;
	/**
	 * Used both as the draw target and as the monitor that serialises drawing in LoopThread.
	 */
	private SurfaceHolder mSurfaceHolder;
	
	private View vBack;
	
	private SeekBar seekBar;
	/** 视频Bitmap */
	Bitmap VideoBit;
	/** 解码后的视频数据 */
	private byte rgbBuffer[];
	
	/**
	 * Wraps rgbBuffer so copyPixelsFromBuffer reads the native output directly; its position must
	 * go back to 0 after every copy.
	 */
	private ByteBuffer imagBuf;
	
	/**
	 * Surface width from surfaceChanged, guarded by lock; it stays 0 until the first
	 * surfaceChanged, and then the computed rectF is empty.
	 */
	private int widthPixels;
	
	private int heightPixels;
	/** 画布大小 */
	RectF rectF = null;
	
	/**
	 * Message code that handler turns into an error dialog which finishes the activity.
	 */
	private static final int FILE_OPEN_ERROR = 0;
	/**
	 * The current playback thread; it is replaced on every seek.
	 */
	LoopThread thread;
	/**
	 * Guards widthPixels and heightPixels between the surface callback and the rectF computation
	 * in LoopThread.
	 */
	Lock lock;
	
	private View mDeviceNameOverlay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.luxiang);
		findView();
		setListenner();
		initUI();
	}

	private void findView() {
		mDeviceNameOverlay = findViewById(R.id.player_overlay_updevicename_d);
		mDeviceNameOverlay.setVisibility(View.GONE);
		mSurface = (SurfaceView) findViewById(R.id.player_surface_d);
		vBack = findViewById(R.id.luxiang_back);
		vBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				H264Android.this.finish();
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean showing = false;
		int key = event.getAction();
		// Each ACTION_DOWN toggles the overlay; only the down event is reported as consumed.
		if (key == MotionEvent.ACTION_DOWN) {
			if (!mDeviceNameOverlay.isShown()) {
				mDeviceNameOverlay.setVisibility(View.VISIBLE);
				// Alpha 100 out of 255 leaves the overlay background translucent.
				mDeviceNameOverlay.getBackground().setAlpha(100);

			} else {
				mDeviceNameOverlay.setVisibility(View.GONE);
			}
			showing = true;
		}
		return showing;
	}

	private void setListenner() {
	}

	private void initUI(){
		Intent intent =  getIntent();
		path = intent.getExtras().getString("path");
		// name is the last path segment; it stays null when the path has no '/'.
		if(path.contains("/")){
			String[] arr = path.split("/");
			name = arr[arr.length -1];
		}
        // Frame size is chosen only by the substring "720P": 1280x720, otherwise 640x480.
        if(path.contains("720P")){
        	System.out.println("720P");
    		VideoBit = Bitmap.createBitmap(1280, 720, Bitmap.Config.RGB_565); //准备一个bitmap对象
        }else{
        	System.out.println("VGA");
    		VideoBit = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565); //准备一个bitmap对象
        }
		System.out.println(path + "&&&&&&&&&&&&&&&&&");
		context = this;

		mSurface.setKeepScreenOn(true);
		mSurfaceHolder = mSurface.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.RGB_565);
		mSurfaceHolder.addCallback(mSurfaceCallback);
		seekBar = (SeekBar)findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		rectF = new RectF();
		lock = new ReentrantLock();
		// Sized for the largest frame: 1280*720*2 = 1,843,200 bytes at 2 bytes per RGB_565 pixel;
		// VGA playback uses only the first 640*480*2 = 614,400.
		rgbBuffer = new byte[1280 * 720 * 2];
		imagBuf = ByteBuffer.wrap(rgbBuffer);
		
		// The frame count becomes the seek bar maximum, so a bar position doubles as the frame
		// index passed to seekFile.
		int len= JNI.getFileLen(path);
		if(len > 0){
			seekBar.setMax(len);
			thread = new LoopThread();
			thread.isRunning = true;
			thread.step = 0;
			thread.start();
		}else{
			handler.sendMessage(handler.obtainMessage(FILE_OPEN_ERROR));
		}
	}
	
	@SuppressLint("NewApi")
	class LoopThread extends Thread {
		/**
		 * Start frame index handed to seekFile; it is set before start().
		 */
		private int step;
		/**
		 * Volatile because the UI thread clears it (onDestroy, seek start) while run() polls it.
		 */
		volatile boolean isRunning = false;

		@Override
		@SuppressLint("SimpleDateFormat")
		public void run() {
			int diffTime;
			long startTime, endTime;

			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			// Full-display rectangle used until the frame loop recomputes it from the surface
			// size.
			rectF.set(0, 0, metric.widthPixels, metric.heightPixels);
			JNI.seekFile(step);
			int ret = JNI.openLuXiang(path);
			if (1 == ret) {
				// seekFile is called both before and after openLuXiang; the loop relies on the
				// position set here.
				JNI.seekFile(step);
				while (isRunning) {
					seekBar.incrementProgressBy(1);
					// Only a return of 1 means a frame was written into rgbBuffer; any other value
					// ends playback.
					if (1 == JNI.getFrameL(rgbBuffer)) {
						startTime = System.currentTimeMillis();
						VideoBit.copyPixelsFromBuffer(imagBuf);
						imagBuf.position(0);
						
						lock.lock();
						if (isScreenPortrait()) {
							// Portrait keeps 4:3, centred vertically: width 1080, height 1920
							// gives top 960-405 = 555 and bottom 555+810 = 1365.
							rectF.set(0, heightPixels / 2  - widthPixels * 3
									/ 8, widthPixels,
									heightPixels / 2  - widthPixels * 3 / 8
									+ widthPixels * 3 / 4);
						} else {
							// Landscape stretches the frame over the whole surface.
							rectF.set(0, 0, widthPixels, heightPixels);
						}
						lock.unlock();

						synchronized (mSurfaceHolder) {
							// The canvas can be null or the surface gone; the frame is then
							// skipped but pacing still applies.
							if (mSurfaceHolder.getSurface().isValid()) {
								Canvas canvas = mSurfaceHolder.lockCanvas();
								if (canvas != null) {
									canvas.drawBitmap(VideoBit, null,rectF , null);
									mSurfaceHolder.unlockCanvasAndPost(canvas);
								}
							}
						}
						
						endTime = System.currentTimeMillis();
						diffTime = (int)(endTime - startTime);
						// Spins with yield until 90 ms have passed since the frame started, so
						// playback runs at most about 11 frames per second; clearing isRunning
						// exits at once so join() returns quickly.
						while (diffTime <= 90 && isRunning) {
							diffTime = (int)(System.currentTimeMillis() - startTime);
							Thread.yield();
						}
					} else {
						break;
					}
				}
				// Runs whether the loop ended by a stop request or by getFrameL failing.
				JNI.stopLuXiang();
			} else {
				handler.sendMessage(handler.obtainMessage(FILE_OPEN_ERROR));
			}
		}
	}
	
	/**
	 * Created on the UI thread at field initialisation, so the dialog is built there even when the
	 * message comes from LoopThread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FILE_OPEN_ERROR:
				AlertDialog.Builder alert = new AlertDialog.Builder(H264Android.this);
				alert.setTitle("显示出错").setMessage("录像文件打开错误！！！")
						.setNegativeButton("确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								H264Android.this.finish();
							}
						});
				alert.create().show();
				break;
			}
		}
	};
	
	private void show(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if(thread != null){
			// The thread is stopped and joined before VideoBit is recycled, so the loop never
			// draws a recycled bitmap.
			thread.isRunning = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(VideoBit != null){
			VideoBit.recycle();
		}
		super.onDestroy();
	}

	private boolean isScreenPortrait() {
		return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			if(thread != null){
				// Stops and waits for the current thread, so only one LoopThread uses the native
				// file at a time.
				thread.isRunning = false;
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			thread = new LoopThread();
			thread.isRunning = true;
			// The released bar position becomes the start frame of the new thread.
			thread.step = seekBar.getProgress();
			thread.start();
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			lock.lock();
			// Stored under lock so LoopThread never reads a width from one change and a height
			// from another.
			widthPixels = width;
			heightPixels = height;
			lock.unlock();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	};
}
