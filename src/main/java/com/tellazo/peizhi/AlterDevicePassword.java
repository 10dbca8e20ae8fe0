/*
 * Changes the password of the device at Data.deviceList[position] through a P2P command. onClick
 * disables the confirm button, and Check validates the three fields before opening a loading
 * dialog and running startAlter on a new thread. startAlter frames the old and new passwords into
 * a length-prefixed string and sends it over the device's session with JNI.cmdFromP2P. It then
 * maps the ending of the reply to a message code. handleMessage dismisses the dialog, shows a tip
 * and re-enables the button, and unlike the rename screen it keeps the activity open.
 */
package com.tellazo.peizhi;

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
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;

public class AlterDevicePassword extends Activity implements View.OnClickListener{
	
	
	private int position=0;
	private String TAG = "AlterDevicePassword";
	
	private View vBack;
	private Button  btn_sure;
	private EditText edt_OldPwd,edt_NewPwd,edt_NewPwd2;
	/**
	 * Filled by Check on the UI thread, then read by startAlter on the worker thread that Check
	 * starts afterwards.
	 */
	private String strOldPwd,strNewPwd,strNewPwd2;
	
	private LoadingDialog dialog;
	private TipsToast tipsToast;
	/**
	 * Each code selects the icon and tip that handleMessage shows.
	 */
	private static final int MSG_CONNECT_ERR = 1;
	private static final int MSG_OK          = 2;
	private static final int MSG_ERR         = 3;
	private static final int MSG_ERR_OLD     = 4;
	private static final int MSG_ERR_NEW     = 5;

	
	private String tips_ConnectError,tips_InputTwoPwd,tips_IsSamePwd,tips_AlterOK,tips_AlterError,tips_OldError,tips_NewError,tips_NotSameNew,tips_IsAltering;


