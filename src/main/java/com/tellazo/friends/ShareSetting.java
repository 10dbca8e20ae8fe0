/*
 * Lets the user choose which of their own devices to share with a friend, then sends that choice
 * to a server. The friend's account comes from the "friend" intent extra. initData builds one
 * group of device names from Data.deviceList, with parallel check-state maps, and the adapter
 * renders them while keeping IPCList in step with the checkboxes. Pressing the confirm view shows
 * a loading dialog and calls starShareDevice, which turns the chosen names into device IDs and
 * sends them over XmlTcp. The TCP listener posts result codes to handler, which closes the dialog
 * and shows a toast.
 */
package com.tellazo.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareSetting extends Activity implements View.OnClickListener {
	private String TAG = "ShareSetting";
	private View vBack,vSure;
	private TextView mTxvTips;
	private ExpandableListView mListView;
	private List<List<String>> child; // 子项
	private List<String> group; // 父项
	/**
	 * Indexed exactly like child: entry [g][c] is a one-key map under C_CB holding the state of
	 * the name at child[g][c]. initData fills both lists in the same loop, so their sizes match.
	 */
	private List<List<Map<String, Boolean>>> childCheckBox; // 子项的CheckBox选中情况
	/**
	 * One map per entry in group, under G_CB. It is true after the group box is ticked, or after
	 * the last unchecked child in that group is checked.
	 */
	private List<Map<String, Boolean>> groupCheckBox; // 父项的CheckBox选中情况
	private static final String C_CB = "C_CB";
	private static final String G_CB = "G_CB";
	private SimpleDeviceAdapter adapter;
	private LoadingDialog dialog;
	
	private static final int MSG_CONNECT_SUCCESS = 1; // 连接成功
	private static final int MSG_CONNECT_FAIL = 2; // 连接失败
	private static final int MSG_DISCONNECT = 3; // 连接服务器失败

	/**
	 * Names, not IDs, of the devices currently checked, updated by the adapter's click handlers.
	 * starShareDevice resolves them to IDs.
	 */
	private ArrayList<String> IPCList;
	/**
	 * Account of the target friend, shown in the tips text and sent as the share recipient.
	 */
	private String friend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_settings);
		Log.i(TAG, "=====onCreate");
		
		Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Expects the launching intent to carry extras; ShareVideo puts the friend's account under
        // "friend".
        friend = bundle.getString("friend");
		
		// initData must run before initUI, because the adapter created there reads group, child
		// and the check-state lists.
		initData();
		initUI();
		setListener();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		IPCList = new ArrayList<String>();
		group = new ArrayList<String>();
		// A single parent group, which is why initUI can expand group 0 directly.
		group.add("全部设备"); // 只有一组父项
		child = new ArrayList<List<String>>();
		childCheckBox = new ArrayList<List<Map<String, Boolean>>>();
		groupCheckBox = new ArrayList<Map<String, Boolean>>();

		for (int i = 0; i < group.size(); i++) {
			Map<String, Boolean> curGB = new HashMap<String, Boolean>();
			curGB.put(G_CB, false); // 父项的选中情况初始化为false
			groupCheckBox.add(curGB);
			List<String> childitem = new ArrayList<String>();
			List<Map<String, Boolean>> childCB = new ArrayList<Map<String, Boolean>>();
			
			for (int j = 0; j < Data.deviceList.size(); j++) {
				// Only devices whose OWN is "1" become children; the group checkbox applies the
				// same filter when refilling IPCList. Example: devices with OWN "1", "0", "1" give
				// two children.
				if(Data.deviceList.get(j).getOWN().equals("1")){
					String device = Data.deviceList.get(j).getNAME(); // 添加子项列表
					childitem.add(device);
					
					Map<String, Boolean> curCB = new HashMap<String, Boolean>();
					curCB.put(C_CB, false);
					childCB.add(curCB);
				}
			}
			
			
			child.add(childitem);
			childCheckBox.add(childCB);
		}
	}
	private void initUI() {
		vBack = findViewById(R.id.share_settings_back);
		vSure = findViewById(R.id.share_settings_sure);
		
		mTxvTips = (TextView) findViewById(R.id.share_settings_tips);
		mTxvTips.setText("请分配以下列表中的设备给好友("+friend+")");

		mListView = (ExpandableListView) findViewById(R.id.share_setting_listview);
		adapter = new SimpleDeviceAdapter(ShareSetting.this);
		if (adapter != null) {
			mListView.setAdapter(adapter);
			// Opens the single group at start so the device rows are visible.
			mListView.expandGroup(0);
		}
	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		vBack.setOnClickListener(this);
		vSure.setOnClickListener(this);
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				if (mListView.isGroupExpanded(groupPosition)) {
					// 收缩组项
					mListView.collapseGroup(groupPosition);
				} else {
					// 展开组项
					mListView.expandGroup(groupPosition);
				}
				// Returning true consumes the click, so this toggle replaces the list's default
				// group-click handling.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_settings_back:
			finish();
			break;
		case R.id.share_settings_sure:
			// A request is sent only when at least one device is selected; otherwise the click is
			// just logged.
			if(IPCList.size()>0){
				for(int i=0;i<IPCList.size();i++){
					Log.i(TAG, "要分享的设备有: "+IPCList.get(i));
				}
				
				dialog = new LoadingDialog(ShareSetting.this,"正在分享");
				// Any key event on the dialog, back included, dismisses it; returning false lets
				// the event carry on. The request itself keeps running.
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						dialog.dismiss();
						return false;
					}
				});
				dialog.show();
				
				// Called after the dialog is shown, because the success and fail handlers dismiss
				// it.
				starShareDevice();
			}else {
				Log.i(TAG, "没有选中设备要分享");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a "/"-separated ID string by matching every selected name against every device. A
	 * name shared by several devices adds each of their IDs. Example: selected names A and B with
	 * IDs 7 and 9 give "/7/9", and substring(1) turns that into "7/9".
	 */
	void starShareDevice(){
		String str = "";
		
		if(IPCList.size()>0){
			for(int i=0;i<IPCList.size();i++){
				for(int j=0;j<Data.deviceList.size();j++){
					if(IPCList.get(i).equals(Data.deviceList.get(j).getNAME())){
						str += "/"+Data.deviceList.get(j).getID();
					}
				}
			}
		}
		
		// The request combines the logged-in user's ID, the friend's account and the ID string.
		String strRequest = XmlData.getShareStr(Data.user.getID(),friend,str.substring(1));
		Log.i(TAG, "strRequest=== "+strRequest);
		XmlTcp xmlTcp=new XmlTcp(strRequest);
		// The reply, or a connection failure, comes back through mOnReceiveListenerShare.
		xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListenerShare);
	}
	
	/**
	 * Maps the server reply onto handler messages. An "OK" result gives MSG_CONNECT_SUCCESS. Any
	 * other result, a null result, null data or a failed connection gives MSG_CONNECT_FAIL. A
	 * disconnect gives MSG_DISCONNECT.
	 */
	XmlTcp.OnTcpListener mOnReceiveListenerShare=new XmlTcp.OnTcpListener()
	{

		@Override
		public void onConnectSuccess(XmlTcp tcp) {}

		@Override
		public void onReceiveData(XmlTcp tcp, String data) {
			Log.i(TAG, "onReceiveData=== "+data);
			if (data!=null) {
				XmlData xmlData = new XmlData(data);
				if (xmlData.getResult()!=null) {
					if (xmlData.getResult().equals("OK")) {
						ShareSetting.this.handler.sendMessage(ShareSetting.this.handler.obtainMessage(MSG_CONNECT_SUCCESS));
					}else {
						ShareSetting.this.handler.sendMessage(ShareSetting.this.handler.obtainMessage(MSG_CONNECT_FAIL));
					}
				}else {
					ShareSetting.this.handler.sendMessage(ShareSetting.this.handler.obtainMessage(MSG_CONNECT_FAIL));
				}
			}else {
				ShareSetting.this.handler.sendMessage(ShareSetting.this.handler.obtainMessage(MSG_CONNECT_FAIL));
			}
			// Closes the connection once the reply has been turned into a message.
			tcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp tcp) {
			tcp.disConnect();
			ShareSetting.this.handler.sendMessage(ShareSetting.this.handler.obtainMessage(MSG_CONNECT_FAIL));
		}

		@Override
		public void onDisConnect(XmlTcp tcp) {
			ShareSetting.this.handler.sendMessage(ShareSetting.this.handler.obtainMessage(MSG_DISCONNECT));
		}
		
	};

	/**
	 * Created while the activity is constructed, so it is bound to the main looper and
	 * handleMessage can safely touch the dialog and toasts.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) { // message转交到UI线程处理
			case MSG_CONNECT_SUCCESS:
				dialog.dismiss();
				Toast.makeText(ShareSetting.this, "分享成功", Toast.LENGTH_SHORT).show();
				break;
			case MSG_CONNECT_FAIL:
				dialog.dismiss();
				Toast.makeText(ShareSetting.this, "分享失败", Toast.LENGTH_SHORT).show();
				break;
			// Only shows a toast; the loading dialog is left as it is.
			case MSG_DISCONNECT:
				Toast.makeText(ShareSetting.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}

	};
	
	/**
	 * Serves group and child as rows, reading check state from groupCheckBox and childCheckBox.
	 * The click listeners change those maps and IPCList, then call notifyDataSetChanged so every
	 * visible box is redrawn from the maps.
	 */
	class SimpleDeviceAdapter extends BaseExpandableListAdapter {

		private Context context;

		public SimpleDeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return child.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// IDs are just positions; hasStableIds returns false accordingly.
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ItemHolder itemHolder = null;

			// Reuses a recycled row's holder so findViewById runs only when a row is first
			// inflated.
			if (convertView == null) {
				getLayoutInflater();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.simple_device_info_item, null);
				itemHolder = new ItemHolder();
				itemHolder.txvDevice = (TextView) convertView
						.findViewById(R.id.device_name);
				itemHolder.cbCheck = (CheckBox) convertView
						.findViewById(R.id.device_check);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}
			itemHolder.txvDevice.setText(child.get(groupPosition).get(
					childPosition));
			// The state is set from the map on every bind, because a recycled view still shows the
			// previous row's state.
			itemHolder.cbCheck.setChecked(childCheckBox.get(groupPosition)
					.get(childPosition).get(C_CB)); // 根据状态设置是否选中

			// A new listener is set on each bind, capturing this row's positions, so a recycled
			// checkbox acts on its current row.
			itemHolder.cbCheck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The stored map, not the CheckBox's own state, decides whether this click
					// checks or unchecks.
					if (childCheckBox.get(groupPosition).get(childPosition).get(C_CB)) { 
						childCheckBox.get(groupPosition).get(childPosition).put(C_CB, false);
						Log.i(TAG, "取消: "+child.get(groupPosition).get(childPosition));
						for(int i=0;i<IPCList.size();i++){
							if(IPCList.get(i).equals(child.get(groupPosition).get(childPosition))){
								IPCList.remove(i);
							}
						}
						// Unchecking any child clears the group box.
						groupCheckBox.get(groupPosition).put(G_CB, false);
					} else { 
						childCheckBox.get(groupPosition).get(childPosition).put(C_CB, true);
						Log.i(TAG, "选中: "+child.get(groupPosition).get(childPosition));
						IPCList.add(child.get(groupPosition).get(childPosition));
						// Counts the checked children; the group box is set when all are checked.
						// Example: with 3 children and 2 already checked, checking the third gives
						// count 3, which equals size 3.
						int count = 0;
						for (int i = 0; i < childCheckBox.get(groupPosition)
								.size(); i++) {
							if (childCheckBox.get(groupPosition).get(i)
									.get(C_CB)) { 
								count++;
							}
						}
						if (count == childCheckBox.get(groupPosition)
								.size()) { 
							groupCheckBox.get(groupPosition).put(G_CB,
									true);
						}
					}
					notifyDataSetChanged();

				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return child.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return group.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				getLayoutInflater();
				v = LayoutInflater.from(context).inflate(
						R.layout.simple_device_info_head, null);
			}
			// The group row keeps no holder, so the checkbox is looked up on every bind.
			final CheckBox checkBox = (CheckBox) v
					.findViewById(R.id.head_device_check);
			checkBox.setChecked(groupCheckBox.get(groupPosition).get(G_CB)); // 根据对应值来设置CheckBox的选中状态
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the CheckBox after the click has toggled it, unlike child rows, which
					// read the map.
					Boolean isChecked = checkBox.isChecked();
					groupCheckBox.get(groupPosition).put(G_CB, isChecked); // 改变状态
					if (isChecked) { 
						for (int i = 0; i < childCheckBox.get(groupPosition)
								.size(); i++) {
							childCheckBox.get(groupPosition).get(i)
									.put(C_CB, true); // 把子项选中状态也设置为选中
							
						}
						// Rebuilds IPCList from scratch with the same OWN "1" filter as initData.
						// This makes it hold exactly the listed names, without duplicates from
						// earlier child clicks.
						IPCList.clear();
						for (int i = 0; i < Data.deviceList
								.size(); i++) {
							// 只添加列表中显示的自有设备
							if (!Data.deviceList.get(i).getOWN().equals("1")) {
								continue;
							}
							String ipc = Data.deviceList
									.get(i).getNAME();
							IPCList.add(ipc);
						}
					} else { 
						for (int i = 0; i < childCheckBox.get(groupPosition)
								.size(); i++) {
							childCheckBox.get(groupPosition).get(i)
									.put(C_CB, false); // 把子项选中状态也设置为未选中
						}
						// Unticking the group clears every child and the whole selection.
						IPCList.clear();
					}
					notifyDataSetChanged();
				}
			});
			return v;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
	
	class ItemHolder {
		public TextView txvDevice;
		public CheckBox cbCheck;
	}
}
