/*
 * Lets the user pick a date, asks a TCP server for that day's alarm records for the selected
 * device, lists the picture records, and downloads and opens a picture when its row is tapped.
 * Pressing the check button resets alarmInfoList and calls startToSend, whose listener parses the
 * reply into that list and posts a result code to handler. The handler updates the UI on the
 * thread that created the fragment, binds the adapter and installs the row click listener. A tap
 * calls download, which posts code 3 or 4 back to the same handler, and code 3 opens PicLoader
 * with picList.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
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
import com.tellazo.AlarmInfo;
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

public class FragmentAlarmPicture extends Fragment implements View.OnClickListener {

	/**
	 * Static, so one toast instance is shared by every instance of this fragment and reused by
	 * showTips.
	 */
	private static TipsToast tipsToast;

	/**
	 * Result codes sent from the TCP listener to handler; codes 3 and 4 mark download success and
	 * failure.
	 */
	private final static int MSG_SEARCH_SUCCESS = 11;
	private final static int MSG_SEARCH_NONE = 12;
	private final static int MSG_SEARCH_ERROR = 13;
	private final int MSG_DISCONNECT = 14;

	private String TAG = FragmentAlarmPicture.class.getSimpleName();

	/**
	 * Loading dialog for a picture download; it is created on each row tap and dismissed by
	 * handler codes 3 and 4.
	 */
	private LoadingDialog dialog;
	/**
	 * Loading dialog for the record query; it is created on each check click and dismissed by
	 * every query result code.
	 */
	private LoadingDialog dialog2;

	/**
	 * Selected date; mMonth is zero-based as Calendar and DatePicker supply it, so one is added
	 * when it is formatted.
	 */
	private int mYear, mMonth, mDay;

	private EditText mEdtShowDate;

	private Button mBtnCheck;

	private ListView mListView;

	private Calendar calendar;

	/**
	 * Paths handed to PicLoader; it is cleared on each tap, so it always holds the one tapped
	 * file.
	 */
	private ArrayList<String> picList = new ArrayList<String>();
	private String fileUrl;

	/**
	 * Index into Data.deviceList of the device whose records are queried.
	 */
	private int position;
	
	/**
	 * Date part of the request, for example year, month 3 and day 5 as "-03-05" after intitUi, or
	 * "-3-5" after the date picker.
	 */
	private String searchStr;

	public FragmentAlarmPicture() {
		super();
		// Read once here, so a later change to ReplayRecord.position does not affect this
		// instance.
		position = ReplayRecord.position;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.peizhi_alarm_picture, container,
				false);

		mListView = (ListView) view.findViewById(R.id.alarm_picture_listview);
		mEdtShowDate = (EditText) view
				.findViewById(R.id.alarm_picture_showdate);
		mBtnCheck = (Button) view.findViewById(R.id.alarm_picture_check);
		intitUi();
		setListener();
		return view;
	}

	private void intitUi() {
		calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		// Zero-padded at start-up, so a month index of 0 becomes "01".
		searchStr = new StringBuilder()
				.append(String.format("%04d", mYear)).append("-")
				.append(String.format("%02d", (mMonth + 1))).append("-")
				.append(String.format("%02d", mDay)).toString();
		
		mEdtShowDate.setText(new StringBuilder().append("日期: ").append(searchStr));

	}

	private void setListener() {
		mEdtShowDate.setOnClickListener(this);
		mBtnCheck.setOnClickListener(this);
	}

	// ListView适配器
	BaseAdapter armListAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// The list is set to null before being replaced in onClick, so a null list reports
			// zero rows.
			return alarmInfoList == null ? 0 : alarmInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return alarmInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled row views through the holder stored in their tag, so findViewById
			// runs only when a row is inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.alarm_picture_item, null);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.alarm_picture_time);
				holder.tvType = (TextView) convertView
						.findViewById(R.id.alarm_picture_type);
				holder.tvID = (TextView) convertView
						.findViewById(R.id.alarm_picture_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvTime.setText(alarmInfoList.get(position).getTime());
			holder.tvType.setText("类型: " + alarmInfoList.get(position).getType());
			holder.tvID.setText("传感器: " + alarmInfoList.get(position).getSensorName()
					+ "(" + alarmInfoList.get(position).getSensorID() + ")");

			return convertView;
		}

		class ViewHolder {
			public TextView tvType;
			public TextView tvTime;
			public TextView tvID;
		}

	};

	// 给服务器发送刷新列表请求
	void startToSend() {
		// GetDownHistoryToken#用户ID#设备标识#日期-开始时间-结束时间#

		// 发送GetDownHistoryToken
		Config.userid = StoreUtil.getString(getActivity(),
				"key_user_id", "-1");

		StringBuffer sb = new StringBuffer();
		// Request format is GetDownHistoryToken#user#device#date-0-24#, which asks for hours 0 to
		// 24 of the chosen day.
		sb.append("GetDownHistoryToken#").append(Config.userid).append("#")
				.append(Data.deviceList.get(position).getID()).append("#")
				.append(searchStr).append("-0").append("-24#");

		Log.i(TAG, "======" + sb.toString());
		XmlTcp xmlTcp = new XmlTcp(sb.toString());
		// Replies and connection failures arrive through mOnReceiveListener, which reports back
		// only by posting messages to handler.
		xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener);
	}

	XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {

		@Override
		public void onReceiveData(XmlTcp xmlTcp, String mesg) {
			Log.i(TAG, "onReceive=" + mesg);
			if (mesg != null) {
				// A reply that starts with "0" means no records; any other reply is parsed as
				// '#'-separated records.
				if (mesg.subSequence(0, 1).equals("0")) {
					// 无此信息
					Log.i(TAG, "no arm");
					handler.sendMessage(handler.obtainMessage(MSG_SEARCH_NONE));
				} else {
					String[] val = mesg.split("#");

					if (alarmInfoList != null) {
						alarmInfoList = new ArrayList<AlarmInfo>();
					}

					// Index 0 is skipped, so only the fields after the first '#' are parsed as
					// records.
					for (int i = 1; i <= val.length - 1; i++) {
						// Each record splits on '$' into file name, type code, time, sensor name,
						// sensor ID and download URL, in that order.
						String[] armStr = val[i].split("\\$");
						Log.i(TAG, "armStr[0]=" + armStr[0]);

						// Creates the local alarm folder with mkdir, which makes only the last
						// level of the path.
						String filePath = Environment.getExternalStorageDirectory()
								.getPath() + "/" + "ZView" + "/" + "alarm" + "/";
						File file = new File(filePath);// 创建文件
						if (!file.exists()) {
							file.mkdir();// 建立当前目录中文件夹
						}
						// Only file names containing .jpg or .png become list entries; other
						// records are dropped.
						if (armStr[0].contains(".jpg") || armStr[0].contains(".png")) {
							AlarmInfo armInfo = new AlarmInfo();
							armInfo.setFileName(armStr[0]);
							// A type code other than A to D leaves the type unset.
							if (armStr[1].equals("A")) {
								armInfo.setType("遥控");
							} else if (armStr[1].equals("B")) {
								armInfo.setType("烟感");
							} else if (armStr[1].equals("C")) {
								armInfo.setType("气感");
							} else if (armStr[1].equals("D")) {
								armInfo.setType("门磁");
							}
							String[] arrTime = armStr[2].split("-");
							// A six-part time a-b-c-d-e-f is shown as "a-b-c  d:e:f" with two
							// spaces; any other form is stored unchanged.
							if (arrTime.length == 6) {
								armInfo.setTime(arrTime[0] + "-" + arrTime[1]
										+ "-" + arrTime[2] + " " + " "
										+ arrTime[3] + ":" + arrTime[4] + ":"
										+ arrTime[5]);
							} else {
								armInfo.setTime(armStr[2]);
							}

							armInfo.setSensorName(armStr[3]);
							armInfo.setSensorID(armStr[4]);
							armInfo.setFileUrl(armStr[5]);
							alarmInfoList.add(armInfo);
						}
					}
					// Success is reported even when no record passed the .jpg/.png filter, in
					// which case an empty list is shown.
					handler.sendMessage(handler.obtainMessage(MSG_SEARCH_SUCCESS));
				}
			}
			
			// 断开连接
			xmlTcp.disConnect();
		}

		@Override
		public void onDisConnect(XmlTcp xmlTcp) {
			// 断开连接
			xmlTcp.disConnect();
		}

		@Override
		public void onConnectSuccess(XmlTcp xmlTcp) {
			
		}

		@Override
		public void onConnectFail(XmlTcp xmlTcp) {
			// A failed connection shows the connection-failure tip through handler.
			handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
		}
	};

	// 报警图片信息
	private ArrayList<AlarmInfo> alarmInfoList = new ArrayList<AlarmInfo>();

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message refreshes the list first, including the download result codes.
			if (armListAdapter != null)
				armListAdapter.notifyDataSetChanged();
			switch (msg.what) {
			case MSG_SEARCH_SUCCESS:
				dialog2.dismiss();
				mListView.setFastScrollEnabled(true);
				// The adapter and click listener are set again on each successful query.
				mListView.setAdapter(armListAdapter);
				mListView.setCacheColorHint(0);

				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						String fileName = alarmInfoList.get(position)
								.getFileName();
						String url = alarmInfoList.get(position).getFileUrl();
						String fpath = Environment.getExternalStorageDirectory()
								.getPath() + "/" + "ZView" + "/" + "alarm" + "/"
								+ fileName + "/";
						fileUrl = Environment.getExternalStorageDirectory()
								.getPath() + "/" + "ZView" + "/" + "alarm" + "/"
								+ fileName;

						File alarmDir = new File(Environment
								.getExternalStorageDirectory().getPath()
								+ "/" + "ZView" + "/" + "alarm");
						// The canonical path must lie under the alarm folder; a name such as
						// "../x.jpg" resolves outside it, so the tap ends with the failure tip.
						if (!isInsideFolder(alarmDir, new File(fpath))) {
							showTips(R.drawable.tips_error, "下载失败");
							return;
						}

						Log.i(TAG, "fileUrl=" + fileUrl);

						// 打开大图
						picList.clear();
						// fileUrl and fpath refer to the same file, because File drops the
						// trailing separator of fpath.
						picList.add(fileUrl);
						// 若无相关文件夹，则自动创建

						File file = new File(Environment
								.getExternalStorageDirectory().getPath()
								+ "/"
								+ "ZView" + "/" + "alarm");

						if (!file.isDirectory()) {
							file.mkdirs();
						}
						// 下载图片文件
						download(url, fpath);
						// Shown after download is called, yet the dialog exists before any code 3
						// or 4 is handled, because sendMessage only queues the message.
						dialog = new LoadingDialog(getActivity(), "正在加载");
						dialog.show();
						// Any key, including back, closes the dialog and is consumed.
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								dialog.dismiss();
								return true;
							}
						});

					}
				});
				armListAdapter.notifyDataSetChanged();
				break;
			case MSG_SEARCH_NONE:
				dialog2.dismiss();
				showTips(R.drawable.tips_smile, "没有报警记录");
				break;
			case MSG_DISCONNECT:
				dialog2.dismiss();
				showTips(R.drawable.tips_error, "连接服务器失败");
				break;
			case MSG_SEARCH_ERROR:
				dialog2.dismiss();
				showTips(R.drawable.tips_error, "获取数据失败");
				break;
			case 3:
				dialog.dismiss();
				// Opens PicLoader on the single downloaded file at index 0 of picList.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(getActivity(), PicLoader.class);
				intent.putExtra("str", "");
				intent.putExtra("fname", "");
				intent.putStringArrayListExtra("picList", picList);
				intent.putExtra("position", 0);
				startActivity(intent);
				break;
			case 4:
				dialog.dismiss();
				showTips(R.drawable.tips_smile, "下载失败");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_picture_showdate:
			Dialog dateDialog = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							mYear = year;
							mMonth = monthOfYear;
							mDay = dayOfMonth;

							// Unlike intitUi, this format has no zero padding.
							searchStr = new StringBuilder().append(mYear)
									.append("-").append((mMonth + 1))
									.append("-").append(mDay).toString();
							mEdtShowDate.setText(new StringBuilder().append("日期: ")
									.append(searchStr));
						}
					}, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));

			dateDialog.show();
			break;
		case R.id.alarm_picture_check:
			dialog2 = new LoadingDialog(getActivity(), "正在查询");
			// Consumes every key press and closes the query dialog, but the request itself keeps
			// running.
			dialog2.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					dialog2.dismiss();
					return true;
				}
			});
			dialog2.show();
			// Starts each query with an empty list, so results from an earlier date do not carry
			// over.
			alarmInfoList = null;
			alarmInfoList = new ArrayList<AlarmInfo>();
			startToSend();
			break;

		default:
			break;
		}

	}

	private void download(final String urlStr, final String path) {
		// An existing local file skips the network and reports success at once with code 3.
		if (!new File(path).exists()) {
			// 如果本地没有该文件，就下载该文件
			new Thread() {
				@Override
				public void run() {
					// Waits 201 ms before connecting; an interruption is only logged.
					FragmentAlarmPicture.threadSleep(201);
					try {
						URL url = new URL(urlStr);
						InputStream io = download(url);

						// 此处转成文件
						Log.i(TAG, "path= " + path);
						File file = new File(path);
						if (!file.exists()) {
							file.createNewFile();
						}
						toFile(io, file);

						// 往handler发DownSuccess消息
						Message msg = Message.obtain();
						// Code 3 makes handler dismiss the dialog and open the picture.
						msg.what = 3;
						handler.sendMessage(msg);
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
			// 如果本地已经有该文件,往handler发DownSuccess消息
			Message msg = Message.obtain();
			msg.what = 3;
			handler.sendMessage(msg);
			Log.i(TAG, "download()...文件已经存在！");
		}
	}

	/**
	 * 打开连接并返回输入流
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public InputStream download(URL url) throws Exception {
		Log.i(TAG, "=====download(URL url)");
		// Opens the connection with its default request method and returns its body stream to the
		// caller, which writes it to disk.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		return connection.getInputStream();

	}

	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator means a sibling folder whose name starts with the base name,
			// such as "alarm2", does not count as inside.
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/*
	 * from InputStream to File
	 */
	private void toFile(InputStream is, File file) throws Exception {
		Log.i(TAG, "=====toFile()");
		OutputStream os = new FileOutputStream(file);
		byte[] buffer = new byte[1024 * 4];
		int len = 0;
		// Copies in 4 KB chunks until read returns -1 at end of stream.
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}

		os.flush();
		os.close();

	}

	/**
	 * 休眠一段时间
	 * 
	 * @param stime
	 */
	public static void threadSleep(long stime) {
		try {
			Thread.sleep(stime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void showTips(int resid, String tips) {
		if (tipsToast != null) {
			// Before Ice Cream Sandwich the shown toast is cancelled before it is reused; later
			// versions reuse it directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			// Created once with the first tip's text; later calls only change its icon and text.
			tipsToast = TipsToast.makeText_2(getActivity(), tips,
					Toast.LENGTH_LONG);
		}

		tipsToast.show();

		tipsToast.setIcon(resid);
		tipsToast.setText(tips);
	}

}
