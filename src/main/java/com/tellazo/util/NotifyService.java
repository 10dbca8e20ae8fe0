/*
 * Runs in the background and polls a TCP server for alarms. Every three seconds a timer posts to
 * the service's handler, which sends an XML request for the current user. The listener parses each
 * reply and reports back to the handler by message. For an alarm, the handler derives a local file
 * name from the alarm's details and downloads its picture on a worker thread. On success it
 * broadcasts a refresh, posts a notification and plays the bundled alarm sound; on failure it
 * shows a tip. A broadcast receiver stops the sound, and polling lasts from onStartCommand until
 * onDestroy cancels the timer.
 */
package com.tellazo.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.AlarmInfo;
import com.tellazo.Main_Activity;
import com.tellazo.MessagesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotifyService extends Service {
	/**
	 * Message codes handled by the handler below; MSG_CONNECT_FAIL and MSG_DISCONNECT are accepted
	 * and do nothing.
	 */
	private static final int MSG_START_GET = 1;
	private static final int MSG_DOWNLOAD_OK = 2;
	private static final int MSG_DOWNLOAD_ERROR = 3;
	private static final int MSG_CONNECT_SUCCESS = 7;
	private static final int MSG_CONNECT_FAIL = 8;
	private static final int MSG_DISCONNECT = 9;
	private Timer timer;
	private AlarmInfo alarmInfo;
	public static final String SERVER_IP = "203.0.113.10";
	public static final int SERVER_PORT = 8888;
	public NotificationManager mNotificationManager;
	NotificationCompat.Builder mBuilder;
	public static final String TAG = "CloudMsgService";
	/**
	 * Details of the latest alarm. The MSG_CONNECT_SUCCESS case copies them from alarmInfo, and
	 * showNotify reads them later to build the notification text.
	 */
	private String userID;
	private String strDeviceName;
	private String strDeviceID;
	private String strType;
	/**
	 * Label for the alarm type. It keeps its previous value when the type letter is not A, B, C or
	 * D.
	 */
	private String type;
	private String strSensorName;
	private String strSensorID;
	private String time;
	private AssetFileDescriptor fileDescriptor;
    private MediaPlayer mp = null;
    private static TipsToast tipsToast;
    /**
     * Because the id wraps, at most five alarm notifications are shown at once, and the sixth
     * replaces the first.
     */
    private int iNumOfNotify=1;//通知编号，在1到5之间循环
    
	@Override
	public IBinder onBind(Intent intent) {

		// Only started, never bound: returning null refuses any binding.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "=====onCreate()");
        createDir();  //注册存储某些东西的文件夹
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "===================================onStartCommand()");
		super.onStartCommand(intent, flags, startId);
		// The caller must put a "userid" extra in the start Intent. Each poll request is built
		// from it. A sticky restart brings no Intent, so the stored id the caller passes is used.
		userID = intent != null ? intent.getExtras().getString("userid")
				: StoreUtil.getString(getApplicationContext(), "key_user_id", "-1");
		Log.i(TAG, userID);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		initNotify();
		/*
		 * 接收停止发出报警声的广播Intent
		 * */
		IntentFilter dynamic_filter = new IntentFilter();  
		dynamic_filter.addAction("com.tellazo.action.stopalarm");  
        registerReceiver(MessageReceiver, dynamic_filter);
   
		// onStartCommand can run many times. Cancelling the old timer first keeps just one
		// three-second poll running.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// 注册启动定时请求服务器看是否有报警信息
		timer = new Timer();
		timer.schedule(new MyTimerTask(), 0, 3000);
		// The descriptor is kept because the handler resets the player's data source from it
		// before every play.
		fileDescriptor = this.getResources().openRawResourceFd(R.raw.alarm);
		if (fileDescriptor!= null) {
            mp = new MediaPlayer();
            try {
                mp.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset()
                      ,fileDescriptor.getLength());
            } catch (IllegalArgumentException e) {

                e.printStackTrace();
            } catch (IllegalStateException e) {

                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		// START_STICKY has the system recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(MessageReceiver);
		// Without cancelling, the timer thread would keep posting poll messages after the service
		// is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Log.i(TAG, "=====onDestroy()");

	}
	/**
	 * 存放图片和视频的文件夹
	 * */
	private void createDir() {//SD卡 
		try {
			
			  // The folder is only created when external storage is mounted. mkdir's result is
			  // ignored, so a folder that already exists causes no error.
			  if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	                {  
	            } else { 
	            	File sdCardDir=Environment.getExternalStorageDirectory();
	                String path=sdCardDir.getCanonicalPath()+"/ZViewMessage";
	                File	path_photo_video=new File(path);
	                path_photo_video.mkdir();
	            }
			
			} catch (IOException e) {
				e.printStackTrace();
			}  
		}
	/**
	 * Runs on the timer thread and only posts MSG_START_GET, so each poll's connection is started
	 * from the handler.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			handler.sendMessage(handler.obtainMessage(MSG_START_GET));
		}
	}

	/**
	 * Opens a fresh XmlTcp connection on every poll with a request built from the current userID.
	 * Replies arrive through mOnReceiveListener.
	 */
	void initTcp() {
		String strRequest = XmlData.getRealMsgStr(userID);
		XmlTcp xmlTcp = new XmlTcp(strRequest);
		xmlTcp.connect(SERVER_IP, SERVER_PORT, mOnReceiveListener);
	}

	/**
	 * Turns each reply into a handler message. Null data, a missing result, or a result containing
	 * NO all become MSG_CONNECT_FAIL. Alarm info is stored in alarmInfo, and then
	 * MSG_CONNECT_SUCCESS is sent. A reply with a result but no alarm sends nothing.
	 */
	XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {

		@Override
		public void onConnectSuccess(XmlTcp tcp) {
		}

		@Override
		public void onReceiveData(XmlTcp tcp, String data) {
			Log.i(TAG, "onReceiveData=== " + data);
			if (data==null) {
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
			}else {
				XmlData parser = new XmlData(data);
				if (parser==null||parser.getResult()==null||parser.getResult().contains("NO")) {
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
				}else if (parser.getAlarmInfo() != null) {//有报警信息
					alarmInfo = parser.getAlarmInfo();
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
				}
			}
			// The connection is closed after every reply, so the next tick opens a new one.
			tcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp tcp) {
			tcp.disConnect();
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
		}

		@Override
		public void onDisConnect(XmlTcp tcp) {
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_GET:
				initTcp();
				break;
			// A stopped or used MediaPlayer has to be reset, given its data source again and
			// prepared before it can start. Both branches do that, so each new alarm plays the
			// sound from the beginning.
			case MSG_DOWNLOAD_OK: //报警图片下载完成
				Intent mIntent = new Intent();
	    		mIntent.setAction("com.tellazo.action.refresh_alarm_info");
	    	    sendBroadcast(mIntent); //通知刷新报警信息
				showNotify();
				if(mp.isPlaying()){
					try {
						mp.stop();
						mp.reset();
						mp.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset()
			                      ,fileDescriptor.getLength());
						mp.prepare();
						mp.start();
					
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
		            try {
		            	mp.reset();
		            	  mp.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset()
			                      ,fileDescriptor.getLength()); 
		                  mp.prepare();
		                  mp.start();
		            } catch (IllegalStateException e) {
		                e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
				}
	      
				break;
			case MSG_DOWNLOAD_ERROR:
				showTips(R.drawable.tips_error, "报警图片下载失败，请手动查询!");
				break;
			// Copies the alarm into the fields showNotify reads, maps the type letter to a label,
			// and builds the picture's local path.
			case MSG_CONNECT_SUCCESS:
				strDeviceName =alarmInfo.getDeviceName();
				strDeviceID = alarmInfo.getDeviceID();
				strType = alarmInfo.getType();
				
				if(strType.equals("A")){//条件成立，并为字符串赋值
					type="遥控";
				}
            	if(strType.equals("B")){
            		type="烟感";
				}
            	if(strType.equals("C")){
            		type="气感";
				}
            	if(strType.equals("D")){
            		type="门磁";
				}
            
				strSensorName=alarmInfo.getSensorName();
				strSensorID=alarmInfo.getSensorID();
				time=alarmInfo.getTime();
	            String Vdir = Environment.getExternalStorageDirectory().getPath()+"/"+"ZViewMessage";//自己项目路径名称 
	            File Vdir_home = new File(Vdir);//创建目录    
	            if (!Vdir_home.exists() && !Vdir_home.isDirectory())//判断路径是否存在    
	            {       
	                Vdir_home.mkdir();//如果路径不存在就创建    
	            }  
	              //SD卡路径+目录名+设备名+设备号+设备类别+传感器名+传感号+时间+"NO"   
	                String url = Vdir+"/"+strDeviceName+"_"+strDeviceID+"_"+strType+"_"+strSensorName+"_"+strSensorID+"_"+time+"_"+"NO";
	               // The name joins device name, device id, type, sensor name, sensor id and time
	               // with underscores, plus a trailing NO, for example Gate_7_B_S1_3_T_NO. The
	               // check skips the download whenever those parts would place the file outside
	               // ZViewMessage.
	               if (isInsideDir(Vdir_home, new File(url))) {
	                   startDownload(alarmInfo.getFileUrl(), url);// 请求下载报警图片
	               }
				 break;
			case MSG_CONNECT_FAIL:
				break;
			case MSG_DISCONNECT:
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Compares canonical paths, so dot segments and links are resolved first. The trailing
	 * separator stops a sibling such as ZViewMessage2 from matching. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	private void initNotify() {
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_DEFAULT) // 优先级
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_ALL)// 默认听，震，灯
				.setSmallIcon(R.drawable.ic_launcher);
	}

	@SuppressLint("InlinedApi") @SuppressWarnings("deprecation")
	public void showNotify() {
		//查询当前程序是否在运行，以决定通知打开的页面
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
        // Scans up to 100 tasks. The app counts as running when any task has its package at the
        // top or base, and then the notification opens MessagesActivity instead of Main_Activity.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);  
        boolean isAppRunning = false;  
        String MY_PKG_NAME = "com.example.tellazo";  
        for (ActivityManager.RunningTaskInfo info : list) {  
            if (info.topActivity.getPackageName().equals(MY_PKG_NAME) || info.baseActivity.getPackageName().equals(MY_PKG_NAME))          
            	{  
                isAppRunning = true;  
         Log.i(TAG,info.topActivity.getPackageName()+" info.baseActivity.getPackageName()="+info.baseActivity.getPackageName());    
                break;  
            }  
        }

		// 打开报警页面
		Intent resultIntent;
        if(isAppRunning){
        	resultIntent = new Intent(this, MessagesActivity.class);
        }else{
        	resultIntent = new Intent(this, Main_Activity.class);
        }
		// SINGLE_TOP reuses the target activity when it is already on top. Request code 0 with
		// FLAG_UPDATE_CURRENT makes every notification share one PendingIntent, which is updated
		// to the latest target.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
		resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Wraps before use, so the notification after id 5 reuses id 1.
		if(iNumOfNotify>5){
			iNumOfNotify=1;
		}
		mBuilder.setAutoCancel(true)
				.setContentTitle(strDeviceName + "(" + strDeviceID + ")")
				.setContentText(type+"报警：" + strSensorName + "(" + strSensorID + ")" + "已触发")
				.setTicker("收到报警消息").setContentIntent(pendingIntent);
		mNotificationManager.notify(iNumOfNotify, mBuilder.build());
		iNumOfNotify++;
	}
	
/**
 * Stops the alarm sound when the stop broadcast arrives, but only if it is playing. The next alarm
 * resets and prepares the player again, so stopping here leaves it reusable.
 */
public BroadcastReceiver MessageReceiver = new BroadcastReceiver() { 
        
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	    	Log.i(TAG, "收到停止报警音的广播");
	    	String stop = intent.getStringExtra("msg");  
	        if(mp.isPlaying()){
	        	try {
	        		mp.stop();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
	        }
	    }  
	};
	/**
	 * 下载传递过来的图片地址
	 */
	private void startDownload(final String urlStr, final String path) {
		// An existing file means this alarm's picture was already fetched. Polls that keep
		// returning the same alarm therefore do not download, notify or sound again.
		if (!new File(path).exists()) {
			// Network and file work run on their own thread. The outcome reaches the handler only
			// as a message.
			new Thread() {
				public void run() {
					try {
						Log.i(TAG, "downloading urlStr= " + urlStr);
						InputStream is = download(new URL(urlStr));
						File file = new File(path);
						file.createNewFile();
						toFile(is, file);
						// 下载成功
						handler.sendMessage(handler
								.obtainMessage(MSG_DOWNLOAD_OK));
					} catch (Exception e) {
						e.printStackTrace();
						// 下载失败
						handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_ERROR));
					}
				};
			}.start();
		}
	}

	/**
	 * 获取网络输入流
	 * */
	public InputStream download(URL url) throws Exception {
		// Uses default connection settings. A failed connection or HTTP error throws here, and
		// startDownload reports it as MSG_DOWNLOAD_ERROR.
		HttpURLConnection huc = (HttpURLConnection) url.openConnection();
		return huc.getInputStream();
	}

	/**
	 * 写入本地存储
	 * */
	private void toFile(InputStream is, File file) throws Exception {
		OutputStream os = new FileOutputStream(file);
		int len = 0;
		// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
		byte[] by = new byte[4096];
		while ((len = is.read(by)) != -1) {
			os.write(by, 0, len);
		}
		os.flush();
		os.close();
	}

	private void showTips(int iconResId, String tips) {
		// Reuses one static TipsToast, created with the first message. On versions before Ice
		// Cream Sandwich, an existing tip is cancelled first. After show, the icon and the new
		// text are set on it.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(), tips,
					Toast.LENGTH_LONG);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);

	}
}
