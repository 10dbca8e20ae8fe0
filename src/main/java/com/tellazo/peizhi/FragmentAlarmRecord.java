/*
 * Fetches the list of alarm recordings from the selected device over a P2P session and shows it as
 * a time-sorted list whose rows open a player. A tap on the check button clears the list and
 * starts searchTask on a new thread. That worker connects if needed, sends one query through
 * checkVideoFile, and reports back only by messages to handler. handler runs on the thread that
 * created the fragment: it shows or dismisses the loading dialog, shows a tip when nothing is
 * found, or swaps in the worker's list and binds VideoListAdapter. The adapter reads the videoList
 * field directly, so replacing that field changes what it shows.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentAlarmRecord extends Fragment implements View.OnClickListener {

	private Button check_btn;			//查看报警录像按钮
	private ListView mListView;
	private ArrayList<String> videoList = new ArrayList<String>();
	private String no_video_record;		//没有录像的提示信息
	/**
	 * The device index is read once, when the fragment is built; later changes to
	 * ReplayRecord.position do not reach this fragment.
	 */
	private int pos = ReplayRecord.position;
	private LoadingDialog dialog;
	private static final int MSG_SEARCH_SUCCESS = 1;
	private static final int MSG_SEARCH_NONE = 2;
	private static final int MSG_SHOW = 3;
	/**
	 * Static, so one toast is shared by every instance and reused by each call to showTips.
	 */
	private static TipsToast tipsToast;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Every message first refreshes the adapter, before videoList is replaced.
		public void handleMessage(Message msg) {
			if (VideoListAdapter != null) {
				VideoListAdapter.notifyDataSetChanged();
			}
			switch (msg.what) {
			case MSG_SEARCH_SUCCESS:
				// The worker's list replaces the field, and both the adapter and the item click
				// listener read the field, so both see the new entries.
				videoList = (ArrayList<String>) msg.obj;
				dialog.dismiss();
				mListView.setFastScrollEnabled(true);
				mListView.setAdapter(VideoListAdapter);
				mListView.setCacheColorHint(0);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Header is playBody's length plus 8, as four digits. For a 10-character name
						// playBody is 15 characters, so cmd is "$0023" + playBody.
						String playBody = "0061" + videoList.get(position) + "#";
						String playLen = String.format("%04d", playBody.length() + 8);
						String cmd = "$" + playLen + playBody;
						Log.v("mingling", videoList.get(position));
						// Unlike cmd, this header is countBody's length alone. For a 10-character name
						// it is "$0014" + countBody.
						String countBody = "0060" + videoList.get(position);
						String countLen = String.format("%04d", countBody.length());
						String countCmd = "$" + countLen + countBody;
						Intent intent = new Intent(Intent.ACTION_VIEW); 
						intent.setClass(getActivity(), LuxiangPlayer.class); 
						intent.putExtra("cmd", cmd); 
						intent.putExtra("cmd0", countCmd);
						intent.putExtra("position", pos); 
						intent.putExtra("devicename", Data.deviceList.get(pos).getNAME());
						startActivity(intent);
					}
				});
				VideoListAdapter.notifyDataSetChanged();
				break;
			case MSG_SEARCH_NONE:
				//搜索录像文件列表失败
				dialog.dismiss();
				showTips(R.drawable.tips_smile, no_video_record);
				break;
			case MSG_SHOW:
				//提示搜索录像文件信息
				dialog.show();
				break;
			default:
				break;
			}
		}
	};
    //显示toast消息
	private void showTips(int resid, String prompt) {
		// The first call creates the toast with this prompt. Later calls reuse it, and only before
		// Ice Cream Sandwich is it cancelled before being shown again.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getActivity(), prompt, Toast.LENGTH_SHORT);
		}
		tipsToast.show();
		// Icon and text are set on every call, so a reused toast shows the current prompt.
		tipsToast.setIcon(resid);
		tipsToast.setText(prompt);
	}
    //获得录像文件列表信息
    Runnable searchTask = new Runnable() {
        // Runs off the UI thread and touches views only through handler messages; MSG_SHOW goes
        // first so the dialog is up before the connect.
        public void run() {
        	handler.sendMessage(handler.obtainMessage(MSG_SHOW));
        	// A session of zero or below means no connection. One connect attempt is made with the
        	// device DID, and its result is stored on the device so later searches reuse it.
        	if(Data.deviceList.get(pos).getSession() <= 0) {
						Data.deviceList.get(pos)
								.setSession(
										JNI.P2Pconnect(Data.deviceList
												.get(pos).getDID()));
			if(Data.deviceList.get(pos).getSession()<=0){
				handler.sendMessage(handler.obtainMessage(MSG_SEARCH_NONE));
			}else {
				checkVideoFile();
				}
			}else {
				checkVideoFile();
				}
			}
		};
	BaseAdapter VideoListAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return videoList == null ? 0 : videoList.size();
		}

		@Override
		public Object getItem(int position) {
			return videoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//按照时间排序
			Collections.sort(videoList, new Comparator<String>() {
						public int compare(String s1, String s2) {
						   // Each name needs at least three underscore-separated parts, the third
						   // holding hour:minute with the minute ending at a dot or the end. For
						   // example, a third part "08:30.va" gives 8*60+30 = 510. Only hour and
						   // minute count, so names within the same minute compare equal.
						   String[]arrDate1 = s1.split("_");
						   String[]arrDate2 = s2.split("_");
						   String[] arrTime1 = arrDate1[2].split(":");
						   String[] arrTime2 = arrDate2[2].split(":");
						   int hour1 = Integer.valueOf(arrTime1[0]);
						   int hour2 = Integer.valueOf(arrTime2[0]);
						   int min1 = Integer.valueOf(arrTime1[1].split("\\.")[0]);
						   int min2 = Integer.valueOf(arrTime2[1].split("\\.")[0]);
						   int time1 = hour1*60+min1;
						   int time2 = hour2*60+min2;
						 if(time1>time2){
						        return 1;
						    }else if(time1<time2){
						        return -1;
						    }else{
						        return 0;
						    }
						}
					});
			String s;
			// A fresh holder is made per call and not stored on the view; it only carries the
			// TextView for this call.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				// A recycled row keeps its layout; only a new row is inflated, and it is not
				// attached to parent.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.video_sear, null);

			}
			holder.tv = (TextView) convertView.findViewById(R.id.tv_empty_tips);
			s = videoList.get(position);
			holder.tv.setText(s);
			return convertView;
		}
		class ViewHolder {
			public TextView tv;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.peizhi_replayrecord_alarm,
				container, false);
		check_btn = (Button) view.findViewById(R.id.check_btn);
		check_btn.setOnClickListener(this);
		mListView = (ListView) view.findViewById(R.id.replayrecordalarmListView);
		// The dialog is built here but shown only when the worker posts MSG_SHOW; the list stays
		// empty until the button is pressed.
		dialog=new LoadingDialog(getActivity(), "正在搜索报警录像文件");
		no_video_record=getString(R.string.no_video_record);
		return view;
	}
	//显示录像文件列表
	private void showVideo(){
			// Each call starts its own thread running searchTask.
			new Thread(searchTask).start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_btn:
			// A new list drops the previous search's results; the worker hands over the next ones.
			if(videoList != null)
			videoList = new ArrayList<String>();
			System.out.println(Data.deviceList.get(pos).getSession()+"*********************");
			showVideo();
			break;
		default:
			break;
		}
	}
	//报警录像的格式处理
	private void checkVideoFile() {
		String reply;
		String cmd;
		cmd = "$00040059";
		// The header 0004 counts the four characters of the body 0059, the same length rule used
		// for countCmd.
		reply = JNI.cmdFromP2P(Data.deviceList.get(pos).getSession(), 1, cmd,9);
		System.out.println("reply = "+reply);
		// A null reply, "00590000" or any other reply not starting with "0059" means nothing found.
		if (reply == null || reply.equals("00590000")) {																			
			handler.sendMessage(handler
					.obtainMessage(MSG_SEARCH_NONE));
		} else if (reply != null && reply.matches("0059(.*)")) {
			// Entries are split on "#" and each is cut to its last "/" segment, keeping only
			// segments that contain ".va". For example, "0059/x/a.va#/x/b.va" yields a.va and
			// b.va.
			String[] val = reply.split("#");
			ArrayList<String> list = new ArrayList<String>();
	        for (int i=0; i<val.length; i++) {
	            String[] videoStr = val[i].split("/");
	            if (videoStr[videoStr.length-1].contains(".va")) {	                
	                list.add(videoStr[videoStr.length-1]);
					}
			}
			// The list travels to the UI thread inside the message; this thread never assigns
			// videoList.
			handler.sendMessage(handler.obtainMessage(MSG_SEARCH_SUCCESS, list));
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_SEARCH_NONE));
			}
		}
}
