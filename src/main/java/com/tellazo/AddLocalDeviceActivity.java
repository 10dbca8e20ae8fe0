/*
 * Collects a password for a device whose id comes from the launching Intent, then sends an
 * add-device request to a fixed host and port over a new XmlTcp connection. The network listeners
 * mAddListener and mShareListener never touch views themselves. They post message codes to
 * handler, which updates the UI. The handler dismisses the current LoadingDialog and then shows a
 * tip, an error dialog or the share prompt. A reply of NO_1 opens share(), whose confirm button
 * sends a second request through startRequestShare. addDevice must assign dialog before any reply
 * arrives, because the reply branches of handler dismiss it without a null check.
 */
package com.tellazo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

public class AddLocalDeviceActivity extends Activity implements View.OnClickListener{
	
	String both_can_not_null;
	String twice_password_not_same;
	String is_adding_device;
	String success_add_device;
	String click_again_back_desktop;
	String pwd_wrong;
	String mdefaultset;
	String mredevicepsw;
	String mdeviceid;
	String mdevicepsw;
	String mdevicename;
	String ipcid;
	String pwd_not_null;

	/**
	 * Static, so one TipsToast is shared by every instance of this activity; showTips creates it
	 * once and then only updates its icon and text.
	 */
	private static TipsToast tipsToast;
	
	private final static String TAG = "AddLocalDeviceActivity";
	/**
	 * Codes carried from the listener callbacks to handler; each value is a case in handleMessage.
	 */
	private final static int MSG_CONNECT_SUCCESS = 0x001;
	private final static int MSG_CONNECT_FAIL  	 = 0x002;
	private final static int MSG_DISCONNECT 	 = 0x003;
	private final static int MSG_REQUEST_SHARE   = 0x004;
	private final static int MSG_START_SHARE     = 0x005;
	private final static int MSG_OK_SHARE        = 0x006;
	private final static int MSG_ERROR_SHARE     = 0x007;
	
