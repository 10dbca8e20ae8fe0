/*
 * Lets the user pick a day, asks the device at index pos in Data.deviceList for recordings on that
 * day over the P2P link, lists the returned names sorted by time of day, and opens LuxiangPlayer
 * for a tapped entry. check_btn starts searchRunnable on a new thread. That thread connects if the
 * device has no session and then calls checkVideoFile. The worker reaches the UI only through
 * handler messages. handler swaps in the new videoList, installs the adapter and click listener on
 * success, and shows or dismisses the LoadingDialog. intitUi and the date picker callback keep the
 * date text, searchStr and mYear/mMonth/mDay in step.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class SearchVideo extends Activity implements View.OnClickListener {

	private static final String TAG = "SearchVideo";
	
	private static final int MSG_SEARCH_SUCCESS	= 1; //搜索成功
	private static final int MSG_SEARCH_NONE	= 2; //未搜索到录像记录
	private static final int MSG_SHOW		 	= 3; //显示等待搜索对话框
	
	/**
	 * Captured once in intitUi and never updated, so the date picker always opens at this date,
	 * not at the last one picked.
	 */
	private Calendar c ;
	private  int mYear ; 

	private  int mMonth ;

	private  int mDay ;
	private String strUuid;
	private ListView mListView;
	
	private EditText showDate = null;//选择时间的弹出框
	private Button check_btn=null;//弹出框
	FrameLayout content; 
	/**
	 * Index into Data.deviceList, read from the "pos" extra; every device lookup in this activity
	 * uses it.
	 */
	private int pos;
	private ImageView fileicon;
	/**
	 * Replaced, not added to: results arrive as a whole new list through MSG_SEARCH_SUCCESS, and
	 * check_btn swaps in an empty list before each search.
	 */
	public ArrayList<String> videoList=new ArrayList<String>();
    File file=null;
    private View vBack;
    
    private LoadingDialog dialog;
    
    private String choose_date;
	private String no_video_record;
    
	/**
	 * Date in yyyy-MM-dd form with a one-based month; it becomes the body of the request built in
	 * checkVideoFile.
	 */
	private String searchStr;
    Runnable  searchRunnable = new Runnable(){
		// Runs on the thread started by showVideo. MSG_SHOW goes first so the loading dialog
		// appears before the possibly slow connect. A session of zero or less counts as not
		// connected. P2Pconnect's result is stored back on the device so later commands reuse it,
		// and if it is still not positive the search ends with MSG_SEARCH_NONE.
		public void run() {		
			handler.sendMessage(handler.obtainMessage(MSG_SHOW));
			if(Data.deviceList.get(pos).getSession()<=0)
			{
				Data.deviceList.get(pos).setSession(JNI.P2Pconnect(Data.deviceList.get(pos).getDID()));
				if(Data.deviceList.get(pos).getSession()<=0)
				{
					handler.sendMessage(handler.obtainMessage(MSG_SEARCH_NONE));
				}
				else
				{
					checkVideoFile(); 
				}
			}
			else
			{
				checkVideoFile(); 
			}
		}
	};
	
	BaseAdapter VideoListAdapter = new  BaseAdapter()
	{
		 
		class ViewHolder
		{
			public TextView tv;
		}
		public int getCount() {
			// Null counts as empty, so the ListView sees zero rows.
			return videoList==null?0:videoList.size();
		}

		public Object getItem(int position) {
			return videoList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			// 按文件名中的时:分排序
			Collections.sort(videoList,new Comparator<String>() {
			    @Override
				public int compare(String s1, String s2) 
			    {
			    	// Each name must contain a "_", and the text after the first "_" must split on
			    	// ":" into an hour and a minute that parse as integers, or the sort throws.
			    	// The key is minutes since midnight, e.g. "a_9:5" gives 9*60+5 = 545. The list
			    	// is sorted again each time a row is built, so row positions and the click
			    	// listener's videoList.get(position) follow the sorted order.
			    	String [] arrDate1 = s1.split("_");
			    	String [] arrDate2 = s2.split("_");
			    	String [] arrTime1 = arrDate1[1].split(":");
			    	String [] arrTime2 = arrDate2[1].split(":");
			    	int	 h1 = Integer.valueOf(arrTime1[0]);
			    	int	 h2 = Integer.valueOf(arrTime2[0]);
			    	int  m1 = Integer.valueOf(arrTime1[1]);
			    	int  m2 = Integer.valueOf(arrTime2[1]);
			    	
			    	int time1 = h1*60+m1;
			    	int time2 = h2*60+m2;
			    	
			    	return Integer.compare(time1, time2);
			    }
			});
			
			// A new holder is made on every call and never stored as a tag, so the TextView is
			// looked up again for recycled rows as well as new ones.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) 
			{
				convertView = getLayoutInflater().inflate(R.layout.video_sear,null);
			}
			holder.tv =  (TextView) convertView.findViewById(R.id.tv_empty_tips);
			
			String s1 = videoList.get(position);
			
			holder.tv.setText(s1);

			return convertView;
		}

		   // Decodes the image file at the given path; returns null when the file can't be opened
		   // or can't be decoded.
		   public Bitmap getLoacalBitmap(String url) {
			   Bitmap bitmap = null;
			try {
				FileInputStream fis = new FileInputStream(url);
				bitmap = BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			 
			return bitmap;
			 
		    } 
		   

	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Every message, MSG_SHOW included, refreshes the adapter before the switch runs.
		public void handleMessage(Message msg) {
			if (VideoListAdapter != null) {
				VideoListAdapter.notifyDataSetChanged();
			}

			switch (msg.what) {
			case MSG_SEARCH_SUCCESS: //找到的有文件
				// The worker's list replaces videoList; the adapter and the click listener below
				// read this field, so they see the new results.
				videoList = (ArrayList<String>) msg.obj;
				dialog.dismiss();
				mListView.setFastScrollEnabled(true);	
				mListView.setAdapter(VideoListAdapter);	
		        mListView.setCacheColorHint(0);

				//播放录像回放
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
					@Override 
					public void onItemClick(AdapterView<?> parent, View view, 
							final int position, long id) { 
						// The folder is the text before the first "_". For a name "a_b.va", folder
						// is "a" and the body is "0056a/a_b.va#": 13 characters plus 8 gives the
						// prefix "0021".
						String folder=videoList.get(position).split("_")[0];
						String time=folder+"/"+videoList.get(position);
						String mingling= "0056"+folder+"/"+videoList.get(position)+"#";
						// This length counts the body plus the 8-digit start frame that
						// LuxiangPlayer appends: a 20-character body becomes "0028" plus the body.
						mingling = String.format("%04d", mingling.length()+8)+mingling;
						mingling = "$"+mingling;
						Log.v("mingling", videoList.get(position));
						// The length prefix here counts only this body. For "a_b.va" the body
						// "0057a/a_b.va" has 12 characters, so cmd0 is "$0012" followed by it.
						String video= "0057"+folder+"/"+videoList.get(position);
						video = String.format("%04d", video.length())+video;
						video = "$"+video;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(SearchVideo.this,LuxiangPlayer.class);
						intent.putExtra("cmd", mingling);
						intent.putExtra("cmd0", video);
						
						intent.putExtra("position", pos);
						intent.putExtra("devicename", Data.deviceList.get(pos).getNAME());
		            	startActivity(intent);	    
					} 
				}); 	

				VideoListAdapter.notifyDataSetChanged();						
				break;
				
			case MSG_SEARCH_NONE: //未找到文件

				// A failed connect, a null reply and an empty result all arrive as MSG_SEARCH_NONE
				// and show the same tip.
				dialog.dismiss(); 	
				showTips(R.drawable.tips_smile, no_video_record);
				break;	

			case MSG_SHOW: //等待搜索

				dialog.show();				
				break;	
			}
		};
	};
	
	
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.peizhi_video_search);
    	// Must be loaded before intitUi, which puts choose_date in front of the date in showDate.
    	choose_date = getString(R.string.choose_date);
    	no_video_record = getString(R.string.no_video_record);
    	vBack = findViewById(R.id.videoSearch_btn_back);
    	vBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
    	Intent intent = getIntent();
		// getExtras() must be non-null; a missing "pos" key gives 0, the first device.
		pos=intent.getExtras().getInt("pos");
    	intitUi();
    	setListener();
    	
    	content = (FrameLayout) findViewById(R.id.layout_content);;
    	fileicon=(ImageView) findViewById(R.id.file_icon);
    	
    	// Created before any search can start, because handler shows or dismisses it for every
    	// search outcome.
    	dialog = new LoadingDialog(SearchVideo.this, "正在搜索录像文件");
    }
    
    private void setListener() {
		showDate.setOnClickListener(this);
		check_btn.setOnClickListener(this);
	}

	/**
     * 初始化界面控件
     */
	private void intitUi() {
		// 初始化一个Calendar的实例
		c = Calendar.getInstance();
		mYear=c.get(Calendar.YEAR);
		mMonth=c.get(Calendar.MONTH);
		mDay=c.get(Calendar.DAY_OF_MONTH);
		mListView = (ListView)findViewById(R.id.roster_listView);
		// Calendar.MONTH is zero-based, hence mMonth+1; a month index of 0 is written "01".
		searchStr = String.format("%04d", mYear)+"-"+String.format("%02d",mMonth+1)+"-"+String.format("%02d",mDay);
		showDate = (EditText) findViewById(R.id.showdate);
		showDate.setText(choose_date+searchStr);
		check_btn=(Button) findViewById(R.id.check_btn);
     }
	
	@Override
	public void onStart() 
	{
		super.onStart();
		Log.i(TAG, "=====onStart()");
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		Log.i(TAG, "=====onResume()");
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		Log.i(TAG, "=====onStop()");
	}
	
	@Override
	protected void onDestroy() 
	{ 
		JNI.stopRecvStreamFromP2P();//关闭所有的stream,
		super.onDestroy();  
	} 
	
 
	private void showVideo()  
	{
		new Thread(searchRunnable).start();
	
	}
	 
	private void checkVideoFile()
	{
		// The length field counts the 4-character "0055" plus the date. A 10-character yyyy-MM-dd
		// date gives 14, so str is "$0014" + "0055" + the date. The "00" pads the two-digit length
		// to four digits.
		int len = (searchStr.length()+4);
		String val = Integer.toString(len);
		String str = "$"+"00"+val+"0055"+searchStr;
		// Blocks this worker thread until the device replies; the reply reaches the main thread
		// only as a message.
		String reply = JNI.cmdFromP2P(Data.deviceList.get(pos).getSession(), 1,str,str.length());
		System.out.println("reply = " + reply);
		// A null reply and the exact reply "00550000" both mean no recordings. matches() needs the
		// whole reply to start with "0055"; any other reply also ends as MSG_SEARCH_NONE.
		if(reply == null || reply.equals("00550000"))    
		{
			handler.sendMessage(handler.obtainMessage(MSG_SEARCH_NONE));
		}
		else if(reply != null && reply.matches("0055(.*)"))
		{ 
			// The first "#" segment is a header and is skipped. From each later segment only the
			// last "/" component is kept, and only if it contains ".va". Results go to a new list
			// that the main thread puts in place of videoList.
			String[] entries = reply.split("#");
			ArrayList<String> list = new ArrayList<String>();
			for(int i = 1; i <= entries.length-1; i++)
			{	
				String parts[] = entries[i].split("/");		
				Log.i(TAG,parts[parts.length-1]);
				if(parts[parts.length-1].contains(".va"))
				{
					list.add(parts[parts.length-1]);
				}	
			}
			handler.sendMessage(handler.obtainMessage(MSG_SEARCH_SUCCESS, list));
		}
		else 
		{
			handler.sendMessage(handler.obtainMessage(MSG_SEARCH_NONE));
		}		
	}
	
	//防止连续点击
	private static long  lastClickTime;
	/**
	 * Static and synchronized, so lastClickTime is shared by every instance. A click is rejected
	 * if it comes less than 1000 ms after the last accepted one, and a rejected click doesn't move
	 * lastClickTime. Example: accepted at 0 ms, a tap at 600 ms is rejected and one at 1000 ms is
	 * accepted.
	 */
	public static synchronized boolean isFastClick() {
		long  time = System.currentTimeMillis();   
		if ( time - lastClickTime< 1000) {   
			Log.i(TAG, "lianxudianji......");
			return true;   
		}   
		Log.i(TAG, "不连续点击......");
	   	lastClickTime = time;   
		return false;   
	}     
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_btn:
			if (!isFastClick())
			{
				// Emptying the list here means the refresh that MSG_SHOW triggers shows no rows
				// left from the previous search.
				if(videoList!=null)
					videoList=new ArrayList<String>();		
				
				System.out.println(Data.deviceList.get(pos).getSession()+"*********************");
				showVideo(); // 显示该日期的录像
			}
			break;
		case R.id.showdate:

			Dialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {

					// monthOfYear is zero-based like Calendar.MONTH, so searchStr adds one. Only
					// the text and searchStr change; no search starts until check_btn is pressed.
					mYear = year; 
                
	                    
					mMonth = monthOfYear;
					mDay = dayOfMonth;
					//更新日期
					searchStr = String.format("%04d", mYear)+"-"+String.format("%02d",mMonth+1)+"-"+String.format("%02d",mDay);
					showDate.setText(choose_date+searchStr);

				}

			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
				.get(Calendar.DAY_OF_MONTH));
			dateDialog.show();
			break;
		}
	}
	private static TipsToast tipsToast;
	/**
	 * tipsToast is static and built once from the application context with the first tips text;
	 * later calls reuse it. Icon and text are set on every call, so a reused toast shows the
	 * current message.
	 */
	private void showTips(int icon, String tips)
	{
		
		if (tipsToast != null)
		{
               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
               {
                       tipsToast.cancel();
                       //Toast未结束，再次弹出Toast时，需要将前一个取消，否则每次弹出都需要等待前面的Toast结束之后才显示
               }
		}
		else
		{
               tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(), tips, Toast.LENGTH_SHORT);
		}
		
		tipsToast.show();
		
		tipsToast.setIcon(icon);
		tipsToast.setText(tips);
		
		
	}

}
