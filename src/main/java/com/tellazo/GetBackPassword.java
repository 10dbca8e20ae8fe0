/*
 * Password recovery screen: the user first asks the server to send a verification code to a phone
 * or email, then submits that code with a new password. Each request builds a '#'-separated
 * command string, opens a new XmlTcp connection and gets the reply in one of two listeners. The
 * listeners never touch views. They post message ids to the handler, which runs on the main
 * thread, dismisses the current loading dialog and shows a toast. The dialog field is replaced on
 * every request, so the handler always closes the most recent one.
 */
package com.tellazo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;
import com.tellazo.util.XmlTcp;

/**
 * Handles its own clicks: back finishes the activity, and the two buttons start the code request
 * and the reset request.
 */
public class GetBackPassword extends Activity implements OnClickListener {

	private String TAG = "GetBackPassword";
	private LoadingDialog dialog;
	
	private View vBack;                  //返回

	private Button btn_getCode;          //获取验证码
	private Button btn_sure;             //确定

	private EditText edt_user;           //手机或者邮箱
	private EditText edt_code;           //验证码
	private EditText edt_newpwd;         //新密码
	private EditText edt_newpwd2;        //重复密码
	
	private String strUser;
	private String strNewpwd;
	private String strNewpwd2;
	private String strCode;
	
	private static TipsToast tipsToast;  //定义自定义消息栏实例   
	
	private String tips_inputUser;
	private String tips_inputCode;
	private String tips_inputPassword;
	private String tips_notSame;
	private String tips_illegalUser;
	private String tips_illegalCode;
	private String tips_setOK;
	private String tips_setError;
	private String tips_getting;
	private String tips_setting;
	private String tips_connectError;
	private String tips_connectTimeout;
	private String tips_sendCodeOK;
	private String tips_sendCodeError;
	
	/**
	 * Handler message ids. Each maps to one toast, and connection failure and disconnect both show
	 * the same network error text.
	 */
	private final static int MSG_CONNECT_ERROR = 0x01;
	private final static int MSG_CONNECT_DIS = 0x02;
	private final static int MSG_GET_CODE_OK = 0x03;
	private final static int MSG_GET_CODE_ERROR = 0x04;
	private final static int MSG_SET_OK = 0x05;
	private final static int MSG_SET_ERROR = 0x06;
	
