package com.tellazo.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.tellazo.Config;
import com.tellazo.Data;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

/**
 * Screen listing pending share requests held in Data.shareList. The user can agree to or reject
 * each one.
 */
public class ShareRequest extends Activity {
	private ListView mListView;
	private ShareRequestAdapter adapter;
	private String TAG = "ShareRequest";
	private LoadingDialog dialog;
	private AlertDialog alterDialog;
	private View vBack;
	private String strFriendName;
	private String strDeviceID;
	private String strConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_video_request);

		Log.i(TAG, "=====onCreate");

		initUI();
		// The adapter reads Data.shareList directly, so this list shows the shared global state.
		invalidateConversation();
	}

	/************************** init all views ***********************************/
	private void initUI() {
		vBack = findViewById(R.id.share_request_back);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (ListView) findViewById(R.id.share_request_listview);
	}

	/************************** support function ******************************/
	// refresh list view
	private void invalidateConversation() {
		Log.i(TAG, "Data.shareList.size()=====" + Data.shareList.size());
		if (Data.shareList != null && Data.shareList.size() >= 0) {
			adapter = new ShareRequestAdapter(this);
			mListView.setAdapter(adapter);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/************************* BUTTON listener **********************************/
	private void share() {
		// strFriendName and strDeviceID must already be set by a row click. "同意" sends "1", "拒绝"
		// sends "-1" and "返回" sends nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否同意该用户的分享请求？")
				.setPositiveButton("同意",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								strConfirm = "1";
								// The request is started from the handler, which creates the
								// loading dialog before connecting.
								handler.sendMessage(handler
										.obtainMessage(MSG_START_SHARE));
							}
						})
				.setNeutralButton("拒绝",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								strConfirm = "-1";
								handler.sendMessage(handler
										.obtainMessage(MSG_START_SHARE));
							}
						})
				.setNegativeButton("返回",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
		alterDialog = builder.create();
		alterDialog.show();
	}

	private void startShare() {
		// The user id comes from Config.userid, together with the requester, device and confirm
		// code chosen above.
		String strShare = XmlData
				.getProcessShareStr(Config.userid, strFriendName, strDeviceID,
						strConfirm);

		Log.i(TAG, "strShare=" + strShare);

		XmlTcp xmlTcp = new XmlTcp(strShare);
		xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener);
	}

	/************************** Receive Message From Server ***********************************/
	XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {

		@Override
		public void onConnectSuccess(XmlTcp tcp) {

		}

		@Override
		public void onReceiveData(XmlTcp tcp, final String data) {
			// The reply is parsed on a separate thread and the outcome is posted back through the
			// handler. disConnect below runs without waiting for that thread.
			new Thread() {
				public void run() {
					XmlData parser = new XmlData(data);
					if (parser.getResult() != null
							&& parser.getResult().equals("OK")) {
						handler.sendMessage(handler
								.obtainMessage(MSG_CONNECT_SUCCESS));
					} else {
						handler.sendMessage(handler
								.obtainMessage(MSG_CONNECT_FAIL));
					}
				}
			}.start();
			tcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
		}

		@Override
		public void onDisConnect(XmlTcp tcp) {
			// No case matches MSG_DISCONNECT, so it falls into the default branch and leaves the
			// screen as it is.
			handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
		}

	};

	/**************************** process message ***************************************/

	private static final int MSG_CONNECT_SUCCESS = 1;
	private static final int MSG_CONNECT_FAIL = 2;
	private static final int MSG_DISCONNECT = 3;
	private static final int MSG_START_SHARE = 4;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_SUCCESS:
				// An entry is removed only when both the requester and the device ID match the
				// request just processed.
				for (int i = 0; i < Data.shareList.size(); i++) {
					if (Data.shareList.get(i).getRequestUser()
							.equals(strFriendName)
							&& Data.shareList.get(i).getDeviceID()
									.equals(strDeviceID)) {
						Data.shareList.remove(i);
					}
				}
				// This is the loading dialog created under MSG_START_SHARE.
				dialog.dismiss();
				Toast.makeText(ShareRequest.this, "设置成功", Toast.LENGTH_SHORT)
						.show();
				invalidateConversation();
				break;
			case MSG_CONNECT_FAIL:
				dialog.dismiss();
				Toast.makeText(ShareRequest.this, "设置失败", Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_START_SHARE:
				// A new dialog is created for every request and replaces the field that the
				// success and failure cases dismiss.
				dialog = new LoadingDialog(ShareRequest.this, "正在处理");
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Here "dialog" is the callback parameter, which shadows the field. It is
						// the dialog that received the key.
						dialog.dismiss();
						return false;
					}
				});
				dialog.show();
				startShare();
				break;
			default:
				break;
			}
		}
	};

	/*********************** share request list Adapter **********************************/
	public class ShareRequestAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public ShareRequestAdapter(Context context) {
			this.context = context;
			if (this.context != null) {
				inflater = LayoutInflater.from(this.context);
			}
		}

		@Override
		public int getCount() {
			// Counts the global list live, so any change to Data.shareList needs a refresh before
			// the view matches it.
			return Data.shareList.size();
		}

		@Override
		public Object getItem(int position) {
			return Data.shareList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			private TextView mTxvUser;
			private TextView mTxvDeviceID;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.share_request_item,
						null);
				holder = new ViewHolder();
				holder.mTxvUser = (TextView) convertView
						.findViewById(R.id.request_user);
				holder.mTxvDeviceID = (TextView) convertView
						.findViewById(R.id.request_device_id);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mTxvUser.setText(Data.shareList.get(position)
					.getRequestUser() + " 请求分享:");
			holder.mTxvDeviceID.setText(Data.shareList.get(position)
					.getDeviceID());

			// The listener is rebound on each bind because views are recycled. It records the
			// row's requester and device for share().
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					strFriendName = Data.shareList.get(position)
							.getRequestUser();
					strDeviceID = Data.shareList.get(position).getDeviceID();
					share();
				}
			});

			return convertView;
		}
	}
}
