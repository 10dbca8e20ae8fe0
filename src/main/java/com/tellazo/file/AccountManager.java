/*
 * Shows the signed-in account screen: the user name and id from Config, plus address, phone and
 * Jianhu fields fetched from a TCP server when the screen opens. onCreate binds the views, shows a
 * blocking loading dialog and calls getUserInfo. The XmlTcp listener checks the reply, stores it
 * in strInfo and posts a code to handler, which fills the text views and dismisses the dialog. The
 * update row reads the installed version and then fetches an XML version file on a worker thread.
 * parseVersion sets Constant.serverVersion, and handler compares it with Constant.localVersion to
 * offer an UpdateService download. The other rows open edit dialogs, the password screen or
 * sign-in.
 */
package com.tellazo.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Config;
import com.tellazo.GetBackPassword;
import com.tellazo.SignInActivity;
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccountManager extends Activity implements android.view.View.OnClickListener{
	private View vBack;
	private View vUpdate;
	private View vAdress,vJianhuPhone,vJianhuName,vAlterPassword,vLoginOff,vPhone;
	private TextView mTxvAdress,mTxvJianhuPhone,mTxvJianhuName;
	private TextView mTxvPhone;
	private TextView mTxvUser,mTxvID;
	/**
	 * userInfoDialog is shown in onCreate and dismissed by every handler branch of the user-info
	 * request, whether it succeeded or failed.
	 */
	private LoadingDialog userInfoDialog,saveDialog;
	private String strAdress,strJianhuName,strJianhuPhone,strPhone;
	/**
	 * Written by the receive callback before MSG_GET_OK is posted and read by handler when that
	 * message arrives.
	 */
	private String strInfo;
	/**
	 * Loading dialog for the version check; it is recreated on each click of the update row and
	 * dismissed by both version messages.
	 */
	private LoadingDialog loadingDialog;
	private AlertDialog alertDialog;
	/**
	 * versionName of the installed package. It is set before the server fetch starts and shown in
	 * both version dialogs.
	 */
	private String strVersion;
	/**
	 * Codes 1 to 3 come from the user-info request and 7 to 8 from the version check.
	 */
	private static final int MSG_GET_OK = 1;
	private static final int MSG_GET_ERROR = 2;
	private static final int MSG_DISCONNECT = 3;
	private static final int MSG_DISCONNECT2 = 4;
	private static final int MSG_CONNECT_SUCCESS = 5;
	private static final int MSG_CONNECT_FAIL = 6;
	private static final int MSG_GETVERSION_OK = 7;
	private static final int MSG_GETVERSION_ERROR = 8;
	/**
	 * Static, so a single toast is shared by all calls to showTips. It is created lazily on first
	 * use.
	 */
	private static TipsToast tipsToast;
	private String TAG = "AccountManager";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_manager);
		Log.i(TAG, "=====onCreate()");
		// Views must be bound and listeners set before the request starts, because handler writes
		// to these text views.
		initUI();
		setListener();
		// The dialog is shown before the request goes out, so any reply or failure always finds a
		// dialog to dismiss.
		userInfoDialog = new LoadingDialog(this, "正在获取用户信息");
		userInfoDialog.show();
		// Any key event, including back, dismisses the dialog. Returning false lets the key be
		// handled as usual, and the request keeps running.
		userInfoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				userInfoDialog.dismiss();
				return false;
			}
		});
		
		getUserInfo();
	}
	
	private void initUI() {
		vBack = findViewById(R.id.account_manager_reback);
		
		mTxvUser = (TextView) findViewById(R.id.account_account);
		mTxvID = (TextView) findViewById(R.id.account_id);
		mTxvPhone = (TextView) findViewById(R.id.account_phone);
		mTxvAdress = (TextView) findViewById(R.id.account_address);
		mTxvJianhuName = (TextView) findViewById(R.id.account_jianhu_name);
		mTxvJianhuPhone = (TextView) findViewById(R.id.account_jianhu_phone);
		
		vPhone = findViewById(R.id.account_linear3);
		vAdress = findViewById(R.id.account_linear4);
		vJianhuName = findViewById(R.id.account_linear5);
		vJianhuPhone = findViewById(R.id.account_linear6);
		vAlterPassword = findViewById(R.id.account_linear7);
		vLoginOff = findViewById(R.id.account_linear8);
		vUpdate = findViewById(R.id.account_linear9);
		
		// Name and id come straight from Config. The other fields keep their layout text until
		// MSG_GET_OK, and vPhone gets no click listener.
		mTxvUser.setText(Config.userName);
		mTxvID.setText(Config.userid);
	    
	}

	private void setListener() {
		vBack.setOnClickListener(this);
		vAdress.setOnClickListener(this);
		vJianhuName.setOnClickListener(this);
		vJianhuPhone.setOnClickListener(this);
		vAlterPassword.setOnClickListener(this);
		vLoginOff.setOnClickListener(this);
		vUpdate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Each case matches a view registered in setListener.
		switch (v.getId()) {
		case R.id.account_manager_reback:
			finish();
			break;
		case R.id.account_linear4:
			// The edit dialog reports the new value through refreshPriorityUI. A null or empty
			// value leaves the shown text unchanged.
			DialogUserAddress dialogUserAddress = new DialogUserAddress(AccountManager.this,
					R.style.dialog,new DialogUserAddress.PriorityListener() {

				@Override
				public void refreshPriorityUI(String sumAddress) {
					if (sumAddress != null && !sumAddress.equals("")) {
						mTxvAdress.setText(sumAddress);
					}
				}
			});
			// Not cancelable, so back and outside touches do not close it. The no-title feature is
			// requested before show, because window features must be set before the dialog's
			// content is installed.
			dialogUserAddress.setCancelable(false);
			dialogUserAddress
			.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogUserAddress.show();
			break;
		case R.id.account_linear5:
			DialogUserChildName dialogUserChildName = new DialogUserChildName(AccountManager.this,
					R.style.dialog,new DialogUserChildName.PriorityListener() {

				@Override
				public void refreshPriorityUI(String sumChildName) {
					if (sumChildName != null && !sumChildName.equals("")) {
						mTxvJianhuName.setText(sumChildName);
					}
				}
			});
			dialogUserChildName.setCancelable(false);
			dialogUserChildName
			.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogUserChildName.show();
			break;
		case R.id.account_linear6:
			DialogUserChildPhone dialogUserChildPhone = new DialogUserChildPhone(AccountManager.this,
					R.style.dialog,new DialogUserChildPhone.PriorityListener() {

				@Override
				public void refreshPriorityUI(String sumChildPhone) {
					if (sumChildPhone != null && !sumChildPhone.equals("")) {
						mTxvJianhuPhone.setText(sumChildPhone);
					}
				}
			});
			dialogUserChildPhone.setCancelable(false);
			dialogUserChildPhone
			.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogUserChildPhone.show();
			break;
		case R.id.account_linear9:
			loadingDialog = new LoadingDialog(AccountManager.this, "正在获取版本信息...");
			loadingDialog.show();
			loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					loadingDialog.dismiss();
					return false;
				}
			});
			// Returns at once. The result arrives later as MSG_GETVERSION_OK or
			// MSG_GETVERSION_ERROR.
			getVersionInfo();
			break;
		case R.id.account_linear7:
			Intent intent = new Intent();
			intent.setClass(AccountManager.this, GetBackPassword.class);
			startActivity(intent);
			break;
		case R.id.account_linear8:
			Intent intent2 = new Intent();
			intent2.setClass(AccountManager.this, SignInActivity.class);
			// NEW_TASK with CLEAR_TASK removes every activity in the task, so back from the
			// sign-in screen cannot return here.
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent2);
			break;
		}
	}

	/**
	 * 获取用户家庭信息
	 */
	private void getUserInfo() {
		String strRequest ;
		// The request is built from Config.userid, and the reply is handled by mOnReceiveListener.
		strRequest=XmlData.getGetUserInfoStr(Config.userid);
		Log.i(TAG, "strRequest1="+strRequest);
		
		XmlTcp xmlTcp = new XmlTcp(strRequest);
		xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener);
	}


	/**
	 * Every outcome ends as a message to handler rather than a direct view update, so UI work runs
	 * on the thread that created handler.
	 */
	private XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {

		@Override
		public void onReceiveData(XmlTcp tcp, String msg) {
			Log.i(TAG, "onReceive="+msg);
			if ((msg != null) && !(msg.equals(""))) {
				XmlData data = new XmlData(msg);
				// A reply counts only when its result field is OK. The Jianhu info string is then
				// kept in strInfo for handler to split.
				if ((data != null) && data.getResult().equals("OK")) {
					strInfo = data.getJianhuInfo();
					handler.sendMessage(handler.obtainMessage(MSG_GET_OK));  
					Log.i(TAG, "strInfo="+data.getJianhuInfo());
				}else{
					handler.sendMessage(handler.obtainMessage(MSG_GET_ERROR)); 
				}
			}else {
				handler.sendMessage(handler.obtainMessage(MSG_GET_ERROR)); 
			}
			// disConnect runs after every reply, whether it succeeded or not.
			tcp.disConnect();
		}

		@Override
		public void onConnectSuccess(XmlTcp tcp) {
		}

		@Override
		public void onConnectFail(XmlTcp tcp) {
			// A failed connection is reported the same way as a bad reply.
			handler.sendMessage(handler.obtainMessage(MSG_GET_ERROR)); 
		}

		@Override
		public void onDisConnect(XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_GET_OK:
				if (strInfo != null) {
					// A split limit of 4 yields at most four parts, and the last part keeps any
					// further slashes. For example, a/b/c/d/e gives a, b, c and d/e. The parts are
					// read in order as address, phone, Jianhu name and Jianhu phone.
					String[] arr = strInfo.split("/", 4);
					for (int i = 0; i < arr.length; i++) {
						Log.i(TAG, "arr[i]" + arr[i]);
					}
					mTxvAdress.setText(arr[0]);
					mTxvPhone.setText(arr[1]);
					mTxvJianhuName.setText(arr[2]);
					mTxvJianhuPhone.setText(arr[3]);
				}
				// Dismissed even when strInfo is null.
				userInfoDialog.dismiss();
				break;
			case MSG_GET_ERROR:
				userInfoDialog.dismiss();
				showTips(R.drawable.tips_error, "获取用户信息失败");
				break;
			case MSG_DISCONNECT:
				userInfoDialog.dismiss();
				showTips(R.drawable.tips_error, "连接服务器失败!");
				break;
			case MSG_DISCONNECT2:
				saveDialog.dismiss();
				showTips(R.drawable.tips_error, "连接服务器失败!");
				break;
			case MSG_CONNECT_SUCCESS:
				saveDialog.dismiss();
				showTips(R.drawable.tips_smile, "保存成功!");
				break;
			case MSG_CONNECT_FAIL:
				saveDialog.dismiss();
				showTips(R.drawable.tips_error, "保存失败!");
				break;
				
			case MSG_GETVERSION_OK:
				loadingDialog.dismiss();
				// Both values are integer version codes: localVersion comes from the installed
				// package and serverVersion from parseVersion. parseVersion returns 0 when no
				// version tag is found, so a file without one always lands in the up-to-date
				// branch.
				if (Constant.localVersion < Constant.serverVersion) {
					AlertDialog.Builder alert = new AlertDialog.Builder(AccountManager.this);
					alert.setTitle("版本信息")
					.setMessage("当前版本: " + strVersion + "， 发现新版本,是否更新？")
					.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											AccountManager.this,
											UpdateService.class);
									intent.putExtra("Key_App_Name",
											"ZView");
									intent.putExtra("Key_Down_Url",
											Constant.downUrl);
									// UpdateService is started with the app name and
									// Constant.downUrl as extras.
									startService(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alert.create().show();
					
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(AccountManager.this);
					builder.setTitle("版本信息")
							.setMessage("当前已是最新版本: " + strVersion)
							.setPositiveButton("返回",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {

										}
									});
					alertDialog = builder.create();
					alertDialog.show();
				}
				break;
			case MSG_GETVERSION_ERROR:
				loadingDialog.dismiss();
				AlertDialog.Builder builder2 = new AlertDialog.Builder(AccountManager.this);
				builder2.setMessage("获取版本信息失败!")
						.setPositiveButton("返回",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
				alertDialog = builder2.create();
				alertDialog.show();
				break;
			default:
				break;
			}
		}
	};
	


	/**
	 * 获取版本信息
	 */
	private void getVersionInfo() {
		// The order matters: strVersion is set synchronously before getVersionFromServer starts
		// its thread, so it is ready when handler builds either dialog.
		getCurrentVersion();
		getVersionFromServer();
	}
	
	/**
	 * 获取当前版本
	 */
	private void getCurrentVersion() {
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			strVersion = packInfo.versionName;
			// A null or empty versionName becomes an empty string, so the dialog text never shows
			// null.
			if (strVersion == null || strVersion.length() <= 0) {
				strVersion = "";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取服务器版本
	 */
	private void getVersionFromServer() {
		try {
			// The integer versionCode is stored before the fetch starts, so it is ready when
			// handler compares it on MSG_GETVERSION_OK.
			Constant.localVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			getStringByUrl(Constant.downUrlVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void getStringByUrl(final String httpUrl) {
		// Runs on a new thread because Android rejects network I/O on the main thread. Results
		// reach the UI only through handler messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(httpUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					urlConnection.setRequestMethod("GET");
					// The connect attempt times out after 5000 ms. No read timeout is set.
					urlConnection.setConnectTimeout(5000);
					// Any status other than HTTP 200 is reported as a version error.
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = urlConnection
								.getInputStream();
						BufferedReader bufferedReader = null;
						StringBuilder result = new StringBuilder();
						String line = null;
						if (inputStream != null) {
							bufferedReader = new BufferedReader(
									new InputStreamReader(inputStream));
							try {
								while ((line = bufferedReader.readLine()) != null) {
									// Lines are rejoined with newline characters so the XML text
									// reaches parseVersion whole.
									result.append(line + "\n");
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						// serverVersion is written before the OK message is sent, so handler reads
						// the new value.
						Constant.serverVersion = parseVersion(result.toString());
						handler.sendMessage(handler
								.obtainMessage(MSG_GETVERSION_OK));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_GETVERSION_ERROR));
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(MSG_GETVERSION_ERROR));
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(MSG_GETVERSION_ERROR));
				} 
			}
		}).start();

	}
	
	/**
	 * 解析服务器版本信息，返回版本号并保存版本名
	 */
	public int parseVersion(String str) {
		// Stays 0 unless a version tag is found. Parser and I/O errors are logged and also leave
		// it at 0.
		int serVersion = 0;

		// PullParser的得到
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(str));
			int eventType = parser.getEventType();
			// Walks the pull events until the end of the document and looks only at start tags.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					Log.d("", "====XmlPullParser.START_TAG=== tagName: "
							+ tagName);

					if (tagName.equals("version")) {
						// nextText returns the element's text and moves the parser to its end tag.
						serVersion = Integer.parseInt(parser.nextText());
					}
					// 根据节点versionname，保存版本名
					if (tagName.equals("versionname")) {
						String versionname = parser.nextText();
						// The version name is kept under key_versionname through StoreUtil rather
						// than being returned.
						StoreUtil.saveString(getApplicationContext(),
								"key_versionname", versionname);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return serVersion;
	}	
	
	// 显示提示信息
	private void showTips(final int iconResId, final String tips) {
		// The first call creates the toast with this text. Later calls reuse it and cancel the
		// previous one first only below Android 4.0. Icon and text are then set on every call.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(
					getApplication().getBaseContext(),
					tips, Toast.LENGTH_SHORT);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
}
