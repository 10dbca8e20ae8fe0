/*
 * Lets the user type or scan a device id and type a password, then sends an add-device request to
 * a fixed host and port over a new XmlTcp connection. onCreate also reloads Config.userName and
 * Config.passwd from StoreUtil, keeping their current values when nothing is stored. The scan icon
 * opens CaptureActivity, and onActivityResult puts the scanned text into the id field. Replies
 * reach the UI only through handler messages posted by mAddListener and mShareListener. A NO_1
 * reply opens share(), whose confirm button posts MSG_START_SHARE to show a loading dialog and
 * also starts the share request.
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
import android.widget.ImageView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.TipsToast;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;
import com.zxing.activity.CaptureActivity;

public class AddRemoteDeviceActivity extends Activity implements View.OnClickListener{
	
	String both_can_not_null;
	String acc_or_passw_wrong;
	String is_adding_device;
	String success_add_device;
	String devicepsw_wrong;
	

	String ipcid;
	String pwd_not_null;

	/**
	 * Static, so one TipsToast is shared by all instances of this activity and reused by showTips.
	 */
	private static TipsToast tipsToast;
	
	private final static String TAG = "AddRemoteDeviceActivity";
	/**
	 * Message codes posted by the listeners and dispatched in handleMessage; their values differ
	 * from the local activity's codes from 0x004 upward.
	 */
	private final static int MSG_CONNECT_SUCCESS = 0x001;
	private final static int MSG_CONNECT_FAIL  	 = 0x002;
	private final static int MSG_DISCONNECT 	 = 0x003;
	private final static int MSG_UPDATE_DEVICE_LIST = 0x004;
	private final static int MSG_REQUEST_SHARE   = 0x005;
	private final static int MSG_START_SHARE     = 0x006;
	private final static int MSG_OK_SHARE        = 0x007;
	private final static int MSG_ERROR_SHARE     = 0x008;
	
	private LoadingDialog dialog;
	private View vBack;
	private EditText mEdtID,mEdtPassword;
	private ImageView imgScan;
	private Button mSureBtn;
	String mdeviceid,mdevicepsw,mdevicename;
	private AlertDialog alterDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_add_remote);
        initUI();
        setListener();
        Config.userName = StoreUtil.getString(getApplicationContext(), "key_user_name", Config.userName);
		Config.passwd = StoreUtil.getString(getApplicationContext(), "key_user_psw", Config.passwd);
	}
	private void initUI(){
		mEdtID       = (EditText) findViewById(R.id.add_device_id);
		mEdtPassword = (EditText) findViewById(R.id.add_device_psw);
		imgScan		 = (ImageView) findViewById(R.id.add_device_img);
		mSureBtn = (Button) findViewById(R.id.add_btn);
		vBack    = findViewById(R.id.add_reback_btn);
		//String
		both_can_not_null 		= getString(R.string.both_can_not_null);
		acc_or_passw_wrong 		= getString(R.string.acc_or_passw_wrong);
		is_adding_device 		= getString(R.string.is_adding_device);
		success_add_device 		= getString(R.string.success_add_device);
		devicepsw_wrong		 	= getString(R.string.devicepsw_wrong);
		pwd_not_null			= getString(R.string.pwd_not_null);
	}
	private void setListener(){
		mSureBtn.setOnClickListener(this);
		vBack.setOnClickListener(this);
		imgScan.setOnClickListener(this);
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
		    case R.id.add_device_img:
			  	Intent openCameraIntent = new Intent(AddRemoteDeviceActivity.this,CaptureActivity.class);
			  	// Request code 0; onActivityResult does not check it, so any successful result
			  	// that carries a "result" extra fills the id field.
			  	startActivityForResult(openCameraIntent, 0);
			    break;
		}
	}
	
	public void add_device(){
		mdeviceid = mEdtID.getText().toString();
		mdevicepsw = mEdtPassword.getText().toString();
		// Both fields must be non-empty; an id or password made only of spaces still passes.
		if("".equals(mdeviceid) || "".equals(mdevicepsw)){
			showTips(R.drawable.tips_warning, both_can_not_null);
		}else{
			//add device
			addDevice();
		}
	}
	public void addDevice(){	
		dialog = new LoadingDialog(this, is_adding_device);
		// The key listener is attached before show(), so the first key event already closes the
		// dialog. Closing it does not abort the request.
		dialog.setOnKeyListener(
			    new DialogInterface.OnKeyListener(){
			        
			        @Override
			        public boolean onKey(DialogInterface dialog, int keyCode,
			                KeyEvent event){
			        	dialog.dismiss();
			            return false;
			        }
			});
		dialog.show();
		startToAdd();
	}
	
	void startToAdd(){
		// Builds the request from Data.user, the typed or scanned id, mdevicename and the typed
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
			if (s == null) {
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
			} else {
				XmlData xmlData = new XmlData(s);
				if (xmlData == null || xmlData.getResult() == null) {
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
				} else {
					Log.i(TAG, "parser = " + xmlData.getResult());
					// "OK" adds the device and finishes the screen, "NO_1" offers to request
					// sharing, and any other result shows the failure dialog.
					if (xmlData.getResult().equals("OK")) {
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
					}
					else if(xmlData.getResult().equals("NO_1")) {
						handler.sendMessage(handler.obtainMessage(MSG_REQUEST_SHARE));
					}
					else {
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
					}
				}
			}
			// Closed after every reply, so one connection serves exactly one request.
			xmlTcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp xmlTcp) {
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
		}

		@Override
		public void onDisConnect(XmlTcp xmlTcp) {
			// A dropped connection is reported as a failed add, the same as a refused connection.
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
		}
		
	};
	
	private void share()
	{
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("该设备已被其他用户添加，是否请求分享？").setPositiveButton(R.string.make_sure, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				// The message is queued, so the loading dialog appears after this click handler
				// returns, while the share request is started at once on the next line.
				handler.sendMessage(handler.obtainMessage(MSG_START_SHARE));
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
	
	private void startRequestShare()
	{
		String requestShareStr = XmlData.getRequestShareStr(Config.userid, mdeviceid);
		XmlTcp xmlTcp = new XmlTcp(requestShareStr);
		xmlTcp.connect("203.0.113.10", 8888, mShareListener);
	}
	
	XmlTcp.OnTcpListener mShareListener = new XmlTcp.OnTcpListener() {
		@Override
		public void onConnectSuccess(XmlTcp xmlTcp) {
			startRequestShare();
		}
		@Override
		public void onReceiveData(XmlTcp xmlTcp, String s) {
			Log.i(TAG, "onReceive = " + s);
			if (s == null) {
				handler.sendMessage(handler.obtainMessage(MSG_ERROR_SHARE));
			} else {
				XmlData xmlData = new XmlData(s);
				// Any result other than exactly "OK", including a null parse result, is reported
				// as a share error.
				if (xmlData == null || xmlData.getResult() == null || !xmlData.getResult().equals("OK")) {
					handler.sendMessage(handler.obtainMessage(MSG_ERROR_SHARE));
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_OK_SHARE));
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
			// A disconnect on the share connection also posts MSG_ERROR_SHARE.
			handler.sendMessage(handler.obtainMessage(MSG_ERROR_SHARE));
		}	
	};
	
	/**
	 * Created in a field initializer, so it runs messages on the thread that builds the activity;
	 * all view and dialog changes for network results happen here.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_SUCCESS:
				dialog.dismiss();
				showTips(R.drawable.tips_smile, success_add_device);
				// The tip is built on the application context, so it can stay visible after
				// finish().
				finish();
				break;
			case MSG_CONNECT_FAIL:
				dialog.dismiss();
				mSureBtn.setEnabled(true);
				new AlertDialog.Builder(AddRemoteDeviceActivity.this)
		        .setTitle(R.string.failed_add_device)
		        .setMessage(R.string.failed_add_device)
		        .setPositiveButton(R.string.return_, null)
		        .show();
				break;
			case MSG_DISCONNECT:
				// This branch shows a tip only and leaves the loading dialog and the button as
				// they are.
				showTips(R.drawable.tips_smile, "连接服务器失败");
				break;
			case MSG_REQUEST_SHARE:
				dialog.dismiss();
				share();
				break;
			case MSG_START_SHARE:
				// Assigns a new loading dialog to the shared field, so a later MSG_OK_SHARE or
				// MSG_ERROR_SHARE dismisses this one. It is shown before its key listener is set.
				dialog = new LoadingDialog(AddRemoteDeviceActivity.this, "正在请求分享");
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
	 * Creates the shared toast on the first call only. On later calls it is reused, and on
	 * versions before Ice Cream Sandwich it is cancelled first. The icon and text are then
	 * replaced, so the newest message is displayed.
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
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// data is read only for RESULT_OK, and it must carry extras with a "result" string to put
		// into the id field.
		if(resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();
			mEdtID.setText(bundle.getString("result"));
		}
	}
}