	private View vBack;
	private EditText mEdtPassword;
	private Button mSureBtn;
	private AlertDialog alterDialog;
	private LoadingDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_add_local);
		Intent intent = getIntent();
		// getExtras() must be non-null and carry "mdeviceid", because the id is not editable here
		// and every request is built from it.
		mdeviceid = intent.getExtras().getString("mdeviceid");
        initUI();
        setListener();
	}
	private void initUI(){
		mSureBtn = (Button) findViewById(R.id.add_btn);
		vBack    = findViewById(R.id.add_reback_btn);
		mEdtPassword = (EditText) findViewById(R.id.add_device_psw);
		//String
		both_can_not_null 		= getString(R.string.both_can_not_null);
		twice_password_not_same = getString(R.string.twice_password_not_same);
		is_adding_device 		= getString(R.string.is_adding_device);
		success_add_device 		= getString(R.string.success_add_device);
		pwd_wrong		   		= getString(R.string.pwd_wrong);
		pwd_not_null			= getString(R.string.pwd_not_null);
		click_again_back_desktop = getString(R.string.click_again_back_desktop);
	}
	private void setListener(){
		mSureBtn.setOnClickListener(this);
		vBack.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
	        case R.id.add_reback_btn:
				finish();
	        	break;
		    case R.id.add_btn:
		        add_device();
	        	break;
		}
	}
	
	public void add_device(){
		mdevicepsw = mEdtPassword.getText().toString();
		// Only an exactly empty string is rejected; a password of spaces passes and is sent as
		// typed.
		if("".equals(mdevicepsw)){
			showTips(R.drawable.tips_warning, pwd_not_null);
		}else{
			//add device
			addDevice();
		}
	}
	public void addDevice(){
		
		dialog = new LoadingDialog(this, is_adding_device);
		dialog.show();
		// Any key event on the loading dialog, including Back, closes it. Returning false lets the
		// event continue. Closing the dialog does not stop the connection, so a later reply still
		// reaches handler.
		dialog.setOnKeyListener(
			    new DialogInterface.OnKeyListener(){
			        
			        @Override
			        public boolean onKey(DialogInterface dialog, int keyCode,
			                KeyEvent event){
			        	dialog.dismiss();
			            return false;
			        }
			});
		
		startToAdd();
	}
	/**
	 * Each attempt opens its own connection, whose reply is handled by mAddListener.
	 */
	void startToAdd(){
		// The request carries Data.user, the device id from the Intent, mdevicename and the typed
		// password.
		String addStr = XmlData.getAddDeviceStr(Data.user, mdeviceid, mdevicename, mdevicepsw);
		XmlTcp xmlTcp = new XmlTcp(addStr);
		xmlTcp.connect("203.0.113.10", 8888, mAddListener);
	}
	
	XmlTcp.OnTcpListener mAddListener = new XmlTcp.OnTcpListener() {
		@Override
		public void onConnectSuccess(XmlTcp xmlTcp) {
		}
		@Override
		public void onReceiveData(XmlTcp xmlTcp, String s) {
			Log.i(TAG, "onReceive = " + s);
			// A null reply counts as a failed add, the same as a failed connection.
			if (s == null) {
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
			} else {
				XmlData xmlData = new XmlData(s);
				if (xmlData == null || xmlData.getResult() == null) {
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
				} else {
					Log.i(TAG, "parser = " + xmlData.getResult());
					// Result mapping: "OK" means the device was added, "NO_1" leads to the share
					// prompt, and any other value such as "ERR" shows the failure dialog.
					if (xmlData.getResult().equals("OK")) {
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
					}
					else if (xmlData.getResult().equals("NO_1"))
					{
						handler.sendMessage(handler.obtainMessage(MSG_REQUEST_SHARE));
					}
					else {
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
					}
				}
			}
			// The connection is closed after every reply, so each attempt carries exactly one
			// request and one answer.
			xmlTcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp xmlTcp) {
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
		}

		@Override
		public void onDisConnect(XmlTcp xmlTcp) {
			// Shows the server-connection error tip instead of the add-failure dialog.
			handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
		}
		
	};
	
	private void share()
	{
		// The negative button has an empty handler, so cancelling just closes the prompt and sends
		// nothing.
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("该设备已被其他用户添加，是否请求分享？").setPositiveButton(R.string.make_sure, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				// Starts the share request directly; no loading dialog is created on this path.
				startRequestShare();
			}
		}).setNegativeButton(R.string.cancel_, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		alterDialog = builder.create();
		alterDialog.show();
	}
	
	void startRequestShare()
	{
		// The share request identifies the user by Config.userid, while the add request uses
		// Data.user.
		String requestShareStr = XmlData.getRequestShareStr(Config.userid, mdeviceid);
		XmlTcp xmlTcp = new XmlTcp(requestShareStr);
		xmlTcp.connect("203.0.113.10", 8888, mShareListener);
	}
	
	XmlTcp.OnTcpListener mShareListener = new XmlTcp.OnTcpListener() {
		@Override
		public void onConnectSuccess(XmlTcp xmlTcp) {
		}
		@Override
		public void onReceiveData(XmlTcp xmlTcp, String s) {
			Log.i(TAG, "onReceive = " + s);
			if (s == null) {
				handler.sendMessage(handler.obtainMessage(MSG_ERROR_SHARE));
			} else {
				XmlData xmlData = new XmlData(s);
				// Only an exact "OK" counts as success; a null parse result or any other value
				// reports a share error.
				if (xmlData == null || xmlData.getResult() == null || !xmlData.getResult().equals("OK")) {
					handler.sendMessage(handler.obtainMessage(MSG_ERROR_SHARE));
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_OK_SHARE));//"请求成功，请等待对方确认"
				}
			}
			xmlTcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp xmlTcp) {
			handler.sendMessage(handler.obtainMessage(MSG_ERROR_SHARE));
		}

		@Override
		public void onDisConnect(XmlTcp xmlTcp) {
			// A disconnect on the share connection is reported as a share error.
			handler.sendMessage(handler.obtainMessage(MSG_ERROR_SHARE));
		}	
	};
	
	/**
	 * Built in a field initializer, so it is bound to the thread that constructs the activity; the
	 * listeners reach the UI only by posting here.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_SUCCESS:
				// The tip uses the application context, so it can stay on screen after finish()
				// closes this screen.
				dialog.dismiss();
				showTips(R.drawable.tips_smile, success_add_device);
				finish();
				break;
			case MSG_CONNECT_FAIL:
				dialog.dismiss();
				mSureBtn.setEnabled(true);
				new AlertDialog.Builder(AddLocalDeviceActivity.this)
		        .setTitle(R.string.failed_add_device)
		        .setMessage(R.string.failed_add_device)
		        .setPositiveButton(R.string.return_, null)
		        .show();
				break;
			case MSG_DISCONNECT:
				dialog.dismiss();
				mSureBtn.setEnabled(true);
				showTips(R.drawable.tips_error, "连接服务器失败");
				break;
			case MSG_REQUEST_SHARE:
				dialog.dismiss();
				share();
				break;
			case MSG_START_SHARE:
				// Replaces dialog with a new loading dialog and then sends the share request. The
				// same key rule applies: any key closes the dialog without cancelling the request.
				dialog = new LoadingDialog(AddLocalDeviceActivity.this, "正在请求分享");
				dialog.show();
				dialog.setOnKeyListener(
					    new DialogInterface.OnKeyListener(){
						        
						        @Override
						        public boolean onKey(DialogInterface dialog, int keyCode,
						                KeyEvent event){
						        	dialog.dismiss();
						            return false;
						        }
						});
				startRequestShare();
				break;
			case MSG_OK_SHARE:
				dialog.dismiss();
				showTips(R.drawable.tips_smile, "请求成功，请等待对方确认");
				break;
			case MSG_ERROR_SHARE:
				dialog.dismiss();
				showTips(R.drawable.tips_error, "请求分享失败");
				break;
		
			default:
				break;
			}
		};
	};	
	/**
	 * The toast is created with msg only on the first call. Later calls reuse it, and before Ice
	 * Cream Sandwich they cancel it first. The icon and text are set after show(), so the same
	 * toast object displays the newest message.
	 */
	private void showTips(int iconId, String msg){
        if (tipsToast != null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                tipsToast.cancel();
            }
        } else {
            tipsToast = TipsToast.makeText_2( this.getApplication().getBaseContext(), msg,Toast.LENGTH_LONG);
        }
        
        tipsToast.show();
        tipsToast.setIcon(iconId); 
        tipsToast.setText(msg);
    }
}
