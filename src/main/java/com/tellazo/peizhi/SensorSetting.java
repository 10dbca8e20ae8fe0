/*
 * Shows the sensors of the device at index posi in Data.deviceList and lets the user add, edit or
 * delete them over its P2P session. getSensorInfo sends a request on a new thread and parses the
 * reply into SENSORINFO objects. Results reach the main thread only through handler messages,
 * where sensorList is replaced and invalidateConversation builds a fresh SensorAdapter. Each row's
 * delete runs on its own thread and removes the row by index on success. After CodingDlg or
 * DialogAlterSensor reports "success", a new loading dialog is shown and the list is fetched
 * again.
 */
package com.tellazo.peizhi;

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
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.LoadingDialog;

import java.util.ArrayList;

public class SensorSetting extends Activity implements View.OnClickListener
{
	private String TAG = "SensorSetting";
	
	private View vBack;
	private View vCode;
	private ListView mListView;
	private SensorAdapter adapter;

	/**
	 * Changed only on the main thread: replaced whole on MSG_OK and shrunk by index on
	 * MSG_DELETE_OK. The adapter reads it through this field.
	 */
	private ArrayList<SENSORINFO> sensorList = new ArrayList<SENSORINFO>();
	private static final int MSG_OK = 1;//读取传感器成功
	private static final int MSG_ERR = 2;//读取传感器失败
	private static final int MSG_NO = 3;//找不到传感器
	private static final int MSG_DELETE_OK = 4;//删除传感器成功
	private LoadingDialog dialog;
	public int posi;//在设备列表中序号
	  private Handler handler = new Handler()
		{
			public void handleMessage(Message msg) 
			{
				// MSG_NO and MSG_ERR only dismiss the loading dialog; the list shown before stays
				// as it was.
				switch (msg.what) {
				case MSG_OK://刷新
					dialog.dismiss();
					sensorList = (ArrayList<SENSORINFO>) msg.obj;
					invalidateConversation();
					break;
				case MSG_NO:	//获取不到传感器信息
					dialog.dismiss();
					break;
				case MSG_ERR:
					dialog.dismiss();
					break;
				case MSG_DELETE_OK://删除成功，刷新
					// arg1 is the row position sent by the delete thread. No loading dialog is
					// shown for deletes, so none is dismissed here.
					sensorList.remove(msg.arg1);
					invalidateConversation();
					break;
				}
			};
		};
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_setting);
		Log.i(TAG, "=====onCreate()");
		Intent intent = getIntent();
		// Every session lookup uses this index, on the main thread and on the worker threads.
		posi = intent.getExtras().getInt("position");
		Log.i(TAG, "posi===== "+posi);
		initUI();
		setListener();
		dialog = new LoadingDialog(SensorSetting.this, "正在获取传感器列表");
		dialog.show();
		// Any key event, Back included, closes the loading dialog, and returning false lets the
		// event go on. The fetch thread keeps running, and its message is still handled.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				dialog.dismiss();
				return false;
			}
		});
		// Runs on its own thread, and the results come back through handler.
		getSensorInfo();
	}
	
	private void initUI() 
	{
		vBack = findViewById(R.id.sensor_setting_back);
		vCode = findViewById(R.id.sensor_setting_code);
		mListView = (ListView)findViewById(R.id.sensor_setting_listview);
	}
	
	private void setListener() 
	{
		vBack.setOnClickListener(this);
		vCode.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.sensor_setting_back:
			finish();
			break;
		case R.id.sensor_setting_code:
			// On "success" the dialog field gets a new LoadingDialog before the refetch, so
			// handler dismisses that one when the result comes.
			CodingDlg cDlg = new CodingDlg(this,posi,R.style.dialog,new CodingDlg.PriorityListener()
			{ 
				@Override
				public void refreshPriorityUI(String string) 
				{
					if(string!=null&&string.equals("success"))
					{
						dialog = new LoadingDialog(SensorSetting.this, "正在刷新传感器信息");
						dialog.show();
			            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			    		{
			    			@Override
			    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			    			{
			    				dialog.dismiss();
			    				return false;
			    			}
			    		});
						getSensorInfo();
					}
				}
			});
			cDlg.setCancelable(false); // false: 模态 true: 非模态  	
			cDlg.requestWindowFeature(Window.FEATURE_NO_TITLE); //不显示程序的标题栏
			cDlg.show();
			break;
		}
	}
	
	private void getSensorInfo()
	{
		new Thread()
		{
			public void run()
			{
				// The four digits after "$" give the body length: "1030" has 4 characters, hence
				// "0004".
				String strReq = "$00041030";
				Log.i(TAG, "posi===== "+posi);
				String reply = JNI.cmdFromP2P(Data.deviceList.get(posi).getSession(),1, strReq,strReq.length());
		    	if (reply != null) 
		    	{
		    		Log.i(TAG, "reply="+reply);
		    		// Checks run in order. "10300002" anywhere means failure. A reply without
		    		// "103000010#" is parsed as a list. Only a reply with "103000010#" and without
		    		// "10300002" gives MSG_NO.
		    		if (reply.contains("10300002")) 
			    	{
		    			handler.sendMessage(handler.obtainMessage(MSG_ERR));
			    		return;
					}
			    	else if(!reply.contains("103000010#"))
					{
			    		// Segment 0 is skipped. Every later segment must be "id/type/name", or the index
			    		// access throws. A new list, handed to the UI thread with MSG_OK, replaces
			    		// the old one, so nothing is duplicated on refresh.
			    		String[] val = reply.split("#");
						ArrayList<SENSORINFO> list = new ArrayList<SENSORINFO>();
						for(int i = 1 ; i < val.length ; i++ )
						{ 
							 String[] arr = val[i].split("/");
							 SENSORINFO sensor = new SENSORINFO();
							 sensor.setID(arr[0]);
							 sensor.setType(arr[1]);
							 sensor.setName(arr[2]);
							 list.add(sensor);
							 Log.i(TAG, "list.size()="+list.size());
						}
						handler.sendMessage(handler.obtainMessage(MSG_OK, list));
				
						return;
					}
			    	else if(reply.contains("103000010#"))
			    	{
			    		handler.sendMessage(handler.obtainMessage(MSG_NO));
						return;
			    	}
				}
		    	else
		    	{
		    		// No reply at all is handled like a failure reply.
		    		handler.sendMessage(handler.obtainMessage(MSG_ERR));
		    		return;
		    	}
		
			}
		}.start();
	}
	
	/**
	 * Holds one parsed sensor. id and type go into delete requests and the label, name only into
	 * the label.
	 */
	public class SENSORINFO
	{
		private String id;
		private String type;
		private String name;
	
		public String getID()
		{
			return id;
		}
		public String getType()
		{
			return type;
		}
		
		public String getName()
		{
			return name;
		}
		
		
		public void setID(String id)
		{
			this.id=id;
		}
		public void setType(String type)
		{
			this.type=type;
		}
		public void setName(String name)
		{
			this.name=name;
		}
	
	}
	
	
	public class SensorAdapter extends BaseAdapter 
	{
		private LayoutInflater	inflater;
		@SuppressWarnings("unused")
		private Context 		context;

		/**
		 * The inflater is set only for a non-null context, and getView needs it.
		 */
		public SensorAdapter(Context context) 
		{
			this.context = context;
			if (context != null)
			{
				this.inflater = LayoutInflater.from(context);
			}
			
		}

		@Override
		public int getCount() 
		{
			return sensorList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return sensorList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) 
		{
			ViewHolder holder = null; 
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.sensor_list_item, null);
				holder = new ViewHolder();
				holder.vDelete = convertView.findViewById(R.id.vSensorDelete);
				holder.vEdit = convertView.findViewById(R.id.vSensorEdit);
				holder.mTxvID = (TextView) convertView.findViewById(R.id.txvSensorID);
				holder.mTxvType = (TextView) convertView.findViewById(R.id.txvSensorType);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			String str = "";
			// Types "A" to "D" pick a label; any other type leaves the label empty before the id
			// in parentheses.
			if (sensorList.get(position).getType().equals("A")) {
				str="遥控";
			}else if (sensorList.get(position).getType().equals("B")) {
				str="烟感";
			}else if (sensorList.get(position).getType().equals("C")) {
				str="气感";
			}else if (sensorList.get(position).getType().equals("D")) {
				str="门磁";
			}
			holder.mTxvType.setText("类型: " + str + "("+sensorList.get(position).getID()+")");
			holder.mTxvID.setText("名称: " + sensorList.get(position).getName());
			
			holder.vDelete.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					new Thread()
					{
						public void run()
						{
							// The body is "1032" + id + "#" + type + "#", prefixed by its own
							// length in four digits. For id "5" and type "A", the body "10325#A#"
							// has 8 characters, so the request is "$0008" followed by it. The row
							// is read by position on this worker thread.
							String body = "1032"+ sensorList.get(position).getID()+"#"+ sensorList.get(position).getType()+"#";
							String len = String.format("%04d", body.length());
							String strReq = "$" + len + body;
							String reply = JNI.cmdFromP2P(Data.deviceList.get(posi).getSession(),1, strReq,strReq.length());
							// The row is removed, on the UI thread, only when the reply contains
							// "10320001". Otherwise the list is left as is.
							if(reply != null && reply.contains("10320001"))
							{
								handler.sendMessage(handler.obtainMessage(MSG_DELETE_OK, position, 0));
							}
						}
					}.start();
				}
			});
			
			holder.vEdit.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// The sensor at this position is passed to the dialog. On "success" the whole
					// list is fetched again rather than edited in place.
					DialogAlterSensor aDlg = new DialogAlterSensor(SensorSetting.this,R.style.dialog,posi,sensorList.get(position),new DialogAlterSensor.PriorityListener()
					{ 
						@Override
						public void refreshPriorityUI(String string) 
						{
							if(string!=null&&string.equals("success"))
							{
								dialog = new LoadingDialog(SensorSetting.this, "正在刷新传感器信息");
								dialog.show();
					            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
					    		{
					    			@Override
					    			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					    			{
					    				dialog.dismiss();
					    				return false;
					    			}
					    		});
								getSensorInfo();
							}
						}
					});
					aDlg.setCancelable(false); // false: 模态 true: 非模态  	
					aDlg.requestWindowFeature(Window.FEATURE_NO_TITLE); //不显示程序的标题栏
					aDlg.show();
				}
			});
			
			return convertView;
		}

		class ViewHolder 
		{
			private View vDelete;
			private View vEdit;
			private TextView mTxvID;
			private TextView mTxvType;
		}
	}
	
	private void invalidateConversation() 
	{
		if (sensorList == null || sensorList.size() < 0) {
			return;
		}

		// A new adapter is built on each refresh. It reads sensorList through the outer field, so
		// a list replaced by MSG_OK is shown.
		adapter = new SensorAdapter(SensorSetting.this);
		mListView.setAdapter(adapter);

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	
}
