package com.tellazo.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

import java.util.ArrayList;

/**
 * Screen listing the friends one device is shared with, and letting the user cancel a share. The
 * device is picked by the "position" extra, which indexes Data.deviceList.
 */
public class ShareList extends Activity {

	private ListView mListView;
	private View vBack;
	private TextView mTxvTips;
	private String TAG = "ShareList";
	private AlertDialog dialog;
	private LoadingDialog listLoadingDialog;
	private LoadingDialog cancelLoadingDialog;
	private int position;
	private ArrayList<SHAREDFRIEND> sharedFriendList;
	private SHAREDFRIEND cancelled;
	private SimpleShareFriends simpleFriends;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_list);

		Log.i(TAG, "=====onCreate");

		Intent intent = this.getIntent();
		// This must be a valid index into Data.deviceList. The tips text, the list request and
		// every cancel request all read the device at this index.
		position = intent.getExtras().getInt("position");
		// The list starts empty, so the adapter shows no rows until a successful reply replaces
		// it.
		sharedFriendList = new ArrayList<SHAREDFRIEND>();

		initUI();

		// This dialog stays up until the list request ends. Every list outcome message dismisses
		// it.
		listLoadingDialog = new LoadingDialog(ShareList.this, "正在获取分享信息");
		// Any key dismisses the dialog. Returning false leaves the key event unconsumed, so it is
		// still handled normally.
		listLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				listLoadingDialog.dismiss();
				return false;
			}
		});
		listLoadingDialog.show();

		getShareList();
	}

	/************************** init all views ***********************************/
	private void initUI() {
		vBack = findViewById(R.id.share_list_back);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTxvTips = (TextView) findViewById(R.id.share_list_tips);
		mTxvTips.setText("设备 " + Data.deviceList.get(position).getNAME()
				+ " 的分享信息:");
		mListView = (ListView) findViewById(R.id.share_list_listview);
		simpleFriends = new SimpleShareFriends(ShareList.this);
		mListView.setAdapter(simpleFriends);

	}

	/************************************ support function ********************************************/

	// 获取设备分享list
	private void getShareList() {
		String strRequest = XmlData.getSharedUserListStr(Data.user.getID(),
				Data.deviceList.get(position).getID());

		Log.i(TAG, "strRequest=== " + strRequest);

		XmlTcp xmlTcp = new XmlTcp(strRequest);
		// The reply goes to mOnReceiveListenerShareList. The screen changes only through the
		// messages that listener posts to the handler.
		xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListenerShareList);
	}

	// 取消好友分享该手机
	private void startCancelShare(String friend) {
		String strRequest = XmlData.getCancelShareStr(Data.user.getID(),
				friend, Data.deviceList.get(position).getID());

		Log.i(TAG, "strRequest=== " + strRequest);

		XmlTcp xmlTcp = new XmlTcp(strRequest);
		xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListenerCancelShare);
	}

	/******************************** Receive Message From Server ***********************************/

	XmlTcp.OnTcpListener mOnReceiveListenerShareList = new XmlTcp.OnTcpListener() {

		@Override
		public void onConnectSuccess(XmlTcp tcp) {

		}

		@Override
		public void onReceiveData(XmlTcp tcp, String data) {

			Log.i(TAG, "onReceiveData=== " + data);

			if (data != null) {
				XmlData parser = new XmlData(data);

				// There are three outcomes. "OK" with no list means the device is shared with
				// nobody. "OK" with a list replaces the current list. Anything else, including a
				// null result, counts as an error.
				if (parser.getResult() != null
						&& parser.getResult().equals("OK")
						&& parser.getSharedFriendList() == null) {
					handler.sendMessage(handler.obtainMessage(MSG_NOLIST));
				} else if (parser.getResult() != null
						&& parser.getResult().equals("OK")
						&& parser.getSharedFriendList() != null) {
					// The whole list is swapped for the parsed one by MSG_GETLIST_OK, on the
					// handler's thread, since the adapter reads this field.
					handler.sendMessage(handler.obtainMessage(MSG_GETLIST_OK, parser.getSharedFriendList()));
				} else {
					handler.sendMessage(handler
							.obtainMessage(MSG_GETLIST_ERROR));
				}
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_GETLIST_ERROR));
			}
			tcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp tcp) {
			tcp.disConnect();
			handler.sendMessage(handler.obtainMessage(MSG_GETLIST_ERROR));
		}

		@Override
		public void onDisConnect(XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_GETLIST_DISCONNECT));
		}

	};

	/**
	 * This listener handles only cancel replies. Its messages dismiss cancelLoadingDialog, never
	 * listLoadingDialog.
	 */
	XmlTcp.OnTcpListener mOnReceiveListenerCancelShare = new XmlTcp.OnTcpListener() {

		@Override
		public void onConnectSuccess(XmlTcp tcp) {

		}

		@Override
		public void onReceiveData(XmlTcp tcp, String data) {

			Log.i(TAG, "onReceiveData=== " + data);

			if (data != null) {
				XmlData parser = new XmlData(data);

				if (parser.getResult() != null
						&& parser.getResult().equals("OK")) {
					handler.sendMessage(handler.obtainMessage(MSG_CANCEL_OK));
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_CANCEL_ERROR));
				}
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_CANCEL_ERROR));
			}
			tcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp tcp) {
			tcp.disConnect();
			handler.sendMessage(handler.obtainMessage(MSG_CANCEL_ERROR));
		}

		@Override
		public void onDisConnect(XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_CANCEL_DISCONNECT));
		}

	};

	/**************************** process message ***************************************/

	private static final int MSG_GETLIST_OK = 1;
	private static final int MSG_NOLIST = 2;
	private static final int MSG_GETLIST_ERROR = 3;
	private static final int MSG_GETLIST_DISCONNECT = 4;
	private static final int MSG_CANCEL_OK = 5;
	private static final int MSG_CANCEL_ERROR = 6;
	private static final int MSG_CANCEL_DISCONNECT = 7;

	/**
	 * The handler belongs to the thread that created the activity. Listener callbacks post
	 * messages here rather than touching views or dialogs directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GETLIST_OK:
				listLoadingDialog.dismiss();
				sharedFriendList = (ArrayList<SHAREDFRIEND>) msg.obj;
				simpleFriends.notifyDataSetChanged();
				break;
			case MSG_NOLIST:
				listLoadingDialog.dismiss();
				Toast.makeText(ShareList.this, "未分享给其他用户", Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_GETLIST_ERROR:
				listLoadingDialog.dismiss();
				Toast.makeText(ShareList.this, "获取信息失败！", Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_GETLIST_DISCONNECT:
				listLoadingDialog.dismiss();
				Toast.makeText(ShareList.this, "连接服务器失败！", Toast.LENGTH_SHORT)
						.show();
				break;
			// cancelLoadingDialog exists only after the user has confirmed a cancel. All three cancel
			// messages dismiss the one created most recently.
			case MSG_CANCEL_OK:
				cancelLoadingDialog.dismiss();
				Toast.makeText(ShareList.this, "取消成功！", Toast.LENGTH_SHORT)
						.show();
				sharedFriendList.remove(cancelled);
				simpleFriends.notifyDataSetChanged();
				break;
			case MSG_CANCEL_ERROR:
				cancelLoadingDialog.dismiss();
				Toast.makeText(ShareList.this, "取消失败！", Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_CANCEL_DISCONNECT:
				cancelLoadingDialog.dismiss();
				Toast.makeText(ShareList.this, "连接服务器失败！", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};

	/******************************* value adapter *******************************************************************/
	private class SimpleShareFriends extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public SimpleShareFriends(Context context) {
			this.context = context;
			if (this.context != null) {
				inflater = LayoutInflater.from(this.context);
			}
		}

		@Override
		public int getCount() {
			// Reads the live field, so a reassigned list shows after notifyDataSetChanged.
			return sharedFriendList.size();
		}

		@Override
		public Object getItem(int position) {
			return sharedFriendList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			private TextView mTxvFriends;
			private TextView mTxvDelete;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.share_list_delete_share, null);
				holder = new ViewHolder();
				holder.mTxvFriends = (TextView) convertView
						.findViewById(R.id.shared_friends_name);
				holder.mTxvDelete = (TextView) convertView
						.findViewById(R.id.shared_friends_cancel);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A row reads as name(phone). For example, name "a" and phone "12" give "a(12)".
			holder.mTxvFriends.setText(sharedFriendList.get(position).getName()
					+ "(" + sharedFriendList.get(position).getPhone() + ")");

			// The listener is set again on every bind because recycled row views move between
			// positions. The final position keeps each binding tied to its own row.
			holder.mTxvDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ShareList.this);
					builder.setMessage("确认取消分享设备给该好友？")
							.setPositiveButton(
									R.string.make_sure,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// A new loading dialog is created for each confirmed
											// cancel and replaces the cancelLoadingDialog field.
											cancelLoadingDialog = new LoadingDialog(
													ShareList.this, "正在取消分享");
											cancelLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
												@Override
												public boolean onKey(
														DialogInterface dialog,
														int keyCode,
														KeyEvent event) {
													cancelLoadingDialog.dismiss();
													return false;
												}
											});
											cancelLoadingDialog.show();
											// The cancel request names the friend by getName(),
											// not by phone.
											cancelled = sharedFriendList.get(position);
											startCancelShare(sharedFriendList.get(
													position).getName());
										}
									})
							.setNegativeButton(
									R.string.cancel_,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
										}
									});
					dialog = builder.create();
					dialog.show();
				}
			});

			return convertView;
		}
	}
}
