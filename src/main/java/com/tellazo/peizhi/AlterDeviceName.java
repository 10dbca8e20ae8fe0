/*
 * Lets the user rename the device at a given index of the shared Data.deviceList. onCreate reads
 * that index from the "position" extra. AlterName checks the typed name against the current name
 * and every other device's name, then startAlter sends an XML rename request through XmlTcp.
 * Replies and connection events reach mOnReceiveListener, which only posts messages to the
 * handler. handleMessage closes the loading dialog, shows a tip and finishes the activity for
 * every outcome, and writes the new name into the list only after an OK result.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.DEVICE;
import com.tellazo.Data;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

import java.util.Iterator;

public class AlterDeviceName extends Activity implements View.OnClickListener{
	
	private String TAG = "AlterDeviceName";
	
	private int position=0;
	private View vBack;
	private Button  btn_sure;
	private EditText edt_newName;
	private String strNewName;
	private LoadingDialog dialog;
	/**
	 * Static, so one toast object is shared by every instance of this activity; it is built from
	 * the application's base context rather than from the activity.
	 */
	private static TipsToast  tipsToast;
	private String  tips_input,tips_same,tips_existed,tips_altering,tips_setOK,tips_setError;
	
	private static final int MSG_CONNECT_SUCCESS = 1;
	private static final int MSG_CONNECT_FAIL    = 2;
	private static final int MSG_DISCONNECT      = 3;
	
	/**
	 * XmlTcp callbacks do no UI work themselves; each outcome becomes a handler message so that
	 * the dialog, toast and finish calls all happen in handleMessage.
	 */
	XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {
		
		@Override
		public void onConnectSuccess(XmlTcp tcp) {
		}
		
		@Override
		public void onReceiveData(XmlTcp tcp, String resp) {
			Log.i(TAG, "onReceive="+resp);
			// A null or empty reply counts as failure; otherwise the parsed result must equal "OK"
			// exactly, so a result such as "ERROR" posts MSG_CONNECT_FAIL.
			if((resp!=null)&&(!resp.equals(""))){
				XmlData parser = new XmlData(resp);
				Log.i(TAG, "-------->result = "+parser.getResult());
				if(parser!=null){
					if(parser.getResult().equals("OK")){
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
					}else{
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
					}
				}else{
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
				}
			}else{
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
			}
			// The connection is closed after a single reply; startAlter builds a fresh XmlTcp for
			// each rename attempt.
			tcp.disConnect();
		}
		
		@Override
		public void onConnectFail(XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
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
			case MSG_CONNECT_SUCCESS: {
				// Only success updates the local list entry, at the same position the request was
				// built from; all three outcomes dismiss the loading dialog and close the screen.
				Data.deviceList.get(position).setNAME(strNewName);
				dialog.dismiss();
				showTips(R.drawable.tips_smile,tips_setOK);	
		        finish();
				break;
			}
			case MSG_CONNECT_FAIL: {
				dialog.dismiss();
				showTips(R.drawable.tips_error,tips_setError);	
		        finish();
				break;
			}
			case MSG_DISCONNECT: {
				dialog.dismiss();
				showTips(R.drawable.tips_error,tips_setError);	
		        finish();
				break;
			}
			default:
				break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peizhi_alter_device_name);
		
		Intent intent = this.getIntent();
		// getExtras() must return a bundle; when the "position" key is absent, getInt returns 0,
		// which selects the first device.
		position = intent.getExtras().getInt("position");
		
		Log.i(TAG, "=====onCreate()");
		initView();
		setListener();
	}
	@Override
	public void onDestroy(){
		Log.i(TAG, "=====onDestroy()");
		super.onDestroy();
	}
	
	private void initView(){
		btn_sure   = (Button)findViewById(R.id.alterDeviceName_sure);
		vBack      = findViewById(R.id.alterDeviceName_back);
		edt_newName = (EditText)findViewById(R.id.alterDeviceName_edit);
		
		tips_input   = getString(R.string.alterDeviceName_tips_inputNewName);
		tips_same    = getString(R.string.alterDeviceName_tips_same);
		tips_existed = getString(R.string.alterDeviceName_tips_existed);
		tips_altering= getString(R.string.alterDeviceName_tips_altering);
		tips_setOK   = getString(R.string.tips_setOK);
		tips_setError= getString(R.string.tips_setError);
	}
	private void setListener(){
		btn_sure.setOnClickListener(this);
		vBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alterDeviceName_back:
			finish();
			break;
		case R.id.alterDeviceName_sure:
			AlterName();
			break;
		default:
			break;
		}
	}
	
	
	private void AlterName(){
		strNewName = edt_newName.getText().toString();
		
		// Names need at least two characters: "A" is refused with tips_input, while "AB" goes on
		// to the next checks.
		if((strNewName.length()>1)&&(!strNewName.equals(""))&&(strNewName!=null)){
			// An unchanged name is refused before the duplicate scan runs.
			if(!strNewName.equals(Data.deviceList.get(position).getNAME())){
				
				// Linear scan over all devices; the first exact, case-sensitive match sets flag
				// and stops the loop, so no request is sent.
				Iterator<DEVICE> iterator = Data.deviceList.iterator();
				boolean flag = false;
				while (iterator.hasNext()) {
              	 
               	DEVICE temp= iterator.next();
					if(strNewName.equals(temp.getNAME())){
							Toast.makeText(getApplicationContext(), tips_existed, Toast.LENGTH_SHORT).show();
							flag = true;
							break;
						}
               }
               
               if(!flag){
            		  dialog = new LoadingDialog(AlterDeviceName.this, tips_altering);
              		dialog.show();
              		// Any key, including Back, dismisses the loading dialog without stopping the
              		// request; the handler still dismisses it and finishes the activity when a
              		// result arrives.
              		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							dialog.dismiss();
							return false;
						}
					});
                    startAlter();
               }
			}else{
				Toast.makeText(getApplicationContext(), tips_same, Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getApplicationContext(), tips_input, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startAlter(){
		// The request is built from Data.user, the selected device and the new name; this method
		// returns right after connect, and the outcome comes back only through mOnReceiveListener.
		String strRequest = XmlData.getRenameDeviceStr(Data.user, Data.deviceList.get(position), strNewName);
		Log.i(TAG, "strRequest="+strRequest);
		XmlTcp xmlTcp = new XmlTcp(strRequest);
	    xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener);
		
	}
	/**
	 * Reuses the single toast: before Ice Cream Sandwich the previous one is cancelled first, and
	 * icon and text are set after show, replacing the prompt the toast was first built with.
	 */
	private void showTips(int iconId, String prompt){
    	if(tipsToast != null){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				tipsToast.cancel();
			}
		}else{
			tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(), prompt, Toast.LENGTH_SHORT);
		}
		tipsToast.show();
		tipsToast.setIcon(iconId);
		tipsToast.setText(prompt);    
    }
	

}
