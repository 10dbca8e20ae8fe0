/*
 * Lists the friends in Data.friendsList and opens ShareSetting for the one tapped, or ShareRequest
 * through the new-share view. onResume shows the request marker while Data.shareList is not empty.
 * The SimpleFriends adapter sorts the shared list on each getView so that status "1" friends come
 * first. A row click passes the friend's account to ShareSetting, unless that friend's status is
 * "0", in which case a toast is shown instead.
 */
package com.tellazo.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;

import java.util.Collections;
import java.util.Comparator;

public class ShareVideo extends Activity {
	private String TAG = "FriendsManager";
	private View vBack, vNewShare;
	private SimpleFriends simpleFriends;
	private ListView mListView;
	private ImageView mImgNewRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_video);
		Log.i(TAG, "=====onCreate");

		initUI();
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		vBack = findViewById(R.id.share_video_back);
		vBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mImgNewRequest = (ImageView) findViewById(R.id.new_share_request_point);
		
		vNewShare = findViewById(R.id.share_video_new);
		vNewShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ShareVideo.this, ShareRequest.class);
				startActivity(intent);
			}
		});

		mListView = (ListView) findViewById(R.id.share_video_listview);
		simpleFriends = new SimpleFriends(this);
		mListView.setAdapter(simpleFriends);
	}

	public void onResume() {
		Log.i(TAG, "=====onResume");
		// Checked on every resume, so the marker updates after returning from ShareRequest.
		if (Data.shareList.size() > 0) {
			mImgNewRequest.setVisibility(View.VISIBLE);
		} else {
			mImgNewRequest.setVisibility(View.GONE);
		}
		super.onResume();
	};

	public class SimpleFriends extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public SimpleFriends(Context context) {
			this.context = context;
			if (context != null) {
				this.inflater = LayoutInflater.from(context);
			}
		}

		public int getCount() {
			return Data.friendsList.size();
		}

		public Object getItem(int position) {
			return Data.friendsList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			
			// Sorts Data.friendsList in place on every row bind, so the positions used below refer
			// to the sorted order.
			Collections.sort(Data.friendsList, new Comparator<FRIENDS>() {

				@Override
				public int compare(FRIENDS lhs, FRIENDS rhs) {
					String lhsStatus=lhs.getStatus();
					String rhsStatus=rhs.getStatus();
					// Equal statuses compare as 0, "1" sorts before "0", and any other pair falls
					// back to String.compareTo. Example: statuses "0", "1", "0" become "1", "0",
					// "0".
					return lhsStatus.equals(rhsStatus) ? 0 :(lhsStatus.equals("1") && rhsStatus.equals("0")?-1:(lhsStatus.equals("0") && rhsStatus.equals("1")?1:lhsStatus.compareTo(rhsStatus)));
				}
			});
			
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.simple_friends_list_item, null);
				holder = new ViewHolder();
				holder.mTxvFriends = (TextView) convertView
						.findViewById(R.id.friends_name);
				convertView.setTag(holder); 
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			holder.mTxvFriends.setText(Data.friendsList.get(position).getAccount());
			
			// The listener reads the list by position at click time, after any later re-sort.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A friend with status "0" cannot be chosen for sharing yet.
					if (Data.friendsList.get(position).getStatus()
							.equals("0")) {
						Toast.makeText(ShareVideo.this,
								"请先进入“好友管理”同意该好友的添加请求",
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent();
						// The key "friend" must match the one ShareSetting reads in onCreate.
						intent.putExtra("friend",
								Data.friendsList.get(position).getAccount());
						intent.setClass(ShareVideo.this,
								ShareSetting.class);
						startActivity(intent);
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			private TextView mTxvFriends;
		}
	}

}