	//网络修改SOCKET接收监听器
	XmlTcp.OnTcpListener mGetCodeListener = new XmlTcp.OnTcpListener() {
		
		@Override
		public void onReceiveData(XmlTcp tcp, String data) {
			Log.i(TAG, "onReceive=" + data);

			// Only the exact reply "success" counts as a sent code; any other text, an empty reply
			// or null all post the get-code error. The connection is closed after every reply, so
			// each request uses one connection.
			if (data != null && !data.equals("")) {
				if (data.equals("success")) {
					handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_OK));
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_ERROR));
				}
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_ERROR));
			}
			tcp.disConnect();
		}

		@Override
		public void onConnectSuccess(XmlTcp tcp) {

		}

		@Override
		public void onConnectFail(XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_ERROR));
		}

		@Override
		public void onDisConnect(XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_DIS));
		}
	};
	
	/**
	 * Created as a field, so it binds to the looper of the thread that constructs the activity,
	 * which is the main thread; messages posted from the TCP callbacks are therefore handled where
	 * views and toasts may be used. Every case dismisses dialog first, which assumes a request has
	 * created it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_ERROR:
				dialog.dismiss();
				Toast.makeText(GetBackPassword.this, tips_connectError,Toast.LENGTH_SHORT).show();
				break;
	        case MSG_CONNECT_DIS:
	        	dialog.dismiss();
	        	Toast.makeText(GetBackPassword.this,tips_connectError,Toast.LENGTH_SHORT).show();
	        	break;
	        case MSG_GET_CODE_OK:
	        	dialog.dismiss();
	        	Toast.makeText(GetBackPassword.this,tips_sendCodeOK,Toast.LENGTH_SHORT).show();
	        	break;
	        case MSG_GET_CODE_ERROR:
	        	dialog.dismiss();
	        	Toast.makeText(GetBackPassword.this,tips_sendCodeError,Toast.LENGTH_SHORT).show();
	        	break;
	        case MSG_SET_OK:
	        	dialog.dismiss();
	        	Toast.makeText(GetBackPassword.this,tips_setOK,Toast.LENGTH_SHORT).show();
	        	break;
	        case MSG_SET_ERROR:
	        	dialog.dismiss();
	        	Toast.makeText(GetBackPassword.this,tips_setError,Toast.LENGTH_SHORT).show();
	        	break;
			default:
				break;
			}
		}
	};
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_getback_password);
		Log.i(TAG, "=====onCreate()");

		initView();
		setListener();
		
		//application退出
		SysApplication mApp = SysApplication.getInstance();
		mApp.addActivity(this);
	}

	private void initView() {
		
		vBack                  = findViewById(R.id.getbackpassword_back);
		btn_getCode            = (Button) findViewById(R.id.getbackpassword_getcode);
		btn_sure               = (Button) findViewById(R.id.getbackpassword_sure);
		edt_user               = (EditText) findViewById(R.id.getbackpassword_user);
		edt_code               = (EditText) findViewById(R.id.getbackpassword_code);
		edt_newpwd             = (EditText) findViewById(R.id.getbackpassword_newpwd);
		edt_newpwd2            = (EditText) findViewById(R.id.getbackpassword_newpwd2);
		
		// The tip strings are read once here, so the handler and the validators use them without
		// going back to the resources.
		tips_inputUser         = getString(R.string.getpassword_tips_inputUser);
		tips_inputCode         = getString(R.string.getpassword_tips_inputCode);
		tips_inputPassword     = getString(R.string.getpassword_tips_inputPassword);
		tips_notSame           = getString(R.string.getpassword_tips_notSame);
		tips_illegalUser       = getString(R.string.getpassword_tips_illegalUser);
		tips_illegalCode       = getString(R.string.getpassword_tips_illegalCode);
		tips_setOK             = getString(R.string.getpassword_tips_setOK);
		tips_setError          = getString(R.string.getpassword_tips_setError);
		tips_getting           = getString(R.string.getpassword_tips_getting);
		tips_setting           = getString(R.string.getpassword_tips_setting);
		tips_connectError      = getString(R.string.tips_networkConnectError);
		tips_connectTimeout    = getString(R.string.tips_connectTimeout);
		tips_sendCodeOK        = getString(R.string.getpassword_tips_sendCodeOK);
        tips_sendCodeError     = getString(R.string.getpassword_tips_sendCodeError); 
	}
	
	
	private void setListener() {
		vBack.setOnClickListener(this);
		btn_getCode.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
	}	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getbackpassword_back:
			finish();
			break;
		case R.id.getbackpassword_getcode:
			getCode();
			break;
			
		case R.id.getbackpassword_sure:
			getBackPwd();
			break;

		default:
			break;
		}
	}
	
	private void getCode(){
		  strUser = edt_user.getText().toString();

		  //检测合法性
		  if(strUser!=null&&!strUser.equals("")){
			  getCodeFunction();
		  }else{
			 Toast.makeText(GetBackPassword.this, tips_inputUser, Toast.LENGTH_LONG).show(); 
		  }
	  }
	
	// 获取验证码方法
  	private void getCodeFunction() {
  		// 获取验证码
  		dialog = new LoadingDialog(this,tips_getting);
  		dialog.show();
  		// Any key event on the loading dialog closes it and re-enables the button. The TCP request
  		// is not cancelled, so its reply still reaches the handler later. Returning false leaves
  		// the event to the dialog's default handling.
  		dialog.setOnKeyListener(new OnKeyListener() {
  			@Override
  			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
  				dialog.dismiss();
  				btn_getCode.setEnabled(true);
  				return false;
  			}
  		});
  		// The dialog is shown before connecting, so a fast reply finds it ready to dismiss.
  		startToGetCode();
  	}
  	
  // 开始获取验证码
  	void startToGetCode() {
  		// Builds the command; for example, user "user1" gives "GetBackPwd#user1".
  		String reqGetBackCode = "GetBackPwd#".concat(strUser);
  		XmlTcp xmlTcp = new XmlTcp(reqGetBackCode);
  		// A fresh XmlTcp for each request connects to the fixed server on port 8888 and hands the
  		// reply to mGetCodeListener.
  		xmlTcp.connect("203.0.113.10", 8888, mGetCodeListener);
  	}
	
	private void getBackPwd() {
		
		strUser = edt_user.getText().toString();
        strCode = edt_code.getText().toString();
        strNewpwd = edt_newpwd.getText().toString();
        strNewpwd2 = edt_newpwd2.getText().toString();
		
        // The checks run in order and stop at the first failure, each with its own toast: user,
        // code present, code exactly 6 characters, both passwords present, passwords equal. For
        // example, code "12345" shows tips_illegalCode even if the passwords differ. The request
        // is sent only when all checks pass.
        if(strUser.equals("")){
        	Toast.makeText(GetBackPassword.this, tips_inputUser, Toast.LENGTH_SHORT).show();
		}else {
			if("".equals(strCode)){
				Toast.makeText(GetBackPassword.this, tips_inputCode, Toast.LENGTH_SHORT).show();
			}else{
				if(strCode.length() != 6){
					Toast.makeText(GetBackPassword.this, tips_illegalCode, Toast.LENGTH_SHORT).show();
				}else{
					if("".equals(strNewpwd)||"".equals(strNewpwd2)){
						Toast.makeText(GetBackPassword.this, tips_inputPassword, Toast.LENGTH_SHORT).show();
					}else {
						if(!strNewpwd.equals(strNewpwd2)){
							Toast.makeText(GetBackPassword.this, tips_notSame, Toast.LENGTH_SHORT).show();
						}else{
							getBackPwdFunction();
						}
					}
				}
			}
		}
	}

	//开始修改密码
	private void getBackPwdFunction() {

				dialog = new LoadingDialog(this,tips_setting);
				dialog.show();
				// As with the get-code dialog, a key press closes it and re-enables btn_sure while
				// the request keeps running.
				dialog.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						dialog.dismiss();
						Log.i(TAG, ">>>>> xmlTcp.disConnect()");
						btn_sure.setEnabled(true);
						return false;
					}
				});
				
				startToChangePwd();   //进入修改密码
	}
	
	private void startToChangePwd() {

		// Fields are joined by '#' in the order user, new password, code: user "user1", password
		// "abc" and code "123456" give "AlterPwd#user1#abc#123456".
		String codeStr = "AlterPwd#" + strUser + "#" + strNewpwd + "#"
				+ strCode;
		XmlTcp xmlTcp = new XmlTcp(codeStr);
		xmlTcp.connect("203.0.113.10", 8888, mChangePwdListener);

	}
	
	//网络连接接收监听器修改密码
		XmlTcp.OnTcpListener mChangePwdListener = new XmlTcp.OnTcpListener() {
			
			@Override
			public void onReceiveData(XmlTcp tcp, String data) {
				Log.i(TAG, "onReceive=" + data);
				
				// The reply "success" posts MSG_SET_OK, and "unsuccess" or any other text posts
				// MSG_SET_ERROR. Unlike the get-code listener, an empty or null reply is shown as
				// a connection error, not as a failure to set.
				if(data!=null&&!data.equals("")){
					if(data.equals("success")){
						handler.sendMessage(handler.obtainMessage(MSG_SET_OK));
					}else if(data.equals("unsuccess")){
						handler.sendMessage(handler.obtainMessage(MSG_SET_ERROR));
					}else{
						handler.sendMessage(handler.obtainMessage(MSG_SET_ERROR));
					}
				}else{
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_ERROR));
				}		
				  tcp.disConnect();
			}
			
			@Override
			public void onConnectSuccess(XmlTcp tcp) {

			}
			
			@Override
			public void onConnectFail(XmlTcp tcp) {
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_ERROR));
			}
			
			@Override
			public void onDisConnect(XmlTcp tcp) {
				// Disconnect posts MSG_CONNECT_DIS; the handler then dismisses the dialog and
				// shows the network error toast.
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_DIS));
			}
		};

}
