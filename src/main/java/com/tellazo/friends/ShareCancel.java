/*
 * Confirms and sends one delete-device request, then closes the screen once the server answers OK.
 * Tapping the confirm view opens an AlertDialog, and only its positive button calls
 * startCancelShare, which builds the request from Data.user and the device at position in
 * Data.deviceList. The reply listener posts a message code to the handler, which shows a toast
 * and, for MSG_OK_DELETE only, finishes the activity.
 */
package com.tellazo.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Config;
import com.tellazo.Data;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

public class ShareCancel  extends Activity implements View.OnClickListener {

    private String TAG = "ShareCancel";

    private final static int MSG_CONNECT_SUCCESS = 0;
    private final static int MSG_CONNECT_FAIL = 1;
    private final static int MSG_DISCONNECT = 2;
    private final static int MSG_ERROR_DELETE = 3;
    private final static int MSG_OK_DELETE = 4;
    
    private View vBack;
    private TextView mTxvCancelShare;
    private AlertDialog dialog;
    /**
     * Index into Data.deviceList taken from the launching Intent's "position" extra (Bundle.getInt
     * gives 0 if the key is absent); the list must still hold that index when the request is
     * built.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_cancel);
        Log.i(TAG, "=====onCreate()");
        Intent intent = getIntent();
        position = intent.getExtras().getInt("position");
        Log.i(TAG, "position=========" + position);
        initUI();
        setListener();
    }

    private void initUI() {
        vBack = findViewById(R.id.share_cancel_back);
        mTxvCancelShare = (TextView) findViewById(R.id.share_cancel_sure);
    }

    private void setListener() {
        vBack.setOnClickListener(this);
        mTxvCancelShare.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.share_cancel_back:
            finish();
            break;
        case R.id.share_cancel_sure:
            delete();
            break;
        default:
            break;
        }
    }

    /**
     * The negative button has an empty listener, so it only closes the dialog and nothing is sent.
     */
    private void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认删除该设备吗？").setPositiveButton(R.string.make_sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                startCancelShare();
            }
        }).setNegativeButton(R.string.cancel_, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Every failure code leaves the screen open with a toast; only MSG_OK_DELETE calls finish.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_CONNECT_FAIL:
                Toast.makeText(ShareCancel.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                break;

            case MSG_DISCONNECT:
                Toast.makeText(ShareCancel.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                break;
            case MSG_ERROR_DELETE:
                Toast.makeText(ShareCancel.this, "删除失败", Toast.LENGTH_SHORT).show();
                break;
            case MSG_OK_DELETE:
                Log.i(TAG, "position=========" + position);
                Toast.makeText(ShareCancel.this, "删除成功", Toast.LENGTH_SHORT).show();
                finish();
                break;

            default:
                break;
            }
        }
    };

    // 取消分享自己设备
    void startCancelShare() {
        // Config.userName and Config.passwd are reloaded through StoreUtil before the request is
        // built from Data.user and the selected device.
        Config.userName = StoreUtil.getString(this, "key_user_name", Config.userName);
        Config.passwd = StoreUtil.getString(this, "key_user_psw", Config.passwd);
        String strRequest = XmlData.getDeleteDeviceStr(Data.user, Data.deviceList.get(position));
        XmlTcp xmlTcp = new XmlTcp(strRequest);
        Log.i(TAG, "strRequest=========" + strRequest);
        xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener);
    }

    XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {
        public void onConnectSuccess(XmlTcp xmlTcp) {

        }

        public void onReceiveData(XmlTcp xmlTcp, final String data) {
            Log.i(TAG, "onReceive=" + data);
            // A null or empty reply counts as a failed delete and is not parsed.
            if (data == null || data.equals("")) {
                handler.sendMessage(handler.obtainMessage(MSG_ERROR_DELETE));
            } else {
                XmlData parser = new XmlData(data);
                if (parser != null) {
                    Log.i(TAG, "parser.getResult()=" + parser.getResult());
                    // Comparing from the constant makes a null result count as failure instead of
                    // throwing.
                    if ("OK".equals(parser.getResult())) {
                        handler.sendMessage(handler.obtainMessage(MSG_OK_DELETE));
                    } else {
                        handler.sendMessage(handler.obtainMessage(MSG_ERROR_DELETE));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(MSG_ERROR_DELETE));
                }
            }

            // Runs on every path through this method, after the result message has been posted.
            xmlTcp.disConnect();
        }

        public void onConnectFail(XmlTcp xmlTcp) {
            xmlTcp.disConnect();
            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
        }

        public void onDisConnect(XmlTcp xmlTcp) {
            handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
        }
    };

}
