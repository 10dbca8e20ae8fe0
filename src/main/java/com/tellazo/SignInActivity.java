/*
 * Drives the sign-in screen: it prefills the account fields from StoreUtil, checks them, copies
 * them into Config and StoreUtil, then sends an XML login request through XmlTcp. Replies reach
 * mOnReceiveListener, which fills the shared Data lists, opens a P2P session for each online
 * device on parallel MyThread workers and joins them, then posts a message code to handler so the
 * dialog, tips and navigation change there. At creation it may also fetch a version XML over HTTP
 * on a worker thread and hand the text to handler as code 10 for parsing and an update prompt.
 * Pressing Back twice within two seconds closes every device session and exits the app.
 */
package com.tellazo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.util.Constant;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.TipsToast;
import com.tellazo.util.UpdateService;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SignInActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "SignIn";

	/**
	 * 用户名
	 */
	private String username;

	/**
	 * 密码
	 */
	private String password;

	/**
	 * 提示：按两次退出程序
	 */
	private String tips_clickToExit;

	/**
	 * 提示：用户信息输入不完整
	 */
	private String tips_notEmpty;

	/**
	 * 提示：正在登录
	 */
	private String tips_isLogining;

	/**
	 * 提示：登录成功
	 */
	private String tips_loginOK;

	/**
	 * 提示：登录失败
	 */
	private String tips_loginError;

	/**
	 * 提示：非法数据
	 */
	private String tips_illegalData;

	/**
	 * 提示：返回
	 */
	private String tips_back;

	/**
	 * 提示：登录超时
	 */
	private String tips_timeout;

	/**
	 * 提示：网络连接失败
	 */
	private String tips_networkConnectError;

	/**
	 * 登陆按钮
	 */
	private Button btn_login;

	/**
	 * 输入：用户名
	 */
	private EditText mUsername;

	/**
	 * 输入：密码
	 */
	private EditText mPassword;

	/**
	 * 忘记密码
	 */
	private TextView txv_forget_pwd;

	/**
	 * 注册
	 */
	private TextView txv_register;

	/**
	 * 加载框
	 */
	private LoadingDialog dialog;

	/**
	 * tips
	 */
	private static TipsToast tipsToast;

	/**
	 * Message codes posted from the socket callbacks to handler; handler also takes an unnamed
	 * code 10 that carries the version text.
	 */
	private static final int MSG_CONNECT_SUCCESS = 1;
	private static final int MSG_CONNECT_FAIL = 2;
	private static final int MSG_LOGIN_FAIL = 3;
	private static final int MSG_DISCONNECT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);

		initView();
		setListenner();
		
		// The version check runs unless the stored flag "key_ischeckversion" holds something other
		// than "1"; a missing key defaults to "1", so a fresh install checks.
		if(StoreUtil.getString(getApplicationContext(), "key_ischeckversion", "1").equals("1")){
			getVersion();
		}
		
		// Registers this activity with the SysApplication singleton, whose exit() is called by the
		// double-Back exit below.
		SysApplication.getInstance().addActivity(this);
	}

	private void initView()
	{
		btn_login = (Button) findViewById(R.id.login_btn_login);
		mUsername = (EditText) findViewById(R.id.login_edit_user);
		mPassword = (EditText) findViewById(R.id.login_edit_password);
		txv_forget_pwd = (TextView) findViewById(R.id.login_txv_forget_password);
		txv_register = (TextView) findViewById(R.id.login_txv_register);

		tips_clickToExit = getString(R.string.tips_clickToExit);
		tips_notEmpty = getString(R.string.login_tips_notEmpty);
		tips_isLogining = getString(R.string.login_tips_isLogining);
		tips_loginOK = getString(R.string.login_tips_loginOK);
		tips_loginError = getString(R.string.login_tips_loginError);
		tips_networkConnectError = getString(R.string.tips_networkConnectError);
		tips_illegalData = getString(R.string.login_tips_illegalData);
		tips_back = getString(R.string.label_back);
		tips_timeout = getString(R.string.tips_connectTimeout);

		// Fields are filled from the last saved credentials, or empty strings when none were
		// saved, which login() then rejects.
		mUsername.setText(StoreUtil.getString(getApplicationContext(), "key_user_name", ""));
		mPassword.setText(StoreUtil.getString(getApplicationContext(), "key_user_psw", ""));
	}

	private void setListenner()
	{
		btn_login.setOnClickListener(this);
		txv_forget_pwd.setOnClickListener(this);
		txv_register.setOnClickListener(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i(TAG, "=====onStart()");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.i(TAG, "=====onStop()");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "=====onDestroy()");
	}

	/**
	 * 再按一次退出
	 */
	private long mExitTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		//退出
		Log.i(TAG, "=====onKeyDown");
		boolean ret = false;
		// Only a Back key-down is consumed, and returning true keeps the activity from finishing
		// on Back; every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			ret = true;
			// 判断2次点击事件时间
			if ((System.currentTimeMillis() - mExitTime) <= 2000)
			{
				// Example: presses at 10000 and 11500 ms are 1500 ms apart, within 2000, so every
				// device with a positive session is disconnected before the P2P and decoder
				// teardown and the app exit; sessions of 0 or -1 are skipped.
				for(int i=0 ;i <Data.deviceList.size(); i++){
					if(Data.deviceList.get(i).getSession() > 0){
						JNI.P2PDisconnect(Data.deviceList.get(i).getSession());
					}
				}
				JNI.P2PDeinit();
				JNI.DecodeRelease();
				Log.i(TAG, "=====exit");
				SysApplication.getInstance().exit();
				SysApplication.getInstance().onLowMemory();
			}
			else
			{
				Toast.makeText(getApplicationContext(), tips_clickToExit, Toast.LENGTH_SHORT).show();
				// Starts the two-second window that the next press is measured against.
				mExitTime = System.currentTimeMillis();
			}
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v)
	{
		// Register is started for a result with request code 1, which onActivityResult uses to
		// sign in at once with the returned account; the password screen returns nothing.
		switch (v.getId())
		{
		case R.id.login_btn_login:// 登陆
			login();
			break;

		case R.id.login_txv_forget_password:// 忘记密码
		{
			Intent intent = new Intent(SignInActivity.this, GetBackPassword.class);
			startActivity(intent);
		}
			break;

		case R.id.login_txv_register:// 立即注册申请
		{
			Intent intent = new Intent(SignInActivity.this, Register.class);
			startActivityForResult(intent, 1);
		}
			break;

		default:
			break;
		}
	}
	
	/**
	 * If either field is empty only a warning tip appears; otherwise it shows the loading dialog,
	 * copies both values into Config, saves them under the keys initView() reads, and calls
	 * Login() to start the network request.
	 */
	public void login(){
		Log.i(TAG, "--> login()");

		username = mUsername.getText().toString();
		password = mPassword.getText().toString();

		//判断输入
		if (!("".equals(username)) && !("".equals(password)))
		{
			//调用登陆实现逻辑
			dialog = new LoadingDialog(SignInActivity.this, tips_isLogining);
			dialog.show();
			// Any key on the dialog dismisses it and re-enables the button; a reply that arrives
			// afterwards finds the dialog hidden and only disconnects.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					dialog.dismiss();
					Log.i(TAG, "xmlTcp.disConnect()==================");
					btn_login.setEnabled(true);
					return true;
				}
			});
			
			System.out.println("************"+Config.userName);
			
			// Login() builds the request from Config, not from the fields, so these assignments
			// must come before it.
			Config.userName = mUsername.getText().toString();
			Config.passwd = mPassword.getText().toString();
			
			System.out.println("**&&&&&**"+Config.userName);
		
			StoreUtil.saveString(getApplicationContext(), "key_user_name", Config.userName);
			StoreUtil.saveString(getApplicationContext(), "key_user_psw", Config.passwd);
			
			Login();
		}
		else
		{
			showTips(R.drawable.tips_warning, tips_notEmpty);
		}
	}
	
	/**
	 * 判断网络是否可用
	 * 
	 * @param context
	 *            上下文
	 * @return 返回true为可用，返回false为不可用
	 */
	public boolean isNetworkConnected(Context context)
	{
		// Returns false for a null context or when there is no active network; otherwise reports
		// whether the active network is available.
		if (context != null)
		{
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null)
			{
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	public void Login(){
		// Builds a User with only name and password, turns it into the login XML with XmlData and
		// connects XmlTcp to the login server on port 8888; the outcome arrives only through
		// mOnReceiveListener.
		User user = new User();
		user.setNAME(Config.userName);
		user.setPASSWD(Config.passwd);
		String loginStr = XmlData.getLoginStr(user);
		XmlTcp xmlTcp = new XmlTcp(loginStr);
		xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener);
	}

	/**
	 * UI outcomes of the login socket are posted to handler as message codes rather than done in
	 * these callbacks.
	 */
	XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener()
	{

		@Override
		public void onReceiveData(final XmlTcp tcp, String str)
		{
			// A login cancelled with its dialog takes no reply.
			if (!dialog.isShowing())
			{
				tcp.disConnect();
				return;
			}
			XmlData data = new XmlData(str);
			Log.i(TAG, "onReceive111===================================================" + str);
			// A reply is accepted when its result string is present and contains no "NO"; a null
			// result or one containing "NO" posts MSG_LOGIN_FAIL.
			if (data.getResult() != null && !data.getResult().contains("NO"))
			{
				if (data.getFriends() != null)
				{
					Data.friendsList = data.getFriends();
					// Friends with status "-1" are dropped; the index steps back after each
					// removal so the element shifted into that slot is checked too, e.g. statuses
					// "-1", "-1", "0" leave only "0".
					for(int fi=0;fi<Data.friendsList.size();fi++){
						if(Data.friendsList.get(fi).getStatus().equals("-1")){
							Data.friendsList.remove(fi);
							fi--;
						}
					}
				}
				if (data.getShareList() != null)
				{
					Data.shareList = data.getShareList();
				}
				if (data.getUser() != null)
				{
					Data.user = data.getUser();
					// The user ID is saved under "key_user_id"; a reply without a user posts
					// MSG_LOGIN_FAIL even when the result was accepted.
					StoreUtil.saveString(getApplicationContext(), "key_user_id", data.getUser().getID());
					if(data.getDeviceList() != null){
						Data.deviceList = data.getDeviceList();
						// Each online device gets its own MyThread, and the joins below block this
						// callback until all have finished, so MSG_CONNECT_SUCCESS is sent only
						// after every device has a session or an offline mark; devices not online
						// get session -1 and "offline" directly.
						ArrayList<MyThread> threadList = new ArrayList<MyThread>();
						for(int i = 0; i < Data.deviceList.size(); i++ ){
							if(Data.deviceList.get(i).getSTATUS().equals("online")){
								MyThread task = new MyThread();
								task.position = i;
								task.start();
								threadList.add(task);
							}else{
								Data.deviceList.get(i).setSession(-1);
								Data.deviceList.get(i).setSTATUS("offline");
							}
						}
						for(int i = 0 ; i < threadList.size(); i++){
							try {
								threadList.get(i).join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}else{
						// When the reply has no device list, sessions in the previous list are
						// disconnected and that list is emptied.
						for(int i = 0; i < Data.deviceList.size(); i ++){
							JNI.P2PDisconnect(Data.deviceList.get(i).getSession());
						}
						Data.deviceList.clear();
					}
					// The socket is closed only after success is posted; the failure paths do not
					// disconnect here.
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
					tcp.disConnect();
				}
				else
				{
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
				}
			}
			else
			{
				handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
			}

		}

		@Override
		public void onDisConnect(XmlTcp tcp)
		{
			// The handler then shows the network error tip, closes the dialog and re-enables the
			// login button.
			handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));

		}

		// Nothing is done on connect; the login string was already given to XmlTcp when it was
		// built.
		@Override
		public void onConnectSuccess(XmlTcp tcp)
		{

		}

		@Override
		public void onConnectFail(XmlTcp tcp)
		{
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));

		}

	};
	
	/**
	 * Created as a field while the activity is built, it is bound to the main thread's looper, so
	 * every branch here changes the views on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case MSG_CONNECT_SUCCESS:
			{
				System.out.println("MSG_CONNECT_SUCCESS");
				// On success this screen finishes after starting MessagesActivity, so Back from
				// there does not return here.
				dialog.dismiss();
				showTips(R.drawable.tips_smile, tips_loginOK);
				Intent intent = new Intent(SignInActivity.this, MessagesActivity.class);
				SignInActivity.this.startActivity(intent);
				finish();
				break;
			}
			case MSG_CONNECT_FAIL:
			{
				System.out.println("MSG_CONNECT_FAIL");
				dialog.dismiss();
				btn_login.setEnabled(true);
				// A failed connection is reported with the timeout text, while a rejected or
				// incomplete reply below uses the illegal-data text.
				new AlertDialog.Builder(SignInActivity.this).setMessage(tips_timeout)
						.setPositiveButton(tips_back, null).show();
				break;
			}
			case MSG_LOGIN_FAIL:
			{
				System.out.println("MSG_LOGIN_FAIL");
				dialog.dismiss();
				btn_login.setEnabled(true);
				new AlertDialog.Builder(SignInActivity.this).setMessage(tips_illegalData)
						.setPositiveButton(tips_back, null).show();
				break;
			}
			case MSG_DISCONNECT:
			{
				showTips(R.drawable.tips_warning, tips_networkConnectError);
				System.out.println("MSG_DISCONNECT");
				dialog.dismiss();
				btn_login.setEnabled(true);
				break;
			}
			// Code 10 carries the raw version XML from getStringByUrl(); it is parsed here and
			// checkVersion() compares the result with the installed version code.
			case 10:
				Constant.serverVersion = parseVersion((String) msg.obj);
				checkVersion();
				break;
			default:
				break;

			}

		}

	};

	/**
	 * 显示提示
	 * 
	 * @param iconResId
	 *            图标资源ID
	 * @param tips
	 *            提示
	 */
	private void showTips(int iconResId, String tips)
	{
		// One static TipsToast is reused across calls and created on first use from the
		// application's base context; before API 14 the showing toast is cancelled first, and icon
		// and text are set on every call because the first toast carries only the first tip.
		if (null != tipsToast)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				tipsToast.cancel();
			}
		}
		else
		{
			tipsToast = TipsToast.makeText_2((getApplication().getBaseContext()), tips, Toast.LENGTH_SHORT);
		}

		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null)
		{
			// Only request code 1 with RESULT_OK and extras is handled; with both values present
			// the fields are filled, the button disabled and login() runs at once.
			switch (requestCode)
			{
			case 1:
			{
				if (resultCode == RESULT_OK)
				{
					String un = data.getStringExtra("username");
					String pw = data.getStringExtra("password");
					// The literal text "null" is rejected like null or an empty string, so a
					// username of "null" leaves the form untouched.
					if (!(un == null || "".equals(un) || "null".equals(un)) && !(pw == null || "".equals(pw) || "null".equals(pw)))
					{
						mUsername.setText(un);
						mPassword.setText(pw);
						btn_login.setEnabled(false);
						login();
					}
				}
			}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * 获取服务器上的version.xml
	 */
	private void getVersion(){
		try {
			// Stores the installed version code for checkVersion(); if the package lookup throws,
			// the download is skipped.
			Constant.localVersion =  this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			getStringByUrl(Constant.downUrlVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取服务器版本
	 * @param httpUrl
	 */
    private void getStringByUrl(final String httpUrl){
    	// The fetch runs on its own thread with a 5000 ms connect timeout; only an HTTP 200 posts
    	// code 10, each line is rejoined with "\n", and any failure is only logged, so no update
    	// prompt appears.
    	new Thread(new Runnable() {
    		
			@Override
			public void run() {
                URL url;
				try {
					url = new URL(httpUrl);
	                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	                conn.setRequestMethod("GET");
	                conn.setConnectTimeout(5000);
	                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                    InputStream is = conn.getInputStream();
	                    StringBuilder sb = new StringBuilder();
	                    if (is != null) {   
	                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	                        String s = "";   
	                        try {
								while ((s = reader.readLine()) != null) {
								    sb.append(s + "\n");
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally{
								try {
									is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
	                    }
	                    // A 200 response without a body stream still posts, with empty text.
	                    Message msg = handler.obtainMessage();
	                    msg.what = 10;
	                    msg.obj = sb.toString();
	                    handler.sendMessage(msg);
	                }
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
    	
    }
    
    /**
     * Walks every start tag: a "version" element's text becomes the int result, e.g.
     * <version>12</version> gives 12, and "versionname" text is saved under "key_versionname";
     * with no version tag or a parse failure it returns 0, below any positive installed code.
     */
    public int parseVersion(String xml){
    	
    	int serverVersion = 0;
    	XmlPullParser xmlPullParser = Xml.newPullParser();
    	try {
			xmlPullParser.setInput(new StringReader(xml));
			int eventType = xmlPullParser.getEventType();
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
          
	            switch (eventType) {
	            case XmlPullParser.START_TAG:// 开始元素事件
	                String name = xmlPullParser.getName();
	                Log.d("", "====XmlPullParser.START_TAG===" + " tagName: "+name);
	                if (name.equals("version")) {
	                	serverVersion = Integer.parseInt(xmlPullParser.nextText());
	                }
	                if (name.equals("versionname")) {
	                	String versionname = xmlPullParser.nextText();
	                	StoreUtil.saveString(getApplicationContext(), "key_versionname", versionname);
	                }
	                
	                break;
                
	            }
	            
	            // nextText() leaves the parser on the end tag, so this next() moves on past the
	            // element.
	            eventType = xmlPullParser.next();
    		}
	        
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
    	return serverVersion;
    }
    
    public void checkVersion(){
    	
    	// Example: installed code 5 and server code 6 show the prompt, while equal codes show
    	// nothing; Update starts UpdateService with the app name and Constant.downUrl, and Cancel
    	// only closes the dialog.
    	if(Constant.localVersion < Constant.serverVersion){
    		
    		AlertDialog.Builder alert = new AlertDialog.Builder(SignInActivity.this);
    		alert.setMessage("发现新版本,为了您的正常使用，请立即更新.")
    			 .setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(SignInActivity.this, UpdateService.class);
				          intent.putExtra("Key_App_Name", "ZView");
				          intent.putExtra("Key_Down_Url", Constant.downUrl);
				          startService(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
    		alert.create().show();
    	}
    }
    
  	// 为在线设备建立P2P会话，失败则标记为离线
  	 class MyThread extends Thread{
  		/**
  		 * Indexes Data.deviceList and is set before start(); the workers read that list while
  		 * onReceiveData waits in its joins.
  		 */
  		private int position;
  		@Override
  		public void run(){  			
  			int session = JNI.P2Pconnect(Data.deviceList.get(position).getDID());
  			// A session of 0 or more counts as connected; a negative result sets session -1 and
  			// "offline", the same state given to devices that were already offline.
  			if(session >= 0){
  				Data.deviceList.get(position).setSession(session);
  			}else{
  				Data.deviceList.get(position).setSession(-1);
  				Data.deviceList.get(position).setSTATUS("offline");
  			}
  		}
  	}

}
