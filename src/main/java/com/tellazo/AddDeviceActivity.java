/*
 * Screen for finding devices to add. It runs a native local-network search on a background task,
 * lists Wi-Fi access points with one fixed SSID, and opens the remote-add screen. onCreate
 * remembers the connected SSID and its saved configuration, and onResume re-enables that network
 * whenever the connection has changed. Both searches fill the same ListView, each replacing the
 * other's adapter. Tapping an access point enables a WPA configuration for it and starts
 * ApWifiSearch with its SSID.
 */
package com.tellazo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.file.ApWifiSearch;
import com.tellazo.file.LocalDeviceAdapter;
import com.tellazo.util.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceActivity extends Activity implements View.OnClickListener {
	private final String TAG = "AddDeviceActivity";
	private View vBack, vAddRemote, vSearchLocal, vSearchAP;
	private ListView mListView;
	private WifiManager wifiManager;
	/**
	 * Saved configuration of the network connected at creation. It stays null when no saved SSID
	 * matches, which turns off the reconnect in onResume.
	 */
	public WifiConfiguration wifiConfiguration;
	private String SSID;
	private ApAdapter apAdapter;
	private LocalDeviceAdapter localAdapter;
	private List<ScanResult> apList;
	/**
	 * Labels loaded in initUI and joined as searched + space + count + space + unit for the result
	 * toasts.
	 */
	private String space, number_device, searched, number_ap, hasnot_search_ap;
	private LoadingDialog dialog;
	private String scanResult = null;// 扫描结果
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_manager);
		Log.i(TAG, "=====onCreate()");
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		SSID = wifiInfo.getSSID();
		Log.i(TAG, "connected ssid before setting: " + SSID);

		List<WifiConfiguration> exsitingConfigs = wifiManager.getConfiguredNetworks();
		// 查找当前连接网络的配置
			if (exsitingConfigs != null && exsitingConfigs.size() > 0) {
				for (int i = 0; i < exsitingConfigs.size(); i++) {
					// If several saved entries match, the last one wins.
					if (exsitingConfigs.get(i).SSID.equals(wifiInfo.getSSID())) {
						wifiConfiguration = exsitingConfigs.get(i);
					}
				}
			}
		// 初始化控件
		initUI();
		// 设置监听
		setListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "=====onResume()");
		wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.i(TAG, "ssid in resume: " + wifiInfo.getSSID());

		// 如果当前wifi被改变，则自动连回已配置的wifi
		if (!wifiInfo.getSSID().equals(SSID) && wifiConfiguration != null) {
			// addNetwork registers the saved configuration and returns an id. enableNetwork with
			// true disables the other networks so the device moves back to it.
			int netId = wifiManager.addNetwork(wifiConfiguration);
			wifiManager.enableNetwork(netId, true);
		}
	}

	/** 初始化视图 */
	private void initUI() {
		vBack = findViewById(R.id.add_reback_btn);
		vAddRemote = findViewById(R.id.linear_add_remote);
		vSearchLocal = findViewById(R.id.linear_search_local);
		vSearchAP = findViewById(R.id.linear_search_ap);
		mListView = (ListView) findViewById(R.id.roster_listView);

		space = getString(R.string.space);
		searched = getString(R.string.searched);
		number_ap = getString(R.string.number_ap);
		number_device = getString(R.string.number_device);
		hasnot_search_ap = getString(R.string.hasnot_search_ap);
	}

	/** 设置监听 */
	private void setListener() {
		vBack.setOnClickListener(this);
		vAddRemote.setOnClickListener(this);
		vSearchLocal.setOnClickListener(this);
		vSearchAP.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_reback_btn:
			AddDeviceActivity.this.finish();
			break;
		case R.id.linear_add_remote:
			//远程添加设备
			Intent intent = new Intent(AddDeviceActivity.this, AddRemoteDeviceActivity.class);
			startActivity(intent);
			break;
		case R.id.linear_search_local:
			//搜索局域网IP
			vSearchLocal.setClickable(false);
			getDeviceIPAsync();
			break;
		case R.id.linear_search_ap:
			//搜索热点
			apList = null;
			apList = new ArrayList<ScanResult>();
			searchAP();
			if (apList == null || apList.isEmpty()) {
				//搜索不到热点
				Toast.makeText(getApplication().getBaseContext(), hasnot_search_ap, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplication().getBaseContext(), 
						new StringBuilder(searched).append(space).append(apList.size()).append(space).append(number_ap).toString(),
						Toast.LENGTH_SHORT).show();
				apAdapter = new ApAdapter(AddDeviceActivity.this, apList);
				mListView.setAdapter(apAdapter);
				if (apAdapter == null)
					return;
				apAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	private GetDeviceIPTask mGetDeviceIPTask = null;

	/** 异步取得本地ip地址列表任务 */
	private void getDeviceIPAsync() {
		// A still-running task is cancelled before being replaced, so only the newest search
		// reports. onPostExecute clears the field.
		if (mGetDeviceIPTask != null) {
			mGetDeviceIPTask.cancel(true);
		}

		mGetDeviceIPTask = new GetDeviceIPTask();
		mGetDeviceIPTask.execute();
		// 初始化加载等待框
		dialog = new LoadingDialog(this, "正在搜索中");// "正在搜索中"为固定的
		dialog.setCancelable(false);
		dialog.show();
	}

	/** 提示信息 */
	void showMsg(String msg) {
		Toast.makeText(getApplication().getBaseContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/** 通过返回的list对列表进行赋值 */
	private void invalidateConversation(ArrayList<String> list) {
		// Each call builds a new adapter for the list, replacing whatever the ListView showed,
		// including an access-point list.
		localAdapter = new LocalDeviceAdapter(getApplication().getBaseContext(), list);
		mListView.setAdapter(localAdapter);
		if (localAdapter == null)
			return;
		localAdapter.notifyDataSetChanged();
	}

	/** 异步取得本地IP地址列表任务 */
	private class GetDeviceIPTask extends AsyncTask<String, Integer, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			Log.i(TAG, "Onvif.getDevicesUrl() start.");
			// The native result is parsed as entries separated by '#', each "ip:id". For example,
			// "a:1#b:2" gives the ips a and b with the ids 1 and 2.
			String clientResult = JNI.IPCSearch(2);
			System.out.println(clientResult);
			if (clientResult == null) {
				return null;
			} else {
				
				// A null result, or one without the substring "192", yields null, which
				// onPostExecute reports as no device online.
				if (!(clientResult.contains("192"))) {
					return null;
				} else {
					ArrayList<String> listRet = new ArrayList<String>();
					ArrayList<String> listId = new ArrayList<String>();
					ArrayList<String> listIp = new ArrayList<String>();
					String[] paramsRet = clientResult.split("#");
					for (int i = 0; i < paramsRet.length; i++) {
						String[] retId = paramsRet[i].split(":");

						listIp.add(retId[0]);
						listId.add(retId[1]);
					}
					// Each entry becomes "ip,id,add_yes" when some Data.deviceList id matches
					// ignoring case, otherwise "ip,id,add_no". For example, "x:AB12" with a saved
					// id "ab12" gives "x,AB12,add_yes". A null Data.deviceList marks every entry
					// add_no.
					for (int i = 0; i < paramsRet.length; i++) {
						String devIp = listIp.get(i);
						String devId = listId.get(i);
						boolean flag = true;
						if (Data.deviceList != null && Data.deviceList.size() >= 0) {
							for (int j = 0; j < Data.deviceList.size(); j++) {
								if (Data.deviceList.get(j).getID().equalsIgnoreCase(devId)) {
									listRet.add(devIp + "," + devId + "," + "add_yes");
									flag = false;
									break;
								}
							}
							if (flag) {
								listRet.add(devIp + "," + devId + "," + "add_no");
								Log.i(TAG, "--------" + devIp + "," + devId + "," + "add_no");
							}
						} else if (Data.deviceList == null) {
							listRet.add(devIp + "," + devId + "," + "add_no");
						}
					}
					return listRet;
				}
			}
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// Clearing the field means getDeviceIPAsync finds no pending task. On both paths the
			// dialog is dismissed and the button made clickable again.
			mGetDeviceIPTask = null;
			dialog.dismiss();
			if (result == null) {
				showMsg(getResources().getString(R.string.no_local_device_online));
				vSearchLocal.setClickable(true);
				return;
			} else {
				showMsg(new StringBuilder(searched).append(space).append(result.size()).append(space).append(number_device).toString());
				vSearchLocal.setClickable(true);
				invalidateConversation(result);
			}
		}
	}

	/** 处理返回的结果 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the "result" string is forwarded to a new instance of this activity as
		// "resultString". Other result codes are ignored.
		if (resultCode == RESULT_OK) {
			Bundle bunde = data.getExtras();
			scanResult = bunde.getString("result");
			Intent intent = new Intent(getApplication().getBaseContext(), AddDeviceActivity.class);
			intent.putExtra("resultString", scanResult);
			startActivity(intent);
		}
	}

	/** AP热点搜索搜索 */
	private void searchAP() {
		WifiManager mannager = (WifiManager) getSystemService(WIFI_SERVICE);
		// 判断wifi是否开启
		if (!mannager.isWifiEnabled()) {
			// 没开启的话开启wifi
			mannager.setWifiEnabled(true);
		}
		// startScan only requests a scan, and getScanResults returns whatever results the system
		// currently holds.
		mannager.startScan();
		// 得到扫描结果
		List<ScanResult> list = mannager.getScanResults();
		if (list.size() > 0) {
			// 遍历扫描到的wifi
			for (int i = 0; i < list.size(); i++) {
				ScanResult result = list.get(i);
				//只取sanz热点
				if (result.SSID.equals("SanZAP")) {
					apList.add(result);
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Builds a WPA-PSK configuration for one SSID. The SSID and the fixed pre-shared key are
	 * wrapped in double quotes, as WifiConfiguration expects for plain text. TKIP and CCMP are
	 * allowed as both group and pairwise ciphers, with the RSN protocol. hiddenSSID makes the
	 * device probe for the network even when it is not broadcast.
	 */
	public  WifiConfiguration setWifiParams(String ssid) {
		WifiConfiguration apConfig = new WifiConfiguration();
		apConfig.SSID = "\"" + ssid + "\"";
		apConfig.preSharedKey = "\"12345678\"";
		apConfig.hiddenSSID = true;
		apConfig.status = WifiConfiguration.Status.ENABLED;

		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);//wpa
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);//psk
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);//wpa

		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

		return apConfig;
	}

	/** AP热点搜索adapter */
	class ApAdapter extends BaseAdapter {
		/**
		 * This is the list reference passed in, so changes to that list appear after
		 * notifyDataSetChanged.
		 */
		private List<ScanResult> list;
		LayoutInflater inflater;
		private Context context;
		private String desc = "";

		public ApAdapter(Context context_, List<ScanResult> ipclist) {
			context = context_;
			list = ipclist;
			if (context != null)
				inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/** 保存item视图中的数据 */
		class ViewHolder {
			public TextView txtWifiName;
			public TextView txtWifiDesc;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are inflated once and then reused. The ViewHolder kept as the tag saves
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_wifi_list, null);
				viewHolder = new ViewHolder();
				viewHolder.txtWifiName = (TextView) convertView.findViewById(R.id.txt_wifi_name);
				viewHolder.txtWifiDesc = (TextView) convertView.findViewById(R.id.txt_wifi_desc);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.txtWifiName.setText(list.get(position).SSID);
			String capabilities = list.get(position).capabilities;
			// desc is a field shared by all rows, so it is reset for each bind. The checks run in
			// order, so having both markers ends in "WPA/WPA2". For example,
			// "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives "通过WPA/WPA2保护", and an open network gets an
			// empty description.
			desc = "";
			if(capabilities.toUpperCase().contains("WPA-PSK")){
				desc = "WPA";
			}
			if (capabilities.toUpperCase().contains("WPA2-PSK")) {
				desc = "WPA2";
			}
			if (capabilities.toUpperCase().contains("WPA-PSK")
					&& capabilities.toUpperCase().contains("WPA2-PSK")) {
				desc = "WPA/WPA2";
			}
			if(TextUtils.isEmpty(desc)){
				desc = "";
			}
			else{
				desc = "通过" + desc + "保护";
			}
			viewHolder.txtWifiDesc.setText(desc);
			
			//点击连接
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WifiManager wifiManager2 = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					// The scan SSID is unquoted, and setWifiParams adds the quotes.
					WifiConfiguration apConfig = setWifiParams(list.get(position).SSID);
					int netId = wifiManager2.addNetwork(apConfig);
					wifiManager2.enableNetwork(netId, true);

					Intent intent = new Intent(context, ApWifiSearch.class);
					intent.putExtra("ssid", list.get(position).SSID);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});

			return convertView;
		}
	}
}
