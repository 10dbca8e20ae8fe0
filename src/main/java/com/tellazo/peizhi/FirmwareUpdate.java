/*
 * Shows a camera's current firmware version and the newest available version, and lets the user
 * start an update. The current version comes from the camera through JNI.cmdFromP2P on a worker
 * thread, while the newest one comes from a TCP server through XmlTcp callbacks. Worker threads,
 * timer ticks and callbacks only store results in fields (strCurrentVer, strNewVer, percent) and
 * post message codes. The handler then updates views and dialogs on the UI thread. After the user
 * confirms, the camera is told to update, and a Timer polls the server for the percentage every
 * two seconds until it reaches 100 or an error occurs.
 */
package com.tellazo.peizhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.CountDownDialog;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;
import com.tellazo.util.XmlTcp;

import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpdate extends Activity implements View.OnClickListener {
    static private final String TAG = "FirmwareUpdate";
    private boolean isGetCurVerison = false;
    private boolean isGetNewVerison = false;
    private boolean isGetOK = false;

    /**
     * strCurrentVer, strNewVer and percent are written on worker or callback threads and read
     * later by the handler and onClick.
     */
    private String strCurrentVer, strNewVer, strTmp[], strVerInfo, strUuid;
    private TextView txv_tipsCurrentVer, txv_tipsNewVer, txv_tipsVerInfo,
            txv_currentVer, txv_newVer, txv_verInfo, txv_tipsProgress;
    private Button mBtnSure;
    private int percent = 0;
    /**
     * Index into Data.deviceList taken from the launching intent. Every request to the camera or
     * server uses this device.
     */
    private int position;

    private View vBack;
    private LoadingDialog dialog;
    private AlertDialog confirmDialog;
    private ProgressDialog progressDialog;
    private String tips_GetVersionInfo, tips_GetVersionInfoError,
            tips_UpdateTitle, tips_SureToUpdate, tips_ProgressTitle,
            tips_ProgressBar, tips_UpdateOK, tips_UpdateError, tips_IsNewVersion;

    /**
     * Codes posted to handler, so that views and dialogs are changed only on the UI thread.
     */
    private static final int MSG_ERROR_GET = 1;
    private static final int MSG_OK_GET_CURRENT = 2;
    private static final int MSG_OK_GET_NEW = 3;
    private static final int MSG_OK_GET_BOTH = 4;
    private static final int MSG_SHOW = 5;
    private static final int MSG_UPDATING = 7;
    private static final int MSG_ERROR_UPDATE = 9;
    private static final int MSG_GET_PROGRESS = 11;
    private static final int MSG_ERROR_CONNECT = 12;
    private static final int MSG_SET_PROGRESS = 8;
    /**
     * Static, so the same tip toast is reused by every instance of this Activity.
     */
    private static TipsToast tipsToast;


    /**
     * 功能：从解析服务器获得用户最新版本信息，一旦出错，发送错误信息
     */
    XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {

        @Override
        public void onConnectSuccess(XmlTcp tcp) {

        }

        @Override
        public void onReceiveData(XmlTcp tcp, String data) {
            Log.i(TAG, "onReceive=" + data);
            // Replies shorter than 6 characters are errors. Otherwise everything from index 5 on
            // is the new version, so "xxxxxV1.0.9" gives "V1.0.9" and the result is never empty.
            if (data == null || data.equals("") || data.length() < 6) {
                handler.sendMessage(handler.obtainMessage(MSG_ERROR_GET));
            } else {
                strNewVer = data.substring(5, data.length());
                Log.i(TAG, "strNewVer= " + strNewVer);
                handler.sendMessage(handler.obtainMessage(MSG_OK_GET_NEW));
            }
            // One request gives one reply, so the connection is closed once the reply is handled.
            tcp.disConnect();
        }

        @Override
        public void onConnectFail(XmlTcp tcp) {
            // A failed connection, like a disconnect, is shown as a version-fetch error and
            // disables the update button.
            handler.sendMessage(handler.obtainMessage(MSG_ERROR_CONNECT));
            tcp.disConnect();
        }

        @Override
        public void onDisConnect(XmlTcp tcp) {
            handler.sendMessage(handler.obtainMessage(MSG_ERROR_CONNECT));
        }
    };

    /**
     * 功能：Activity创建时调用，执行了初始化界面，获取固件信息，设置监听等操作
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.peizhi_update_firmware);

        Intent intent = getIntent();
        // The intent must carry extras, because getExtras() returns null without them. If extras
        // exist but lack "position", getInt returns 0.
        position = intent.getExtras().getInt("position");
        // The order matters: initUI loads the strings that the dialogs below use. The loading,
        // confirm and progress dialogs must all exist before getVersion starts work whose messages
        // dismiss or show them.
        initUI();
        setListener();
        showLoadingDialog();
        createAlertDialog();
        createProgressDialog();
        getVersion();
    }


    /**
     * 功能：初始化界面控件
     */
    private void initUI() {
        txv_tipsCurrentVer = (TextView) findViewById(R.id.textView_curVer);
        txv_tipsNewVer = (TextView) findViewById(R.id.textView_newVer);
        txv_tipsVerInfo = (TextView) findViewById(R.id.textView_verInfo);
        txv_currentVer = (TextView) findViewById(R.id.editText_curVer);
        txv_newVer = (TextView) findViewById(R.id.editText_newVer);
        txv_verInfo = (TextView) findViewById(R.id.editText_verInfo);
        mBtnSure = (Button) findViewById(R.id.btn_firmwareUpdate);
        vBack = findViewById(R.id.update_back);

        tips_GetVersionInfo = getString(R.string.tips_GetVersionInfo);
        tips_GetVersionInfoError = getString(R.string.tips_GetVersionInfoError);
        tips_UpdateTitle = getString(R.string.tips_UpdateTitle);
        tips_SureToUpdate = getString(R.string.tips_SureToUpdate);
        tips_ProgressTitle = getString(R.string.tips_ProgressTitle);
        tips_ProgressBar = getString(R.string.tips_ProgressBar);
        tips_UpdateOK = getString(R.string.tips_UpdateOK);
        tips_UpdateError = getString(R.string.tips_UpdateError);
        tips_IsNewVersion = getString(R.string.tips_IsNewVersion);
    }

    /**
     * 功能：设置监听
     */
    private void setListener() {
        mBtnSure.setOnClickListener(this);
        vBack.setOnClickListener(this);
    }

    /**
     * 功能：显示一个Loading对话框
     */
    private void showLoadingDialog() {
        dialog = new LoadingDialog(this, tips_GetVersionInfo);
        dialog.show();
        // The listener returns true, so a key press such as Back only closes the loading dialog
        // and does not reach the Activity. The version queries keep running.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                dialog.dismiss();
                return true;
            }
        });
    }

    /**
     * 功能：从IPC获取当前固件版本，从解析服务器获取最新版本
     */
    private void getVersion() {
        // The two queries run at the same time and may finish in either order. The
        // MSG_OK_GET_CURRENT and MSG_OK_GET_NEW cases merge them.
        new Thread(getVersionFromIPC).start();
        getVer();
    }

    /**
     * 功能：连接解析服务服务器
     */
    void getVer() {
        final String strRequest = "$10GetVersion";
        final XmlTcp xmlTcp = new XmlTcp(strRequest);
        // The server's reply arrives in mOnReceiveListener.
        xmlTcp.connect("203.0.113.10", 12345, mOnReceiveListener);
    }

    /**
     * 功能：从IPC获取当前版本
     */
    Runnable getVersionFromIPC = new Runnable() {

        public void run() {
            String strReq = "$00041010";
            // The length passed is the character count, which equals the byte count for this ASCII
            // request.
            String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession() ,1 , strReq, strReq.length());
            Log.i(TAG, "reply=" + reply);
            // The first four characters are dropped, so "abcdV1.0.9" gives "V1.0.9". A reply of
            // exactly four characters gives an empty version, so the current-version view stays
            // empty, MSG_OK_GET_BOTH is never sent and the loading dialog stays open.
            if (reply == null || reply.equals("") || reply.length() < 4) {
                handler.sendMessage(handler.obtainMessage(MSG_ERROR_GET));
            } else {
                strCurrentVer = reply.substring(4);
                Log.i(TAG, "strCurrentVer===== " + strCurrentVer);
                isGetCurVerison = true;
                handler.sendMessage(handler.obtainMessage(MSG_OK_GET_CURRENT));
            }
        }
    };

    /**
     * 功能：从解析服务查询升级进度，一旦成功，发送MSG_SET_PROGRESS,否则发送MSG_ERROR_UPDATE
     */
    XmlTcp.OnTcpListener mOnReceiveListener2 = new XmlTcp.OnTcpListener() {

        @Override
        public void onConnectSuccess(XmlTcp tcp) {

        }

        @Override
        public void onReceiveData(XmlTcp tcp, String data) {
            Log.i(TAG, "onReceive=" + data);
            // Any reply containing "ERROR" ends the update. Otherwise the second '#'-separated
            // field is the percentage, so "x#45" sets percent to 45. A reply with no '#' or with a
            // non-numeric second field makes split or parseInt throw on this callback thread.
            if ((data == null) || data.equals("") || data.contains("ERROR")) {
                handler.sendMessage(handler.obtainMessage(MSG_ERROR_UPDATE));
            } else {
                String temp[] = data.split("#");
                percent = Integer.parseInt(temp[1]);
                Log.i(TAG, "percent =" + percent);
                handler.sendMessage(handler.obtainMessage(MSG_SET_PROGRESS));
            }
            tcp.disConnect();
        }

        @Override
        public void onConnectFail(XmlTcp tcp) {
            // A failed poll is handled like a failed update, which also cancels the polling timer.
            tcp.disConnect();
            handler.sendMessage(handler.obtainMessage(MSG_ERROR_UPDATE));
        }

        @Override
        public void onDisConnect(XmlTcp tcp) {
        }
    };

    /**
     * 功能：该定时器每隔两秒执行一次从统计服务器查询升级进度
     */
    private Timer myTimer = new Timer();
    /**
     * This runs on the Timer's own thread, so it only posts MSG_GET_PROGRESS and the query starts
     * from the handler. A cancelled Timer cannot be scheduled again, and a TimerTask can be
     * scheduled only once, so each update that starts polling takes a new pair, made where the
     * polling starts.
     */
    private TimerTask myTask;

    /**
     * 功能：调用服务器的统计功能，获得固件升级的进度
     */
    void getProgress() {
        Log.i(TAG, "111");
        // The request is "$", then the length of str in characters as two zero-padded digits, then
        // str. For a device ID "ABC123", str is "GetProgress#ABC123" (18 characters), so the
        // request is "$18GetProgress#ABC123". A length of 100 or more prints three digits.
        String str = "GetProgress" + "#" + Data.deviceList.get(position).getID();
        String strLen = String.format("%02d", str.length());
        String strRequest = "$" + strLen + str;
        Log.i(TAG, "strRequest= " + strRequest);
        XmlTcp xmlTcp = new XmlTcp(strRequest);
        xmlTcp.connect("203.0.113.10", 12345, mOnReceiveListener2);
    }

    /**
     * 功能：监听回调，可以点击界面上的返回箭头或者更新固件按钮
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_back:
                FirmwareUpdate.this.finish();
                break;
            case R.id.btn_firmwareUpdate:
                // The confirmation dialog opens only when both versions are known, they differ,
                // and the current one does not sort after the new one. compareVersion compares
                // part by part, so "1.9" sorts before "1.10".
                if (("".equals(strCurrentVer)) || (strCurrentVer == null)
                        || ("".equals(strNewVer)) || (strNewVer == null)
                        ) {
                    // This covers either fetch failing or not yet finishing.
                    Toast.makeText(getApplicationContext(), "获取版本信息失败，请返回重试", Toast.LENGTH_SHORT).show();
                } else if (!strCurrentVer.equals(strNewVer) && compareVersion(strCurrentVer, strNewVer) <= 0) {
                    confirmDialog.show();
                } else {
                    Toast.makeText(getApplicationContext(), tips_IsNewVersion, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Compares two versions such as "V1.0.9" and "V1.0.10" part by part between the dots: of two
     * parts, the longer one is the newer, and parts of the same length compare character by character.
     */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < x.length && i < y.length; i++) {
            // For "V1.0.9" against "V1.0.10", the parts "V1" and "0" match, then "9" is shorter
            // than "10", giving -1 (older). By the same rule, "01" counts as newer than "1".
            int c = x[i].length() != y[i].length() ? x[i].length() - y[i].length() : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        // When all shared parts match, the version with more parts is newer, so "1.2" against
        // "1.2.0" gives -1.
        return x.length - y.length;
    }

    /**
     * 功能：初始化一个弹出对话框，点确定后会触发升级的线程
     */
    public void createAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(tips_SureToUpdate)
                .setTitle(tips_UpdateTitle)
                .setPositiveButton(R.string.make_sure,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The camera command runs off the UI thread. The negative button
                                // adds nothing beyond the dialog's own dismissal.
                                new Thread(startUpdate).start();
                            }
                        })
                .setNegativeButton(R.string.cancel_,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
        confirmDialog = builder.create();
    }


    /**
     * 功能：创建一个明确显示升级进度的对话框
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(tips_ProgressTitle);
        progressDialog.setMessage(tips_ProgressBar);
        // The progress bar is horizontal and determinate with the default maximum, so percent maps
        // straight onto it.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 进度条
        progressDialog.setIcon(android.R.drawable.ic_input_add);
        progressDialog.setIndeterminate(false); // 进度是否是不明确的
        // Because it is not cancelable, the progress dialog closes only when percent reaches
        // exactly 100 or the update fails.
        progressDialog.setCancelable(false); // 是否可以点击取消窗口消失
    }

    /**
     * 功能：向IPC发消息，让IPC开始升级
     */
    Runnable startUpdate = new Runnable() {

        @Override
        public void run() {
            String strReq = "$00041011";
            String reply = JNI.cmdFromP2P(Data.deviceList.get(position)
                    .getSession(), 1, strReq, strReq.length());
            Log.i(TAG, "reply=" + reply);
            // "0001" is checked before "0016", so a reply containing both starts polling.
            // MSG_UPDATING only shows a tip and starts no polling.
            if (reply != null && !reply.equals("") && reply.contains("0001")) {
                handler.sendMessage(handler.obtainMessage(MSG_SHOW));
            } else if (reply != null && !reply.equals("") && reply.contains("0016")) {
                handler.sendMessage(handler.obtainMessage(MSG_UPDATING));
            } else {
                handler.sendMessage(handler.obtainMessage(MSG_ERROR_UPDATE));
            }
        }
    };

    /**
     * The Handler is created during Activity construction, so it binds to the UI thread's looper,
     * and every case below runs there one at a time.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_ERROR_GET:
                    dialog.dismiss();
                    showTips(R.drawable.tips_error, "获取版本信息失败");
                    // Disabling the button keeps the user from trying an update without both
                    // versions.
                    mBtnSure.setClickable(false);
                    break;
                case MSG_OK_GET_CURRENT:
                    txv_currentVer.setText(strCurrentVer);
                    // 如果获取到当前版本，并且已经获取到新版本，进入Both_ok
                    if (!(txv_newVer.getText().toString().equals(""))) {
                        handler.sendMessage(handler.obtainMessage(MSG_OK_GET_BOTH));
                    }
                    break;
                case MSG_OK_GET_NEW:
                    txv_newVer.setText(strNewVer);
                    // 如果获取到新版本，并且以及获取到当前版本，进入Both_ok
                    if (!(txv_currentVer.getText().toString().equals(""))) {
                        handler.sendMessage(handler.obtainMessage(MSG_OK_GET_BOTH));
                    }
                    break;
                case MSG_OK_GET_BOTH:
                    dialog.dismiss();
                    break;
                case MSG_SET_PROGRESS:
                    progressDialog.setProgress(percent);
                    // Only exactly 100 ends polling. The new version becomes the current one, so
                    // pressing the button again shows that the camera is up to date, and a
                    // 120-second countdown dialog follows.
                    if (percent == 100) {
                        progressDialog.dismiss();
                        Toast.makeText(FirmwareUpdate.this, "固件下载成功，设备即将重启完成升级", Toast.LENGTH_SHORT).show();
                        txv_currentVer.setText(strNewVer);
                        strCurrentVer = strNewVer;
                        myTimer.cancel();
                        CountDownDialog countDownDialog = new CountDownDialog(FirmwareUpdate.this, 120);
                        countDownDialog.show();
                    }
                    break;
                case MSG_GET_PROGRESS:
                    // Each timer tick starts one server query from this thread. The reply comes
                    // back through mOnReceiveListener2.
                    getProgress();
                    break;
                case MSG_SHOW:
                    progressDialog.show();
                    myTimer.cancel();
                    myTimer = new Timer();
                    myTask = new TimerTask() {

                        @Override
                        public void run() {
                            handler.sendMessage(handler.obtainMessage(MSG_GET_PROGRESS));
                        }
                    };
                    // The first poll runs two seconds after the camera accepts the update, then
                    // every two seconds.
                    myTimer.schedule(myTask, 2000, 2000);
                    break;
                case MSG_UPDATING:
                    showTips(R.drawable.tips_smile, "摄像机正在升级中");
                    break;
                case MSG_ERROR_UPDATE:
                    // Polling stops before the result command is sent to the camera, on its own
                    // thread.
                    myTimer.cancel();
                    progressDialog.dismiss();
                    // The result command is sent and its reply is only logged; the UI does not
                    // wait for it.
                    new Thread() {
                        public void run() {
                            sendResult();
                        }
                    }.start();
                    showTips(R.drawable.tips_error, "升级失败");
                    break;
                case MSG_ERROR_CONNECT:
                    // A connection error is handled like MSG_ERROR_GET.
                    dialog.dismiss();
                    showTips(R.drawable.tips_error, "获取版本信息失败");
                    mBtnSure.setClickable(false);
                    break;
            }
        }
    };

    /**
     * 功能：弹出一个带图标的提示框
     * 参数：String tips 显示提示框内容
     */
    private void showTips(int iconResId, String tips) {
        // Before Ice Cream Sandwich a visible tip is cancelled before it is reused. The first call
        // creates the toast from the application's base context with that call's text, and each
        // call then resets its icon and text.
        if (null != tipsToast) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tipsToast.cancel();
            }
        } else {
            tipsToast = TipsToast.makeText_2(getApplication().getBaseContext(), tips, Toast.LENGTH_SHORT);
        }
        tipsToast.show();
        tipsToast.setIcon(iconResId);
        tipsToast.setText(tips);
    }

    /**
     * 功能：向IPC发送升级结果命令并记录回复
     */
    private void sendResult() {
        String strReq = "$00041014";
        // The reply is only logged, and no message is posted, whatever the camera answers.
        String reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1, strReq, strReq.length());
        Log.i(TAG, "reply=" + reply);
    }
}
