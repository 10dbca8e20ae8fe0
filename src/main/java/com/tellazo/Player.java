/*
 * Runs the live-view screen for one camera from Data.deviceList, chosen by the "position" intent
 * extra. It opens the stream over a P2P session through JNI, receives video on a recvVenc thread
 * and paints frames onto a SurfaceView from LoopThread. It also offers camera movement by swipes,
 * two cruise toggles, preset slots with thumbnails, three stream qualities, snapshots, recording
 * and two-way audio. Timers and worker threads mostly report back by posting numbered messages to
 * the shared handler, which changes the views. Snapshot and preset-image requests are only flags,
 * and the display loop carries them out on its next frame with data. Rotation keeps the activity
 * alive: onConfigurationChanged re-inflates the layout and initUI2 restores icons from the state
 * flags.
 */
package com.tellazo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("InlinedApi")
public class Player extends Activity {
	
	/**
	 * Handler message codes. 8 shows the connection-error alert that finishes the activity, 1 is
	 * posted on the first received frame, and 6 shows the device-offline alert.
	 */
	private static final int NET_STATE_BAD0 = 8;
	private static final int MSG_CONNECT_SUCCESS = 1;
	private static final int IPC_IS_OFF = 6;
	
	/**
	 * 32 and 33 are posted by initUI2 to redraw the record and control icons on a newly inflated
	 * layout. 39 resets the record UI when the video file cannot be opened.
	 */
	private static final int STATUS_RECORD = 32;
	private static final int STATUS_PTZ = 33;
	private static final int RECORD_FAIL = 39;
	
	/**
	 * Localized texts, filled once by getString() during onCreate.
	 */
	String video_recording;
	String end_video_recording;
	String video_parameter_setting;
	String audio_receive;
	String audio_close;
	String audio_send;
	String audio_recording_failed;
	String audio_send_closed;
	String screenshot;
	String bit_stream_switch_failure;
	String failed_connect_device;
	String is_connectting_device;
	String return_;
	
	private String TAG = "Player";
	
	/**
	 * Set by the snapshot button on the UI thread and reset by LoopThread when it saves the file,
	 * so a snapshot waits for the next frame that carries data.
	 */
	private boolean snapFlag = false;
	/**
	 * True while the push-to-talk button is held and audio is captured and sent. Rotation checks
	 * it so it can stop sending.
	 */
	private boolean isTalk = false;
	
