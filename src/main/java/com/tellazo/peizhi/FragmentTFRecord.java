/*
 * Lists the recordings a device holds for a chosen day and opens one in LuxiangPlayer when it is
 * tapped. The date field opens a picker that rewrites searchStr. The search button resets
 * videoList and starts searchTask on a new thread, which connects to the device at index pos in
 * Data.deviceList if needed, then checkVideoFile sends the query and parses the reply. Results
 * reach the main thread only through handler messages: MSG_SHOW opens the loading dialog,
 * MSG_SEARCH_SUCCESS installs the list, adapter and click listener, and MSG_SEARCH_NONE closes the
 * dialog and shows a tip.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class FragmentTFRecord extends Fragment implements View.OnClickListener {

	private static final String TAG = "RecordTF";
	private static TipsToast tipsToast;
	private ListView mListView;
	private String no_video_record;
	private String choose_date;
	private LoadingDialog dialog;
	private EditText showDate = null;
	private Button check_btn = null;
	private Calendar calendar;
	private int mYear, mMonth, mDay;
	private String searchStr;
	/**
	 * Copied from ReplayRecord.position when the fragment object is built, then used as the
	 * Data.deviceList index for every connect, query and launch extra.
	 */
	private int pos = ReplayRecord.position;
	private static final int MSG_SEARCH_SUCCESS = 1;
	private static final int MSG_SEARCH_NONE = 2;
	private static final int MSG_SHOW=3;
	/**
	 * Built on the worker thread in checkVideoFile and handed to the main thread, where the adapter
	 * reads it. The search button replaces it with a new list on each search.
	 */
	public ArrayList<String> videoList = new ArrayList<String>();

	

    /**
     * A session of zero or less counts as not connected, so it connects by DID and stores the new
     * session on the device before querying. If that still gives zero or less, the search ends as
     * empty and no query is sent.
     */
    Runnable searchTask = new Runnable() {   
	        @Override   
	        public void run() {   
	        	handler.sendMessage(handler.obtainMessage(MSG_SHOW));
	    		if(Data.deviceList.get(pos).getSession()<=0){
	    			Data.deviceList.get(pos).setSession(JNI.P2Pconnect(Data.deviceList.get(pos).getDID()));
	    			if(Data.deviceList.get(pos).getSession()<=0){
	    				handler.sendMessage(handler.obtainMessage(MSG_SEARCH_NONE));
	    			}else{
	    				checkVideoFile();
	    			}
	    		}else{
		    		checkVideoFile();
	    		}
	        }   
	    };  

    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Refreshes on every message, since videoList may have been replaced.
			if (VideoListAdapter != null)
					VideoListAdapter.notifyDataSetChanged();

			switch (msg.what) {
			case MSG_SEARCH_SUCCESS: {
				videoList = (ArrayList<String>) msg.obj;
				dialog.dismiss();
				mListView.setFastScrollEnabled(true);
				mListView.setAdapter(VideoListAdapter);
				mListView.setCacheColorHint(0);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {//position索引
							// The folder is the second underscore-separated field of the file
							// name, so a name shaped a_b_c.va gives fold b and the path
							// b/a_b_c.va.
							String fold = videoList.get(position).split("_")[1];
							String foldd = fold+"/"+videoList.get(position);
							String cmd_noback ="0056"+fold+"/"+videoList.get(position)+"#";
							// The play command's four-digit length is its body length plus 8, so a
							// 30-character body gives $0038. cmd0 below drops the trailing # and
							// counts only its body, so the same file gives $0029.
							String lenth = String.format("%04d", cmd_noback.length()+8);
							String cmd = "$"+lenth+cmd_noback;
							Log.v("mingling", videoList.get(position));
							
							String cmd0_noback = "0057"+fold+"/"+videoList.get(position);
							String lenth0 = String.format("%04d", cmd0_noback.length());
							String cmd0 = "$" + lenth0 + cmd0_noback;
							
							Intent mIntent = new Intent(Intent.ACTION_VIEW);
							mIntent.setClass(getActivity(), LuxiangPlayer.class);
							mIntent.putExtra("cmd", cmd);
							mIntent.putExtra("cmd0", cmd0);
							mIntent.putExtra("position", pos);
							mIntent.putExtra("devicename", Data.deviceList.get(pos).getNAME());
							startActivity(mIntent);
							
					}
				});
				VideoListAdapter.notifyDataSetChanged();
				break;
			}
			// Each search path ends in either MSG_SEARCH_SUCCESS or this message, and both dismiss
			// the dialog that MSG_SHOW opened.
			case MSG_SEARCH_NONE:
				dialog.dismiss();
				showTips(R.drawable.tips_smile, no_video_record);

				break;
			case MSG_SHOW:
				dialog.show();
				break;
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
			
			// Sorts the whole list in place before each row is built. The order comes from hour
			// and minute in the third underscore-separated field read as HH:MM: 9:05 is 545
			// minutes and sorts before 10:00 at 600. Seconds are ignored, and because the sort is
			// stable, ties keep their order.
			Collections.sort(videoList, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					String[] arrDate1 = lhs.split("_");
					String[] arrDate2 = rhs.split("_");
				
						String[] arrTime1 = arrDate1[2].split(":");
						String[] arrTime2 = arrDate2[2].split(":");
						int hour1 = Integer.valueOf(arrTime1[0]);
						int hour2 = Integer.valueOf(arrTime2[0]);
						int min1 = Integer.valueOf(arrTime1[1]);
						int min2 = Integer.valueOf(arrTime2[1]);
						int time1 = hour1 * 60 + min1;
						int time2 = hour2 * 60 + min2;
						return Integer.compare(time1, time2);
					
				}
			});
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.video_sear, null);
			}
			holder.tv = (TextView) convertView.findViewById(R.id.tv_empty_tips);
			String s = videoList.get(position);
			holder.tv.setText(s);
			return convertView;
		}

		class ViewHolder {
			public TextView tv;
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.peizhi_replayrecord_tf, container,
				false);
		mListView = (ListView) v.findViewById(R.id.replayrecordtfListView);
		
		showDate = (EditText)v.findViewById(R.id.showdate);
		check_btn = (Button)v.findViewById(R.id.check_btn);
		choose_date = getString(R.string.choose_date);
		no_video_record = getString(R.string.no_video_record); 
		intitUi();
		setListener();
		dialog=new LoadingDialog(getActivity(),"正在搜索录像文件");
		return v;
	}
	
	private void setListener(){
		showDate.setOnClickListener(this);
		check_btn.setOnClickListener(this);
	}
	
	private void intitUi(){
		calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar months start at 0, hence the +1: month index 0 becomes 01 in the yyyy-MM-dd
		// query date.
		searchStr = String.format("%04d", mYear) + "-"
				+ String.format("%02d", mMonth + 1) + "-"
				+ String.format("%02d", mDay);
		showDate.setText(choose_date + searchStr);
	}
