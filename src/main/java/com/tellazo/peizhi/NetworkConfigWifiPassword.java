/*
 * Takes the SSID and encryption picked in the list, asks for a password and sends all three to the
 * device at position over its P2P session. The confirm button checks for an empty password on the
 * main thread. Otherwise it runs connectWifi on a new thread, which posts a result code back to
 * the handler. The handler shows a tip and, on success or failure, closes the screen.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.TipsToast;

public class NetworkConfigWifiPassword extends Activity implements View.OnClickListener {
	private final static String TAG = "Wifi_Psw";
	private Button mSureBtn;
	private View vBack;
	private EditText wifi_password;
	private String mWifiPwd;
	private TextView tView;
	private String ssid;
	private String dec;
	private int position;
	
	
	private String WIFI_ssid;
	private String suc_set_WIFI;
	private String fail_set_WIFI;
	private String input_wifipwd;

	private static final int MSG_CONNECT_SUCCESS = 1;
	private static final int MSG_CONNECT_FAIL = 2;
	private static final int MSG_INPUT_PWD = 3;

	/**
	 * Static, so one toast is shared by every instance of this screen.
	 */
	private static TipsToast tipsToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peizhi_network_config_wifi_password);
		Log.i("Wifi_Psw", "=====onCreate()");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		ssid = bundle.getString("ssid");
		dec = bundle.getString("dec");
		position = bundle.getInt("position");
		
		findView();	
		setListenner();		
	}	 
	
    private void findView(){
    	mSureBtn = (Button) findViewById(R.id.btn_sure);
    	vBack = findViewById(R.id.wifi_password_back);
    	wifi_password = (EditText) findViewById(R.id.wifi_password);
    	WIFI_ssid = getString(R.string.Wifi_Psw_label_WifiName);
    	suc_set_WIFI = getString(R.string.Wifi_Psw_tips_SetOK);
    	fail_set_WIFI = getString(R.string.Wifi_Psw_tips_SetERROR);
    	input_wifipwd = getString(R.string.Wifi_Psw_tips_InputPwd);
    	tView = (TextView) findViewById(R.id.textview);
    	tView.setText("您已选择  " + ssid + "  进行wifi配置");
    }

	private void setListenner() {
		mSureBtn.setOnClickListener(this);
		vBack.setOnClickListener(this);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_SUCCESS:
				showTips(R.drawable.tips_smile, suc_set_WIFI);
				// The screen closes right after the tip is shown, whether the setting succeeded or
				// failed.
				finish();
				break;
			case MSG_CONNECT_FAIL:
				showTips(R.drawable.tips_smile, fail_set_WIFI);
				finish();
				break;
			case MSG_INPUT_PWD:
				showTips(R.drawable.tips_warning, input_wifipwd);
				break;
			default:
				break;
			}
		}
	};	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:
			mWifiPwd = wifi_password.getText().toString();
			// An empty field posts a warning instead of sending anything; the handler shows it on
			// the main thread.
			if (mWifiPwd.equals("") || mWifiPwd == null) {
				handler.sendMessage(handler.obtainMessage(MSG_INPUT_PWD));
			} else {
				new Thread() {
					public void run() {
						connectWifi();
					}
				}.start();
			}
			break;
		case R.id.wifi_password_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Started by onClick on a thread of its own, since the P2P call blocks.
	 */
	private void connectWifi() {
    	Log.i(TAG, "--> connectWifi()");
    	mWifiPwd = wifi_password.getText().toString();
    	// Example: ssid "Home", dec "WPA2" and password "secret12" give the body
    	// "0022Home#WPA2#secret12", which is 22 characters.
    	String body = "0022"+ ssid+ "#" + dec+ "#" + mWifiPwd;

		// The body length is zero-padded to four digits, so the example frame becomes "$0022"
		// followed by the body, 27 characters, and that total is passed as the length.
		String len = String.format("%04d", body.length());
		String str = "$" + len + body;
		String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, str, str.length()); 
		System.out.println("reply= "+reply);
		if (reply != null) {
			// Any reply containing "0001" anywhere counts as success; any other reply, or a null
			// one, is a failure.
			if (reply.contains("0001")) {
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
			}
		} else{
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
		}

	}
    
    private void showTips(int iconResId, String tips) {
        if(tipsToast != null){
        	 if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
        		 tipsToast.cancel();
        	 }
        }else{
        	// Built once, on the application's base context and with a short duration; later calls
        	// reuse it.
        	tipsToast = TipsToast.makeText_2(this.getApplication().getBaseContext(), tips, Toast.LENGTH_SHORT);
        }
		tipsToast.show();  
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
}
