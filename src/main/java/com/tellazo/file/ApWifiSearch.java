/*
 * Lists nearby Wi-Fi networks from the device's scan results, leaving out the hotspot named
 * SanZAP, and tracks whether the phone is currently joined to that hotspot. onCreate registers a
 * broadcast receiver, records the current connection, then calls searchWifi, which fills wifiList
 * and binds it to the adapter. The receiver later refills that same list when a scan completes and
 * sets isConnectedAP when a connection to SanZAP is reported. Tapping a row opens ApWifiPassword
 * with the network's SSID only once isConnectedAP is true; otherwise a toast asks the user to
 * wait.
 */
package com.tellazo.file;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;

import java.util.ArrayList;
import java.util.List;

public class ApWifiSearch extends Activity {
	private static final String TAG="ApWifiSearch";
	private WifiManager wifiManager;
	private ListView mListView;
	private ApWifiAdapter apAdapter;
	private List<ScanResult> wifiList;
	private View vBack;
	/**
	 * Starts false and is set true either in onCreate or by the receiver. No shown code sets it
	 * back to false, so once true it stays true while the activity lives.
	 */
	private boolean isConnectedAP=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.device_ap_wifi);
		this.mListView = (ListView) this.findViewById(R.id.apListView);
		vBack=findViewById(R.id.wifi_ap_back);
		vBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The receiver is registered before searchWifi starts the scan, so the scan-complete
		// broadcast is caught. Broadcasts arrive on the main thread after onCreate returns, so
		// wifiList and apAdapter exist by the time the receiver uses them.
		IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");//***WiFi开关状态改变
        filter.addAction("android.net.wifi.STATE_CHANGE");//***网络状态改变模块
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//***判断是否连接到网络模块
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);//***扫描完成
		registerReceiver(WifiReceiver,filter);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		//判断连接的是否是SanZAP的wifi
		WifiInfo wiInfo=wifiManager.getConnectionInfo();
		Log.i(TAG,wiInfo.getSSID());
        if(wiInfo!=null){
        	// getConnectionInfo may return the SSID wrapped in double quotes, so both the bare and
        	// the quoted form are accepted.
        	if(wiInfo.getSSID().equals("SanZAP") || wiInfo.getSSID().equals("\"SanZAP\"")){
        		isConnectedAP=true;
        	}
        }
        searchWifi(); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate, so the receiver stops getting broadcasts
		// once the activity is destroyed.
		this.unregisterReceiver(WifiReceiver);
		Log.i("ApWifiSearch","=====onDestroy()");
	}
	//wifi状态监听
	public BroadcastReceiver WifiReceiver = new  BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			 // A connection event sets the flag only when the connected SSID equals the quoted
			 // form "SanZAP". A bare SSID does not match in this branch.
			 if(action.equals("android.net.wifi.STATE_CHANGE")){
	        	Log.i(TAG,"网络状态改变");
	            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO); 
	            //获取联网状态的NetWorkInfo对象 
	            NetworkInfo networkInfo = (NetworkInfo) parcelableExtra; 
	            //获取联网状态 
	            State state = networkInfo.getState(); 
	            //判断是否联网 
	            boolean isConnected = state==State.CONNECTED;
	            if(isConnected){
	            	WifiManager wiMan=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	            	WifiInfo win=wiMan.getConnectionInfo();
	            	Log.i(TAG,"连接到网络 "+win.getSSID());
	            	if(win.getSSID().equals("\"SanZAP\"")){
	            		isConnectedAP=true;
	            		Log.i(TAG,"true true true");
	            	}
	            }
	        }else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
	        	// 扫描完成后按新结果刷新列表，热点SanZAP本身不列出
	        	wifiList.clear();
	        	for (ScanResult scan : wifiManager.getScanResults()) {
	        		if(!scan.SSID.equals("SanZAP")){
	        			wifiList.add(scan);
	        		}
	        	}
	        	// The adapter holds the same list object as wifiList, so the clear and refill
	        	// above are what the ListView shows after this notify.
	        	apAdapter.notifyDataSetChanged();
	        }
		}
		
	};
	
    private void searchWifi() {
    	wifiList=null;
    	// A new list is created on each call. The receiver then clears and refills this instance
    	// rather than replacing it.
    	wifiList = new ArrayList<ScanResult>();
        // The scan runs asynchronously; getScanResults() below returns whatever the last completed
        // scan found, which may be an old list or empty. The receiver refreshes the list when the
        // scan completes.
        this.wifiManager.startScan();
        
        // These are the results of the last completed scan. If there are none, the adapter is
        // bound to an empty list, and the receiver fills it later.
        List<ScanResult> wifiLists = this.wifiManager.getScanResults();
        if (wifiLists.size() > 0) {
            for (int i = 0; i < wifiLists.size(); i++) {
                ScanResult scan = wifiLists.get(i);
                //热点SanZAP本身不列出
                if(scan.SSID.equals("SanZAP")){
                }else{
                	wifiList.add(scan);
                }
            }
        }
        if (wifiList != null) {
            // The list is passed by reference. This lets the receiver's in-place updates reach the
            // view without creating a new adapter.
            this.apAdapter = new ApWifiAdapter(this, wifiList);
            this.mListView.setAdapter(apAdapter);
            if (apAdapter != null) {
                this.apAdapter.notifyDataSetChanged();
            }
        }
    }
	
	class ApWifiAdapter extends BaseAdapter {
		private Context context;
		private List<ScanResult> apList;
		private String desc="";
		LayoutInflater inflater;
		public ApWifiAdapter(Context context, List<ScanResult> ipclist) {
			this.context = context;
			this.apList=ipclist;
			if (context != null) {
				// The inflater stays null when the context is null. getView depends on it being
				// set.
				inflater = LayoutInflater.from(context);
			}
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the ListView shows nothing instead of failing.
			return apList == null ? 0 : apList.size();
		}

		@Override
		public Object getItem(int position) {
			return apList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Row views are recycled. The ViewHolder kept in the view's tag saves repeating the
			// findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_wifi_list, null);
				holder = new ViewHolder();
				holder.txtWifiName = (TextView) convertView
						.findViewById(R.id.txt_wifi_name);
				holder.txtWifiDesc = (TextView) convertView
						.findViewById(R.id.txt_wifi_desc);
				holder.mconfig = (ImageView) convertView
						.findViewById(R.id.txt_wifi_qiangdu);
				convertView.setTag(holder);
			} else {
				holder=(ViewHolder) convertView.getTag();
			}
			
			ScanResult ap=apList.get(position);
            // Names longer than 20 characters are cut. For example, a 25-character SSID shows only
            // its first 20 characters.
            if(ap.SSID.length()>20){
            	holder.txtWifiName.setText(ap.SSID.substring(0, 20));
            }else{
            	holder.txtWifiName.setText(ap.SSID);
            }
            // desc is a field shared by every row, so it is reset here to keep one row's label
            // from carrying into the next.
            desc="";
            String descOri=apList.get(position).capabilities;
            // The first matching test wins. For example, capabilities
            // "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" contain "WPA-PSK", so the label becomes "WPA".
            if(descOri.toUpperCase().contains("WPA-PSK")){
            	desc="WPA";	
            }else
            if(descOri.toUpperCase().contains("WPA2-PSK")){
            	desc="WPA2";
            }else
            //WPA/WPA2
            if(descOri.toUpperCase().contains("WPA-PSK")&&descOri.toUpperCase().contains("WPA2-PSK")){
            	desc="WPA/WPA2";
            }
            
            // A network with no matched security type gets a blank description. Otherwise the
            // label is wrapped, for example "通过WPA2保护".
            if(TextUtils.isEmpty(desc)){
            	desc="";
            }else{
            	desc="通过"+desc+"保护";
            }
            holder.txtWifiDesc.setText(desc);
            // level is signal strength in dBm, mapped to five icons. For example, -65 falls in the
            // -51 to -70 band and shows wifi4. Values above 0 or below -100 fall through to wifi1.
            if (ap.level <= 0 && ap.level >= -50) {
                holder.mconfig.setImageResource(R.drawable.wifi5);
            } else if (ap.level < -50 && ap.level >= -70) {
                holder.mconfig.setImageResource(R.drawable.wifi4);
            } else if (ap.level < -70 && ap.level >= -80) {
                holder.mconfig.setImageResource(R.drawable.wifi3);
            } else if (ap.level < -80 && ap.level >= -100) {
                holder.mconfig.setImageResource(R.drawable.wifi2);
            } else {
                holder.mconfig.setImageResource(R.drawable.wifi1);
            }
            
            // The listener is set again each time a row is bound. This keeps the captured position
            // in step with the row the recycled view now shows.
            convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				if(isConnectedAP){
					Intent i =new Intent(context,ApWifiPassword.class);
					// The receiving activity reads the chosen network from the "ssid" extra.
					i.putExtra("ssid", apList.get(position).SSID);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}else{
					Toast.makeText(context, "请等待手机成功连接热点SanZAP后再进行配置", Toast.LENGTH_SHORT).show();
				}
				
				}
			});
            
			return convertView;
		}

		/**
		 * Each holder caches the three child views of one row layout.
		 */
		class ViewHolder {
			public TextView txtWifiName;
			public TextView txtWifiDesc;
			public ImageView mconfig;
		}

	}
}
