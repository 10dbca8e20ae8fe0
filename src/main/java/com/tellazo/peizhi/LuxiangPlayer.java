/*
 * Plays back a recording stored on a device. A background task connects and asks for the
 * recording's length, then a loop thread pulls video frames through JNI and draws them on a
 * SurfaceView while an audio thread feeds PCM to an AudioTrack. Playback starts only once the
 * surface exists. The loop's first frame tells the UI-thread handler to start audio and dismiss
 * the buffering dialog, and each drawn frame moves the seek bar one step. Dragging the seek bar
 * stops and joins both threads; releasing it requests the new offset and starts a fresh loop.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("InlinedApi")
public class LuxiangPlayer extends Activity{

	// 信息
	private static final int MSG_CONNECT_SUCCESS = 1;  // 连接成功，可以显示视频了
	private static final int MSG_CONNECT_FAIL = 2;     // 连接失败，显示失败信息
	/**
	 * Sent once for each newly decoded frame, so seek bar progress counts frames and stays in the
	 * same unit as the maximum set from the frame count.
	 */
	private static final int MSG_MOVE = 3;             // 使用户的seekBar动起来，时间片为66ms
																							  
	private View vBack;
	TextView deviceName;
	
	// 设备在列表中的位置
	private int position;
	
	// 用于记录命令
	String cmd0;
	String cmd;
	
	// 视频部分
	private ByteBuffer imagBuf;
	private Bitmap VideoBit;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurface;
	private Canvas canvas;
	RectF rectF = null;
	// 线程
	LoopThread thread;
	LoopThreadAudio audioThread;
	// 第一次播放
	private boolean isFirstPlay;
		
	// 加载视频出的ProgressDialog，直到解码成功才会消失
	private ProgressDialog dialog;
	float x_limit = 0.0f;
	float y_limit = 0.0f;
	
	// 视频分辨率
	private int widths = 1280;
	private int heights = 720;
	private Context context;
	// 屏幕当前宽度与高度
	private int widthPixels;
	private int heightPixels;
		
	private SeekBar seekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除顶端标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.luplayer);
		findView();
		initUI();
	}
	
	private void findView(){

		mDeviceNameOverlay = findViewById(R.id.player_overlay_updevicename);
		deviceName = (TextView) findViewById(R.id.deviceName);
		
		mSurface = (SurfaceView) findViewById(R.id.player_surface);

		vBack = findViewById(R.id.lu_back);
		vBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initUI() {
		Bundle bundle = this.getIntent().getExtras();
		context = this;
		position = bundle.getInt("position");
		cmd = bundle.getString("cmd");
		cmd0 = bundle.getString("cmd0");
		
		isFirstPlay = true;
		
		// 国际化片段
		video_recording = getString(R.string.video_recording);
		end_video_recording = getString(R.string.end_video_recording);
		video_parameter_setting = getString(R.string.video_parameter_setting);
		audio_receive = getString(R.string.audio_receive);
		audio_close = getString(R.string.audio_close);
		audio_send = getString(R.string.audio_send);
		audio_recording_failed = getString(R.string.audio_recording_failed);
		audio_send_closed = getString(R.string.audio_send_closed);
		screenshot = getString(R.string.screenshot);
		is_connectting_device = getString(R.string.is_connectting_device);
		failed_connect_device = getString(R.string.failed_connect_device);
		return_ = getString(R.string.return_);
		
		
		mDeviceNameOverlay.setVisibility(View.VISIBLE);
		mDeviceNameOverlay.getBackground().setAlpha(75);
		deviceName.setText(bundle.getString("devicename"));
		mSurface.setKeepScreenOn(true);
		mSurfaceHolder = mSurface.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.RGB_565);
		
		mSurfaceHolder.addCallback(mSurfaceCallback);
		
		dialog = ProgressDialog.show(this, "提示", "录像正在缓冲...", true, false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				System.out.println("!!!!!!!!!!!!!!!!!!");
				finish();
			}
		});
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
		// 创建一个用来保存图片的ByteBuffer
		imagBuf = ByteBuffer.allocateDirect(widths * heights * 3);
		// The bitmap size comes from the command text: "VGA" gives 640x480, anything else
		// 1280x720, and every frame in imagBuf is read as RGB_565 pixels of that size.
		if(cmd.contains("VGA")){
			VideoBit = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);  
		}else{
			VideoBit = Bitmap.createBitmap(1280, 720, Bitmap.Config.RGB_565);  
		}
		rectF = new RectF();
		
		lock = new ReentrantLock();
		
		init(8000);
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_CONNECT_SUCCESS:
				// A new audio thread is started for every first frame, because
				// onStartTrackingTouch stops and joins the previous one before a seek restarts
				// playback.
				audioThread = new LoopThreadAudio();
				audioThread.isRunning = true;
				audioThread.start();
				dialog.dismiss();
				break;
			case MSG_CONNECT_FAIL:
				dialog.dismiss();
				AlertDialog.Builder alert = new AlertDialog.Builder(LuxiangPlayer.this);
				alert.setTitle("显示出错").setMessage("IPC连接错误，请检查重试").setNegativeButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				alert.create().show();
				break;
			case MSG_MOVE:
				// Progress changes made here come from code, not the user; only the tracking
				// callbacks below start a seek.
				seekBar.incrementProgressBy(1);
				break;
			}
		}
		
	};

	// Starts the playback loop on the UI thread, where onDestroy stops it. Once the activity is
	// finishing, a start request answered after that starts no loop.
	private final Runnable startLoop = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing()) {
				thread = new LoopThread();
				thread.isRunning = true;
				thread.start();
			}
		}
	};

	// 线程主体
	class LoopThread extends Thread {
		
		private volatile boolean isRunning;
		
		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			
			JNI.initVar();
			// 获得flag
			JNI.getFlag(Data.deviceList.get(position).getSession(), 5);
			while (isRunning) {
				
				long startTime = System.currentTimeMillis();
				// A return of 1 means a new frame was written into imagBuf; any other value means
				// none was ready this round.
				if (1 == JNI.getFrameTF(imagBuf, Data.deviceList.get(position).getSession(), 5)) {
					if(isFirstPlay==true){
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
						isFirstPlay=false;
					}
					// copyPixelsFromBuffer advances the buffer position, so it is put back to 0
					// for the next fill and copy.
					VideoBit.copyPixelsFromBuffer(imagBuf);
					imagBuf.position(0);

					// In portrait the picture keeps 4:3 and is centred vertically. Example: a
					// 1080x1920 surface gives top 960-405 = 555 and bottom 810+555 = 1365, an
					// 810-pixel-high band; in landscape it fills the surface.
					lock.lock();
					if(isScreenPortrait()){
						rectF.set(0, heightPixels / 2 - widthPixels * 3 / 8,
								widthPixels, widthPixels * 3 / 4 + heightPixels / 2 - widthPixels * 3 / 8);
					}else {
						rectF.set(0, 0, widthPixels, heightPixels);
					}
					lock.unlock();
					// The surface may be gone between frames, so validity is checked and a null
					// canvas skipped instead of drawing.
					synchronized (mSurfaceHolder) {
						if (mSurfaceHolder.getSurface().isValid()) {
							canvas = mSurfaceHolder.lockCanvas();
							if (canvas != null) {
								canvas.drawBitmap(VideoBit, null, rectF, null);
								mSurfaceHolder.unlockCanvasAndPost(canvas);
							}
						}
					}
					handler.sendMessage(handler.obtainMessage(MSG_MOVE));
				} else {
					// With no new frame, the buffer is copied and drawn again with the current
					// rectangle, so after playback has begun a size or orientation change is still
					// redrawn.
					if(isFirstPlay==false){
					 	VideoBit.copyPixelsFromBuffer(imagBuf);
					 	imagBuf.position(0);
	
					 	lock.lock();
					 	if(isScreenPortrait()){
					 	rectF.set(0, heightPixels / 2 - widthPixels * 3 / 8,
						widthPixels, widthPixels * 3 / 4 + heightPixels / 2 - widthPixels * 3 / 8);
						}else {
							rectF.set(0, 0, widthPixels, heightPixels);
						}
						 lock.unlock();
						 synchronized (mSurfaceHolder) {
					 		if (mSurfaceHolder.getSurface().isValid()) {
					 		canvas = mSurfaceHolder.lockCanvas();
					 		if (canvas != null) {
					 		canvas.drawBitmap(VideoBit, null, rectF, null);
					 		mSurfaceHolder.unlockCanvasAndPost(canvas);
					 		}
					 	}
				 	}
				}
				}
				long endTime = System.currentTimeMillis();
				int diffTime = (int) (endTime - startTime);

				// 控制每秒15桢解码速度
				while (diffTime <= 66) {
					// 当前时间与线程运行开始时间之差大于66时退出
					diffTime = (int) (System.currentTimeMillis() - startTime);
					Thread.yield();
				}
			}
			// Reset so that the first frame after a restart again sends MSG_CONNECT_SUCCESS, which
			// dismisses the dialog shown during the seek.
			isFirstPlay = true;
		}
	}
	
	// 进度条拖动监听
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			System.out.println("**************" + seekBar.getProgress());
			// The network request runs off the UI thread. Example: progress 42 appends "00000042"
			// to cmd; a reply containing "0001" posts startLoop, anything else shows the error
			// dialog.
			new Thread(){
				public void run(){
						dialog.setCancelable(true);
						int step = seekBar.getProgress();
						String seekCmd = String.format("%08d", step);
						seekCmd = cmd + seekCmd;
						
						String value = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, seekCmd, seekCmd.length());
						if(value != null && value.contains("0001")){
							// 请求成功
							handler.post(startLoop);
						}else {
							handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
						}
				}
			}.start();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// 停止之前的播放线程
			thread.isRunning = false;
			audioThread.isRunning = false;
			JNI.pauseTF(Data.deviceList.get(position).getSession());
			JNI.stopRecvAudioFromP2P();
			dialog.show();
			dialog.setCancelable(false);
			try {
				thread.join();
				audioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
		}
	};

	//重写了surfaceview的 surfaceChanged，surfaceCreated方法，当surfaceview 一被创建
		//就在surfaceCreated方法里开始连接，不在onCreate方法里做，
		// 利用surfaceChanged方法记录surfaceview 尺寸变化。
		private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
			         
			         @Override 
					         public void surfaceDestroyed(SurfaceHolder holder) {
        }              
   
        @Override                 
        public void surfaceCreated(SurfaceHolder holder) {

        	// The connection starts only after the surface exists, and starts again when the surface
        	// is recreated before any playback loop; a running loop draws on the new surface.
        	if (thread == null) {
        		T2uAsync();
        	}
        }                          
                                   
        @Override                  
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
        	// Width and height are written under the same lock the loop thread holds while
        	// building rectF, so it never reads one dimension from before a resize and the other
        	// from after.
        	lock.lock();
			widthPixels = width;
			heightPixels = height;
			lock.unlock();
			
        } 
    };
    
    Lock lock;
	
	// 连接设备名称信息
	private View mDeviceNameOverlay;
	
	private AudioTrack mAudioTrack;
	private ByteBuffer audioBuf;
	private byte[] audioBytes = new byte[320];
	
	/**
	 * Mono 16-bit PCM: at 8000 Hz the 320-byte chunks written by the audio thread hold 160
	 * samples, 20 ms of sound.
	 */
	public void init(int sampleRateInHz) {
		
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int bufSize = AudioTrack.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		System.out.println("Aout --> minBufferSize = " + bufSize);
	
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRateInHz, channelConfig, audioFormat, bufSize,
				AudioTrack.MODE_STREAM);
		
		// Of these 400 bytes only the first 320 are copied out per chunk.
		audioBuf = ByteBuffer.allocateDirect(400);
		
	}

	
	private void show(String prompt) {
		Toast.makeText(this, prompt, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
	protected void onDestroy() {
		// Playback is paused and both threads joined before the audio track is released and the
		// bitmap recycled, because those threads still write to the track and draw the bitmap.
		JNI.pauseTF(Data.deviceList.get(position).getSession());
		if(thread != null){
			thread.isRunning = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(audioThread != null){
			audioThread.isRunning = false;
			try {
				audioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(mAudioTrack != null){
			System.out.println("!!!!!!!!!!!!!!!!!");
			mAudioTrack.stop();
			mAudioTrack.release();
		}
		
		
		if (VideoBit != null) {
			VideoBit.recycle();
		}
		
		// The fixed 9-character command is the last request sent on this session.
		JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040058", 9);
		
		super.onDestroy();
	}

	class LoopThreadAudio extends Thread {
		
		private volatile boolean isRunning;
		@Override
		public void run() {

			JNI.getFlag(Data.deviceList.get(position).getSession(), 6);

			// Each audio thread starts the track and stops it when it ends, so a restarted thread
			// plays again on the same track.
			mAudioTrack.play();
			while (isRunning) {
				long startTime = System.currentTimeMillis();
				if (1 == JNI.getAudioBufTF(audioBuf, Data.deviceList.get(position).getSession(), 6)) {	
					// rewind puts the position back to 0 so the next JNI fill and read start at
					// the front.
					audioBuf.get(audioBytes).rewind();
					mAudioTrack.write(audioBytes, 0, 320);
				}
				long endTime = System.currentTimeMillis();
				int diffTime = (int) (endTime - startTime);
				
				// 控制音频桢间隔约为18毫秒
				while (diffTime <= 18) {
					// 当前时间与线程运行开始时间之差大于18时退出
					diffTime = (int) (System.currentTimeMillis() - startTime);
					Thread.yield();
				}
			}
			mAudioTrack.stop();
		}
	}
	
	private boolean isScreenPortrait() {
		 // Read on every frame, so the draw rectangle follows the orientation at the time of
		 // drawing.
		 return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT; 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			// Back finishes the activity directly, and onDestroy then stops playback.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	String video_recording;
	String end_video_recording;
	String video_parameter_setting;
	String audio_receive;
	String audio_close;
	String audio_send;
	String audio_recording_failed;
	String audio_send_closed;
	String screenshot;
	String is_connectting_device;
	String failed_connect_device;
	String return_;
	private class T2uTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {

			// A non-zero check result triggers a new connection by the device's DID; a negative
			// session marks the device offline with session -1.
			if (JNI.P2PCheck(Data.deviceList.get(position).getSession()) != 0) {
				int session = JNI.P2Pconnect(Data.deviceList.get(position).getDID());
				
				if (session < 0) {
					Data.deviceList.get(position).setSession(-1);
					Data.deviceList.get(position).setSTATUS("offline");
					return -1;
				}
				Data.deviceList.get(position).setSession(session);
			}
			
	    	// cmd0 asks for the recording's length; the reply must contain "0001", or the result
	    	// is -1.
	    	String value = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, cmd0, cmd0.length());
	    	
			
			// 检验命令，防命令错位
			if (value != null && value.contains("0001")) {
				// 得到共有多少桢，十进制表示
				value = value.substring(8);
				
				// Everything after the first eight characters must be digits. Example: a remainder
				// of "300" returns 300, and the seek bar maximum becomes 300.
				if(value.matches("[0-9]+") && !value.equals("")){
					return Integer.valueOf(value);
				}else {
					return -1;
				}
			}else {
				return -1;
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// Cleared so the next T2uAsync does not cancel a task that has already finished.
			mT2uTask = null;
			System.out.println(result);
			dialog.setCancelable(true);
			// 尝试连接失败
			if (result < 0) {
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
			} 
			// 尝试连接成功
			else {
				// A result of 0 still sets the maximum but then leads to the error dialog, since
				// playback needs at least one frame.
				seekBar.setMax(result);
				new Thread(){
					public void run(){
						// 创建线程，向IPC发请求获得所选择录像的视屏流
						if(result > 0){	
						// Eight zeros ask for playback from the start of the recording.
						String cmd = LuxiangPlayer.this.cmd + "00000000";
						String value = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, cmd, cmd.length());
				    	
						if(value!=null && value.contains("0001")){
								handler.post(startLoop);
			 	       	}else {
			 	       		
			 	       		handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
						}
						}else{
							handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
						}
					}
				}.start();
			}
		}
	}
	private T2uTask mT2uTask = null;
	private void T2uAsync() {
		// A pending task is cancelled before a new one starts, so at most one connection attempt
		// reports back at a time.
		if (mT2uTask != null) {
			mT2uTask.cancel(true);
		}
		mT2uTask = new T2uTask();
		mT2uTask.execute();
	}
}
