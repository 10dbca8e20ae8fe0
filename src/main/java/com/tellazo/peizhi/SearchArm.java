/*
 * Lets the user pick a date and two spinner values, sends a history query for one device over
 * XmlTcp, lists the image records in the reply, and downloads and opens the one the user taps. The
 * check button clears the lists and calls startToSend; the reply reaches mOnReceiveListener, which
 * fills four parallel lists and posts message 1 or 2 to handler. On a row tap, handler starts
 * download, whose worker thread posts 3 (open PicLoader) or 4 (failure tip). Fields fileUrl,
 * dialog and dialog2 are set before the messages that read or dismiss them, and the back key
 * empties the local alarm folder before finishing.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Config;
import com.tellazo.Data;
import com.tellazo.PicLoader;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.TipsToast;
import com.tellazo.util.XmlTcp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

public class SearchArm extends Activity implements OnClickListener{

	private static final String TAG = "Check_Arm";
	
	/**
	 * Static, so one toast is shared by every instance of this screen; showTips creates it on
	 * first use only.
	 */
	private static TipsToast tipsToast;
	
	private EditText showDate = null;
	private Button check_btn = null;
	
	private ListView mListView;
	private View vBack;
	
	/**
	 * Index into Data.deviceList, read from the launching intent; startToSend uses it to pick the
	 * device ID.
	 */
	private int position;
	/**
	 * Date as year-month-day with a 1-based month and no zero padding; for month index 2 and day 7
	 * it ends in "-3-7".
	 */
	private String searchStr;
	private int mYear;
	private int mMonth;
	private int mDay;
	private String choose_date;
	private String no_arm_record;
	private String fail_load;
	private String is_loading;
	/**
	 * Set by the row click handler and read by handler case 3 to pass the downloaded file to
	 * PicLoader.
	 */
	private String fileUrl;
	
	private Spinner start_t, end_t;
	private Calendar c;
	
	/**
	 * Both stay null until a spinner listener sets them; StringBuffer.append writes a null String
	 * as the text "null".
	 */
	private String start_time=null, end_time=null;
	/**
	 * Shown names; armCategory, armTime and armUrl are filled in the same loop, so one index
	 * refers to the same record in all four.
	 */
	private ArrayList<String> armList = new ArrayList<String>();
	
	
	private ArrayList<String> armCategory = new ArrayList<String>(); //分类
	private ArrayList<String> armTime = new ArrayList<String>();//时间
	private ArrayList<String> armUrl = new ArrayList<String>();
	
	
	File file=null;
	FrameLayout content;
	private LoadingDialog dialog,dialog2;
	/**
	 * Reads the armList field on every call, so replacing that list in onClick is picked up on the
	 * next notifyDataSetChanged.
	 */
	BaseAdapter armListAdapter = new BaseAdapter(){

		@Override
		public int getCount() {
			return armList==null?0:armList.size();
		}

		@Override
		public Object getItem(int position) {
			return armList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is built on every call but is replaced by the one stored in the tag
			// when the row view is reused; only the text is set, and the icon keeps its layout
			// value.
			ViewHolder holder = new ViewHolder();
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.video_sear, null);
				holder.fileicon = (ImageView) convertView.findViewById(R.id.file_icon);
				holder.tv = (TextView) convertView.findViewById(R.id.tv_empty_tips);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			String s1 = armList.get(position);
			holder.tv.setText(s1);
			
			return convertView;
		}
		class ViewHolder{
			public TextView tv;
			public ImageView fileicon;
		}
	};
	
	/**
	 * Reply handling touches views only by posting messages to handler.
	 */
	XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {
		
		
		@Override
		public void onReceiveData(XmlTcp tcp, String data) {
			Log.i(TAG, "onReceive="+data);
			if (data != null) {
				// A reply starting with "0" means no records (message 2). Otherwise it is split on
				// "#" and element 0 is skipped; "H#a.jpg$c$t$s$i$u" gives two parts, so the loop
				// runs once, for i = 1.
				if (!data.subSequence(0, 1).equals("0")) {
					String[] val = data.split("#");
					for(int i=1; i<=val.length-1; i++){
						// Each record is split on "$" into name, category, time, sensor name, sensor
						// id and URL, in that order.
						final String[] armStr = val[i].split("\\$");
						Log.i(TAG, "armStr[0]="+armStr[0]);
						
						
						// mkdir creates only the last path segment, so this directory is made only
						// when /Monitor already exists.
						String filePath = Environment.getExternalStorageDirectory()
								.getPath() + "/Monitor" + "/" + "alarm" + "/";
						File file = new File(filePath);
						if (!file.exists()) {
							file.mkdir();
						}
						
						// Records whose name has neither ".jpg" nor ".png" are dropped, which
						// keeps the four lists the same length.
						if(armStr[0].contains(".jpg") || armStr[0].contains(".png")){
							armList.add(armStr[0]);
							armCategory.add(armStr[1]);
							armTime.add(armStr[2]);
							armUrl.add(armStr[5]);
						}
					}
					// Sent even when every record was dropped, in which case the list is shown
					// empty.
					handler.sendMessage(handler.obtainMessage(1));
				} else {
					Log.i(TAG, "no arm");
					
					handler.sendMessage(handler.obtainMessage(2));
				}
			}
			// Disconnects after every reply, including a null one.
			tcp.disConnect();
		}
		
		@Override
		public void onDisConnect(XmlTcp tcp) {

		}
		
		@Override
		public void onConnectSuccess(XmlTcp tcp) {

		}
		
		@Override
		public void onConnectFail(XmlTcp tcp) {
			// A failed connection reuses message 2, so the user sees the same tip as for an empty
			// result.
			handler.sendMessage(handler.obtainMessage(2));
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		 
		public void handleMessage(Message msg) { 
			// Runs before the switch, so the list refreshes for every message code.
			if(armListAdapter!=null)
				armListAdapter.notifyDataSetChanged();
			switch (msg.what) {
			case 1:
				// dialog2 is created in onClick before the query is sent, so it exists when
				// message 1 or 2 arrives.
				dialog2.dismiss();
				mListView.setFastScrollEnabled(true);
				mListView.setAdapter(armListAdapter);
				mListView.setCacheColorHint(0);
				// A new click listener is installed each time results arrive and replaces the
				// previous one.
				mListView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String fileName = armList.get(position);
						String url = armUrl.get(position);
						// File drops the trailing separator when it normalises the path, so fpath
						// and fileUrl name the same file.
						String fpath = Environment
								.getExternalStorageDirectory().getPath()
								+ "/ZView" + "/" + "alarm" + "/"
								+ fileName + "/";
						fileUrl = Environment
								.getExternalStorageDirectory().getPath()
								+ "/ZView" + "/" + "alarm" + "/"
								+ fileName;
						
						Log.i(TAG, "fileUrl="+fileUrl);
						File alarmDir = new File(
							Environment.getExternalStorageDirectory().getPath()
									+ "/ZView" + "/" + "alarm");
						if (!alarmDir.isDirectory())
							alarmDir.mkdirs();
						// Names such as "../x" resolve outside the alarm folder and are rejected
						// with message 4 instead of being downloaded.
						if (isInsideFolder(alarmDir, new File(fpath))) {
							download(url,fpath);//根据url下载图片 到指定路径
						} else {
							handler.sendMessage(handler.obtainMessage(4));
						}
						
						// Messages posted to the main thread run only after this click callback
						// returns, so dialog is assigned before case 3 or 4 dismisses it.
						dialog = new LoadingDialog(SearchArm.this, is_loading);  
						dialog.show();
						// Any key closes the loading dialog and is consumed; the download keeps
						// running and still posts its result.
						dialog.setOnKeyListener(new OnKeyListener() {
							 
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode,
									KeyEvent event) {
								dialog.dismiss();
								return true;
							}
						});
					}
				});
				
				
				armListAdapter.notifyDataSetChanged();
				break;
			case 2:
				dialog2.dismiss();
				showTips(R.drawable.tips_smile, no_arm_record);
				break;
			// Opens PicLoader with a one-item list holding the downloaded file, starting at index
			// 0.
			case 3:
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(SearchArm.this, PicLoader.class);
				ArrayList<String> picList = new ArrayList<String>();
				picList.add(fileUrl);
				intent.putStringArrayListExtra("picList", picList);
				intent.putExtra("position", 0);
				startActivity(intent);
				
				break;
			// Reached on a download exception or a rejected file name; both paths have shown
			// dialog first.
			case 4:
				dialog.dismiss();
				Log.i(TAG, "44444444");
				showTips(R.drawable.tips_smile, fail_load);
				break;
				 
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.peizhi_arm_search);
		
		
		Intent intent = getIntent();
		// Requires the starting intent to carry extras with "position"; getExtras() returning null
		// would throw here.
		position = intent.getExtras().getInt("position");
		
		choose_date = getString(R.string.choose_date);
		no_arm_record = getString(R.string.no_arm_record);
		fail_load = getString(R.string.fail_load);
		is_loading = getString(R.string.is_loading);
		// The strings must load first because intitUi puts choose_date into the date field;
		// setListener and the spinner setup need the views intitUi finds.
		intitUi();
		setListener();
		content = (FrameLayout) findViewById(R.id.layout_content);
		vBack = findViewById(R.id.checkArm_btn_back);
		vBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchArm.this.finish();
			}
		});
		
		showSpinner1();
		showSpinner2();
	}
	
	private void showSpinner1(){ 
		   String[] myItems = getResources().getStringArray(  
		                R.array.spinnername5); 
		   ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,   
		                   android.R.layout.simple_spinner_item, myItems);   
		   adapter.setDropDownViewResource( R.layout.drop_down_item);
		   start_t.setAdapter(adapter);   
		   start_t.setOnItemSelectedListener(new OnItemSelectedListener(){   
		        @Override   
		        public void onItemSelected(AdapterView<?> parent, View view,   
		                        int position, long id) {   
		            // Index N becomes "-N" for 0 through 24; index 3 gives "-3". A higher index
		            // leaves start_time unchanged.
		            int index = position;   
		            if(index ==0){
		            	start_time="-0";
		            } else if(index==1){
		            	start_time="-1";
		            } else if(index==2){
		            	start_time="-2";
		            } else if(index==3){
		            	start_time="-3";
		            } else if(index==4){
		            	start_time="-4";
		            } else if(index==5){
		            	start_time="-5";
		            } else if(index==6){
		            	start_time="-6";
		            } else if(index==7){
		            	start_time="-7";
		            } else if(index==8){
		            	start_time="-8";
		            } else if(index==9){
		            	start_time="-9";
		            } else if(index==10){
		            	start_time="-10";
		            } else if(index==11){
		            	start_time="-11";
		            } else if(index==12){
		            	start_time="-12";
		            } else if(index==13){
		            	start_time="-13";
		            } else if(index==14){
		            	start_time="-14";
		            } else if(index==15){
		            	start_time="-15";
		            } else if(index==16){
		            	start_time="-16";
		            } else if(index==17){
		            	start_time="-17";
		            } else if(index==18){
		            	start_time="-18";
		            } else if(index==19){
		            	start_time="-19";
		            } else if(index==20){
		            	start_time="-20";
		            } else if(index==21){
		            	start_time="-21";
		            } else if(index==22){
		            	start_time="-22";
		            } else if(index==23){
		            	start_time="-23";
		            } else if(index==24){
		            	start_time="-24";
		            }  
		        }   
		   
		        @Override   
		        public void onNothingSelected(AdapterView<?> parent) {   
		        	   
		        }   
		               
		   }); 
	}  
	private void showSpinner2(){ 
		   String[] myItems = getResources().getStringArray(  
		                R.array.spinnername5); 
		   ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,   
		                   android.R.layout.simple_spinner_item, myItems);   
		   adapter.setDropDownViewResource( R.layout.drop_down_item);
		   end_t.setAdapter(adapter);   
		   end_t.setOnItemSelectedListener(new OnItemSelectedListener(){   
		        @Override   
		        public void onItemSelected(AdapterView<?> parent, View view,   
		                        int position, long id) {   
		            // Same mapping as the first spinner but with a trailing "#", since end_time is
		            // the last piece of the command; index 7 gives "-7#".
		            int index = position;   
		            if(index ==0){
		            	end_time="-0#";
		            } else if(index==1){
		            	end_time="-1#";
		            } else if(index==2){
		            	end_time="-2#";
		            } else if(index==3){
		            	end_time="-3#";
		            } else if(index==4){
		            	end_time="-4#";
		            } else if(index==5){
		            	end_time="-5#";
		            } else if(index==6){
		            	end_time="-6#";
		            } else if(index==7){
		            	end_time="-7#";
		            } else if(index==8){
		            	end_time="-8#";
		            } else if(index==9){
		            	end_time="-9#";
		            } else if(index==10){
		            	end_time="-10#";
		            } else if(index==11){
		            	end_time="-11#";
		            } else if(index==12){
		            	end_time="-12#";
		            } else if(index==13){
		            	end_time="-13#";
		            } else if(index==14){
		            	end_time="-14#";
		            } else if(index==15){
		            	end_time="-15#";
		            } else if(index==16){
		            	end_time="-16#";
		            } else if(index==17){
		            	end_time="-17#";
		            } else if(index==18){
		            	end_time="-18#";
		            } else if(index==19){
		            	end_time="-19#";
		            } else if(index==20){
		            	end_time="-20#";
		            } else if(index==21){
		            	end_time="-21#";
		            } else if(index==22){
		            	end_time="-22#";
		            } else if(index==23){
		            	end_time="-23#";
		            } else if(index==24){
		            	end_time="-24#";
		            }
		        }   
		   
		        @Override   
		        public void onNothingSelected(AdapterView<?> parent) {   
		        	   
		        }   
		               
		   }); 
	}  
	private void setListener(){
		showDate.setOnClickListener(this);
		
		check_btn.setOnClickListener(this);
	}
	
	private void intitUi(){
		
		// Read once; the date picker always opens at this date, not at the last chosen one.
		c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mListView = (ListView) findViewById(R.id.checkarm_listView);

		searchStr = mYear + "-" + (mMonth + 1) + "-" + mDay;

		showDate = (EditText) findViewById(R.id.showdate);
		showDate.setText(new StringBuilder().append(choose_date).append(
				searchStr));
		
		check_btn = (Button) findViewById(R.id.check_btn);
		start_t = (Spinner) findViewById(R.id.start_t);
		end_t = (Spinner) findViewById(R.id.end_t);
		
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.i(TAG, "----------------->"+"onStart()");
	}
	@Override
	public void onResume(){
		super.onResume();
		
		Log.i(TAG, "----------------->"+"onResume()");
	}
	@Override
	public void onStop(){
		super.onStop();
		
		Log.i(TAG, "----11------------->"+"onStop()");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_btn:
			 dialog2 = new LoadingDialog(SearchArm.this, "正在查询");
			dialog2.show();
			dialog2.setOnKeyListener(new OnKeyListener() {
				 
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					dialog.dismiss();
					return true;
				}
			});
			// armList gets a new object rather than being cleared; the other three lists are
			// cleared, so all four start empty for the new query.
			if(armList != null){
				armList = new ArrayList<String>();
			}
			armCategory.clear();
			armTime.clear();
			armUrl.clear();
			startToSend();
			
			break;
		case R.id.showdate:
			// Only updates mYear, mMonth, mDay, searchStr and the field text; no query is sent
			// until the check button is pressed.
			DatePickerDialog dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							mYear = year;
							mMonth = monthOfYear;
							mDay = dayOfMonth;
							searchStr = mYear + "-" + (mMonth + 1) + "-" + mDay;
							showDate.setText(new StringBuilder()
									.append(choose_date).append(searchStr));

						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			break;
		}
	}
	
	void startToSend() {
		// Reads the stored user ID, falling back to "-1", and keeps it in Config.userid.
		Config.userid = StoreUtil.getString(this.getApplicationContext(), "key_user_id", "-1");
		// With user u, device d, searchStr "Y-M-D", start "-3" and end "-7#", the command is
		// "GetDownHistoryToken#u#d#Y-M-D-3-7#".
		StringBuffer sBuffer = new StringBuffer("GetDownHistoryToken").append("#")
				.append(Config.userid).append("#")
				.append(Data.deviceList.get(position).getID()).append("#")
				.append(searchStr).append(start_time).append(end_time);
		String str = sBuffer.toString();
		Log.i(TAG, "======" + str);
		XmlTcp xmlTcp = new XmlTcp(str);
		// Connects to a fixed host on port 8888; the reply and any connection failure arrive
		// through mOnReceiveListener.
		xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener);
	}
	
	private void download(final String urlStr, final String path){
		// An existing file is treated as already downloaded and opened at once with message 3.
		if(!(new File(path).exists())){
			new Thread(){
				@Override
				public void run() {
					
					// Waits 201 ms on the worker thread before opening the connection.
					threadSleep(201);
					try {
						Log.i(TAG, "downloading urlStr... " + urlStr);
						InputStream is = download(new URL(urlStr));
						Log.i(TAG, "111111111111111111111");
						Log.i(TAG, "path= " + path);
						File file = new File(path);
						if(!file.exists()){
							file.createNewFile();
						}
						Log.i(TAG, "222222222222222222222");
						toFile(is, file);
						Log.i(TAG, "333333333333333333333");
						handler.sendMessage(handler.obtainMessage(3));
						Log.i(TAG, "download()...发送DownSuccess");
					} catch (Exception e) {
						e.printStackTrace();
						// a partly written file would be taken as downloaded next time
						new File(path).delete();
						handler.sendMessage(handler.obtainMessage(4));
					}
				}
			}.start();
		} else {
			handler.sendMessage(handler.obtainMessage(3));
			Log.i(TAG, "download()...文件已经存在！");
		}
	}
	
	/**
	 * HttpURLConnection.getInputStream throws IOException for error responses, which the caller
	 * turns into message 4.
	 */
	public InputStream download(URL url) throws Exception {
		Log.i(TAG, "=====download(URL url)");
		HttpURLConnection huc = (HttpURLConnection) url.openConnection();
		return huc.getInputStream();
	}
	
	/**
	 * Copies in 4 KB chunks until read returns -1, then flushes and closes the output file.
	 */
	private void toFile(InputStream is, File file) throws Exception {
		Log.i(TAG, "=====toFile()");
		OutputStream os = new FileOutputStream(file);
		byte[] buffer = new byte[1024*4];
		
		while(true){
			int len = is.read(buffer);
			if(len == -1){
				break;
			}
			os.write(buffer, 0, len);
		}
		os.flush();
		os.close();
	}

	/**
	 * Canonical paths resolve ".." and links. The added separator stops a sibling such as
	 * "/alarmX" from matching base "/alarm". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * An interrupt is logged and swallowed, so the caller continues as if the sleep had finished.
	 */
	public static void threadSleep(long m) {
		try {
			Thread.sleep(m);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The shared toast is reused; it is cancelled before being reshown only on versions below Ice
	 * Cream Sandwich, and icon and text are set after show.
	 */
	private void showTips(int iconResId, String tips) {
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getApplication()
					.getBaseContext(), tips, Toast.LENGTH_LONG);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
	
	/**
	 * Back deletes each entry directly in the ZView alarm folder, then finishes; File.delete fails
	 * on non-empty subfolders. Other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		System.out.println("===============onKeyDown");
		boolean f = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	String fpath = Environment
					.getExternalStorageDirectory().getPath()
					+ "/ZView" + "/" + "alarm" + "/";
			File file = new File(fpath);
			System.out.println("shan除光光了！！！！");
			File[] files = file.listFiles();
			if(files != null){
			    for(File ff : files){
			    	ff.delete();
			    }
			}
             finish();
            f =  true;
        } else {
        	f = super.onKeyDown(keyCode, event);  
		}
        return f;
	}
}
