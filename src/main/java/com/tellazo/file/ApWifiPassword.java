/*
 * Collects a Wi-Fi password for the SSID passed in the launching intent and sends both to a device
 * access point over a raw TCP socket. The confirm button starts connectWifi on a worker thread and
 * closes the screen at once. That thread frames the request, reads the reply lines and posts
 * MSG_CONNECT_SUCCESS or MSG_CONNECT_FAIL to handler. handler then shows a tip through the shared
 * static toast.
 */
package com.tellazo.file;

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
import com.tellazo.util.TipsToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ApWifiPassword extends Activity implements android.view.View.OnClickListener{
	private View vBack;
	private Button mSureBtn;
	private TextView tView;
	private EditText wifi_password;
	String ssid;
	private static final String TAG = "Wifi_Activity";
	private static final int MSG_CONNECT_SUCCESS = 1;
	private static final int MSG_CONNECT_FAIL = 2;
	private static TipsToast tipsToast;
	private String acc_passw_can_not_null;
	String mWifiPwd,failed_connect_wifi,success_connect_wifi,input_wifipassword,WIFI_config,suc_change_ap,fail_change_ap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peizhi_network_config_wifi_password);
		findView();
		setListenner();
	}

	private void findView() {
		mSureBtn = (Button) findViewById(R.id.btn_sure);
		vBack = findViewById(R.id.wifi_password_back);
		wifi_password = (EditText) findViewById(R.id.wifi_password);

		failed_connect_wifi = getString(R.string.failed_connect_wifi);
		success_connect_wifi = getString(R.string.success_connect_wifi);
		input_wifipassword = getString(R.string.input_wifipassword);
		acc_passw_can_not_null = getString(R.string.acc_passw_can_not_null);
		WIFI_config = getString(R.string.WIFI_config);
		suc_change_ap = getString(R.string.suc_change_ap);
		fail_change_ap = getString(R.string.fail_change_ap);
		Intent intent=getIntent();
		// The launching intent must carry extras containing ssid. Without any extras, getExtras
		// returns null and this line throws.
		ssid = intent.getExtras().getString("ssid");
		tView = (TextView) findViewById(R.id.textview);
		tView.setText("您已选择 " +ssid +" 进行AP配置");

	}

	private void setListenner() {
		mSureBtn.setOnClickListener(this);
		vBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:
			// Socket calls block, so they run on a separate thread. The activity finishes
			// immediately while the thread keeps running, which is why results appear only as
			// toasts built on the application context.
			new Thread(runnable).start();
			finish();
			break;
		case R.id.wifi_password_back:
			finish();
			break;
		}
	}
	Runnable runnable = new Runnable() { 
		@Override 
		public void run() { 
			connectWifi();
		} 
	};
	
	/**
	 * 连接wifi
	 */
	private void connectWifi() {		
		Socket mSocket = new Socket();
		try {
			// The access point host is read from the system property tellazo.ap, with a fixed
			// fallback. The port is 5000 and the connect timeout is 5000 ms.
			InetSocketAddress socAddress = new InetSocketAddress(System.getProperty("tellazo.ap", "192.168.1.1"), 5000);
			mSocket.connect(socAddress, 5000);
			OutputStream mOutputStream = mSocket.getOutputStream();
			PrintWriter pw = new PrintWriter(mOutputStream);
			mWifiPwd = wifi_password.getText().toString();
			if(mWifiPwd == null){
				showTips(R.drawable.tips_smile, acc_passw_can_not_null);
			}
			StringBuffer sbBody = new StringBuffer();
			// The body is 0022, then the SSID, #WPA2PSK#, the password and a closing #. For
			// example, SSID Home with password 12345678 gives 4+4+9+8+1 = 26 characters.
			String body = sbBody.append("0022").append(ssid).append("#WPA2PSK#").append(mWifiPwd).append("#").toString();
			String strLen =null;
			// The body length is left-padded to four digits: 26 becomes 0026 and 150 becomes 0150.
			// Only lengths up to 9999 are covered.
			if(body.length()<10){
				String digits = Integer.toString(body.length());
				strLen = "000".concat(digits);
			}else if(body.length()<100&&body.length()>=10){
				String digits = Integer.toString(body.length());
				strLen = "00".concat(digits);
			}else if(body.length()<1000 && body.length()>=100){
				String digits = Integer.toString(body.length());
				strLen = "0".concat(digits);
			}else if(body.length()<10000 && body.length()>=1000) {
				String digits = Integer.toString(body.length());
				strLen = digits;
			}
			StringBuffer sb = new StringBuffer();
			// The frame is $, then the four-digit length, then the body, for example $0026
			// followed by the 26-character body.
			String str = sb.append("$").append(strLen).append(body).toString();
			// Logs the frame with the password replaced by asterisks.
			Log.i(TAG, "str=$" + strLen + "0022" + ssid + "#WPA2PSK#***#");
			pw.write(str);
			pw.flush();
			// shutdownOutput ends the output stream so the access point sees the request is
			// complete, while the input side stays open for its reply.
			mSocket.shutdownOutput();
			//等待服务器回复
			InputStream is = mSocket.getInputStream(); 
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String reply = null;
			// Reads until the peer closes the connection, posting one message per line. A line
			// containing 0001 means success, and any other line means failure, so several lines
			// post several messages.
			while (!((reply = br.readLine()) == null)) {
				Log.i(TAG, "reply======" + reply);
				if (reply.contains("0001")) {
					// connect successful
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
				} else if (reply.contains("0002")) {
					// connect failure
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
				}else {
					// unknown reply
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
				}
			}
			
			br.close();
			is.close();
			pw.close();
			mOutputStream.close();
			mSocket.close();
		} catch (IOException e1) {
			// connect failire
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
			e1.printStackTrace();
		} finally {
			try {
				// Also closes the socket on the exception path. Closing an already closed Socket
				// has no effect.
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Both branches call finish and then show a tip with the smile icon. Only the text
		// differs.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_CONNECT_SUCCESS:
					finish();
					showTips(R.drawable.tips_smile, suc_change_ap);
					break;
				case MSG_CONNECT_FAIL:
					finish();
					showTips(R.drawable.tips_smile, fail_change_ap);
					break;
				default:
					break;
			}
		}
	};
	
	// 显示提示信息
	private void showTips(final int iconResId, final String tips) {
		// Shares the lazily created static toast. Below Android 4.0 the previous toast is
		// cancelled first, and icon and text are set after show on every call.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(),
					tips, Toast.LENGTH_SHORT);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

}