	/**
	 * Every branch ends by re-enabling btn_sure, which onClick disabled so that a second request
	 * cannot start while one is pending.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_ERR: {
				dialog.dismiss();
				showTips(R.drawable.tips_error,tips_ConnectError);
				btn_sure.setClickable(true);
				break;
			}
			case MSG_OK: {
				dialog.dismiss();
				showTips(R.drawable.tips_smile,tips_AlterOK);		 
				btn_sure.setClickable(true);
				break;
			}
			case MSG_ERR: {
				dialog.dismiss();
				showTips(R.drawable.tips_error,tips_AlterError);		
				btn_sure.setClickable(true);
				break;
			}
			case MSG_ERR_OLD: {
				dialog.dismiss();
				showTips(R.drawable.tips_warning,tips_OldError);		
				btn_sure.setClickable(true);
				break;
			}
			case MSG_ERR_NEW: {
				dialog.dismiss();
				showTips(R.drawable.tips_warning,tips_NewError);
				btn_sure.setClickable(true);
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
		setContentView(R.layout.peizhi_alter_device_password);
		
		Intent intent = this.getIntent();
		// getExtras() must return a bundle; a missing "position" key yields 0, the first device.
		position = intent.getExtras().getInt("position");
		
		initView();
		setListenner();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	private void initView(){
		btn_sure   = (Button)findViewById(R.id.alterDevicePwd_sure);
		vBack      = findViewById(R.id.alterDevicePwd_back);
		edt_OldPwd = (EditText)findViewById(R.id.alterDevicePwd_edit_prepassword);
		edt_NewPwd = (EditText)findViewById(R.id.alterDevicePwd_edit_newpassword);
		edt_NewPwd2= (EditText)findViewById(R.id.alterDevicePwd_edit_newpassword2);
		
		tips_ConnectError = getString(R.string.tips_networkConnectError);
		tips_InputTwoPwd  = getString(R.string.alterDevicePwd_tips_input);
		tips_IsSamePwd    = getString(R.string.alterDevicePwd_tips_same);
		tips_IsAltering   = getString(R.string.alterDevicePwd_tips_altering);
		tips_AlterOK      = getString(R.string.tips_setOK);
		tips_AlterError   = getString(R.string.tips_setError);
		
		tips_OldError     = getString(R.string.alterDevicePwd_tips_preError);
		tips_NewError     = getString(R.string.alterDevicePwd_tips_newError);
		tips_NotSameNew   = getString(R.string.alterDevicePwd_tips_newNotSame);
	}

	private void setListenner(){
		btn_sure.setOnClickListener(this);
		vBack.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alterDevicePwd_sure:
			// Disabled before validation runs; each rejecting path in Check and each handler
			// message turns it back on.
			btn_sure.setClickable(false);
			Check();
			break;
		case R.id.alterDevicePwd_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void Check(){
		strOldPwd = edt_OldPwd.getText().toString();
		strNewPwd = edt_NewPwd.getText().toString();
		strNewPwd2= edt_NewPwd2.getText().toString();
		
		// All three fields must be non-empty; otherwise tips_InputTwoPwd is shown.
		if((!strOldPwd.equals(""))&&(strOldPwd!=null)&&(!strNewPwd.equals(""))&&(strNewPwd!=null)&&(!strNewPwd2.equals(""))&&(strNewPwd2!=null)){
			
			// The checks run in order: the two new entries must match first, and only then must
			// the new password differ from the old one.
			if(!strNewPwd2.equals(strNewPwd)){
				Toast.makeText(AlterDevicePassword.this, tips_NotSameNew, Toast.LENGTH_SHORT).show();
				btn_sure.setClickable(true);
				
			}else if(strOldPwd.equals(strNewPwd)){
				Toast.makeText(AlterDevicePassword.this, tips_IsSamePwd, Toast.LENGTH_SHORT).show();
				btn_sure.setClickable(true);
				
			}else {
				dialog = new LoadingDialog(AlterDevicePassword.this, tips_IsAltering);
				dialog.show();
				// Dismissing the loading dialog with any key re-enables the button, even while the
				// worker thread may still be waiting for the reply.
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						dialog.dismiss();
						btn_sure.setClickable(true);
						return false;
					}
				});
	          	    // A new thread is started for each accepted attempt, and it reports back only
	          	    // through the handler.
	          	    new Thread() {
	          	    	public void run() {
	          	    		startAlter();
	          	    	}
	          	    }.start();
				}
			
		}else{
			Toast.makeText(AlterDevicePassword.this, tips_InputTwoPwd, Toast.LENGTH_SHORT).show();
			btn_sure.setClickable(true);
		}
	}
	
	private void startAlter(){
		String str = null;
		
		String Cmd = "";
		// The body is "0032", then the old password, "#", and the new password.
		Cmd = "0032"+strOldPwd+"#"+strNewPwd;
		String strLength = null;
		
		// Pads the body length to four digits. For example, old "abc" and new "12345" give the
		// body "0032abc#12345" of 13 characters, so strLength is "0013" and the frame is
		// "$00130032abc#12345". Bodies of 10000 characters or more match no branch.
		if ((Cmd.length()) < 10) {
			String S10 = Integer.toString(Cmd.length());
			strLength = "000".concat(S10);
		} else if (((Cmd.length()) < 100) && ((Cmd.length()) >= 10)) {
			String S100 = Integer.toString(Cmd.length());
			strLength = "00".concat(S100);
		} else if (((Cmd.length()) < 1000) && ((Cmd.length()) >= 100)) {
			String S1000 = Integer.toString(Cmd.length());
			strLength = "0".concat(S1000);
		} else if (((Cmd.length()) < 10000) && ((Cmd.length()) >= 1000)) {
			String S10000 = Integer.toString(Cmd.length());
			strLength =S10000;
		}
		final StringBuffer strtemp = new StringBuffer();//这个是最原始的传给JNI的字符串
		strtemp.append("$").append(strLength).append(Cmd);///$和长度
		str = strtemp.toString();
			
		
		// the request carries the old and new passwords, so only its length is logged
		Log.i(TAG, "strRequest length="+str.length());
		// Runs on its own thread started by Check, so results go through the handler and all UI
		// changes happen in handleMessage.
		String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, str, str.length());	
		// The suffix of the reply decides the outcome: ending in 0001 gives MSG_OK, 0014 gives
		// MSG_ERR_NEW and 0015 gives MSG_ERR_OLD. Any other reply, and a null reply, give MSG_ERR.
		if(reply!=null){
			Log.i(TAG, "reply="+reply);
			if(reply.endsWith("0001")){
				handler.sendMessage(handler.obtainMessage(MSG_OK));
			}else if(reply.endsWith("0014")){
				handler.sendMessage(handler.obtainMessage(MSG_ERR_NEW));
			}else if(reply.endsWith("0015")){
				handler.sendMessage(handler.obtainMessage(MSG_ERR_OLD));
			}else{
				handler.sendMessage(handler.obtainMessage(MSG_ERR));
			}
		}else{
			Log.i(TAG, "reply=null !!!");
			handler.sendMessage(handler.obtainMessage(MSG_ERR));
		}
		
	}
	/**
	 * Same reuse pattern as the rename screen, except that here the toast is per instance and is
	 * built from the activity context.
	 */
	private void showTips(int iconId, String prompt){
    	if(tipsToast != null){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				tipsToast.cancel();
			}
		}else{
			tipsToast = TipsToast.makeText_2(AlterDevicePassword.this, prompt, Toast.LENGTH_SHORT);
		}
		tipsToast.show();
		tipsToast.setIcon(iconId);
		tipsToast.setText(prompt);       
    }
}
