/*
 * Shows the Wi-Fi networks reported by the device at the passed list position, read over its P2P
 * session. onCreate starts a worker thread that checks the session, sends a query and parses the
 * reply into val. The thread then posts one of four message codes. The main-thread handler closes
 * the progress dialog and either fills the list through a new NetworkConfigWifiAdapter or shows an
 * error tip. val is written on the worker thread before the message is posted, and it is read only
 * by the handler afterwards.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.TipsToast;

public class NetworkConfig extends Activity{
	private static final String TAG = "NetConfig";
	private View vBack;
	private ListView mListView;
	private TextView mTxvWifiStatus;
	private NetworkConfigWifiAdapter cWifiAdapter;
    private TipsToast tipsToast;
    private ProgressDialog dialog;
    private String[] val;
    
    private int position;
    
    private String tips_title;
	private String tips_checking;
	private String tips_connect_err;
	private String tips_get_err;
	private String tips_no_wifi;

	private static final int MSG_CHECK_ERR = 1;
	private static final int MSG_CHECK_NO = 2;
	private static final int MSG_CHECK_OK = 3;
	private static final int MSG_NO_WIFI = 4;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peizhi_network_config);
		Log.i(TAG, "=====onCreate");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Index into Data.deviceList; the worker thread uses it to pick the device session, and
		// the adapter receives it too.
		position = bundle.getInt("position");
		Log.i(TAG, "=====position = " + position);
		
		vBack = findViewById(R.id.netconfig_back);
		vBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		tips_title = getString(R.string.NetConfig_xml_Mention);
		tips_checking = getString(R.string.NetConfig_xml_IsCheckingWifi);
		tips_connect_err = getString(R.string.tips_networkConnectError); 
		tips_get_err = getString(R.string.NetConfig_xml_GetErr); 
		tips_no_wifi = getString(R.string.NetConfig_xml_IsCheckingWifi);
		
		mListView = (ListView) findViewById(R.id.roster_listView);
		
		mTxvWifiStatus = (TextView) findViewById(R.id.peizhi_network_wifiname);
		// The thread starts before the dialog exists, but its messages are handled on this main
		// thread only after onCreate returns, so dialog is already set when the handler dismisses
		// it.
		checkWifi();
		// Indeterminate and not cancelable by the user; it stays up until a handler case dismisses
		// it.
		dialog = ProgressDialog.show(NetworkConfig.this,tips_title,tips_checking,true,false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				System.out.println("!!!!!!!!!!!!!!!!!!");
				finish();
				
			}
		});

	}
	
	@Override
    public void onStart() {
        super.onStart(); 
        Log.i(TAG, "=====onStart()");               
        
    }
	
	@Override
    public void onResume() {
        super.onResume();        
        Log.i(TAG, "=====onResume()");
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "=====onStop()");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "=====onDestroy()");
    }
    
    
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
	    	@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_CHECK_ERR:					
					dialog.dismiss();
					showTips(R.drawable.tips_error, tips_get_err);							
					break;						
				case MSG_CHECK_NO:
					dialog.dismiss();
					showTips(R.drawable.tips_error, tips_connect_err);
					break;
					
				case MSG_CHECK_OK:
					dialog.dismiss();
					invalidateConversation();
					break;
				case MSG_NO_WIFI:
					dialog.dismiss();
					showTips(R.drawable.tips_error, tips_no_wifi);	
				default:
					break;
				}
	    	}
    };
    /**
     * Each call starts a new thread running the shared runnable; the only call is from onCreate.
     */
    private synchronized void checkWifi(){
    	Log.i(TAG, "--> checkWifi()");
    	new Thread(runnable).start();
    }

    
	Runnable runnable = new Runnable() {	        
		@Override
        public void run() {			        		
			//检查P2P连接
	        if(JNI.P2PCheck(Data.deviceList.get(position).getSession()) != 0){
	        	handler.sendMessage(handler.obtainMessage(MSG_CHECK_ERR));
	        	return;
	        }
	        //cmdFromP2P获取wifi网络信息  
	        String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, "$00040027", 9);
	        // A null reply, or one under four characters, goes to MSG_CHECK_ERR.
	        if(reply != null && reply.length() >= 4){
	        	Log.i("NetConfig", "reply=" + reply);
        
	        	StringBuffer sb = new StringBuffer();
	        	// Drops the first four reply characters; a shorter reply is handled as an error
	        	// below.
	        	String str0 = reply.substring(4);
	        	System.out.println("str0 = " + str0);
	        	// Example: a trimmed reply "2#Home/WPA2/80#Guest/NONE/40" gives the fields "2",
	        	// "Home/WPA2/80" and "Guest/NONE/40"; a first field of exactly "0" is reported as
	        	// MSG_NO_WIFI.
	        	String[] fields = str0.split("#");
	        	if(!fields[0].equals("0")){
		        	// sb keeps growing, so each pass rebuilds val from all fields seen so far, and
		        	// after the last pass val holds fields 1 to the end, in the example the two
		        	// network entries. With only one field the loop does not run and val keeps its
		        	// earlier value, null on first load, so the list stays empty.
		        	for(int i = 1 ; i<= fields.length - 1;i++){
		        		String joined = sb.append(fields[i]).append("#").toString();
			        	String value = joined.substring(0, joined.length()-1);//名称/加密方式/强度
			        	Log.i("NetConfig", "value= " + value);
			        	val = value.split("#");
		        	}
		    		handler.sendMessage(handler.obtainMessage(MSG_CHECK_OK));	
		    		
	        	}else{
	        		 handler.sendMessage(handler.obtainMessage(MSG_NO_WIFI));
	        	}
	        }else{
	        	handler.sendMessage(handler.obtainMessage(MSG_CHECK_ERR));
	        }
		}
	};
	
    /**
     * A fresh adapter is built over val on each success, and nothing changes while val is null.
     * The application context is passed, which is why the adapter starts the password screen with
     * a new-task flag.
     */
    private void invalidateConversation() {
    	if (val != null) { 
				cWifiAdapter = new NetworkConfigWifiAdapter(this.getApplicationContext(), val, position);
				mListView.setAdapter(cWifiAdapter);
				if (cWifiAdapter != null) {
					cWifiAdapter.notifyDataSetChanged();						
				}
		}
	}

    /**
     * One TipsToast is created on first use and then reused. Below Ice Cream Sandwich the previous
     * one is cancelled before it shows again, and later calls only swap the icon and text.
     */
    private void showTips(int iconResId, String tips) {
    	if (tipsToast != null) {
    		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    			 tipsToast.cancel();
    		 }
    	} else {
    		tipsToast  = TipsToast.makeText_2(this, tips, Toast.LENGTH_LONG);
    	}
    	tipsToast.show();  
    	tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
}