	private Context context;
	private GestureDetector mGestureDetector;
	private LoopThread loopThread;
	/**
	 * Current stream quality: "smooth", "sd" or "hd", and empty until the connection task
	 * succeeds. Recording uses the 720P_ prefix only for "hd", and devFlag saves the 1280x720
	 * bitmap only for "hd".
	 */
	private String type = "";
	private View vBack;
	private ImageView mImgUpDown;
	private ImageView mImgLeftRight;
	private ImageView mImgYuzhiwei;
	private ImageView mImgQingxidu;
	private ImageView mImgCamera;
	private ImageView mImgRecord;
	private ImageView mImgTalk;
	private ImageView mImgControl;
	private ImageView mImgFullScreen;
	/**
	 * Toggled by the control button. When it is false, arrow() sends no movement command.
	 */
	private boolean isPtzEnable = true;
	private View vTop;
	private View vBottom;
	/**
	 * Must run after every setContentView, because rotation inflates new views and every view
	 * field has to point at them before setListenner and initUI2 run.
	 */
	private void findView(){
		mImgUpDown = (ImageView)findViewById(R.id.sy_updown);
		mImgLeftRight = (ImageView)findViewById(R.id.sy_leftright);
		mImgYuzhiwei = (ImageView)findViewById(R.id.sy_yuzhiwei);
		mImgQingxidu = (ImageView)findViewById(R.id.sy_picture);
		mImgCamera = (ImageView)findViewById(R.id.sy_snap);
		mImgRecord = (ImageView)findViewById(R.id.sy_record);
		mImgTalk = (ImageView)findViewById(R.id.sy_talk);
		mImgControl = (ImageView)findViewById(R.id.sy_control);
		mImgFullScreen = (ImageView)findViewById(R.id.sy_full_screen);
		vBack = findViewById(R.id.sy_playback);
		vTop = findViewById(R.id.play_top);
		vBottom = findViewById(R.id.play_bottom1);
		vSpeed = findViewById(R.id.play_speed);
		vRecording = findViewById(R.id.recording);
		vTalking = findViewById(R.id.play_bottom2);
		mTxvSpeed = (TextView)findViewById(R.id.speed);
		mTxvFlow = (TextView)findViewById(R.id.flow);
		mTxvPress = (TextView)findViewById(R.id.sy_talktalk);
		mTxvCancel = (TextView)findViewById(R.id.sy_talkcancel);
		mSurface = (SurfaceView)findViewById(R.id.player_surface);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before any content is set, which is why the layout is
		// chosen further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 屏幕保持高亮
		// The sensor listener is enabled before any layout, so orientation handling is active from
		// the start.
		startListener();
		context = Player.this;
		// Folder where LoopThread saves preset thumbnails and where messages 106–111 read them
		// back.
		strPath = Environment.getExternalStorageDirectory().getPath()+"/ZView"+"/"+"picture"+"/"+"preSettings";
		if(isScreenPortrait()){
			setContentView(R.layout.player_port);
		}else{
			setContentView(R.layout.player_land);
		}
		Intent intent = getIntent();
		// Index into Data.deviceList. Every command and stream call in this class uses this
		// device's session.
		position = intent.getExtras().getInt("position");
		getString();
		findView();
		setListenner();
		// The timer posts message 112 once a second. Because the period is 1000 ms, the byte
		// difference per tick reads directly as KB per second.
		flowTimer = new Timer();
		flowTask = new TimerTask(){
			public void run() {
				handler.sendMessage(handler.obtainMessage(112));
			};
		};
		flowTimer.schedule(flowTask, 1000, 1000);
		// initUI starts the connection task, so it must run after findView and setListenner have
		// bound the views it uses.
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * True until LoopThread gets its first frame. While it is true, frames without data are not
	 * redrawn and devFlag saves no cover image.
	 */
	boolean isFirstPlay;
	@Override
	protected void onDestroy() {
		// devFlag runs first so it can still save the current frame before the bitmaps are
		// recycled below.
		devFlag();
		// Native reception stops first. The display loop is then stopped and joined, so no thread
		// is drawing VideoBit or VideoBit0 when they are recycled.
		JNI.stopRecvStreamFromP2P();
		if(loopThread != null){
			loopThread.isRunning = false;
			try {
				loopThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
		if(isRecord){
			JNI.stopVideoRecord();
		}
		// Stops the microphone and waits for RecordThread if push-to-talk was used during this
		// session.
		if(recordThread != null){
			mRecorder.stop();
			recordThread.isStart = false;
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(mAout != null){
			mAout.release();
			mAout = null;
		}
		if(VideoBit != null)
			VideoBit.recycle();
		if(VideoBit0 != null)
			VideoBit0.recycle();
		// Cancelling both timers stops cruise polling and traffic messages from reaching the
		// handler after destroy.
		if(cruiseTimer != null){
			cruiseTimer.cancel();
			cruiseTimer = null;
		}
		if(flowTimer != null){
			flowTimer.cancel();
			flowTimer = null;
		}
		// OrientationEventListener keeps delivering sensor callbacks until it is disabled.
		mOrientationListener.disable();
		super.onDestroy();
	}
	
	private void getString(){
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
		bit_stream_switch_failure = getString(R.string.bit_stream_switch_failure);
	}
	
	private final OnClickListener mBackListener = new OnClickListener() {// 返回键监听器
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * One timer is shared by both cruise modes. Each cruise button cancels it first, so at most
	 * one polling task runs at a time.
	 */
	private TimerTask cruiseTask;
	private Timer cruiseTimer;
	private final OnClickListener mUpDownListener = new OnClickListener() {// 上下巡航按钮监听器
		@Override
		public void onClick(View v) {
			// Either cruise button first cancels any polling. A running left-right cruise is only
			// marked stopped here, and no command is sent for it.
			if(cruiseTimer != null){
				cruiseTimer.cancel();
				cruiseTimer = null;
			}
			if(isLeftRight){// 如果左右巡航在运行，则停止左右巡航
				isLeftRight = false;
				mImgLeftRight.setImageResource(R.drawable.png_right_left_white);
			}
			// A second tap while cruising sends the command that, on a reply containing "0001",
			// clears isUpDown and restores the white icon. A failed reply only logs and leaves the
			// state unchanged.
			if(isUpDown){// 如果上下巡航已经开始，再次点击按钮，表示要停止上下巡航
				String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040908", 9);
				if(reply != null && reply.contains("0001")){
					isUpDown = false;
					mImgUpDown.setImageResource(R.drawable.png_up_down_white);
				}else{
					Log.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  *停止*  上下    巡航失败！！！");
				}
			}else{
				String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040910", 9);
				if(reply != null && reply.contains("0001")){
					isUpDown = true;
					mImgUpDown.setImageResource(R.drawable.png_up_down_blue);
					// The polling task runs on the Timer thread, starting at once and repeating
					// every second. A reply containing "0001N" posts message 100, which cancels
					// this timer and resets the up-down state on the UI thread.
					cruiseTimer = null;
					cruiseTask = null;
					// 上下巡航开始，定时器每隔1秒发送一次，查询看守位是否恢复，如果恢复，则修改按钮显示状态成未点击状态
					cruiseTimer = new Timer();
					cruiseTask = new TimerTask(){
						@Override
						public void run() {
							String str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040915", 9);
							if(str != null){
								if(str.contains("0001N")){
									handler.sendMessage(handler.obtainMessage(100));
								}									
							}
						}
					};
					cruiseTimer.schedule(cruiseTask, 0, 1000);
				}else{
					Log.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  *开始*  上下    巡航失败！！！");
				}
			}
		}
	};
	
	/**
	 * Works the same way as mUpDownListener, but for the left-right cruise; its polling reply
	 * "0001N" posts 99 instead of 100.
	 */
	private final OnClickListener mLeftRightListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(cruiseTimer != null){
				cruiseTimer.cancel();
				cruiseTimer = null;
			}
			if(isUpDown){// 如果上下巡航在运行，则停止上下巡航
				isUpDown = false;
				mImgUpDown.setImageResource(R.drawable.png_up_down_white);
			}
			if(isLeftRight){
				String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040908", 9);
				if(reply != null && reply.contains("0001")){
					isLeftRight = false;
					mImgLeftRight.setImageResource(R.drawable.png_right_left_white);
				}else{
					Log.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  *停止*  左右    巡航失败！！！");
				}
			}else{
				String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040909", 9);
				if(reply != null && reply.contains("0001")){
					isLeftRight = true;
					mImgLeftRight.setImageResource(R.drawable.png_right_left_blue);
					cruiseTimer = null;
					cruiseTask = null;
					cruiseTimer = new Timer();
					cruiseTask = new TimerTask(){
						@Override
						public void run() {
							String  str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040915", 9);
							if(str != null){
								if(str.contains("0001N")){
									handler.sendMessage(handler.obtainMessage(99));
								}									
							}
						}
					};
					cruiseTimer.schedule(cruiseTask, 0, 1000);
				}else{
					Log.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>  *开始*  左右    巡航失败！！！");
				}
			}
		}
	};
	
	// 查询预置位列表的按钮监听器
	private final OnClickListener mYuzhiweiListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The query runs on a new thread, and its results reach the UI only through messages
			// 105–111.
			new Thread(){
				@Override
				public void run() {
					// The flags are cleared before the query, so a slot shows as set only if this
					// reply lists it.
					for(int i = 0;i < 6;i++){
						arrYuzhiwei[i] = 0;
					}
					String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040039", 9);
					Log.i(TAG, "预置位信息===== " + reply);
					if(reply != null){
						if(reply.contains("0001")){
							// 105 is posted before the entries are parsed. The handler processes
							// messages in order, so the popup exists before any 106–111 message
							// sets its thumbnails.
							handler.sendMessage(handler.obtainMessage(105));
							// The reply is split on '#', and only exact tokens match. Example: the
							// reply "0001#Init_xy#preSetting2" sets arrYuzhiwei[0] and [2] and
							// posts 106 and 108.
							String[] arrPresettings = reply.split("#");
							for(int i = 0;i < arrPresettings.length;i++){
								Log.i(TAG, "arrPresettings[i]===== " + arrPresettings[i]);
								if(arrPresettings[i].equals("Init_xy")){// 获取看守位
									arrYuzhiwei[0] = 1;
									handler.sendMessage(handler.obtainMessage(106));
								}
								if(arrPresettings[i].equals("preSetting1")){// 获取预置位1
									arrYuzhiwei[1] = 1;
									handler.sendMessage(handler.obtainMessage(107));
								}
								if(arrPresettings[i].equals("preSetting2")){// 获取预置位2
									arrYuzhiwei[2] = 1;
									handler.sendMessage(handler.obtainMessage(108));
								}
								if(arrPresettings[i].equals("preSetting3")){// 获取预置位3
									arrYuzhiwei[3] = 1;
									handler.sendMessage(handler.obtainMessage(109));
								}
								if(arrPresettings[i].equals("preSetting4")){// 获取预置位4
									arrYuzhiwei[4] = 1;
									handler.sendMessage(handler.obtainMessage(110));
								}
								if(arrPresettings[i].equals("preSetting5")){// 获取预置位5
									arrYuzhiwei[5] = 1;
									handler.sendMessage(handler.obtainMessage(111));
								}
							}	
						}
					}
				};
			}.start();
		}
	};
	
	private PopWindowYuzhiwei popWindowYuzhiwei = null;
	/**
	 * One flag per slot: index 0 is the Init_xy slot and 1–5 are preSetting1–preSetting5. The
	 * flags are set by the list query and by LoopThread after an image is saved.
	 */
	private int[] arrYuzhiwei = new int[6];
	
	/**
	 * Thumbnail paths indexed by iNowPreSetting-1. LoopThread writes them when it saves a preset
	 * image, and message 101 reads them.
	 */
	String[] arrStrPath = {"","","","","",""};
	
	
	// 预置位弹出框中预置位跳转按钮监听器
	public OnClickListener goYuzhiweiListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			popWindowYuzhiwei.dismiss();
			switch (v.getId()) {
			case R.id.kanshouwei:
			case R.id.txv1:
				goYuzhiweiFunction(1);
				break;
			case R.id.yuzhiwei1:
			case R.id.txv2:
				goYuzhiweiFunction(2);
				break;
			case R.id.yuzhiwei2:
			case R.id.txv3:
				goYuzhiweiFunction(3);
				break;
			case R.id.yuzhiwei3:
			case R.id.txv4:
				goYuzhiweiFunction(4);
				break;
			case R.id.yuzhiwei4:
			case R.id.txv5:
				goYuzhiweiFunction(5);
				break;
			case R.id.yuzhiwei5:
			case R.id.txv6:
				goYuzhiweiFunction(6);
				break;
			default:
				break;
			}
		}
	};
	
	// 预置位弹出框中预置位设置按钮监听器
	public OnClickListener setYuzhiweiListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img1:
				showDefault();
				break;
			case R.id.img2:
				Log.i(TAG, ">>>>>>>>>>> 预置位111！！！");
				showSetting(2);
				break;
			case R.id.img3:
				Log.i(TAG, ">>>>>>>>>>> 预置位222！！！");
				showSetting(3);
				break;
			case R.id.img4:
				Log.i(TAG, ">>>>>>>>>>> 预置位333！！！");
				showSetting(4);
				break;
			case R.id.img5:
				Log.i(TAG, ">>>>>>>>>>> 预置位444！！！");
				showSetting(5);
				break;
			case R.id.img6:
				Log.i(TAG, ">>>>>>>>>>> 预置位555！！！");
				showSetting(6);
				break;
			default:
				break;
			}
		}
	};
		
	/**
	 * Slot numbers follow iNowPreSetting: 1 is Init_xy and 2–6 are preSetting1–preSetting5. The
	 * length argument is the command's own character count, 16 for the Init_xy command and 20 for
	 * the others. The reply only affects logging.
	 */
	private void goYuzhiweiFunction(int i){
		String strRequest = null; 
		if(i == 1)
			strRequest = "$00110016Init_xy";	// 转到"看守位"
		else if(i == 2)
			strRequest = "$00150016preSetting1";	// 转到"预置位1"
		else if(i == 3)
			strRequest = "$00150016preSetting2";	// 转到"预置位2"
		else if(i == 4)
			strRequest = "$00150016preSetting3";	// 转到"预置位3"
		else if(i == 5)
			strRequest = "$00150016preSetting4";	// 转到"预置位4"
		else if(i == 6)
			strRequest = "$00150016preSetting5";	// 转到"预置位5"
		else
			Log.i(TAG, ">>>>> 启动预置位时参数错误！！！");
		String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, strRequest, strRequest.length());
		if(reply != null){
			if(reply.contains("0001"))
				Log.i(TAG, ">>>>> 启动预置位成功！！！");
		}		
	}
	
	private String strPath = null;
	private DialogPreSettings dialogPreSettings = null;
	private DialogDefaultSettings dialogDefaultSettings = null;
	/**
	 * Slot chosen in the settings dialogs (1–6), or 0 when none is chosen. It must stay set until
	 * LoopThread has saved the image and message 101 has used it, because 101 builds the path from
	 * it and then resets it to 0.
	 */
	private int iNowPreSetting = 0;
	
	/**
	 * Slot 1 always uses DialogDefaultSettings, while slots 2–6 use DialogPreSettings through
	 * showSetting. Both dialogs send their clicks to onSaveListener.
	 */
	private void showDefault(){
		iNowPreSetting = 1;
		dialogDefaultSettings = new DialogDefaultSettings(Player.this, R.style.dialog,onSaveListener);
		dialogDefaultSettings.show();
	}
	
	/**
	 * A number outside 2–6 only logs and leaves iNowPreSetting unchanged; the dialog still opens.
	 */
	private void showSetting(int i){
		if(i == 2)
			iNowPreSetting = 2;
		else if(i == 3)
			iNowPreSetting = 3;
		else if(i == 4)
			iNowPreSetting = 4;
		else if(i == 5)
			iNowPreSetting = 5;
		else if(i == 6)
			iNowPreSetting = 6;
		else
			Log.i(TAG, ">>>>>>>>>>> 错误的预置位参数！！！");
		dialogPreSettings = new DialogPreSettings(Player.this, R.style.dialog,onSaveListener);
		dialogPreSettings.show();
	}
	
	/**
	 * Set on the UI thread after a successful save command. LoopThread clears it on its next frame
	 * with data and saves that frame as the slot's thumbnail.
	 */
	private boolean isSetPresetting = false;
	// 预置位设置或看守位设置
	public OnClickListener onSaveListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.playe_yuzhiwei_cancel:
				dialogPreSettings.dismiss();
				break;
			case R.id.playe_yuzhiwei_save:
				dialogPreSettings.dismiss();
				String str = null;
				// iNowPreSetting 0 means no slot was chosen, so nothing is sent.
				if(iNowPreSetting == 0){
					Log.i(TAG, ">>>>>>>>>>> 保存  预置位参数错误111！！！");
					break;
				}
				if(iNowPreSetting == 1)// 看守位
					str = "$00110014Init_xy";
				if(iNowPreSetting == 2)// 预置位1
					str = "$00150014preSetting1";
				if(iNowPreSetting == 3)// 预置位2
					str = "$00150014preSetting2";
				if(iNowPreSetting == 4)// 预置位3
					str = "$00150014preSetting3";
				if(iNowPreSetting == 5)// 预置位4
					str = "$00150014preSetting4";
				if(iNowPreSetting == 6)// 预置位5
					str = "$00150014preSetting5";
				// A successful reply only sets isSetPresetting. The thumbnail is written later by
				// LoopThread and shown through message 101.
				String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, str, str.length());
				if(reply != null && reply.contains("0001")){
					isSetPresetting = true;
				}else{
					Toast.makeText(Player.this, "设置失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.playe_kanshouwei_delete:
				// The delete command is 16 characters long, hence the literal length. The image
				// file is removed only on a "0001" reply, and then both the dialog and the popup
				// close.
				String reply00 = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00110015Init_xy", 16);
				if(reply00 != null && reply00.contains("0001")){
					// 删除看守位上传的图片
					String str00 = strPath+"/"+Data.deviceList.get(position).getID()+"_defaultSetting"+".png";
					File file00 = new File(str00);
					if(file00.exists()){
						file00.delete();
					}
					dialogDefaultSettings.dismiss();
					popWindowYuzhiwei.dismiss();
				}else{
					Toast.makeText(Player.this, "删除看守位失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.playe_kanshouwei_save:
				dialogDefaultSettings.dismiss();
				String str2 = null;
				if(iNowPreSetting == 0){
					Log.i(TAG, ">>>>>>>>>>> 保存  看守位参数错误！！！");
					break;
				}
				if(iNowPreSetting == 1)
					str2 = "$00110014Init_xy";
				String reply2 = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, str2, str2.length());
				if(reply2 != null && reply2.contains("0001")){
					isSetPresetting = true;
				}else{
					Toast.makeText(Player.this, "设置看守位失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.playe_kanshouwei_cancel:
				dialogDefaultSettings.dismiss();
				break;
			default:
				break;
			}
		}
	};
		
	// 画质弹出框
	private PopWindowQingxidu popWindowQingxidu = null;
	// 画质按钮监听器
	private final OnClickListener mQingxiduListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			popWindowQingxidu = new PopWindowQingxidu(Player.this, selectDefinitionListener,type);
			popWindowQingxidu.showPopupWindow(mImgQingxidu);
		}
	};
	// 画质弹出框中的流畅标清高清的点击监听器
	private final OnClickListener selectDefinitionListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			popWindowQingxidu.dismiss();
			switch (v.getId()) {
			case R.id.linear1:// 切换到标清
				type = "sd";
				// The new buffering dialog cannot be cancelled until the new display loop has
				// started. Once it can be cancelled, cancelling it finishes the activity.
				dialog = ProgressDialog.show(Player.this, "提示", "视频正在缓冲...",true, false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new OnCancelListener() {//如果进度条消失时，就把当前activity销毁
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				dialog.setCancelable(false);
				// A running recording is ended and its UI reset before the switch. The native stop
				// runs on a separate thread.
				if(isRecord){
					isRecord = false;
					mImgRecord.setImageResource(R.drawable.png_cam_white);
					vRecording.setVisibility(View.GONE);
					if(recordingTimer != null){
						recordingTimer.cancel();
						recordingTimer = null;
					}
					final Thread thread = new Thread(new Runnable(){
						public void run() {
							JNI.stopVideoRecord();
						}
					});
					thread.start();
				}
				// This work runs off the UI thread because it blocks on joins. A null reply
				// triggers a P2P check, and an offline session posts IPC_IS_OFF, but the switch
				// still goes on.
				final Thread thread = new Thread(new Runnable(){
					@Override
					public void run() {
						String str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040922", 9);
						if(str == null){
							int ret = JNI.P2PCheck(Data.deviceList.get(position).getSession());
							if(ret != 0){ // 如果p2P断线了，则退出
								handler.sendMessage(handler.obtainMessage(IPC_IS_OFF));
							}
						}
						// Reception is paused before the join, and the join waits until the
						// current recvVenc thread's native receive call has returned.
						JNI.pauseRecvVencFromP2P(Data.deviceList.get(position).getSession());// 暂停接收流
						try {
							recvLoop.join();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// The old display loop is stopped and joined before a new one starts. On
						// exit it blanks the surface and clears the native buffers, so the new
						// loop starts after that cleanup.
						if(loopThread != null){
							loopThread.isRunning = false;
							try {
								loopThread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// The new LoopThread starts before the new receiver. It resets
						// isFirstPlay, so its first frame posts MSG_CONNECT_SUCCESS, which
						// dismisses this buffering dialog.
						loopThread = new LoopThread();
						loopThread.isRunning = true;
						loopThread.VeoBit = VideoBit;// 标清
						loopThread.start();
						dialog.setCancelable(true);
						recvLoop = new recvVenc();// 线程执行接收流
						recvLoop.HD_CMD = 7;// 标清码流
						recvLoop.start();
					}
				});
				thread.start();
				break;
			case R.id.linear0://流畅
				type = "smooth";
				dialog = ProgressDialog.show(Player.this, "提示", "视频正在缓冲...",true, false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				dialog.setCancelable(false);
				if(isRecord){
					isRecord = false;
					mImgRecord.setImageResource(R.drawable.png_cam_white);
					vRecording.setVisibility(View.GONE);
					if(recordingTimer != null){
						recordingTimer.cancel();
						recordingTimer = null;
					}
					final Thread thread0 = new Thread(new Runnable(){
						public void run() {
							JNI.stopVideoRecord();
						}
					});
					thread0.start();			
				}
				final Thread thread0 = new Thread(new Runnable(){
					@Override
					public void run() {
						String str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040921", 9);
						if(str == null){
							int ret = JNI.P2PCheck(Data.deviceList.get(position).getSession());
							if(ret != 0){ // 如果p2P断线了，则退出
								handler.sendMessage(handler.obtainMessage(IPC_IS_OFF)); 
							}
						}
						JNI.pauseRecvVencFromP2P(Data.deviceList.get(position).getSession()); 
						try {
							recvLoop.join();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if(loopThread != null){
							loopThread.isRunning = false;
							try {
								loopThread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						loopThread = new LoopThread();
						loopThread.isRunning = true;
						loopThread.VeoBit = VideoBit;// 标清
						loopThread.start();
						dialog.setCancelable(true);//视频已经开始显示了，就把进度条设置成可取消
						recvLoop = new recvVenc();// 线程执行接收流
						recvLoop.HD_CMD = 0;// VGA码流
						recvLoop.start();
					}
				});
				thread0.start();
				break;
			case R.id.linear2:// 高清
				type = "hd";
				dialog = ProgressDialog.show(Player.this, "提示", "视频正在缓冲...",true, false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				dialog.setCancelable(false);
				if(isRecord){
					isRecord = false;
					mImgRecord.setImageResource(R.drawable.png_cam_white);
					vRecording.setVisibility(View.GONE);
					if(recordingTimer != null){
						recordingTimer.cancel();
						recordingTimer = null;
					}
					final Thread thread1 = new Thread(new Runnable(){
						public void run() {
							JNI.stopVideoRecord();
						}
					});
					thread1.start();
				}
				final Thread thread1 = new Thread(new Runnable(){
					@Override
					public void run() {
						String str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040920", 9);
						if(str == null){
							int ret = JNI.P2PCheck(Data.deviceList.get(position).getSession());
							if(ret != 0){ // 如果p2P断线了，则退出
								handler.sendMessage(handler.obtainMessage(IPC_IS_OFF));  
							}
						}
						JNI.pauseRecvVencFromP2P(Data.deviceList.get(position).getSession()); 
						try {
							recvLoop.join();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if(loopThread != null){
							loopThread.isRunning = false;
							try {
								loopThread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						loopThread = new LoopThread();
						loopThread.isRunning = true;
						loopThread.VeoBit = VideoBit0;// 高清
						loopThread.start();
						dialog.setCancelable(true);//视频已经开始显示了，就把进度条设置成可取消
						recvLoop = new recvVenc();// 线程执行接收流
						recvLoop.HD_CMD = 4;// 720P码流
						recvLoop.start();
					}
				});
				thread1.start();
				break;
			default:
				break;
			}
		}
	};
	  
	private final OnClickListener mControlListener = new OnClickListener() {// 遥控打开或关闭
		@Override
		public void onClick(View v) {
			if(isPtzEnable){
				isPtzEnable = false;
				mImgControl.setImageResource(R.drawable.png_control_grey);
			}else{
				isPtzEnable = true;
				mImgControl.setImageResource(R.drawable.png_control_white);
			}
		}
	};
	
	/**
	 * mIsLand holds the orientation last requested. mClick marks a button toggle that the sensor
	 * has not yet matched. The button sets mClickLand or mClickPort false, and the sensor listener
	 * sets it true again once the device is turned to match.
	 */
	private boolean mIsLand = false;// 默认为竖屏
	private boolean mClick = false;// 默认手动点击按钮全屏切换标记为关
	private boolean mClickLand = true;
	private boolean mClickPort = true;
	private final OnClickListener mFullScreenListener = new OnClickListener() {// 全屏按钮监听器
		@Override
		public void onClick(View v) {
			// The button forces the opposite orientation and sets mClick, so the sensor callback
			// in startListener does not undo it until the device is physically turned the same
			// way.
			mClick = true;
			if(!mIsLand){// 如果屏幕竖屏
				if (onClickOrientationListener != null) {
					onClickOrientationListener.landscape();
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				mIsLand = true;
				mClickLand = false;
			}else{
				if (onClickOrientationListener != null) {
					onClickOrientationListener.portrait();
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				mIsLand = false;
				mClickPort = false;
			}
		}
	};
	
	@SuppressLint("SimpleDateFormat")
	private final OnClickListener mSnapListener = new OnClickListener() {// 抓拍按钮监听器
		@Override
		public void onClick(View v) {
			// 设置snapFlag为true后将在显示线程循环中执行抓拍操作
			snapFlag = true;
		}
	};

	/**
	 * Callback the full-screen button calls before each orientation request. The button checks for
	 * null, so the field may stay unset.
	 */
	interface OnClickOrientationListener {
		public void landscape();// 横屏

		public void portrait();
	}
	
	OnClickOrientationListener onClickOrientationListener;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by LoopThread on its first frame. It re-enables the buttons that initUI
			// disabled and dismisses the buffering dialog.
			case MSG_CONNECT_SUCCESS://ok
				mImgUpDown.setClickable(true);
				mImgLeftRight.setClickable(true);
				mImgYuzhiwei.setClickable(true);
				mImgQingxidu.setClickable(true);
				mImgCamera.setClickable(true);
				mImgRecord.setClickable(true);
				mImgTalk.setClickable(true);
				mImgControl.setClickable(true);
				dialog.dismiss();
				break;
			// A new alert is built for each message, and its only button finishes the activity.
			case NET_STATE_BAD0:
				AlertDialog.Builder alert0 = new AlertDialog.Builder(Player.this);
				alert0.setTitle("连接出错")
				.setMessage("连接设备失败,请检查网络情况")
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alert0.create().show();
				break;
			case IPC_IS_OFF:
				dialog.dismiss();
				AlertDialog.Builder alert = new AlertDialog.Builder(Player.this);
				alert.setTitle("显示出错")
				.setMessage("IPC可能断电掉线，请检查重试")
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();						
					}
				});
				alert.create().show();
				break;
			// STATUS_RECORD, STATUS_PTZ, 93 and 94 are posted by initUI2 after rotation to redraw
			// icons on the newly inflated views.
			case STATUS_RECORD://
				mImgRecord.setImageResource(R.drawable.png_playback_stop); // 修改录像图标的显示
				vSpeed.setVisibility(View.VISIBLE); // 同时显示网速和流量
				vRecording.setVisibility(View.VISIBLE);// 显示正在录像
				break;
			case STATUS_PTZ://
				mImgControl.setImageResource(R.drawable.png_control_grey);
				break;
			// Posted when the recording file cannot be opened; isRecord is already false by then.
			case RECORD_FAIL:
				mImgRecord.setImageResource(R.drawable.png_cam_white);
				if(recordingTimer != null){
					recordingTimer.cancel();
					recordingTimer = null;
				}
				vRecording.setVisibility(View.GONE);
				break;
			// 88 and 89 come from the recording timer every 500 ms and hide or show the recording
			// marker, so it blinks.
			case 88:
				vRecording.setVisibility(View.GONE);
				break;
			case 89:
				vRecording.setVisibility(View.VISIBLE);
				break;
			// Shows the snapshot dialog and loads a 250x160 thumbnail of the file LoopThread just
			// wrote. If decoding fails, the dialog stays without an image.
			case 90:
				Log.i(TAG, "strSnapPath====================== " + strSnapPath);
				DialogSnap snapDialog = new DialogSnap(Player.this, R.style.dialog,strSnapPath);
				snapDialog.setCancelable(false);
				snapDialog.show();
				File file1 = new File(strSnapPath);
				if(file1.exists()){
					Log.i(TAG, "1111111111111111111111111111111111");
					Bitmap bitmap1 = decodeSampledBitmapFromFd(file1.getAbsolutePath(), 250, 160);
					if(bitmap1 != null){
						Log.i(TAG, "22222222222222222222222222222222222");
						snapDialog.mImgSnap.setImageBitmap(bitmap1);
					}
				}
				break;
			case 93:
				mImgUpDown.setImageResource(R.drawable.png_up_down_blue);
				break;
			case 94:
				mImgLeftRight.setImageResource(R.drawable.png_right_left_blue);
				break;
			// 99 and 100 end the left-right or up-down cruise locally, after polling sees "0001N"
			// or when PtzThread runs. No command is sent here.
			case 99:
				if(cruiseTimer != null){
					cruiseTimer.cancel();
					cruiseTimer = null;
				}
				isLeftRight = false;
				mImgLeftRight.setImageResource(R.drawable.png_right_left_white);
				break;
			case 100:
				if(cruiseTimer != null){
					cruiseTimer.cancel();
					cruiseTimer = null;
				}
				isUpDown = false;
				mImgUpDown.setImageResource(R.drawable.png_up_down_white);
				break;
			// Posted by LoopThread after it saves a preset image. All six flags are zeroed, the
			// new file is decoded to 96x60 and placed on the popup image for iNowPreSetting. Each
			// branch resets iNowPreSetting to 0, so at most one branch runs.
			case 101:
				for(int i = 0;i < 6;i++){
					arrYuzhiwei[i] = 0;
				}
				File file = new File(arrStrPath[iNowPreSetting-1]);
				Bitmap bitmap = decodeSampledBitmapFromFd(file.getAbsolutePath(), 96, 60);
				if(iNowPreSetting == 1){// 看守位
					iNowPreSetting = 0;
					popWindowYuzhiwei.mImgDefault.setImageBitmap(bitmap);
				}
				if(iNowPreSetting == 2){// 预置位1
					iNowPreSetting = 0;
					popWindowYuzhiwei.mImgPreSetting1.setImageBitmap(bitmap);
				}
				if(iNowPreSetting == 3){// 预置位2
					iNowPreSetting = 0;
					popWindowYuzhiwei.mImgPreSetting2.setImageBitmap(bitmap);
				}
				if(iNowPreSetting == 4){// 预置位3
					iNowPreSetting = 0;
					popWindowYuzhiwei.mImgPreSetting3.setImageBitmap(bitmap);
				}
				if(iNowPreSetting == 5){// 预置位4
					iNowPreSetting = 0;
					popWindowYuzhiwei.mImgPreSetting4.setImageBitmap(bitmap);
				}
				if(iNowPreSetting == 6){// 预置位5
					iNowPreSetting = 0;
					popWindowYuzhiwei.mImgPreSetting5.setImageBitmap(bitmap);
				}
				break;
			// Builds the popup from the current flag array. Thumbnails are filled in by 106–111,
			// which must arrive after this message.
			case 105:// 弹出预置位的弹出框
				popWindowYuzhiwei = new PopWindowYuzhiwei(Player.this, arrYuzhiwei,goYuzhiweiListener,setYuzhiweiListener);
				popWindowYuzhiwei.showPopupWindow(mImgYuzhiwei);
				break;
			// Messages 106–111 each load <strPath>/<device ID>_<name>.png at 96x60 into the
			// matching popup image, but only when the file exists. The names match those
			// LoopThread uses when it saves.
			case 106:// 把看守位保存到界面上
				Log.i(TAG, "===== 已获取到看守位");
				String str00 = strPath+"/"+Data.deviceList.get(position).getID()+"_defaultSetting"+".png";
				File file00 = new File(str00);
				if(file00.exists()){
					Bitmap bitmap00 = decodeSampledBitmapFromFd(file00.getAbsolutePath(), 96, 60);
					if(bitmap00 != null){
						Log.i(TAG, "========== bitmap 获取成功");
						popWindowYuzhiwei.mImgDefault.setImageBitmap(bitmap00);
					}
				}
				break;
			case 107:// 把预置位1保存到界面上
				Log.i(TAG, "===== 已获取到预置位1");
				String str11 = strPath+"/"+Data.deviceList.get(position).getID()+"_preSetting1"+".png";
				File file11 = new File(str11);
				if(file11.exists()){
					Bitmap bitmap11 = decodeSampledBitmapFromFd(file11.getAbsolutePath(), 96, 60);
					if(bitmap11 != null){
						Log.i(TAG, "========== bitmap 获取成功");
						popWindowYuzhiwei.mImgPreSetting1.setImageBitmap(bitmap11);
					}
				}
				break;
			case 108:// 把预置位2保存到界面上
				Log.i(TAG, "===== 已获取到预置位2");
				String str22 = strPath+"/"+Data.deviceList.get(position).getID()+"_preSetting2"+".png";
				File file22 = new File(str22);
				if(file22.exists()){
					Bitmap bitmap22 = decodeSampledBitmapFromFd(file22.getAbsolutePath(), 96, 60);
					if(bitmap22 != null){
						Log.i(TAG, "========== bitmap 获取成功");
						popWindowYuzhiwei.mImgPreSetting2.setImageBitmap(bitmap22);
					}
				}
				break;
			case 109:// 把预置位3保存到界面上
				Log.i(TAG, "===== 已获取到预置位3");
				String str33 = strPath+"/"+Data.deviceList.get(position).getID()+"_preSetting3"+".png";
				File file33 = new File(str33);
				if(file33.exists()){
					Bitmap bitmap33 = decodeSampledBitmapFromFd(file33.getAbsolutePath(), 96, 60);
					if(bitmap33 != null){
						Log.i(TAG, "========== bitmap 获取成功");
						popWindowYuzhiwei.mImgPreSetting3.setImageBitmap(bitmap33);
					}
				}
				break;
			case 110:// 把预置位4保存到界面上
				Log.i(TAG, "===== 已获取到预置位4");
				String str44 = strPath+"/"+Data.deviceList.get(position).getID()+"_preSetting4"+".png";
				File file44 = new File(str44);
				if(file44.exists()){
					Bitmap bitmap44 = decodeSampledBitmapFromFd(file44.getAbsolutePath(), 96, 60);
					if(bitmap44 != null){
						Log.i(TAG, "========== bitmap 获取成功");
						popWindowYuzhiwei.mImgPreSetting4.setImageBitmap(bitmap44);
					}
				}
				break;
			case 111:// 把预置位5保存到界面上
				Log.i(TAG, "===== 已获取到预置位5");
				String str55 = strPath+"/"+Data.deviceList.get(position).getID()+"_preSetting5"+".png";
				File file55 = new File(str55);
				if(file55.exists()){
					Bitmap bitmap55 = decodeSampledBitmapFromFd(file55.getAbsolutePath(), 96, 60);
					if(bitmap55 != null){
						Log.i(TAG, "========== bitmap 获取成功");
						popWindowYuzhiwei.mImgPreSetting5.setImageBitmap(bitmap55);
					}
				}
				break;
			// Traffic display. Example: a currentTotalBytes of 3,145,728 shows 3.00 MB, and 51,200
			// new bytes since the last tick show 50.00 KB/S. lastTotalBytes is then moved up, so
			// the next tick counts only new bytes.
			case 112:
				float flow = (float)currentTotalBytes/(1024*1024);
				float perFlow = (currentTotalBytes - lastTotalBytes)/1024.0f;
				DecimalFormat decimalFormat=new DecimalFormat("##0.00");
				String p = decimalFormat.format(flow);
				String p2 =decimalFormat.format(perFlow);
				mTxvFlow.setText(p+" MB");
				mTxvSpeed.setText(p2+" KB/S");
				lastTotalBytes = currentTotalBytes;
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Push-to-talk. Holding the button pauses playback of device audio and starts capture and
	 * sending, and releasing it stops both and resumes playback. Returning true keeps the view
	 * receiving the ACTION_UP of the same gesture.
	 */
	private final OnTouchListener mPresssListener = new OnTouchListener() {// 按住对讲按钮监听器
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int key = event.getAction();
			switch(key){
				case MotionEvent.ACTION_DOWN://0
					// If both recorder attempts in initUI failed, nothing starts. Returning false
					// also means the release of this press is not delivered here.
					if(mRecorder == null){
						show("获取音频数据失败！");
						return false;
					}
					mAout.pause();	

					// A helper thread starts RecordThread, which encodes microphone audio with the
					// codec chosen by audioType, and LoopThreadSend, which runs the native send
					// call.
					Thread thread = new Thread(new Runnable(){
						public void run() {
							isTalk = true;
							recordThread = new RecordThread();
							recordThread.isStart = true;
							recordThread.start();
							handler.sendMessage(handler.obtainMessage(isSendAudio));
							loopThreadSend = new LoopThreadSend();
							loopThreadSend.start();
						}
					});
					thread.start();
					mTxvPress.setText("松开结束");
					mTxvPress.setBackgroundColor(Color.parseColor("#7cfc00"));
					if(!isScreenPortrait()){
						mTxvPress.getBackground().setAlpha(100);
					}
					break;
				case MotionEvent.ACTION_UP://1
					mAout.play();
					// Acts only if a press actually started talking. The native send stops first,
					// then the microphone, and then RecordThread and LoopThreadSend are joined on
					// the UI thread.
					if(isTalk){
						isTalk = false;
						JNI.StopSendAudioToP2P();
						if(recordThread != null){
							mRecorder.stop();
							recordThread.isStart = false;
							try {
								recordThread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						try {
							recordThread.join();
							loopThreadSend.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.sendMessage(handler.obtainMessage(stopSendAudio));
					}
					mTxvPress.setText("按住讲话");
					mTxvPress.setBackgroundColor(Color.parseColor("#383838"));
					if(!isScreenPortrait()){
						mTxvPress.getBackground().setAlpha(100);
					}
					break;
				default:
					break;
			}
			return true;
		}
	};
	
	/**
	 * Returns the largest power of two that keeps both halves above the request. Example: a
	 * 1280x720 image requested at 96x60 has halves 640 and 360. The size passes at 1, 2 and 4 and
	 * becomes 8, and 360/8 = 45 is not above 60, so 8 is returned and the decode is 160x90.
	 */
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // Images that already fit within the request are decoded at full size, with a sample size of
    // 1.
    if (height > reqHeight || width > reqWidth) {

        final int halfHeight = height / 2;
        final int halfWidth = width / 2;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while( halfHeight/inSampleSize > reqHeight
		&& halfWidth/inSampleSize > reqWidth) {
            inSampleSize *= 2;
        }
    }

    return inSampleSize;
	}
	
	/**
	 * Reads only the bounds first, decodes at the computed sample size, then stretches the result
	 * to exactly reqWidth x reqHeight without keeping the aspect ratio. It returns null when the
	 * file cannot be decoded, for example when it does not exist.
	 */
	public static Bitmap decodeSampledBitmapFromFd(String pathName,
	        int reqWidth, int reqHeight) {
	
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathName, options);
	
	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    Bitmap src = BitmapFactory.decodeFile(pathName, options); 
	    if(src == null){
	    	return null;
	    }else{
	    	return Bitmap.createScaledBitmap(src, reqWidth,reqHeight, false);
	    }
	    
	}
	
	private static final int isSendAudio = 11;
	private static final int stopSendAudio = 12;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly, and onDestroy then stops the threads.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Turns touches on the activity into camera movement. A slow drag sends one move per touch, a
	 * fling sends a second set of commands, and lifting the finger after a drag sends arrow(4).
	 */
	private class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {// 单击手指离开屏幕时触发
			// Only in landscape, and only while the talk bar is hidden, a tap toggles the top and
			// bottom bars together.
			if(!isScreenPortrait() && !isTalkShow){
				if(vTop.isShown()){
					vTop.setVisibility(View.GONE);
					vBottom.setVisibility(View.GONE);
				}else{
					vTop.setVisibility(View.VISIBLE);
					vBottom.setVisibility(View.VISIBLE);
				}
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.d("MotionEvent", "短按不移动");
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.d("MotionEvent", "长按不滑动");
		}

		// 手指在屏幕滑动时触发
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
			// At most one move command is sent per touch: isMoveSent is set after the first one and
			// reset in onDown. A move also needs more than 300 ms since the finger went down and
			// travel beyond x_limit or y_limit.
			if(!isMoveSent){
				// The larger axis decides the direction, and a tie counts as horizontal. Example:
				// with x_limit 135, a drag 200 px right and 50 px down, 400 ms after touch-down,
				// sends arrow(3). Right maps to 3, left to 2, down to 1 and up to 0.
				scrollTime = System.currentTimeMillis();
				long elapsed = scrollTime - downTime;
				float x1 = e1.getX();
				float x2 = e2.getX();
				float y1 = e1.getY();
				float y2 = e2.getY();
				float x_abs = Math.abs(x2-x1);
				float y_abs = Math.abs(y2-y1);
				if(x_abs >= y_abs) {//左右
					if(x_abs > x_limit && elapsed > 300) {
						if((x2-x1)>0) {
							arrow(3);
							isMoveSent = true;
						}else if((x2-x1)<=0) {
							arrow(2);
							isMoveSent = true;
						}
					}
				} else {//上下
					if(y_abs > y_limit && elapsed > 300) {
						if((y2-y1)>0) {
							arrow(1);
							isMoveSent = true;
						}else if((y2-y1)<=0) {
							arrow(0);
							isMoveSent = true;
						}
					}
				}
				
			}
			return true;
		}

		// 手指接触到屏幕是触发
		@Override
		public boolean onDown(MotionEvent e) {
			// Any running cruise is stopped before a new gesture, using the same command the
			// cruise buttons send when toggled off. A failed reply shows the connection-error
			// alert and leaves the flag set.
			if(isUpDown){// 如果上下巡航正在运行，先暂停巡航
				String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040908", 9);
				if(reply != null && reply.contains("0001")){
					isUpDown = false;
					if(cruiseTimer != null){
						cruiseTimer.cancel();
						cruiseTimer = null;
					}
					mImgUpDown.setImageResource(R.drawable.png_up_down_white);
				}else{
					handler.sendMessage(handler.obtainMessage(NET_STATE_BAD0));	
				}
			}
			if(isLeftRight){// 如果左右巡航正在运行，先暂停巡航
				String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040908", 9);
				if(reply != null && reply.contains("0001")){
					isLeftRight = false;
					if(cruiseTimer != null){
						cruiseTimer.cancel();
						cruiseTimer = null;
					}
					mImgLeftRight.setImageResource(R.drawable.png_right_left_white);
				}else{
					handler.sendMessage(handler.obtainMessage(NET_STATE_BAD0));
				}
			}
			// downTime starts the 300 ms delay that onScroll checks, and clearing isMoveSent lets
			// this touch send one move.
			downTime = System.currentTimeMillis();
			isMoveSent = false;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// A fling sends a command only when the drag has not already sent one. It uses 8 for
			// right, 7 for left, 6 for down and 5 for up, with no time condition. It does not set
			// isMoveSent, so no arrow(4) follows a fling.
			if(!isMoveSent) {
				float x1 = e1.getX();
				float x2 = e2.getX();
				float y1 = e1.getY();
				float y2 = e2.getY();
				float x_abs = Math.abs(x2-x1);
				float y_abs = Math.abs(y2-y1);
				if(x_abs >= y_abs) {//左右
					if(x_abs > x_limit) {
						if((x2-x1)>0) {
							arrow(8);
						}else if((x2-x1)<=0) {
							arrow(7);
						}
					}
				} else {//上下
					if(y_abs > y_limit) {
						if((y2-y1)>0) {
							arrow(6);
						}else if((y2-y1)<=0) {
							arrow(5);
						}
					}
				}
			}
			
			return true;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int key = event.getAction();
		// After a drag has sent a move, lifting the finger sends arrow(4). Every event is then
		// passed to the gesture detector, which drives LearnGestureListener.
		if(isMoveSent && MotionEvent.ACTION_UP==key) {//判断手指离开屏幕，就ACTION_UP
			arrow(4);
		}
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Called again after each rotation, because the re-inflated views have no listeners.
	 */
	private void setListenner(){
		vBack.setOnClickListener(mBackListener);
		mImgUpDown.setOnClickListener(mUpDownListener);
		mImgLeftRight.setOnClickListener(mLeftRightListener);
		mImgYuzhiwei.setOnClickListener(mYuzhiweiListener);
		mImgQingxidu.setOnClickListener(mQingxiduListener);
		mImgCamera.setOnClickListener(mSnapListener);
		mImgRecord.setOnClickListener(mRecordListener);
		mImgTalk.setOnClickListener(mTalkListener);
		mImgControl.setOnClickListener(mControlListener);
		mImgFullScreen.setOnClickListener(mFullScreenListener);

		mTxvCancel.setOnClickListener(mCancelListener);
		mTxvPress.setOnTouchListener(mPresssListener);
	}
	
	/**
	 * Display loop. It pulls frames from native code into imagBuf, copies them into VeoBit and
	 * paints VeoBit stretched to the surface size. It also carries out pending snapshot and
	 * preset-image requests. The creator sets isRunning before start and clears it to stop the
	 * loop.
	 */
	class LoopThread extends Thread{
		private boolean isRunning;
		private Bitmap VeoBit;
		@Override
		public void run() {
			// initVar runs before the loop and again with clearBuf after it. isFirstPlay is reset,
			// so the first frame of every new loop posts MSG_CONNECT_SUCCESS.
			JNI.initVar();
			isFirstPlay = true;
			while(isRunning){
				long startTime =  System.currentTimeMillis();
				// A positive return is treated as a byte count and added to the total that message
				// 112 shows.
				int nRet = JNI.getFrame(imagBuf);
				if(nRet > 0){
					currentTotalBytes += nRet;
					if(isFirstPlay){
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
						isFirstPlay = false;
					}
					
					// copyPixelsFromBuffer moves the buffer position forward. Rewinding to 0 makes
					// the next copy start at the beginning instead of after the previous frame.
					VeoBit.copyPixelsFromBuffer(imagBuf);// 位图的显示
					imagBuf.position(0); // 定位到缓冲区的开头
					// 加锁来保护widthPixels和heightPixels所表示的变量不被改变(该变量在surfaceChanged中修改)
					lock.lock();
					rectF.set(0, 0, widthPixels, heightPixels);
					lock.unlock();
					// Drawing is synchronized on the holder and skipped while the surface is not
					// valid.
					synchronized (mSurfaceHolder) {
						if (mSurfaceHolder.getSurface().isValid()) {
							canvas = mSurfaceHolder.lockCanvas();// 锁定画布
							if (canvas != null){
								canvas.drawBitmap(VeoBit, null, rectF, null);
								mSurfaceHolder.unlockCanvasAndPost(canvas); // 解锁画布完成图像显示
							}
						}
					}
					// The snapshot goes to a per-device picture folder under external storage,
					// named from the current date and HH:mm:ss. Message 90 then shows it.
					if (snapFlag) {// 按下抓拍时，进行抓拍
						snapFlag = false;
						Calendar date = Calendar.getInstance();
						SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd");
						String videoFileDate = format0.format(date.getTime());
						File picFile = new File(Environment.getExternalStorageDirectory().getPath()+"/ZView"+"/"+Data.deviceList.get(position).getID()+"/picture"+"/");
						if(!picFile.exists()){
							picFile.mkdirs();
						}
						String dir = picFile.getPath();
						SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss");
						Date curDate = new Date(System.currentTimeMillis());
						strSnapPath = dir+"/"+videoFileDate+"_"+formatter.format(curDate)+".png";
						System.out.println(strSnapPath);
						try {
							FileOutputStream out = new FileOutputStream(strSnapPath);
							VeoBit.compress(Bitmap.CompressFormat.PNG, 100, out);
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.sendMessage(handler.obtainMessage(90));
					};
					// The current frame is saved as <device ID>_<name>.png, with "defaultSetting"
					// for slot 1 and "preSetting1"–"preSetting5" for slots 2–6. The slot's flag is
					// set, and message 101 shows the image. At this point iNowPreSetting still
					// holds the slot chosen in the dialog.
					if (isSetPresetting) {// 设置预置位时
						isSetPresetting = false;
						File picFile = new File(Environment.getExternalStorageDirectory().getPath()+"/ZView"+"/"+"picture"+"/"+"preSettings"+"/");
						if(!picFile.exists()){
							picFile.mkdirs();
						}
						String dir = picFile.getPath();
						String deviceId = Data.deviceList.get(position).getID();
						String presetName = null;
						if(iNowPreSetting == 1){
							presetName = "defaultSetting";
							arrYuzhiwei[0] = 1;
						}
						else if(iNowPreSetting == 2){
							presetName = "preSetting1";
							arrYuzhiwei[1] = 1;
						}
						else if(iNowPreSetting == 3){
							presetName = "preSetting2";
							arrYuzhiwei[2] = 1;
						}
						else if(iNowPreSetting == 4){
							presetName = "preSetting3";
							arrYuzhiwei[3] = 1;
						}
						else if(iNowPreSetting == 5){
							presetName = "preSetting4";
							arrYuzhiwei[4] = 1;
						}
						else if(iNowPreSetting == 6){
							presetName = "preSetting5";
							arrYuzhiwei[5] = 1;
						}
						else
							Log.i(TAG, "?????????????????????");
						arrStrPath[iNowPreSetting-1] = dir+"/"+deviceId+"_"+presetName+".png";
						try {
							FileOutputStream out = new FileOutputStream(arrStrPath[iNowPreSetting-1]);
							VeoBit.compress(Bitmap.CompressFormat.PNG, 100, out);
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.sendMessage(handler.obtainMessage(101));
					}					
				}else{
					// Without new data the buffer contents are painted again, but only once the
					// first frame has arrived; before that nothing is drawn.
					if(!isFirstPlay){
						VeoBit.copyPixelsFromBuffer(imagBuf);// 位图的显示
						imagBuf.position(0); // 定位到缓冲区的开头
						// 加锁来保护widthPixels和heightPixels所表示的变量不被改变(该变量在surfaceChanged中修改)
						lock.lock();
						rectF.set(0, 0, widthPixels, heightPixels);
						lock.unlock();
						synchronized (mSurfaceHolder) {
							if (mSurfaceHolder.getSurface().isValid()) {
								canvas = mSurfaceHolder.lockCanvas();// 锁定画布
								if (canvas != null){
									canvas.drawBitmap(VeoBit, null, rectF, null);
									mSurfaceHolder.unlockCanvasAndPost(canvas); // 解锁画布完成图像显示
								}
							}
						}
					}
				}
				// Each pass takes more than 25 ms because the loop yields until that time has
				// passed, which keeps drawing to about 38 passes a second. Clearing isRunning ends
				// the wait early.
				int diffTime = (int)(System.currentTimeMillis() - startTime);
				while(diffTime <=25 && isRunning){//每帧至少间隔25毫秒
					diffTime = (int)(System.currentTimeMillis() - startTime);
					Thread.yield();
				}
			}
			// On exit the surface is painted black, and the native buffers are cleared and reset.
			synchronized (mSurfaceHolder) {
				if (mSurfaceHolder.getSurface().isValid()) {
					canvas = mSurfaceHolder.lockCanvas();// 锁定画布
					if (canvas != null){
						canvas.drawColor(android.graphics.Color.BLACK);
						mSurfaceHolder.unlockCanvasAndPost(canvas); // 解锁画布完成图像显示
					}
				}
			}
			JNI.clearBuf();
			JNI.initVar();
			System.out.println("JNI.clearBuf()");
		}
	}
	
	// 音频接收线程
	class LoopThreadAudio extends Thread{
		/**
		 * The native receive call blocks for the whole listening period. mCancelListener ends it
		 * with stopRecvAudioFromP2P and then joins this thread.
		 */
		public void run(){
			JNI.recvAudioFromP2P(Data.deviceList.get(position).getSession(), 2);// 线程执行接收音频并播放
		}
	}
	
	private LoopThreadAudio loopThreadAudio;
	// 音频播放
	private final OnClickListener mTalkListener = new OnClickListener() {// 对讲按钮监听器
		@Override
		public void onClick(View v) {
			isTalkShow = true;
			String str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040040", 9);
			if(str == null || !str.contains("0001")){
				int ret = JNI.P2PCheck(Data.deviceList.get(position).getSession());
				if(ret != 0){ // 如果p2P断线了，则提示连接出错
					handler.sendMessage(handler.obtainMessage(NET_STATE_BAD0)); 
				}
			}

			mAout.playBuffer();
			loopThreadAudio = new LoopThreadAudio();
			loopThreadAudio.start();

			mTxvPress.setText("按住对讲");
			vBottom.setVisibility(View.GONE);
			vTalking.setVisibility(View.VISIBLE);
			if(!isScreenPortrait()){
				vTalking.getBackground().setAlpha(100);
			}
		}
	};
	
	// 音频发送线程
	class LoopThreadSend extends Thread{
		/**
		 * Blocking native send of encoded audio. It ends when StopSendAudioToP2P is called on
		 * release.
		 */
		public void run() {
			JNI.sendAudioToP2P(Data.deviceList.get(position).getSession(), 3);
		}
	}
	
	/**
	 * Built by recordAudio in initUI. It is null when the microphone could not be initialized,
	 * which turns push-to-talk off.
	 */
	AudioRecord mRecorder = null;
	RecordThread recordThread;

	/**
	 * Leaves listening mode in reverse order: command, stop native receive, stop the audio buffer,
	 * then join the receive thread before restoring the bottom bar.
	 */
	private final OnClickListener mCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			isTalkShow = false;
			String str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00041040", 9);
			if(str == null || !str.contains("0001")){
				int ret = JNI.P2PCheck(Data.deviceList.get(position).getSession());
				if(ret != 0){
					handler.sendMessage(handler.obtainMessage(NET_STATE_BAD0)); 
				}
			}
			
			JNI.stopRecvAudioFromP2P();
			try {
				mAout.stopPlayBuffer();
				loopThreadAudio.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			vTalking.setVisibility(View.GONE);
			vBottom.setVisibility(View.VISIBLE);
			if(!isScreenPortrait()){
				vBottom.getBackground().setAlpha(100);
			}
		}
	};
	
	private final OnClickListener mRecordListener = new OnClickListener() {// 录像按钮监听器
		@Override
		public void onClick(View v) {
			// The button stays disabled for the whole click, including the 500 ms sleep at the
			// end, which blocks the UI thread.
			mImgRecord.setClickable(false);
			if(!isRecord){
				mImgRecord.setImageResource(R.drawable.png_playback_stop);
				isRecord = true;
				recordingTimer = null;
				recordingTask = null;
				recordingTimer = new Timer();
				// On its own thread the timer checks vRecording every 500 ms and posts 88 or 89 to
				// flip it.
				recordingTask = new TimerTask() {
					@Override
					public void run() {
						if(vRecording.isShown())
							handler.sendMessage(handler.obtainMessage(88));
						else
							handler.sendMessage(handler.obtainMessage(89));
					}
				};
				recordingTimer.schedule(recordingTask, 0, 500);
				// 定义录像线程
				new Thread(){
					public void run() {
						Calendar date = Calendar.getInstance();
						SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd");
						String videoFileDate = format0.format(date.getTime());
						File videoFile = new File(Environment.getExternalStorageDirectory().getPath()+"/ZView"+"/"+Data.deviceList.get(position).getID()+"/video/");
						if(!videoFile.exists()){
							videoFile.mkdirs();
						}
						String dir = videoFile.getPath();
						SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss");
						Date curDate = new Date(System.currentTimeMillis());
						String fname = null;
						if(type.equals("hd")){// 高清
							fname = dir+"/"+"720P_"+videoFileDate+"_"+formatter.format(curDate)+".264";
						}else{
							fname = dir+"/"+"VGA_"+videoFileDate+"_"+formatter.format(curDate)+".264";
						}
						System.out.println(fname);
						if(1 != JNI.openVideoFile(fname)){
                    		isRecord = false;
                    		handler.sendMessage(handler.obtainMessage(RECORD_FAIL));
                    		JNI.stopVideoRecord();
                    		runOnUiThread(new Runnable(){
                    			public void run() {
                    				show("录像文件保存失败！！！");
                    			}
                    		});
                    	}
					};
				}.start();
			}else{
				// Stopping resets the UI first and runs stopVideoRecord on a separate thread.
				mImgRecord.setImageResource(R.drawable.png_cam_white);
				isRecord = false;
				handler.sendMessage(handler.obtainMessage(88));
				if(recordingTimer != null){
					recordingTimer.cancel();
					recordingTimer = null;
				}
				final Thread thread2 = new Thread(new Runnable(){
					public void run() {
						JNI.stopVideoRecord();
					}
				});
				thread2.start();
				
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mImgRecord.setClickable(true);
		}
	};
	
	/**
	 * Builds an 8 kHz, 16-bit mono microphone recorder. The minimum buffer is rounded up to a
	 * multiple of 320 bytes (20 ms at 16,000 bytes a second), always adding one step: a minimum of
	 * 640 gives 640/320+1 = 3, then 960. Returns null when the size query fails or the recorder
	 * does not initialize.
	 */
	public AudioRecord recordAudio() {
		int sampleRate = 8000;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		// recBufSize is kept in a field because RecordThread reads exactly this many bytes on each
		// pass.
		recBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		System.out.println("bufSize=" + recBufSize);
		AudioRecord record = null;
		if(recBufSize != AudioRecord.ERROR_BAD_VALUE) {
			recBufSize = recBufSize/320 + 1;
			System.out.println("recBufSize = " + recBufSize);
			recBufSize = recBufSize * 320;
			record = new AudioRecord(
					MediaRecorder.AudioSource.MIC,
					sampleRate,
					channelConfig,
					audioFormat,
					recBufSize);
			if (record != null && record.getState() == AudioRecord.STATE_INITIALIZED) {
				System.out.println("OK+++++++++++ recBufSize=" + recBufSize);
				return record;
			} else {
				return null;
			}
		}
		return null;
	}
	
    /**
     * Connection start-up off the UI thread. It checks the session and reconnects if needed, then
     * asks the device's audio format. It then requests the stream with the same command the smooth
     * quality button sends. Returns 1 on success and -1 on any failure.
     */
    private class T2uTask extends AsyncTask<Integer, Integer, Integer>{     
    	@Override
		protected Integer doInBackground(Integer... params) {
    		int session;
    		int ret = JNI.P2PCheck(Data.deviceList.get(position).getSession());
    		System.out.println("ret = " + ret);
    		if(ret != 0){ // 如果p2P断线了，则重连
    			session = JNI.P2Pconnect(Data.deviceList.get(position).getDID());
    			// A negative session means the reconnect failed, so the device entry is marked
    			// offline with session -1.
    			if(session < 0){
    				Data.deviceList.get(position).setSession(-1);
    				Data.deviceList.get(position).setSTATUS("offline");
    				return -1;
    			}
    			Data.deviceList.get(position).setSession(session);
    		}
    		String str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040070", 9);
    		if(str != null && str.contains("0001")){
    			// A reply mentioning G726 selects G.726 encoding in RecordThread; any other
    			// successful reply selects G.711.
    			if(str.contains("G726")){
    				audioType = true;
    			}else{
    				audioType = false;
    			}
    		}else{
    			return -1;
    		}
    		str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040921", 9);
    		if(str != null && str.contains("0001")){ // 远程请求码流成功
    			return 1;
    		}else{
    			return -1;
    		}
		}    
    	@Override
    	protected void onPostExecute(Integer result) {
    		// Runs on the UI thread, and the buffering dialog becomes cancelable either way.
    		// Failure shows the offline alert. Success starts the display loop with the 640x480
    		// bitmap and a receiver with HD_CMD 0, the same as the smooth quality.
    		dialog.setCancelable(true);
    		if(result < 0){
    			handler.sendMessage(handler.obtainMessage(IPC_IS_OFF));
    		}else{
    			type = "smooth";
				loopThread = new LoopThread();
				loopThread.isRunning = true;
				loopThread.VeoBit = VideoBit;
				loopThread.start();
				recvLoop = new recvVenc();
				recvLoop.HD_CMD = 0;
				recvLoop.start();
    		}
		}
    }    
    
    private T2uTask mT2uTask = null;
    private void T2uAsync(){
        // Only one connection task is kept; an earlier one is cancelled before a new one starts.
        if (mT2uTask != null) {
        	mT2uTask.cancel(true);
        }
        mT2uTask = new T2uTask();
        mT2uTask.execute();
    }
    
	private void initUI(){
		// One-time setup after the first layout. It prepares audio output at 8000 Hz, the
		// microphone, swipe thresholds, the surface callback, the lock, the bitmaps, the buffer
		// and the buffering dialog. Buttons stay unclickable until MSG_CONNECT_SUCCESS, and the
		// connection task starts last.
		mAout = new Aout();
		mAout.init(8000);
		
		mRecorder = recordAudio();
		if(mRecorder == null) // 如果获取录音器失败的话，就重新多尝试一次
			mRecorder = recordAudio();
		
		screen = GestureUtils.getScreenPix(context);
		// A swipe must cover more than an eighth of the screen; a 1080 px wide screen gives an
		// x_limit of 135. After rotation, initUI2 uses a third instead.
		x_limit = screen.widthPixels/8;
		y_limit = screen.heightPixels/8;
		
		mSurface.setKeepScreenOn(true);// 保持屏幕点亮
		mSurfaceHolder = mSurface.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.RGB_565);
		mSurfaceHolder.addCallback(mSurfaceCallback); // 添加mSurfaceHoder回调
		// Guards the surface size shared by surfaceChanged and LoopThread.
		lock = new ReentrantLock();
		
		mImgUpDown.setClickable(false);
		mImgLeftRight.setClickable(false);
		mImgYuzhiwei.setClickable(false);
		mImgQingxidu.setClickable(false);
		mImgCamera.setClickable(false);
		mImgRecord.setClickable(false);
		mImgTalk.setClickable(false);
		mImgControl.setClickable(false);
		
		// The two bitmaps match the two stream sizes: 640x480 for smooth and sd, 1280x720 for hd.
		// The shared buffer below holds 1280*720*3 = 2,764,800 bytes, more than the 1,843,200
		// bytes a 1280x720 RGB_565 bitmap copies from it.
		VideoBit = Bitmap.createBitmap(640, 480, Config.RGB_565);
		VideoBit0 = Bitmap.createBitmap(1280, 720, Config.RGB_565);
		// 用于接收图像数据的缓冲
		imagBuf = ByteBuffer.allocateDirect(widths * heights * 3);
		// 用于绘制的矩形
		rectF = new RectF();
		System.out.println(screen.widthPixels);
		System.out.println(screen.heightPixels);
		// Closed by MSG_CONNECT_SUCCESS on the first frame or by IPC_IS_OFF. Once it can be
		// cancelled, cancelling it finishes the activity.
		dialog = ProgressDialog.show(this,"提示","视频正在缓冲...",true, false); 
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new OnCancelListener() {//如果进度条消失时，就把当前activity销毁
			public void onCancel(DialogInterface dialog) {
				System.out.println("!!!!!!!!!!!!!!!!!!");
				finish();
			}
		});
		mGestureDetector = new GestureDetector(this, new LearnGestureListener());
		T2uAsync();
		isPtz = false;	
	}
	
	private static final int STATUS_NO_AUDIO = 37;
	private static final int STATUS_NO_TALK = 38;
	
	Aout mAout = null;
	long downTime;
	long scrollTime;
	private boolean isMoveSent;
	float x_limit = 0;
	float y_limit = 0;
	
	/**
	 * Maps a gesture index from 0 to 8 to a fixed 9-character command and sends it, but only when
	 * the control toggle is on and isPtz is false. 0–3 come from drags, 5–8 from flings, and 4
	 * after a drag's finger lift.
	 */
	private void arrow(int direction) {
		if(isPtzEnable && !isPtz){
			String cmd = "";
			switch (direction) {
			case 0:
				cmd = "$00040914";
				break;
			case 1:
				cmd = "$00040912";
				break;
			case 2:
				cmd = "$00040911";
				break;
			case 3:
				cmd = "$00040913";
				break;
			case 4:
				cmd = "$00040900";
				break;
			case 5:
				cmd = "$00040904";
				break;
			case 6:
				cmd = "$00040902";
				break;
			case 7:
				cmd = "$00040901";
				break;
			case 8:
				cmd = "$00040903";
				break;
			default:
				break;
			}
			PTZcommand(cmd);
		}
	}
	
	/**
	 * Sends on the calling thread, which for gestures is the UI thread. A missing or non-"0001"
	 * reply triggers a P2P check, and the connection-error alert appears only when that check
	 * returns nonzero.
	 */
	private void PTZcommand(String cmd){
		String str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, cmd, 9);
		if(str == null || !str.contains("0001")){
			int ret = JNI.P2PCheck(Data.deviceList.get(position).getSession());
			if(ret != 0){ 
				handler.sendMessage(handler.obtainMessage(NET_STATE_BAD0)); 
			}
		}
	}
	
	private void show(String value){
		Toast.makeText(this, value, 500).show();
	}
	
	private int position;
	private TimerTask flowTask;
	private Timer flowTimer;
	/**
	 * Written by LoopThread and read by message 112 on the UI thread. The difference to
	 * lastTotalBytes gives the bytes received in the last second.
	 */
	private int currentTotalBytes = 0;
	private int lastTotalBytes = 0;
	private TextView mTxvFlow;
	private TextView mTxvSpeed;
	private boolean isRecord = false;
	private boolean audioType = true;		//音频格式选择，true默认为G.726, false 为G.711
	/**
	 * True while the talk bar is shown. Rotation uses it to keep that bar, and taps do not toggle
	 * the bars while it is set.
	 */
	private boolean isTalkShow = false;
	private View vSpeed;					//显示播放网速和当前流量的条
	private View vRecording;
	private View vTalking;
	private TextView mTxvPress;
	private TextView mTxvCancel;

	private boolean isUpDown = false;
	private boolean isLeftRight = false;
	private SurfaceView mSurface;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Used only to size imagBuf so it is large enough for the 1280x720 stream.
	 */
	private int widths = 1280;
	private int heights = 720;
	private String strSnapPath = null;
	private ProgressDialog dialog;
	
	// 开始预览后，将创建该Surface时的宽度、高度保存在这两个成员变量中
	private int widthPixels;
	private int heightPixels;

	private GestureUtils.Screen screen;
	private recvVenc recvLoop;
	private LoopThreadSend loopThreadSend;
	private Canvas canvas;
	private ByteBuffer imagBuf;
	private Bitmap VideoBit;// 用于解码图片
	private Bitmap VideoBit0;
	private RectF rectF;// 图像显示区域
	private Timer recordingTimer;
	private TimerTask recordingTask;
	
	/**
	 * Follows the sensor: 0–30 and 330 degrees and up count as portrait, 230–310 as landscape, and
	 * other angles are ignored. With no pending button toggle, it requests the matching
	 * orientation. With one, it waits until the device matches and then clears mClick. Example:
	 * the button forces landscape while the device is upright. Readings near 0 change nothing
	 * until the device reaches 230–310, which sets mClickLand, clears mClick and hands control
	 * back to the sensor.
	 */
	private final void startListener() {
		mOrientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int rotation) {
				if (((rotation >= 0) && (rotation <= 30)) || (rotation >= 330)) {
					if (mClick) {
						if (!mIsLand || mClickLand) {// 如果竖屏且点击了全屏切换为竖屏，将mClick标记为false表示本次点击无效
							mClickPort = true;
							mClick = false;
							mIsLand = false;
						}
					} else {
						if (mIsLand) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							mIsLand = false;
							mClick = false;
						}
					}
				} else if (((rotation >= 230) && (rotation <= 310))) {
					if (mClick) {
						if (mIsLand || mClickPort) {// 如果横屏且点击了全屏切换为横屏，将mClick标记为false表示本次点击无效
							mClickLand = true;
							mClick = false;
							mIsLand = true;
						}
					} else {
						if (!mIsLand) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							mIsLand = true;
							mClick = false;
						}
					}
				}
			}
		};
		mOrientationListener.enable();
	}

	private OrientationEventListener mOrientationListener;
	
	private boolean isScreenPortrait() {// 判断是否为竖屏
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.i(TAG, "横屏！新新新新新布局");
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏
			setContentView(R.layout.player_land);	 
			findView();
			setListenner();
			initUI2();
			mImgFullScreen.setImageResource(R.drawable.png_screen1);
			if(isTalk){
				isTalk = false;
				JNI.StopSendAudioToP2P();
				if(recordThread != null){
					mRecorder.stop();
					recordThread.isStart = false;
					try {
						recordThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			vTop.getBackground().setAlpha(100);
			vBottom.getBackground().setAlpha(100);
			// An open talk bar is shown again on the new layout with its text reset; otherwise the
			// normal bottom bar is shown. The preset popup is closed because it was shown against
			// the old views.
			if(isTalkShow){
				vBottom.setVisibility(View.GONE);
				vTalking.setVisibility(View.VISIBLE);
				vTalking.getBackground().setAlpha(100);
				vTalking.setVisibility(View.VISIBLE);
				mTxvPress.setText("按住讲话");
			}else{
				vTalking.setVisibility(View.GONE);
				vBottom.setVisibility(View.VISIBLE);
			}
			if(popWindowYuzhiwei != null && popWindowYuzhiwei.isShowing()){
				popWindowYuzhiwei.dismiss();
			}
		} else {
			Log.i(TAG, "竖屏！原原原原原布局");
			this.getWindow().setFlags(0, 2000);
			setContentView(R.layout.player_port);	 
			findView();
			setListenner();
			initUI2();
			mImgFullScreen.setImageResource(R.drawable.png_screen2);
			if(isTalk){
				isTalk = false;
				JNI.StopSendAudioToP2P();
				if(recordThread != null){
					mRecorder.stop();
					recordThread.isStart = false;
					try {
						recordThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Portrait bars get an opaque dark background instead of the translucent landscape
			// one.
			vTop.getBackground().setAlpha(0);
			vTop.setBackgroundColor(Color.parseColor("#383838"));
			if(isTalkShow){
				vBottom.setVisibility(View.GONE);
				vTalking.setVisibility(View.VISIBLE);
				vTalking.getBackground().setAlpha(0);
				vTalking.setBackgroundColor(Color.parseColor("#383838"));
				mTxvPress.setText("按住讲话");
			}else{
				vTalking.setVisibility(View.GONE);
				vBottom.setVisibility(View.VISIBLE);
				vBottom.getBackground().setAlpha(0);
				vBottom.setBackgroundColor(Color.parseColor("#383838"));
			}
			if(popWindowYuzhiwei != null && popWindowYuzhiwei.isShowing()){
				popWindowYuzhiwei.dismiss();
			}
		}
	}
	
	/**
	 * 该方法在横竖屏切换时调用，重新初始化界面并恢复各按钮的显示状态
	 */
	private void initUI2() {
		// Called after each re-inflation. It sets swipe thresholds to a third of the screen and
		// hooks the new SurfaceView's holder, which LoopThread reads on every pass, to the shared
		// callback. It then posts messages that redraw icons for the recording, control and cruise
		// flags.
		Log.i(TAG, "=====initUI2()");
		
		screen = GestureUtils.getScreenPix(context);
		x_limit = screen.widthPixels/3;
		y_limit = screen.heightPixels/3;
		
		mSurface.setKeepScreenOn(true);// 保持屏幕点亮
		mSurfaceHolder = mSurface.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.RGB_565);
		mSurfaceHolder.addCallback(mSurfaceCallback); // 添加mSurfaceHoder回调
		if(isRecord){
			handler.sendMessage(handler.obtainMessage(STATUS_RECORD));
		}
		if(!isPtzEnable){
			handler.sendMessage(handler.obtainMessage(STATUS_PTZ));
		}
		if(isUpDown){
			handler.sendMessage(handler.obtainMessage(93));
		}
		if(isLeftRight){
			handler.sendMessage(handler.obtainMessage(94));
		}
	}
	
	/**
	 * Saves a cover image of the device once at least one frame has been shown. The bitmap of the
	 * current quality is written as <device ID>.png in the shared picture folder, then decoded at
	 * 240x160 and written over the same file.
	 */
	public void devFlag(){
		if(!isFirstPlay && VideoBit != null && VideoBit0 != null){
			File picFile = new File(Environment.getExternalStorageDirectory().getPath()+"/ZView"+"/"+"picture"+"/");
			if(!picFile.exists()){
				picFile.mkdirs();
			}
			String dir = picFile.getPath();
			String fname = dir+"/"+Data.deviceList.get(position).getID()+".png";
			try {
				FileOutputStream out = new FileOutputStream(fname);				
				if(type.equals("hd")){
					VideoBit0.compress(Bitmap.CompressFormat.PNG, 5, out);
				}else{
					VideoBit.compress(Bitmap.CompressFormat.PNG, 5, out);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Bitmap bmap = decodeSampledBitmapFromFd(fname, 240, 160);
			if(bmap != null){
				File file = new File(fname);  
				FileOutputStream fout = null;  
				try {  
				  fout = new FileOutputStream(file);  
				} catch (FileNotFoundException e) {
				  e.printStackTrace();  
				}  
				bmap.compress(Bitmap.CompressFormat.PNG, 100, fout);  
				try {  
				  fout.flush();  
				} catch (IOException e) {
				  e.printStackTrace();  
				}  
				try {  
				  fout.close();  
				} catch (IOException e) {
				      e.printStackTrace();  
				} 
			}
		}		
	}
	
	/**
	 * Only surfaceChanged does work: it stores the new size under the lock, so LoopThread scales
	 * each frame to fill the surface.
	 */
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			System.out.println("surfaceCreated3333333333333333333");
		}

		@Override
		public void surfaceChanged(final SurfaceHolder holder, int format,
				final int width, final int height) {
			/** 锁定widthPixels和heightPixels所表示的变量，该变量会在主线程和线程显示画面的线程中被使用到 */
			lock.lock();
			widthPixels = width;
			heightPixels = height;
			lock.unlock();			
		}
	};
	Lock lock;
	
	/**
	 * Runs the blocking native stream receive for this session with stream code 0, 7 or 4. The
	 * quality switch pauses reception and then joins this thread.
	 */
	class recvVenc extends Thread{
		private int HD_CMD;
		public void run() {
			JNI.recvVencFromP2P(Data.deviceList.get(position).getSession(), HD_CMD);
		}
	}
		
	// 录音并编码音频的线程
	class RecordThread extends Thread{
		/**
		 * Cleared by the release handler, by rotation and by onDestroy, each after stopping the
		 * recorder, to end the loop.
		 */
		public boolean isStart = true;
		public RecordThread(){
			
		}
		public void run(){
			// Reads exactly recBufSize bytes per pass into a buffer twice that size, and encodes
			// only full reads, with G.726 or G.711 by audioType. Example: a recBufSize of 960
			// holds 480 samples, which is 60 ms at 8 kHz.
			byte[] bufTmp = new byte[recBufSize*2];
			isStart = true;
			if(mRecorder != null){
				mRecorder.startRecording();	
			}else{
				return ;
			}			
			while(isStart){
				int buRet = mRecorder.read(bufTmp, 0, recBufSize);
				if(buRet == recBufSize){
					if(audioType){
						JNI.encodeAudioG726(bufTmp, recBufSize);						
					}else{
						JNI.encodeAudioG711(bufTmp, recBufSize);
					}
				}
			}
		}
	}
	
	int recBufSize;

	/**
	 * Sends one movement command off the UI thread. It ends any cruise through messages 100 and
	 * 99, and holds isPtz true while the command is in flight, so arrow() sends nothing else. It
	 * clears isPtz whatever the reply.
	 */
	class PtzThread extends Thread{
		private String cmd;
		public void run() {
			if(isUpDown){
				handler.sendMessage(handler.obtainMessage(100));
			}
			if(isLeftRight){
				handler.sendMessage(handler.obtainMessage(99));
			}
			isPtz = true;
			System.out.println("cmd = " + cmd);
			String str = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, cmd, 9);
			if(str != null && str.contains("0001")){
				isPtz = false;
			}else{
				int ret = JNI.P2PCheck(Data.deviceList.get(position).getSession());
				if(ret != 0){ 
					handler.sendMessage(handler.obtainMessage(NET_STATE_BAD0)); 
				}
				isPtz = false;
			}
		}
	}
	
	/**
	 * Shared between PtzThread, which sets it around a command, and arrow(), which sends only
	 * while it is false.
	 */
	private boolean isPtz;
}
