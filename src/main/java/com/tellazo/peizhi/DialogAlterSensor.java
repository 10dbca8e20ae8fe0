/*
 * Renames one sensor on the device at Data.deviceList[position]. onClick checks the typed name,
 * shows a loading dialog and starts a worker thread. startAlter builds a length-prefixed request,
 * sends it with JNI.cmdFromP2P and posts MSG_OK or MSG_ERROR to handler. The handler closes both
 * dialogs, shows a tip and, on success, calls listener.refreshPriorityUI. Only the five-argument
 * constructor sets context, sensor and listener, which onClick and startAlter read.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;

import java.io.UnsupportedEncodingException;

/**
 * 修改传感器名称对话框
 *
 */
public class DialogAlterSensor extends Dialog implements View.OnClickListener {
    private Context context;
    private TextView mTxvCancel, mTxvSave;
    private EditText mEdtSensorName;
    private String strSensorName;
    private SensorSetting.SENSORINFO sensor;
    private int position;
    private String TAG = "DialogAlterSensor";
    private LoadingDialog loadingDialog;
    private PriorityListener listener;
    private static final int MSG_OK = 1;
    private static final int MSG_ERROR = 2;
    /**
     * Static, so one tip toast is shared by every instance of this dialog and outlives each of
     * them.
     */
    private static TipsToast tipsToast;

    public DialogAlterSensor(Context context) {
        super(context);
    }

    public DialogAlterSensor(Context context, int theme, int position, SensorSetting.SENSORINFO sensor,
                             PriorityListener listener) {
        super(context, theme);
        this.context = context;
        this.position = position;
        this.sensor = sensor;
        this.listener = listener;
    }

    // 修改成功后的回调接口
    public interface PriorityListener {
        void refreshPriorityUI(String str);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alter_sensor);

        mTxvSave = (TextView) findViewById(R.id.alter_sensor_sure);
        mTxvCancel = (TextView) findViewById(R.id.alter_sensor_cancel);
        mEdtSensorName = (EditText) findViewById(R.id.alter_sensor_name);

        mTxvSave.setOnClickListener(this);
        mTxvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alter_sensor_cancel:
                dismiss();
                break;
            case R.id.alter_sensor_sure:
                strSensorName = mEdtSensorName.getText().toString();
                try {
                    // The length is counted in UTF-8 bytes, not characters: one ASCII letter (1
                    // byte) is rejected, six Chinese characters (3 bytes each, 18 in all) pass,
                    // and seven (21) are rejected.
                    if ((strSensorName == null)
                            || strSensorName.getBytes("utf-8").length < 2
                            || strSensorName.getBytes("utf-8").length > 18) {
                        Toast.makeText(context, "无效的名称！", Toast.LENGTH_SHORT).show();
                    } else {
                        loadingDialog = new LoadingDialog(context, "正在修改");
                        loadingDialog.show();
                        // Any key event on the loading dialog dismisses it, and the worker thread
                        // keeps running. Returning false lets the event go on to default handling.
                        loadingDialog.setOnKeyListener(new OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                loadingDialog.dismiss();
                                return false;
                            }
                        });
                        // The P2P call runs off the UI thread, and its outcome reaches the UI only
                        // through handler.
                        new Thread() {
                            public void run() {
                                startAlter();
                            }
                        }.start();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    // IPC修改传感器名称
    private void startAlter() {
        String str = "1033" + sensor.getID() + "#" + sensor.getType() + "#" + strSensorName;
        String strLen = "";
        try {
            // Four zero-padded digits give the UTF-8 byte length of str, so a 25-byte str is sent
            // as "$0025" followed by str. If encoding fails, strLen stays empty and no length is
            // sent.
            strLen = String.format("%04d", str.getBytes("utf-8").length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String strReq = "$" + strLen + str;
        String reply = "";
        try {
            // position must still be a valid index into Data.deviceList when this thread runs. The
            // last argument is the byte length of the whole request, prefix included.
            reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(),
                    1, strReq, strReq.getBytes("utf-8").length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Success depends only on the reply containing 10330001. A null or empty reply, including
        // one left empty by an encoding failure, counts as an error.
        if ((reply == null) || reply.equals("") || !reply.contains("10330001")) {
            handler.sendMessage(handler.obtainMessage(MSG_ERROR));
        } else {
            handler.sendMessage(handler.obtainMessage(MSG_OK));
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_OK:
                    // Both outcomes close the loading dialog and this dialog before showing the
                    // tip. Only success notifies the listener, with the fixed string "success".
                    loadingDialog.dismiss();
                    dismiss();
                    showTips(R.drawable.tips_smile, "修改成功");
                    listener.refreshPriorityUI("success");
                    break;
                case MSG_ERROR:
                    loadingDialog.dismiss();
                    dismiss();
                    showTips(R.drawable.tips_error, "修改失败");
                    break;
            }
        }

        ;
    };

    private void showTips(int iconResId, String tips) {
        // Before Ice Cream Sandwich a visible tip is cancelled before it is reused. The first call
        // creates the toast with that call's text, and each call then resets its icon and text.
        if (null != tipsToast) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tipsToast.cancel();
            }
        } else {
            tipsToast = TipsToast.makeText_2(context, tips,
                    Toast.LENGTH_SHORT);
        }
        tipsToast.show();
        tipsToast.setIcon(iconResId);
        tipsToast.setText(tips);
    }
}
