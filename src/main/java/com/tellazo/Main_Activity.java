/*
 * Start screen: plays an animation, initialises the native decoder and P2P, then logs in
 * automatically with stored credentials or, lacking them, opens sign-in after 2 s. Login sends an
 * XML request through XmlTcp. The reply is parsed on a worker thread that fills the static Data
 * lists, connects every online device in parallel through MyThread and waits for all of them. The
 * result then goes to myhandler, which opens MessagesActivity or SignInActivity and finishes this
 * activity.
 */
package com.tellazo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.example.tellazo.R;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Main_Activity extends Activity {

	/** 存储策略中的key所表示的数据 */
	public static final String KEY_USER_NAME = "key_user_name";
	/**
	 * Keys read and written through StoreUtil; KEY_USER_ID is saved after a successful login.
	 */
	public static final String KEY_USER_PSW = "key_user_psw";
	public static final String KEY_SERVER = "key_server";
	public static final String KEY_USER_ID = "key_user_id";
	public static final String KEY_VERSIONNAME = "key_versionname";
	public static final String KEY_ISCHECKVERSION = "key_ischeckversion";

	
	private ImageView loginImage = null;
	private ImageView icon;
	private ImageView jianhu;
	private ImageView loveHeart;
	private ImageView address;
	private Animation mAnimation = null;
	private Animation mtranslateAnimation;
	private Animation scale;
	private static final int SHOW_TIME_MIN = 4000;	// 展示时长
	long startTime;
	long loadingTime;

	/** 云端服务器连接 */
	public static final String APK_IP = "203.0.113.10";

	/** P2P服务器连接信息 */
	public static final String SERVER_IP = "203.0.113.10";
	public static final int SERVER_PORT = 8888;

	public static final String UPDATE_IP = "203.0.113.10";
	public static final int UPDATE_PORT = 12345;

	/** P2P通讯密码 */
	public static final String INITSTRING = "YOUR_P2P_INIT_STRING";

	/** 文件保存路径 */
	public static final String TotalDir = "/ZView";
	public static final String CloudMessageDir = "/ZViewMessage";

	/**
	 * Result codes posted to myhandler; FAIL and DISCONNECT both lead to sign-in, and
	 * MSG_CONNECT_P2P_FAIL has no case, so the default branch ignores it.
	 */
	private static final int MSG_CONNECT_SUCCESS = 1;
	private static final int MSG_CONNECT_FAIL = 2;
	private static final int MSG_CONNECT_P2P_FAIL = 3;
	private static final int MSG_DISCONNECT = 4;

	/**
	 * Created on the UI thread, so results posted from worker threads are handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_SUCCESS:
				System.out.println("MSG_CONNECT_SUCCESS");
				Intent mintent = new Intent(Main_Activity.this,
						MessagesActivity.class);
				startActivity(mintent);
				// Finishing after startActivity keeps this screen off the back stack; the fade
				// override follows the transition.
				Main_Activity.this.finish();
				Main_Activity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case MSG_CONNECT_FAIL:
				System.out.println("MSG_CONNECT_FAIL");
				Intent intent = new Intent()
						.setClass(Main_Activity.this, SignInActivity.class);
				startActivity(intent);
				Main_Activity.this.finish();
				Main_Activity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case MSG_DISCONNECT:
				System.out.println("MSG_DISCONNECT");
				Intent nintent = new Intent()
						.setClass(Main_Activity.this, SignInActivity.class);
				startActivity(nintent);
				Main_Activity.this.finish();
				Main_Activity.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			default:
				break;
			}
		}
	};

	/** 登录界面初始化 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		startTime = System.currentTimeMillis();
		System.out.println("************" + getPackageName());
		loginImage = (ImageView) findViewById(R.id.loginImage);
		icon = (ImageView) findViewById(R.id.icon);
		jianhu = (ImageView) findViewById(R.id.jianhu);
		loveHeart = (ImageView) findViewById(R.id.loveheart);
		address = (ImageView) findViewById(R.id.address);
		mAnimation = AnimationUtils.loadAnimation(this, R.anim.transparent);
		mtranslateAnimation = AnimationUtils.loadAnimation(this,
				R.anim.translate);
		scale = AnimationUtils.loadAnimation(this, R.anim.scale);
		loginImage.startAnimation(mAnimation);
		// 把Act加入堆栈
		SysApplication instance = SysApplication.getInstance();
		instance.addActivity(this);
		// Both native initialisations run before login(), which can go on to start P2Pconnect
		// calls.
		JNI.DecodeInit();
		int ret = JNI.P2Pinit(Main_Activity.INITSTRING);
		System.out.println("ret = "+ret);
		login();

	}

	/**
	 * 创建文件夹
	 */

	private void createDir() {
		try {
			// The folder is made only when external storage is mounted; mkdir creates no parent
			// folders.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File totalFile = new File(sdCardDir.getCanonicalPath()
						+ TotalDir);
				totalFile.mkdir();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测存储的登陆账号和密码
	 */
	public void login() {
		// The current Config values act as defaults; auto-login needs both name and password
		// non-empty.
		Config.userName = StoreUtil.getString(Main_Activity.this, KEY_USER_NAME,
				Config.userName);
		Config.passwd = StoreUtil.getString(Main_Activity.this, KEY_USER_PSW,
				Config.passwd);
		if (!Config.userName.equals("") && !Config.passwd.equals("")) {
			Login();
		} else {
			// Without stored credentials the splash Runnable opens sign-in after 2000 ms.
			myhandler.postDelayed(new splash(), 2000);
		}

	}

	/**
	 * 登陆
	 */
	public void Login() {
		User user = new User();
		user.setNAME(Config.userName);
		user.setPASSWD(Config.passwd);
		String loginStr = XmlData.getLoginStr(user);
		// Connects to APK_IP on SERVER_PORT; the reply arrives through myOnReceiveListener.
		XmlTcp xmlTcp = new XmlTcp(loginStr);
		xmlTcp.connect(Main_Activity.APK_IP, Main_Activity.SERVER_PORT,
				myOnReceiveListener);
	}

	XmlTcp.OnTcpListener myOnReceiveListener = new XmlTcp.OnTcpListener() {

		@Override
		public void onReceiveData(XmlTcp xmlTcp, String data) {
			// Parsing and the blocking device connects run off the callback thread; disConnect
			// below runs without waiting for this thread.
			new Thread() {
				@Override
				public void run() {
					XmlData xmlData = new XmlData(data);
					// A missing result or "NO" counts as a failed login.
					if (xmlData.getResult() == null
							|| xmlData.getResult().equals("NO")) {
						myhandler.sendMessage(myhandler
								.obtainMessage(MSG_CONNECT_FAIL));
					} else {
						if (xmlData.getFriends() != null) {
							Data.friendsList = xmlData.getFriends();
							for (int i = 0; i < Data.friendsList.size(); i++) { // 删除状态为-1的好友
								if (Data.friendsList.get(i).getStatus()
										.equals("-1")) {
									// After a removal i is stepped back, so the element shifted
									// into slot i is checked too: statuses [-1, -1, 0] remove both
									// -1 entries and keep the last.
									Data.friendsList.remove(i);
									i--;
								}
							}
						}
						if (xmlData.getShareList() != null) {
							Data.shareList = xmlData.getShareList();
						}
						if (xmlData.getUser() != null) {
							Data.user = xmlData.getUser();
							StoreUtil.saveString(Main_Activity.this
									.getApplicationContext(), KEY_USER_ID,
									xmlData.getUser().getID());
							if (xmlData.getDeviceList() != null) {
								Data.deviceList = xmlData.getDeviceList();
								// One thread per online device; all are joined before success is
								// posted, so each session is set before MessagesActivity opens.
								ArrayList<MyThread> threadList = new ArrayList<MyThread>();
								for (int i = 0; i < Data.deviceList.size(); i++) {
									if (Data.deviceList.get(i).getSTATUS()
											.equals("online")) {
										MyThread thread = new MyThread();
										thread.position = i;
										thread.start();
										threadList.add(thread);
									} else {
										// Devices not reported as "online" get session -1 and
										// status "offline" without a connect attempt.
										Data.deviceList.get(i).setSession(-1);
										Data.deviceList.get(i).setSTATUS(
												"offline");
									}
								}
								for (int i = 0; i < threadList.size(); i++) {
									try {
										threadList.get(i).join();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							} else { // 无设备列表时断开所有连接并清空
								// With no device list in the reply, the sessions of the devices
								// already in Data.deviceList are closed and the list is emptied.
								for (int i = 0; i < Data.deviceList.size(); i++) {
									JNI.P2PDisconnect(Data.deviceList
											.get(i).getSession());
								}
								Data.deviceList.clear();
							}
							myhandler.sendMessage(myhandler
									.obtainMessage(MSG_CONNECT_SUCCESS));
						} else {
							// A positive result without user data is still treated as a failed
							// login.
							myhandler.sendMessage(myhandler
									.obtainMessage(MSG_CONNECT_FAIL));
						}
					}
				}
			}.start();
			xmlTcp.disConnect();
		}

		@Override
		public void onDisConnect(XmlTcp xmlTcp) {
			// A server-side disconnect returns the user to sign-in.
			myhandler.sendMessage(myhandler.obtainMessage(MSG_DISCONNECT));
		}

		@Override
		public void onConnectSuccess(XmlTcp xmlTcp) {

		}

		@Override
		public void onConnectFail(XmlTcp xmlTcp) {
			myhandler.sendMessage(myhandler.obtainMessage(MSG_CONNECT_FAIL));
		}
	};

	class MyThread extends Thread {

		/**
		 * Index into Data.deviceList; each thread writes only its own entry.
		 */
		private int position;

		@Override
		public void run() {
			int session = JNI.P2Pconnect(Data.deviceList.get(position).getDID());
			// A result of 0 or more is kept as the session; a negative result marks the device
			// offline with session -1.
			if (session >= 0) {
				Data.deviceList.get(position).setSession(session);
			} else {
				Data.deviceList.get(position).setSession(-1);
				Data.deviceList.get(position).setSTATUS("offline");
			}
		}
	};

	/**
	 * Posted by login() when no credentials are stored; it opens sign-in and finishes this
	 * activity with a fade.
	 */
	class splash implements Runnable {
		public void run() {
			// 跳转界面
			Intent nintent = new Intent()
					.setClass(Main_Activity.this, SignInActivity.class);
			startActivity(nintent);
			Main_Activity.this.finish();
			Main_Activity.this.overridePendingTransition(
					android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
