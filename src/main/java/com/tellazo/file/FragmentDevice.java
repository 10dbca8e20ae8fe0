/*
 * Shows the user's devices in a pull-to-refresh list and keeps that list in step with a server. A
 * periodic poll (getDeviceList answered through mOnReceiveListener) and a manual pull
 * (startRefresh answered through mOnReceiveListener2) send the same XML list request over TCP. The
 * reply is parsed on a worker thread, which updates Data.friendsList and Data.shareList, merges
 * devices by DID, reconnects P2P sessions that fail their check, and posts the result to handler.
 * handler replaces Data.deviceList, redraws through invalidateConversation and, for the poll,
 * queues the next request. MyDeviceAdapter draws the rows, flags unread alarm files and sends arm
 * or disarm commands, whose results come back through myhandler as toasts.
 */
package com.tellazo.file;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.FragPictureActivity;
import com.example.tellazo.R;
import com.tellazo.Config;
import com.tellazo.DEVICE;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.Player;
import com.tellazo.User;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint({ "ValidFragment", "NewApi" })
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FragmentDevice extends Fragment {

	private String TAG = "FragmentDevice";
	// Set in onResume and cleared in onStop. The poll cases in handler only queue the next
	// MSG_LIST while it is true, so polling stops once the fragment stops. Because it is static,
	// every instance of this fragment shares it.
	private static boolean isActive = false;

	/** 主窗口视图. */
	public ListView mListView;
	// Replaced by a new adapter on each invalidateConversation call; myhandler refreshes whichever
	// adapter is current after an arm or disarm.
	private MyDeviceAdapter deviceAdapter ;
	// Play-button image laid over each saved snapshot in getView. It is loaded in initView, so
	// rows must not be drawn before initView has run.
	private Bitmap playBitmap;
	// Codes 1 to 10 are handled by handler and codes 20 to 32 by myhandler. Each handler switches
	// only on its own set, so a code posted to the other handler has no effect.
	private static final int MSG_CONNECT_SUCCESS = 1;
	private static final int MSG_CONNECT_FAIL = 2;
	private static final int MSG_DISCONNECT = 3;
	private static final int MSG_LIST = 4;
	private static final int MSG_REFRESH_OK = 5;
	private static final int MSG_REFRESH_ERROR = 6;
	private static final int MSG_REFRESH_START = 7;
	private static final int MSG_CONNECT_SUCCESS_1 = 8;
	private static final int MSG_NEW_REQUEST_FRIEND = 9;
	private static final int MSG_NEW_REQUEST_SHARE = 10;
	private static final int MSG_ERROR = 20;
	private static final int MSG_SUCCESS_ARM = 21;
	private static final int MSG_FAIL_ARM = 22;
	private static final int MSG_SUCCESS_DISARM = 23;
	private static final int MSG_FAIL_DISARM = 24;
	private static final int MSG_SUCCESS_OPEN = 25;
	private static final int MSG_FAIL_OPEN = 26;
	private static final int MSG_SUCCESS_CLOSE = 27;
	private static final int MSG_DEVICE_FAILED = 28;
	private static final int MSG_SUCCESS_GET = 29;
	private static final int MSG_FAIL_GET = 30;
	private static final int MSG_NO_SWITCH = 31;
	private static final int MSG_SHOW_SWITCH = 32;
	
	private String strOnline;		//显示“设备在线” 字符串
	private String strOffline;			//显示“设备不在线” 字符串


	// Arm-state icons that getView sets as the background of each row's arm image; initView loads
	// them and sizes them.
	private Drawable da_armOn;
	private Drawable da_armOff;
	private Drawable da_alarming;

	// Pull-to-refresh container. Its listener posts MSG_REFRESH_START, and handler calls
	// finishRefreshing on both MSG_REFRESH_OK and MSG_REFRESH_ERROR, so the spinner ends whether
	// the merged list arrives or the request fails.
	private RefreshableView refreshableView;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	// One blink animation shared by all rows: fully opaque to transparent over 400 ms, repeating
	// without end. getView starts it on each row that has unread alarm files.
	private AlphaAnimation alphaAnimation ;

	public ArrayList<String> picList = new ArrayList<String>();
	public ArrayList<Bitmap> bmapList = new ArrayList<Bitmap>();
	
	// Refilled from FileScan.getCloudMesFileFromSD on every getView call. The alarm click handler
	// reads whatever this held after the most recently drawn row, then filters it by the clicked
	// device's ID.
	public ArrayList<File> cloudFile = new ArrayList<File>();
	/**
	 * 接收广播：提醒刷新界面（刚有报警信息），改变颜色
	 */
	public BroadcastReceiver RefreshForAlarmReceiver = new BroadcastReceiver(){		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws from the cached Data.deviceList without a server request; getView then
			// rescans the alarm files and updates the blinking icons.
			invalidateConversation(Data.deviceList);
		}
	};
	
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_device, container, false);
		mListView = (ListView) view.findViewById(R.id.roster_listView);
		refreshableView = (RefreshableView) view.findViewById(R.id.refreshable_view);
		// The pull listener only posts MSG_REFRESH_START, so startRefresh runs through handler and
		// not inside the refresh callback.
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				handler.sendMessage(handler.obtainMessage(MSG_REFRESH_START));
			}
		}, 0);
		//让闪烁动画变得有规律
		 alphaAnimation  = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(400);
		alphaAnimation.setRepeatCount(Animation.INFINITE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tellazo.action.refresh_alarm_info");
		// Paired with the unregisterReceiver call in onDestroy.
		getActivity().registerReceiver(RefreshForAlarmReceiver, intentFilter);
		//注册广播，发送消息，刷新界面
		initView();
		Log.i(TAG, "=====onCreateView()");
		return view;
	}

	/**
	 * 前期绑定事件等准备工作
	 */
	private void initView() {
		// Must run before any row is drawn, because getView reads strOnline, strOffline, the arm
		// drawables and playBitmap.
		strOnline 	= getActivity().getString(R.string.online);//"(在线)";
		strOffline 	= getActivity().getString(R.string.offline);//"(离线)";

		da_armOn 	= getActivity().getResources().getDrawable(R.drawable.png_lock);				//已布防图标
		da_armOff 	= getActivity().getResources().getDrawable(R.drawable.png_unlock);			//未布防图标
		da_alarming = getActivity().getResources().getDrawable(R.drawable.png_alarm_red);		//报警图标
		// Each icon gets bounds of its minimum size. A Drawable has empty bounds until setBounds
		// is called.
		da_armOn    .setBounds(0, 0, da_armOn    .getMinimumWidth(), da_armOn    .getMinimumHeight());
		da_armOff   .setBounds(0, 0, da_armOff   .getMinimumWidth(), da_armOff   .getMinimumHeight());
		da_alarming .setBounds(0, 0, da_alarming .getMinimumWidth(), da_alarming .getMinimumHeight());

		// The cast requires png_btn_play to be a bitmap resource; any other drawable type there
		// would throw ClassCastException.
		playBitmap = ((BitmapDrawable)getActivity().getResources().getDrawable(R.drawable.png_btn_play)).getBitmap();//监控截屏的播放按钮
	}
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "=====onStart()");
	}
	@Override
	public void onResume() {
		isActive=true;
		// Starts the polling cycle, and the next line draws the cached list at once, before any
		// server reply. A poll still queued from before the fragment stopped is dropped, so only
		// one cycle runs.
		handler.removeMessages(MSG_LIST);
		handler.sendMessage(handler.obtainMessage(MSG_LIST));	//onResum()中获取设备列表信息，并更新列表视图
		invalidateConversation(Data.deviceList);
		super.onResume();
	}
	@Override
	public void onPause() {
		Log.i(TAG, "=====onPause()");
		super.onPause();
	}
	@Override
	public void onStop() {
		// Clearing the flag stops rescheduling, but a poll already queued or a request in flight
		// still completes. Its reply still updates Data.deviceList, only without a redraw.
		isActive=false;
		super.onStop();
		Log.i(TAG, "=====onStop()");
	}
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(RefreshForAlarmReceiver);
		super.onDestroy();
	};

	// Two cycles meet here. MSG_LIST starts a poll whose outcome returns as MSG_CONNECT_SUCCESS,
	// MSG_CONNECT_SUCCESS_1, MSG_CONNECT_FAIL or MSG_DISCONNECT, and each of these queues the next
	// MSG_LIST 5000 ms later while isActive. MSG_REFRESH_START starts a one-off request answered
	// by MSG_REFRESH_OK or MSG_REFRESH_ERROR, and neither of those reschedules anything.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_START:
				startRefresh();  break; //刷新
			case MSG_CONNECT_SUCCESS:	//连接成功 
				System.out.println("MSG_CONNECT_SUCCESS");
				// msg.obj is the merged list from mOnReceiveListener. Clearing and refilling keeps
				// the same Data.deviceList object, which the current adapter already holds. The
				// list is replaced even when isActive is false; only the redraw and the next poll
				// depend on the flag.
				Data.deviceList.clear();
				Data.deviceList.addAll((ArrayList<DEVICE>) msg.obj);
				if(isActive){
					invalidateConversation(Data.deviceList);
					sendEmptyMessageDelayed(MSG_LIST, 5000);
				}
				break;
			// Sent when the server list matched the local one. It only redraws, so that session
			// and status changes the worker made in place become visible.
			case MSG_CONNECT_SUCCESS_1:					//刷新连接成功
				if(isActive){
					invalidateConversation(Data.deviceList);
					sendEmptyMessageDelayed(MSG_LIST, 5000);
				}
				break;
			case MSG_CONNECT_FAIL:
				//如果连接不成功的话，5秒中后再重新请求列表
				if(isActive){
					sendEmptyMessageDelayed(MSG_LIST, 5000);
				}
				break;
			// A dropped connection is handled like a failed one: the list is unchanged and the
			// next request is made five seconds later.
			case MSG_DISCONNECT:
				if(isActive){
					sendEmptyMessageDelayed(MSG_LIST, 5000);
				}
				break;
			case MSG_LIST:
				getDeviceList();
				break;
			case MSG_REFRESH_OK:
				// The manual path replaces and redraws the list even when isActive is false,
				// unlike MSG_CONNECT_SUCCESS.
				Data.deviceList.clear();
				Data.deviceList.addAll((ArrayList<DEVICE>) msg.obj);
				invalidateConversation(Data.deviceList);
				refreshableView.finishRefreshing();
				break;
			case MSG_REFRESH_ERROR:
				refreshableView.finishRefreshing();
				
				break;
			case MSG_NEW_REQUEST_FRIEND:
				 // Plays a one-shot sound from a new thread for each message. handler posts this
				 // when the server reports more friends than are cached; MSG_NEW_REQUEST_SHARE
				 // does the same for shares.
				 new Thread(){
					 public void run() {
							MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.friend);
							mp.setLooping(false);
							mp.start();
					 };
				 }.start();
					
				break;
			case MSG_NEW_REQUEST_SHARE:
				new Thread(){
					 public void run() {
							MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.share);
							mp.setLooping(false);
							mp.start();
					 };
				 }.start();
				break;
			}

		}

		
	};
	// Receives the periodic poll. Parsed replies reach handler as list messages, and connect
	// failures and disconnects post MSG_CONNECT_FAIL and MSG_DISCONNECT, which schedule the next
	// poll.
	XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {
		@Override
		public void onReceiveData(final XmlTcp tcp, final String message) {
			
			// Parsing and P2P connects block, so they run off the UI thread. The device list is
			// built on a copy and handed to the handler, which alone changes Data.deviceList; the
			// friends and share lists are replaced from this thread.
			new Thread() {
				@Override
				public void run() {
					
					XmlData data = new XmlData(message);
					//生成MSG
					if (data.getResult() == null || data.getResult().equals("NO")) {
						return;
					}
					if(data.getFriends()!=null){
						// Only counts are compared. For example, 2 cached and 3 received plays the
						// sound, while 3 and 3 with one entry swapped does not. The count is taken
						// before the "-1" entries are removed.
						if(Data.friendsList.size()<data.getFriends().size()){
							handler.sendMessage(handler.obtainMessage(MSG_NEW_REQUEST_FRIEND));
						}
						// Drops entries with status "-1" before the list is stored. The i-- keeps
						// the next element from being skipped.
						for (int i = 0; i < data.getFriends().size(); i++) {		//添加好友时正好删除
							if(data.getFriends().get(i).getStatus().equals("-1")){
								data.getFriends().remove(i);
								i--;
							}
						}
						Data.friendsList=data.getFriends();
					}
					if(data.getShareList()!=null){
						// Same count test as for friends, made against Data.shareList.
						if(Data.shareList.size()<data.getShareList().size()){
							handler.sendMessage(handler.obtainMessage(MSG_NEW_REQUEST_SHARE));
						}
						Data.shareList=data.getShareList();
					}
					if(data.getDeviceList()!=null){
						ArrayList<DEVICE> dlList = data.getDeviceList();
						// When checkDeviceList finds no difference, the worker keeps
						// Data.deviceList and only repairs sessions in place before asking handler
						// to redraw.
						if(!checkDeviceList(dlList)){
							for (int i = 0; i < Data.deviceList.size(); i++) {
								// A non-zero P2PCheck means the stored session is unusable. A new
								// P2Pconnect by DID that returns 0 or more becomes the session; a
								// negative result marks the device offline with session -1.
								// Offline devices are never reconnected here.
								if(Data.deviceList.get(i).getSTATUS().equals("online")&&JNI.P2PCheck(Data.deviceList.get(i).getSession())!=0){
									int session =JNI.P2Pconnect(Data.deviceList.get(i).getDID());
									if(session>=0){
										Data.deviceList.get(i).setSession(session);
									}else{
										Data.deviceList.get(i).setSTATUS("offline");
										Data.deviceList.get(i).setSession(-1);
									}
								}
							}
							handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS_1));
							return;
						}
						//更新设备列表
						ArrayList<DEVICE> newList = new ArrayList<DEVICE>(Data.deviceList);
						// First pass, matching by DID: a known device takes the server's status
						// and arm state, and an unknown one is appended as the server's object.
						// Example: local [A, B] and server [B', C] give [A, B with the status and
						// arm of B', C].
						for (int i = 0; i < dlList .size(); i++) {
							boolean isExist= false;
							for (int j = 0; j < newList.size(); j++) {
								if(dlList.get(i).getDID().equals(newList.get(j).getDID())){
									newList.get(j).setSTATUS(dlList.get(i).getSTATUS());
									newList.get(j).setARM(dlList.get(i).getARM());
									isExist=true;
									break;
								}
							}
							if(!isExist){			//如果不存在相同的ID，则直接将该对象加入设备队列在
								newList.add(dlList.get(i));
							}
						}
						// Second pass drops local devices the server no longer lists, and the i--
						// keeps the element that moves into slot i from being skipped. Continuing
						// the example, A is removed, leaving [B, C].
						for (int i = 0; i < newList.size(); i++) {	//如果本地的列表中存在列表中没有的，则在本地列表中删除该设备
							boolean isFound= false;
							for (int j = 0; j < dlList.size(); j++) {
								if(dlList.get(j).getDID().equals(newList.get(i).getDID())){
									isFound= true;
									break;
								}
							}
							if(!isFound){			
								newList.remove(i);
								i--;
							}
						}

						// Third pass applies the same session check to every online entry,
						// including the devices just appended.
						for (int i = 0; i < newList.size(); i++) {
							if(newList.get(i).getSTATUS().equals("online")&&JNI.P2PCheck(newList.get(i).getSession())!=0){
								int session =JNI.P2Pconnect(newList.get(i).getDID());
								if(session>=0){
									newList.get(i).setSession(session);
								}else{
									newList.get(i).setSTATUS("offline");
									newList.get(i).setSession(-1);
								}
							}
						}
						// The merged list travels as msg.obj; handler copies it into
						// Data.deviceList on its own thread.
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS, newList));
					}
				};
			}.start();
			// Runs right after the worker starts, on the callback's thread. The worker only needs
			// the message string it was already given.
			tcp.disConnect();
		}

		@Override
		public void onConnectSuccess(final XmlTcp tcp) {
		}

		@Override
		public void onConnectFail(final XmlTcp tcp) {
			tcp.disConnect();
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
		}

		@Override
		public void onDisConnect(final XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
		}
	};
	
	// Builds the same list request as getDeviceList from Config.userName and Config.passwd, but
	// sends the reply to mOnReceiveListener2, so it ends the pull-to-refresh instead of continuing
	// the poll cycle.
	void startRefresh(){
		User user =new User();
		user.setNAME(Config.userName);
		user.setPASSWD(Config.passwd);
		String str = XmlData.getIPCListStr(user);
		XmlTcp xmlTcp = new XmlTcp(str);
		xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener2);
	}

	// Parses and merges exactly as mOnReceiveListener does; only the messages posted to handler
	// differ.
	XmlTcp.OnTcpListener mOnReceiveListener2 = new XmlTcp.OnTcpListener() {
		@Override
		public void onReceiveData(final XmlTcp tcp, final String message) {
			new Thread() {
				@Override
				public void run() {
					
					XmlData data = new XmlData(message);
					//生成MSG
					if (data.getResult() == null || data.getResult().equals("NO")) {
						return;
					}
					if(data.getFriends()!=null){
						if(Data.friendsList.size()<data.getFriends().size()){
							handler.sendMessage(handler.obtainMessage(MSG_NEW_REQUEST_FRIEND));
						}
						for (int i = 0; i < data.getFriends().size(); i++) {		//添加好友时正好删除
							if(data.getFriends().get(i).getStatus().equals("-1")){
								data.getFriends().remove(i);
								i--;
							}
						}
						Data.friendsList=data.getFriends();
					}
					if(data.getShareList()!=null){
						if(Data.shareList.size()<data.getShareList().size()){
							handler.sendMessage(handler.obtainMessage(MSG_NEW_REQUEST_SHARE));
						}
						Data.shareList=data.getShareList();
					}
					if(data.getDeviceList()!=null){
						ArrayList<DEVICE> dlList = data.getDeviceList();
						// An unchanged list is reported as MSG_REFRESH_ERROR. That ends the pull
						// animation without a redraw, even though the session repairs below may
						// change devices in place.
						if(!checkDeviceList(dlList)){
							for (int i = 0; i < Data.deviceList.size(); i++) {
								if(Data.deviceList.get(i).getSTATUS().equals("online")&&JNI.P2PCheck(Data.deviceList.get(i).getSession())!=0){
									int session =JNI.P2Pconnect(Data.deviceList.get(i).getDID());
									if(session>=0){
										Data.deviceList.get(i).setSession(session);
									}else{
										Data.deviceList.get(i).setSTATUS("offline");
										Data.deviceList.get(i).setSession(-1);
									}
								}
							}
							handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ERROR));
							return;
						}
						//更新设备列表
						ArrayList<DEVICE> newList = new ArrayList<DEVICE>(Data.deviceList);
						for (int i = 0; i < dlList .size(); i++) {
							boolean isExist= false;
							for (int j = 0; j < newList.size(); j++) {
								if(dlList.get(i).getDID().equals(newList.get(j).getDID())){
									newList.get(j).setSTATUS(dlList.get(i).getSTATUS());
									newList.get(j).setARM(dlList.get(i).getARM());
									isExist=true;
									break;
								}
							}
							if(!isExist){			//如果不存在相同的ID，则直接将该对象加入设备队列在
								newList.add(dlList.get(i));
							}
						}
						for (int i = 0; i < newList.size(); i++) {	//如果本地的列表中存在列表中没有的，则在本地列表中删除该设备
							boolean isFound= false;
							for (int j = 0; j < dlList.size(); j++) {
								if(dlList.get(j).getDID().equals(newList.get(i).getDID())){
									isFound= true;
									break;
								}
							}
							if(!isFound){			
								newList.remove(i);
								i--;
							}
						}

						for (int i = 0; i < newList.size(); i++) {
							if(newList.get(i).getSTATUS().equals("online")&&JNI.P2PCheck(newList.get(i).getSession())!=0){
								int session =JNI.P2Pconnect(newList.get(i).getDID());
								if(session>=0){
									newList.get(i).setSession(session);
								}else{
									newList.get(i).setSTATUS("offline");
									newList.get(i).setSession(-1);
								}
							}
						}
						handler.sendMessage(handler.obtainMessage(MSG_REFRESH_OK, newList));
					}
				};
			}.start();
			tcp.disConnect();
		}

		@Override
		public void onConnectSuccess(final XmlTcp tcp) {
		}

		@Override
		public void onConnectFail(final XmlTcp tcp) {
			// Both failure callbacks end the pull animation, and no retry is scheduled.
			tcp.disConnect();
			handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ERROR));
		}

		@Override
		public void onDisConnect(final XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ERROR));
		}
	};
	
	// Returns true when the server list differs from the local one: a different size, a DID not
	// found locally, or a matching DID with a different status or arm state. Returns false only
	// when both hold the same DIDs with the same statuses and arm states, which includes both
	// being empty.
	public boolean checkDeviceList(ArrayList<DEVICE> dList){
		if(Data.deviceList.size()!=dList.size()){
			return true;
		}
		for (int i = 0; i < dList.size(); i++) {
			boolean isExist= false;
			for (int j = 0; j < Data.deviceList.size(); j++) {
				if(dList.get(i).getDID().equals(Data.deviceList.get(j).getDID())){
					// Example: local A is online with arm "1" and the server's A is online with
					// arm "0"; the arm comparison returns true.
					if(!dList.get(i).getSTATUS().equals(Data.deviceList.get(j).getSTATUS())
						|| !dList.get(i).getARM().equals(Data.deviceList.get(j).getARM())){	//状态不相同
						return true;
					}

					isExist=true;
					break;
				}
			}
			if(!isExist){
				return true;
			}
		}

		return false;
	}
	/**
	 * 获取设备列表
	 */
	void getDeviceList(){
		// Called only for MSG_LIST. The reply or failure arrives on mOnReceiveListener, whose
		// handler messages schedule the next call.
		System.out.println("shuaxin");
		User user =new User();
		user.setNAME(Config.userName);
		user.setPASSWD(Config.passwd);
		String str = XmlData.getIPCListStr(user);
		XmlTcp xmlTcp = new XmlTcp(str);
		xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener);
	}
	/**
	 * 刷新列表数据
	 * @param arrayList 设备列表
	 */
	private void invalidateConversation(ArrayList<DEVICE> arrayList) {
		if (arrayList == null || arrayList.size() < 0)
			return;
		// A fresh adapter is built on every call and wraps the given list itself, not a copy, so
		// the ListView rebinds all rows.
		deviceAdapter = new MyDeviceAdapter(getActivity(), arrayList);
		mListView.setAdapter(deviceAdapter);
		if(deviceAdapter != null ){
			deviceAdapter.notifyDataSetChanged();
		}
	}
	//从本地获取图片
	  public Bitmap getLoacalBitmap(String url) {
	    
			// Returns null when the file cannot be opened; BitmapFactory.decodeStream also returns
			// null for data it cannot decode. The stream is closed after decoding, and an error on
			// close is only printed.
			try {
				FileInputStream fis = new FileInputStream(url);
				Bitmap bitmap  = BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片   
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return bitmap;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} 
	}	

	/**
	 * ListView 组装类
	 */
	@SuppressLint({ "ValidFragment", "NewApi" })
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public class MyDeviceAdapter extends BaseAdapter {
		private Context context;
		//item的视图
		private ArrayList<DEVICE> deviceList = null;
		private LayoutInflater inflater;

		public MyDeviceAdapter(Context context, ArrayList<DEVICE> deviceList) {
			this.deviceList = deviceList;
			this.context = context;
			if(context!=null){
			this.inflater = LayoutInflater.from(context);
			}
		}
	

		@Override
		public int getCount() {
			return deviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return deviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@SuppressWarnings("deprecation")
		public View getView(final int position, View view, ViewGroup parent) {
			// Sorts the whole backing list in place each time a row is drawn, which reorders
			// Data.deviceList itself. Online comes before offline, and other unequal status pairs
			// fall back to string order. Collections.sort is stable, so devices with the same
			// status keep their order. Click handlers read deviceList.get(position) later and get
			// the device at that slot after any later sort.
			Collections.sort(deviceList, new Comparator<DEVICE>() {
				@Override
				public int compare(DEVICE u1, DEVICE u2) {
					String s1 = u1.getSTATUS();
					String s2 = u2.getSTATUS();
					if (s1.equals(s2)) {
						return 0;
					} else if (s1.equals("online") && s2.equals("offline")) {
						return -1;
					} else if (s1.equals("offline") && s2.equals("online")) {
						return 1;
					} else {
						return s1.compareTo(s2);
					}
				}

			});
			ViewHolder holder;
			//view 不存在，添加对应的控件
			if (view == null) {
				view = inflater.inflate(R.layout.device_list_item, null);
				holder = new ViewHolder();
				//定位到不同的控件 选中item 时没有特殊效果
				holder.info = (TextView) view.findViewById(R.id.main_device_info);
				holder.id 	= (TextView) view .findViewById(R.id.main_device_id);
				holder.view = view.findViewById(R.id.main_relative_more);
				holder.viewArm = view.findViewById(R.id.lay_arm);
				holder.vShare = view.findViewById(R.id.main_relative_share);				
				holder.vAlarm = view.findViewById(R.id.lay_alarm);
				holder.icon = (ImageView) view.findViewById(R.id.main_device_snap);
				holder.imgArm = (ImageView) view.findViewById(R.id.img_setarm);
				holder.imgAlarming = (ImageView) view.findViewById(R.id.img_alarming);
				holder.btn_setarm = (TextView) view.findViewById(R.id.txv_setarm);
				holder.imgMore = (ImageView)view.findViewById(R.id.main_more);
				holder.imgShare = (ImageView)  view.findViewById(R.id.main_share);
				view.setTag(holder);
				
			} else {
				holder = (ViewHolder) view.getTag();
			}

			String msg = "";
			/*第一部分 设置设备名称以及 在线状态  帐号 头像 */
			if (deviceList.get(position) != null) {
				// The text colour set here is overwritten further down by the offline check, which
				// uses Color.GRAY or Color.BLACK.
				if (deviceList.get(position).getSTATUS().equals("online")) {
					//在线
					msg += deviceList.get(position).getNAME() + " ("+strOnline+")";
					holder.info.setText(msg);
					holder.info.setTextColor(Color.parseColor("#000000"));
				} else {
					//离线
					msg += deviceList.get(position).getNAME() + " ("+strOffline+")";
					holder.info.setText(msg);
					holder.info.setTextColor(Color.parseColor("#999999"));
				}
			}
			holder.imgMore.setBackgroundResource(R.drawable.z_more);
			holder.id.setText("("+deviceList.get(position).getID()+")");
			
			
			//解析 cloudMesFileCache 中的字符串获取设备的报警状态 设置按钮闪烁提醒客户是否是已读报警，如果未读就闪烁，已读就停止闪烁	
			 cloudFile = FileScan.getCloudMesFileFromSD();

			// The row blinks when any alarm file path contains both the device ID and "NO";
			// otherwise bFlag stays true and the icon is hidden. Example: for ID 1234, a path
			// holding 1234 and NO starts the blink, and a path holding 1234 and YES does not.
			boolean bFlag = true ;
			String str = deviceList.get(position).getID() ; 
			for(int i = 0 ; i< cloudFile.size() ;i++){
				if(cloudFile.get(i).getPath().contains(str) ){
					if(cloudFile.get(i).getPath().contains("NO")){
						bFlag = false ;
						holder.imgAlarming.setVisibility(View.VISIBLE);
						holder.imgAlarming.startAnimation(alphaAnimation);	
					} 
				}
			}
			if(bFlag){
					holder.imgAlarming.setVisibility(View.GONE);
					
			}			

            //设置是否布防
			if(deviceList.get(position).getARM().equals("1")){
				holder.imgArm.setBackground(da_armOn);
				holder.btn_setarm.setText("布防");
				holder.btn_setarm.setTextColor(Color.parseColor("#2dbccf"));
			}else{
				holder.imgArm.setBackground(da_armOff);
				holder.btn_setarm.setText("撤防");
				holder.btn_setarm.setTextColor(Color.parseColor("#000000"));
			}
			
            //设置是否是分享过来的
			if(deviceList.get(position).getOWN().equals("0")){
				holder.imgShare.setVisibility(View.VISIBLE);
			}else{
				holder.imgShare.setVisibility(View.GONE);
			}		
			//如果在本地有图片就显示在本地，如果没有就显示默认图片
			File mfile = new File(Environment.getExternalStorageDirectory().getPath()+"/ZView"+"/"+"picture"+"/"+deviceList.get(position).getID().concat(".png"));
			if(mfile.exists()){
				Bitmap bmap = getLoacalBitmap(mfile.getPath());
				 Drawable[] array=new Drawable[2];//图层集合
		         array[0]=new BitmapDrawable(bmap);//底图
		         array[1]=new BitmapDrawable(playBitmap);//目标图
		         LayerDrawable la=new LayerDrawable(array);//建立叠加类
		         la.setLayerInset(0, 0, 0, 0, 0);//底图和目标图之间的间隔
		         la.setLayerInset(1,38,14,38,14);//目标图居中此时使用的是图片像素
				holder.icon.setImageDrawable(la);  //截屏图片
				}else{
					holder.icon.setImageResource(R.drawable.z_cover); //不设置bitmap (用资源库里面的)图片 而设置成 resource 
			}
	
		
			/*第一部分 结束 */
			//以下 设备状态是在线还是离线
			if (deviceList.get(position).getSTATUS().equals("offline")) {
				holder.info.setTextColor(Color.GRAY);
			} else {
				holder.info.setTextColor(Color.BLACK);
			}
			/*第二部分 view点击事件 根据在线显示详情  监听事件 */
			holder.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Online devices open Player with only the row position as the "position"
					// extra. Offline devices get a toast instead.
					if (deviceList.get(position).getSTATUS().equals("online")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(context, Player.class);
						System.out.println("**************");
						System.out.println("position="+position);
						System.out.println("**************");
						intent.putExtra("position",position);
					context.startActivity(intent);   
					} else {
						Toast.makeText(context, "设备不在线",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			/*第二部分 结束 */

			/*第三部分 更多功能 */
			holder.view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "++++++ 更多按钮");
					// requestWindowFeature is called before show, as a Dialog requires.
					PriorityDlg dlg = new PriorityDlg(context,position);
					dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg.show();
				}
			});
			holder.viewArm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "++++++ 布防按钮");
					// An offline device ignores the tap without any message. A failed P2PCheck on
					// the stored session posts MSG_DEVICE_FAILED, and no command is sent.
					if(deviceList.get(position).getSTATUS().equals("offline")){//如果设备不在线，不能布防和撤防
						return ;
					}
					int iRet = JNI.P2PCheck(deviceList.get(position).getSession());
					System.out.println("ret = "+iRet);
			     	if(  iRet != 0){
			     		myhandler.sendMessage(myhandler.obtainMessage(MSG_DEVICE_FAILED));
			     		return ;
			     	}
					
					// The command is sent from a worker thread, and the current ARM value picks
					// it, so each tap toggles the state. A reply containing "0001" counts as
					// success: a sound plays, myhandler is told and ARM is flipped. A null reply
					// posts MSG_ERROR and leaves ARM unchanged.
					new Thread(){

						@Override
						public void run() {
							String strReq="";
							if(deviceList.get(position).getARM().equals("1")){
								strReq="$00041029";//撤防命令
							}else{
								strReq="$00040029";//布防命令
							}
							String strRet="";
							int length = strReq.length();
							int session=deviceList.get(position).getSession();
							strRet = JNI.cmdFromP2P(session, 1, strReq,length);
							if (strRet==null) {
								myhandler.sendMessage(myhandler.obtainMessage(MSG_ERROR));			//网络错误
							} else {
								if(strReq=="$00041029"){			//撤防
									if (strRet.contains("0001")) {
										MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.disarm_ok);
										mp.setLooping(false);
										mp.start();
										myhandler.sendMessage(myhandler.obtainMessage(MSG_SUCCESS_DISARM));	
										deviceList.get(position).setARM("0");
									} else {
										myhandler.sendMessage(myhandler.obtainMessage(MSG_FAIL_DISARM));
									}
								}else{						//布防
									if (strRet.contains("0001")) {
										MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.arm_ok);
										mp.setLooping(false);
										mp.start();
										myhandler.sendMessage(myhandler.obtainMessage(MSG_SUCCESS_ARM));	
										deviceList.get(position).setARM("1");
									} else {
										myhandler.sendMessage(myhandler.obtainMessage(MSG_FAIL_ARM));			
									}
								}
							}
						}
					}.start();	
				}
			});
			
			// Broadcasts stopalarm, then takes each cloudFile entry whose path contains this
			// device's ID, replaces NO with YES in the path and renames the file, so the next
			// redraw stops the blink. FragPictureActivity then opens with the new paths as
			// "picList".
			holder.imgAlarming.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setAction("com.tellazo.action.stopalarm");
					getActivity().sendBroadcast(intent);
					
					
					ArrayList<String> picList = new ArrayList<String>();//为了把所有的报警图片名称存进去
					for(int i=0;i<cloudFile.size();i++){
					if(cloudFile.get(i).getPath().contains(deviceList.get(position).getID())){
						 String fname = cloudFile.get(i).getPath();
						 String newName =fname.replaceAll("NO", "YES");
						 String filerename = Environment.getExternalStorageDirectory().getPath()+"/ZViewMessage";
						File oldfile = new File(fname); 
						File newfile = new File(newName);
						oldfile.renameTo(newfile);   //由于id唯一   所以在出现报警消息闪烁的时候可以把所有相同id的报警信息名称修改为已读状态 
						picList.add(newName) ;
						}
					}
					Log.i(TAG, "&&&&&"+picList.size());
					if(picList.size()>0){
						 for(int k= 0 ;k<picList.size();k++){
								Log.i(TAG, picList.get(k));
								}
					}
						Intent intent2 = new Intent();
						intent2.putStringArrayListExtra("picList", picList);
						intent2.setClass(getActivity(), FragPictureActivity.class);
						
						context.startActivity(intent2);
				}
			});
			
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
					Log.d(TAG, "setOnCreateContextMenuListener");
				}
			});

			return view;
		}

		// Holds one row's child views so getView can rebind a recycled row without looking them up
		// again.
		class ViewHolder {
			public TextView info;
			public TextView id;
			public ImageView icon;
			public ImageView imgArm;
			public TextView btn_setarm;
			public ImageView imgAlarming;
			public ImageView imgShare;
			private View		view;
			private View		vAlarm;
			private View		viewArm;
			private View		vShare;
			private ImageView 	imgMore ;
		}
	}

	// Turns arm-command results into toasts on the thread that created the fragment. The arm and
	// disarm success cases also refresh the current adapter so the toggled ARM value is shown.
	private Handler myhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_ERROR:
				Toast.makeText(FragmentDevice.this.getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
				break;
			case MSG_SUCCESS_ARM:
				if(deviceAdapter != null ){
					deviceAdapter.notifyDataSetChanged();
				}
				Toast.makeText(FragmentDevice.this.getActivity(), "布防成功", Toast.LENGTH_SHORT).show();
				break;
			case MSG_FAIL_ARM:
				Toast.makeText(FragmentDevice.this.getActivity(), "布防失败", Toast.LENGTH_SHORT).show();
				break;
			case MSG_SUCCESS_DISARM:
				if(deviceAdapter != null ){
					deviceAdapter.notifyDataSetChanged();
				}
				Toast.makeText(FragmentDevice.this.getActivity(), "撤防成功", Toast.LENGTH_SHORT).show();
				break;
			case MSG_FAIL_DISARM:
				Toast.makeText(FragmentDevice.this.getActivity(), "撤防失败", Toast.LENGTH_SHORT).show();
				break;
			case MSG_SUCCESS_OPEN:
				Toast.makeText(FragmentDevice.this.getActivity(), "打开成功", Toast.LENGTH_SHORT).show();
				break;
			case MSG_FAIL_OPEN:
				Toast.makeText(FragmentDevice.this.getActivity(), "打开失败", Toast.LENGTH_SHORT).show();
				break;
			case MSG_SUCCESS_CLOSE:
				Toast.makeText(FragmentDevice.this.getActivity(), "关闭成功", Toast.LENGTH_SHORT).show();
				break;
			case MSG_DEVICE_FAILED:
				Toast.makeText(FragmentDevice.this.getActivity(), "设备连接失败！！！", Toast.LENGTH_SHORT).show();
				break;
			case MSG_SUCCESS_GET:
				Toast.makeText(FragmentDevice.this.getActivity(), "获取成功", Toast.LENGTH_SHORT).show();
				break;
			case MSG_FAIL_GET:
				Toast.makeText(FragmentDevice.this.getActivity(), "获取失败", Toast.LENGTH_SHORT).show();
				break;
			case MSG_NO_SWITCH:
				Toast.makeText(FragmentDevice.this.getActivity(), "未搜索到任何开关", Toast.LENGTH_SHORT).show();
				break;
			case MSG_SHOW_SWITCH:
				// Requires builder to have been assigned before MSG_SHOW_SWITCH is posted; the
				// created dialog is kept in the dialog field.
				dialog = builder.create();
				dialog.show();
				break;
			}
		}
	};
}
