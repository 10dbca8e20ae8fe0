/*
 * Hosts the main screen: a device fragment fills the content area, and four tab views each open
 * another activity. Between onResume and onStop, a 3-second timer checks the shared friend and
 * share lists on its own thread. It posts codes to myhandler, which shows or hides the two badge
 * images on the main thread. The same handler clears the double-back-exit flag and shows
 * version-check results. getVersionInfo reads the installed version, fetches an XML document on a
 * new thread, parses its version number into Constant.serverVersion and then posts code 5, or code
 * 6 on failure.
 */
package com.tellazo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.file.AccountManager;
import com.tellazo.file.FragmentDevice;
import com.tellazo.file.PopWindowLogOff;
import com.tellazo.friends.FriendsManager;
import com.tellazo.friends.ShareVideo;
import com.tellazo.util.Constant;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.NotifyService;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.UpdateService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * 添加设备
 * 分享
 * 设备管理
 * 联系人
 * 
 */

public class MessagesActivity extends FragmentActivity implements View.OnClickListener 
{
	private View vAddDevice,vShareVideo,vFriendsManager,vMoreSettings;
	private ImageView mImgNewShare, mImgNewFriend;
	/**
	 * Created in onResume, then cancelled and set to null in onStop; null means no polling is
	 * scheduled.
	 */
	private Timer timer = null;
	private TimerTask timerTask;
	private FragmentManager fm;
	private FragmentDevice fragmentDevice;
	/**
	 * Double-back-exit flag: the first back press in exit() sets it, and handler code 0 clears it
	 * two seconds later.
	 */
	boolean isExit;
	/**
	 * Installed versionName, filled by getCurrentVersion before the server fetch starts and
	 * printed in both version dialogs.
	 */
	private String strVersion;
    /**
     * A new one is built for each version check by the linear1 click; handler codes 5 and 6, or
     * any key pressed on the dialog, dismiss it.
     */
    private LoadingDialog loadingDialog;
    private PopWindowLogOff popWindowLogOff;
    private AlertDialog alertDialog;
    private static final String TAG = "MessagesActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_main);
		Log.i(TAG, "=====onCreate");
		initUI();
		setListenner();
		// The device fragment is added to R.id.mainfrag every time onCreate runs.
		fragmentDevice = new FragmentDevice();
		fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.mainfrag, fragmentDevice);
		transaction.commit();
		// Passes the stored user id to NotifyService so the service runs alongside this screen.
		startNotifyService();
	}
	public  void onPause()
	{
		Log.i(TAG, "=====onPause");
		super.onPause();
	}
	public void onStop()
	{
		Log.i(TAG, "=====onstop");
		if(timer != null)
		{
			timer.cancel();
			timer = null;
			timerTask = null;
		}
		super.onStop();
	}
	public void onResume()
	{
		Log.i(TAG, "=====onResume");
		// Any leftover timer is cancelled before it is replaced, so two polling tasks never run at
		// once.
		if(timer != null)
			timer.cancel();
		timer = new Timer();
		timerTask = new TimerTask()
		{
			@Override
			public void run() 
			{
				// This runs on the Timer's thread, so it touches no views; it only posts codes for
				// myhandler to apply on the main thread.
				if(Data.friendsList.size() != 0)
				{
					boolean isfriend = true;
					for(int i=0; i<Data.friendsList.size(); i++)
					{
						// A friend with status "0" and initiative "1" shows the new-friend badge
						// (code 1), and the first match ends the scan; if nothing matches or the
						// list is empty, code 2 hides the badge.
						if(Data.friendsList.get(i).getStatus().equals("0") && Data.friendsList.get(i).getInitiative().equals("1"))
						{
							isfriend = false;
							myhandler.sendMessage(myhandler.obtainMessage(1));	
							break;
						}
					}
					if(isfriend)
					{
						myhandler.sendMessage(myhandler.obtainMessage(2));
					}					
				}
				else
				{
					myhandler.sendMessage(myhandler.obtainMessage(2));
				}
				// Any entry in shareList shows the share badge (code 3); an empty list hides it
				// (code 4).
				if(Data.shareList.size() > 0)
				{
					myhandler.sendMessage(myhandler.obtainMessage(3));
				}
				else
				{
					myhandler.sendMessage(myhandler.obtainMessage(4));
				}
			}
			
		};
		// The first run is immediate, then it repeats every 3000 ms until onStop cancels the
		// timer.
		timer.schedule(timerTask, 0, 3000);
		super.onResume();
	}
	
	
	
	/**
	 * Built on the main thread along with the activity, so handleMessage runs there and may touch
	 * views; codes 0-4 come from exit() and the polling task, and codes 5 and 6 come from the
	 * fetch thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myhandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
    		case 0:
    			isExit = false;
    			break;
    		case 1:
    			mImgNewFriend.setVisibility(View.VISIBLE);
    			break;
    		case 2:
    			mImgNewFriend.setVisibility(View.GONE);
    			break;
    		case 3:
    			mImgNewShare.setVisibility(View.VISIBLE);
    			break;
    		case 4:
    			mImgNewShare.setVisibility(View.GONE);
    			break;
    		// Code 5 means Constant.serverVersion already holds the parsed number; for example,
    		// local 3 against server 4 offers an update, while 4 against 4 reports the current
    		// version as latest.
    		case 5:

                loadingDialog.dismiss();
                if(Constant.localVersion < Constant.serverVersion)
                {
                    AlertDialog.Builder alert  = new AlertDialog.Builder(MessagesActivity.this);
                    alert.setTitle("版本信息")
                            .setMessage("当前版本: "+ strVersion+"， 发现新版本,是否更新？")
                            .setPositiveButton("更新", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    // The update choice hands the app name and Constant.downUrl to
                                    // UpdateService.
                                    Intent intent = new Intent(MessagesActivity.this,UpdateService.class);
                                    intent.putExtra("Key_App_Name", "ZView");
                                    intent.putExtra("Key_Down_Url", Constant.downUrl);
                                    startService(intent);

                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                    alert.create().show();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MessagesActivity.this);
                    builder.setTitle("版本信息")
                            .setMessage("当前已是最新版本: " + strVersion)
                            .setPositiveButton("返回", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
                break;


            // Code 6 covers a non-200 response or a URL or network error, when no server version
            // was read.
            case 6:
                loadingDialog.dismiss();
                AlertDialog.Builder builder6 = new AlertDialog.Builder(MessagesActivity.this);
                builder6.setMessage("获取版本信息失败!")
                        .setPositiveButton("返回", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                alertDialog = builder6.create();
                alertDialog.show();
                break;
    		default:
    			break;
    		}
		}
	};
	protected void onDestroy() 
	{
		Log.i(TAG, "=====onDestroy");
		super.onDestroy();
	}
	

	private void initUI()
	{
		vAddDevice = findViewById(R.id.main_tab_txllayout1);
		vShareVideo = findViewById(R.id.main_tab_txllayout2);
		vFriendsManager = findViewById(R.id.main_tab_txllayout3);
		vMoreSettings = findViewById(R.id.main_tab_txllayout4);
		mImgNewShare = (ImageView)findViewById(R.id.img_new_share);
		mImgNewFriend = (ImageView)findViewById(R.id.img_new_friend);
	}
	
	
	private void setListenner()
	{
		vAddDevice.setOnClickListener(this);
		vShareVideo.setOnClickListener(this);
		vFriendsManager.setOnClickListener(this);
		vMoreSettings.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) 
	{
		Intent intent;
		// Each tab opens its activity on top of this one; a view with no case here does nothing.
		switch(v.getId())
		{
		case R.id.main_tab_txllayout1:
			intent = new Intent();
			intent.setClass(MessagesActivity.this, AddDeviceActivity.class);
			startActivity(intent);
			break;
		case R.id.main_tab_txllayout2:
			intent = new Intent();
			intent.setClass(MessagesActivity.this, ShareVideo.class);
			startActivity(intent);
			break;
		case R.id.main_tab_txllayout3:
			intent = new Intent();
			intent.setClass(MessagesActivity.this, FriendsManager.class);
			startActivity(intent);
			break;
		case R.id.main_tab_txllayout4:
			intent = new Intent();
			intent.setClass(MessagesActivity.this, AccountManager.class);
			startActivity(intent);
			break;
		}
	}
	
	public void startNotifyService()
	{
		Log.i(TAG, "启动云消息Service");
		Intent intent = new Intent(MessagesActivity.this, NotifyService.class);
		// Falls back to "-1" when no user id has been stored.
		intent.putExtra("userid", StoreUtil.getString(getApplicationContext(), "key_user_id", "-1"));
		startService(intent);
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			// Only request code 1 with an extra "key" of "1" exits the application through
			// SysApplication and finishes this activity; "2" or any other value changes nothing.
			case 1:

				if(data != null)
				{
					String keyStr = data.getStringExtra("key");
					System.out.println("--------- onActivityResult -------keyStr="+keyStr);		
					if("1".equals(keyStr))
					{
						SysApplication.getInstance().exit();
						finish();
					}else if("2".equals(keyStr))
					{
						
					}
				}
				break;
		default:break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is sent to exit() without calling the superclass; other keys keep their default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
		
			exit();
			return false;
		} 
		else 
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	public void exit() 
	{
		// On the first press this arms the flag, shows a toast and schedules code 0 after 2000 ms;
		// a second press inside that window takes the teardown branch.
		if (!isExit)
		{
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出应用",Toast.LENGTH_SHORT).show();
			myhandler.sendEmptyMessageDelayed(0, 2000);
		}
		else
		{
			int i;
			System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
			//断开所有已连接设备的P2P会话
			for(i=0; i<Data.deviceList.size(); i++)
			{
				// A session above 0 counts as open, and each open one is disconnected before the
				// P2P layer and the decoder are released.
				if(Data.deviceList.get(i).getSession() > 0)
					JNI.P2PDisconnect(Data.deviceList.get(i).getSession());
			}
			JNI.P2PDeinit();
			JNI.DecodeRelease();
			
			SysApplication instance = SysApplication.getInstance();
			instance.exit();
			instance.onLowMemory();	
			
		}
	}

    private void getVersionInfo() {


        // strVersion is read synchronously before the fetch thread starts, so it is set by the
        // time code 5 prints it.
        getCurrentVersion();
        getVersionFromServer();
    }

    private void getCurrentVersion(){
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            strVersion = info.versionName;
            // A null or empty versionName leaves strVersion as an empty string, so the dialogs
            // never print null.
            if (strVersion == null || strVersion.length() <= 0) {
                strVersion = "";
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
    }


    private void getVersionFromServer()
    {
        try
        {
            // versionCode, not versionName, is the number that handler code 5 compares against the
            // server value.
            Constant.localVersion = this.getPackageManager().getPackageInfo(this.getPackageName(),
                    0).versionCode;
            // Returns at once; the result arrives later as handler message 5 or 6.
            getStringByUrl(Constant.downUrlVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
    }

    private void getStringByUrl(final String httpUrl) {

        // The network work stays off the main thread, and its only way back is messages 5 and 6.
        new Thread(new Runnable()
        {

            @Override
            public void run() {

                try {

                    URL url = new URL(httpUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Only connecting is limited to 5 seconds; no read timeout is set.
                    connection.setConnectTimeout(5000);
                    int code = connection.getResponseCode();
                    // Any status other than 200 is treated as a failure and posts code 6.
                    if (code == HttpURLConnection.HTTP_OK)
                    {
                        InputStream in = connection.getInputStream();
                        StringBuilder sb = new StringBuilder();
                        if (in != null)
                        {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            String line;
                            try
                            {
                                while ((line = reader.readLine()) != null)
                                {
                                    // Each line is rejoined with "\n" so the parser gets the line
                                    // breaks back.
                                    sb.append(line + "\n");
                                }
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            } finally
                            {
                                try
                                {
                                    in.close();
                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // If reading stops partway, whatever text was read is still parsed. A body
                        // with no version tag yields 0. The value is stored before code 5 is
                        // posted, so the handler compares the new number.
                        Constant.serverVersion = parseVersion(sb.toString());
                        myhandler.sendMessage(myhandler.obtainMessage(5));

                    }
                    else
                    {
                        myhandler.sendMessage(myhandler.obtainMessage(6));
                    }
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    myhandler.sendMessage(myhandler.obtainMessage(6));
                } catch (IOException e)
                {
                    e.printStackTrace();
                    myhandler.sendMessage(myhandler.obtainMessage(6));
                }
            }

        }).start();
    }

    /**
     * Walks every start tag: the text of "version" becomes the returned int, and the text of
     * "versionname" is saved under key_versionname. For example, <version>12</version> returns 12.
     * A later version tag overrides an earlier one, and an XML error returns what was parsed so
     * far, or 0.
     */
    public int parseVersion(String versionXml) {
        int version = 0;
        XmlPullParser parser = Xml.newPullParser();
        try
        {
            parser.setInput(new StringReader(versionXml));
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT)
            {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        Log.d("", "====XmlPullParser.START_TAG=== tagName: " + tagName);

                        if (tagName.equals("version"))
                        {
                            // nextText moves the parser to the element's end tag, so the following
                            // next() continues after it.
                            version = Integer.parseInt(parser.nextText());
                        }
                        if(tagName.equals("versionname"))
                        {
                            String versionname = parser.nextText();
                            StoreUtil.saveString(getApplicationContext(), "key_versionname", versionname);
                        }

                        break;
                }
                type = parser.next();
            }
        } catch (XmlPullParserException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Handles the popup rows: linear0 returns to sign-in, linear1 starts a version check, linear3
     * opens password recovery and linear4 opens account management.
     */
    private View.OnClickListener moreSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.linear0:
                    popWindowLogOff.dismiss();
                    Intent intent2 = new Intent();
                    intent2.setClass(MessagesActivity.this, SignInActivity.class);
                    // NEW_TASK with CLEAR_TASK removes every activity in the task, this one
                    // included, so Back from sign-in cannot return here.
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent2);
                    break;
                case R.id.linear1:
                    loadingDialog = new LoadingDialog(MessagesActivity.this,"正在获取版本信息...");
                    loadingDialog.show();
                    // Any key dismisses the loading dialog; the fetch thread keeps running and
                    // still posts its result.
                    loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            loadingDialog.dismiss();
                            return false;
                        }
                    });
                    getVersionInfo();
                    break;
                case R.id.linear3:
                    popWindowLogOff.dismiss();
                    Intent intent3 = new Intent();
                    intent3.setClass(MessagesActivity.this,GetBackPassword.class);
                    startActivity(intent3);
                    break;
                case R.id.linear4:
                    popWindowLogOff.dismiss();
                    Intent intent4 = new Intent();
                    intent4.setClass(MessagesActivity.this,AccountManager.class);
                    startActivity(intent4);
                    break;
            }
        }
    };
}