private void showVideo(){
    	
		 new Thread(searchTask).start(); 
    }

	private void checkVideoFile() {
		System.out.println("^^^^^^^^^^"+Data.deviceList.get(pos).getID());
		String date =searchStr;

		// searchStr is always ten characters, so len is 14, the four-character code plus the date.
		// str is then $0014, then 0055, then the date, 19 characters in all.
		String len = Integer.toString(date.length() + 4);
		String str = "$00".concat(len).concat("0055").concat(date);
		
		String reValue = JNI.cmdFromP2P(
				Data.deviceList.get(pos).getSession(), 1, str, str.length());
		
		System.out.println("reply = " + reValue);
		
		// A null reply or exactly 00550000 means no recordings. Any other reply starting 0055 is
		// split on #, and each entry is cut to its last /-separated segment and kept only if it
		// contains .va. Such a reply with no matching entries still goes out as success with an
		// empty list.
		if (reValue == null || reValue.equals("00550000")) 
		{
			handler.sendMessage(handler.obtainMessage(MSG_SEARCH_NONE));
		}else if (reValue != null && reValue.matches("0055(.*)")) 
		{
			String[] val = reValue.split("#");
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < val.length; i++) {
				String[] videoStr = val[i].split("/");
				Log.i("RecordTF", videoStr[videoStr.length - 1]);
				if (videoStr[videoStr.length - 1].contains(".va")) {
					list.add(videoStr[videoStr.length - 1]);
				}
			}
			handler.sendMessage(handler.obtainMessage(MSG_SEARCH_SUCCESS, list));
		} else 
		{
			handler.sendMessage(handler.obtainMessage(MSG_SEARCH_NONE));
		}	
	}
	/**
	 * The toast is static and built once with the first message. Below Android 4.0 it is cancelled
	 * before being shown again. Icon and text are set after show, so it always displays the
	 * current message.
	 */
	private void showTips(int iconResId, String tips) {
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getActivity(), tips,
					Toast.LENGTH_SHORT);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.check_btn:
			// A fresh empty list is assigned rather than cleared, so the adapter counts zero until
			// a success message supplies the new list.
			if (videoList != null) {
				videoList = new ArrayList<String>();
			}	
			System.out.println(Data.deviceList.get(pos).getSession()+"*********************");
			showVideo();
		break;
		case R.id.showdate:
			Dialog date_dlg = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							mYear = year;
							mMonth = monthOfYear;
							mDay = dayOfMonth;
							searchStr = String.format("%04d", mYear) + "-"
									+ String.format("%02d", mMonth + 1) + "-"
									+ String.format("%02d", mDay);
							showDate.setText(choose_date + searchStr);
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			date_dlg.show();

			break;
		
		}
	}
	

}
