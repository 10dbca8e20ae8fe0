/*
 * Runs the settings page for one device entry, chosen by its index in Data.deviceList. A tap on a
 * row does one of four things: it opens another settings screen with the same index, opens a popup
 * for choosing a switch type, sends a fixed command string to the device on a worker thread, or
 * sends a delete request to a server. Device replies are matched by substring, and each outcome
 * becomes one MSG_* code. The main-thread handler turns that code into a toast, a dialog or the TF
 * capacity text. State shared across these paths includes position, isOnline (set once in
 * onCreate), the single dialog field, and the two capacity strings that getTF fills before it
 * posts its message.
 */
package com.tellazo.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Config;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.friends.ShareList;
import com.tellazo.peizhi.AlterDeviceName;
import com.tellazo.peizhi.AlterDevicePassword;
import com.tellazo.peizhi.FirmwareUpdate;
import com.tellazo.peizhi.IntelligentSwitch;
import com.tellazo.peizhi.IntelligentSwitchSelect;
import com.tellazo.peizhi.NetworkConfig;
import com.tellazo.peizhi.SecuritySetting;
import com.tellazo.peizhi.VideoPlan;
import com.tellazo.util.CountDownDialog;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

/**
 * Settings screen for the device at index "position" of Data.deviceList. Device commands go over
 * the device's P2P session through JNI, while deletion goes to a server over XmlTcp. All results
 * come back through the handler as MSG_* codes.
 */
public class DeviceSettings extends Activity implements View.OnClickListener {
    private String TAG = "DeviceSettings";

    /**
     * Index into Data.deviceList, read once from the launching intent. Every command, the name
     * shown and every screen opened from here use this same entry.
     */
    private int position;
    /**
     * Set only in onCreate from the entry's STATUS and never refreshed. It gates every row except
     * back and delete.
     */
    private boolean isOnline = false;//该设备是否在线

    /**
     * Holds whichever dialog was built most recently. The delete, format, reboot and flip
     * confirmations and the flip result dialog each overwrite it.
     */
    private AlertDialog dialog;
    /**
     * Clickable rows. initView binds each one to its settings_layoutN id, and setListener routes
     * all of them to onClick.
     */
    private View vBack, vCheckCode, vNetworkConfig, vRecordPlan, vUpdateFirmware, vDeviceName, vDelete, vAddSwitch, vGetTF, vResetTF, vReboot, vShareList, vReversal, vAlterPasswword;
    private EditText mEdtDeviceName;//设备名称
    private TextView mTxvTFCapacity;//TF卡信息

    /**
     * Message codes posted to handler. Each outcome from a worker thread or a TCP callback has its
     * own code, and handleMessage picks the feedback by it.
     */
    private static final int MSG_OK_CONNECT = 1;
    private static final int MSG_ERROR_CONNECT = 0;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_OK_DELETE = 4;
    private static final int MSG_ERROR_DELETE = 3;
    private static final int MSG_ERROR_GET = 5;
    private static final int MSG_NO_TF = 6;
    private static final int MSG_OK_GET = 7;
    private static final int MSG_ERROR_TF_RESET = 8;
    private static final int MSG_OK_TF_RESET = 9;
    private static final int MSG_ERROR_REBOOT = 10;
    private static final int MSG_OK_REBOOT = 11;
    private static final int MSG_OK_REVERSAL = 20;
    private static final int MSG_ERROR_REVERSAL = 21;

    /**
     * A new popup is created on each tap of the switch row, and selectSwitchListener dismisses it
     * before acting on the button pressed.
     */
    private IntelligentSwitchSelect switchSelect;

    /**
     * Written by getTF on its worker thread just before it posts MSG_OK_GET, then read by the
     * handler to fill mTxvTFCapacity.
     */
    private String strTotal = "", strUnUsed = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.peizhi_main);
        Log.i(TAG, "=====onCreate()");

        Intent intent = this.getIntent();
        // Bundle.getInt returns 0 when the key is absent, so a missing extra selects the first
        // entry.
        position = intent.getExtras().getInt("position");
        // initView must run before setListener, because setListener attaches listeners to the
        // views that initView looks up.
        initView();
        setListener();

        // isOnline becomes true only when the entry's STATUS equals "online" exactly; any other
        // value leaves it false.
        if (Data.deviceList.size() + 1 > position) {
            if (Data.deviceList.get(position).getSTATUS().equals("online"))
                isOnline = true;
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "=====onResume");
        // Reloaded on every resume, not only at creation, so a change to the entry's NAME made
        // while another screen was in front shows up on return.
        mEdtDeviceName.setText(Data.deviceList.get(position).getNAME());
        super.onResume();
    }


    private void initView() {
        mEdtDeviceName = (EditText) findViewById(R.id.settings_devicename);
        vBack = findViewById(R.id.settings_back);
        vDeviceName = findViewById(R.id.settings_layout1);
        vAlterPasswword = findViewById(R.id.settings_layout2);
        vDelete = findViewById(R.id.settings_layout3);
        vCheckCode = findViewById(R.id.settings_layout4);
        vNetworkConfig = findViewById(R.id.settings_layout5);
        vRecordPlan = findViewById(R.id.settings_layout6);
        vUpdateFirmware = findViewById(R.id.settings_layout7);
        vAddSwitch = findViewById(R.id.settings_layout8);
        vGetTF = findViewById(R.id.settings_layout9);
        vResetTF = findViewById(R.id.settings_layout10);
        vReboot = findViewById(R.id.settings_layout11);
        vShareList = findViewById(R.id.settings_layout12);
        vReversal = findViewById(R.id.settings_layout13);
        mTxvTFCapacity = (TextView) findViewById(R.id.txvTfCapacity);
    }

    private void setListener() {
        vBack.setOnClickListener(this);
        vDelete.setOnClickListener(this);
        vDeviceName.setOnClickListener(this);
        vAlterPasswword.setOnClickListener(this);
        vCheckCode.setOnClickListener(this);
        vNetworkConfig.setOnClickListener(this);
        vRecordPlan.setOnClickListener(this);
        vUpdateFirmware.setOnClickListener(this);
        vAddSwitch.setOnClickListener(this);
        vGetTF.setOnClickListener(this);
        vResetTF.setOnClickListener(this);
        vReboot.setOnClickListener(this);
        vShareList.setOnClickListener(this);
        vReversal.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each device-facing row checks isOnline first and shows the offline toast otherwise. Rows
        // that open another screen pass position along so that screen works on the same list
        // entry.
        switch (v.getId()) {
            case R.id.settings_back:
                finish();
                break;
            case R.id.settings_layout1:
                if (isOnline) {
                    intent = new Intent();
                    intent.putExtra("position", position);
                    intent.setClass(this, AlterDeviceName.class);
                    startActivity(intent);
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout2:
                if (isOnline) {
                    intent = new Intent();
                    intent.putExtra("position", position);
                    intent.setClass(this, AlterDevicePassword.class);
                    startActivity(intent);
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout12:
                if (isOnline) {
                    intent = new Intent();
                    intent.putExtra("position", position);
                    intent.setClass(this, ShareList.class);
                    startActivity(intent);
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout4:
                if (isOnline) {
                    intent = new Intent();
                    intent.putExtra("position", position);
                    intent.setClass(this, SecuritySetting.class);
                    startActivity(intent);
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout8:
                if (isOnline) {
                    // The popup's button clicks come back to selectSwitchListener, which needs
                    // switchSelect set here to dismiss it.
                    switchSelect = new IntelligentSwitchSelect(DeviceSettings.this, selectSwitchListener);
                    switchSelect.showAtLocation(vAddSwitch, Gravity.BOTTOM, 0, 0);
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout5:
                if (isOnline) {
                    intent = new Intent();
                    intent.putExtra("position", position);
                    intent.setClass(this, NetworkConfig.class);
                    startActivity(intent);
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout6:
                if (isOnline) {
                    intent = new Intent();
                    intent.putExtra("position", position);
                    intent.setClass(this, VideoPlan.class);
                    startActivity(intent);
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout7:
                if (isOnline) {
                    intent = new Intent();
                    intent.putExtra("position", position);
                    intent.setClass(this, FirmwareUpdate.class);
                    startActivity(intent);
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout13:
                if (isOnline) {
                    // Flipping goes through a confirmation dialog; the command is sent only if the
                    // user confirms.
                    reversal();
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout9:
                if (isOnline) {
                    // Reading TF capacity has no confirmation step and goes straight to a worker
                    // thread. getTF reports back only through handler messages.
                    new Thread() {
                        @Override
                        public void run() {
                            getTF();
                        }
                    }.start();
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout10:
                if (isOnline) {
                    // Format and reboot both ask for confirmation first, and their command thread
                    // starts only from the positive button.
                    resetTF();
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            case R.id.settings_layout11:
                if (isOnline) {
                    reboot();
                } else
                    Toast.makeText(this, "该设备已经离线", Toast.LENGTH_SHORT).show();
                break;
            // Delete is not gated on isOnline because it talks to the server over XmlTcp, not to
            // the device session.
            case R.id.settings_layout3:
                delete();
                break;
            default:
                break;
        }
    }

    /**
     * Only the positive button calls startToDelete; the negative button does nothing beyond
     * letting the dialog close.
     */
    private void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认删除该设备吗？")
                .setPositiveButton(R.string.make_sure,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startToDelete();
                            }
                        })
                .setNegativeButton(R.string.cancel_,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Refreshes Config.userName and Config.passwd from stored values, passing the current values
     * as the fallback. It then builds the delete request from Data.user and this entry and sends
     * it over a new XmlTcp connection. The reply is handled by mOnReceiveListener, which closes
     * this screen on success.
     */
    void startToDelete() {
        Config.userName = StoreUtil.getString(DeviceSettings.this,
                "key_user_name", Config.userName);
        Config.passwd = StoreUtil.getString(DeviceSettings.this,
                "key_user_psw", Config.passwd);

        String strRequest = XmlData.getDeleteDeviceStr(Data.user,
                Data.deviceList.get(position));
        Log.i(TAG, "strRequest=" + strRequest);
        XmlTcp xmlTcp = new XmlTcp(strRequest);
        xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener);
    }

    /**
     * Runs on a worker thread, sends a fixed request on the entry's session, and turns the reply
     * into exactly one message. A null reply gives MSG_ERROR_GET, a reply containing 00040010
     * gives MSG_NO_TF, and anything else is parsed as capacities.
     */
    private void getTF() {
        String strReq = "$00040004";
        String reply;
        Log.i(TAG, "strRequest1=" + strReq);
        reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1,
                strReq, strReq.length());
        if (reply != null) {
            Log.i(TAG, "reply1=" + reply);
            if (reply.contains("00040010"))
                handler.sendMessage(handler.obtainMessage(MSG_NO_TF));//该设备没有TF卡
            else {
                // Drops the first four characters and splits the rest on '#' into total and free
                // space. For a reply "abcd2048#1536", str is "2048#1536", so strTotal becomes
                // "2048" and strUnUsed becomes "1536". The handler then shows 共2048M, 剩余1536M.
                String str = reply.substring(4);
                Log.i(TAG, "str=" + str);
                String[] val = str.split("#");//总容量#剩余容量
                strTotal = val[0];
                strUnUsed = val[1];
                // Posted only after both fields are assigned, so the handler reads the values from
                // this reply.
                handler.sendMessage(handler.obtainMessage(MSG_OK_GET));
            }
        } else
            handler.sendMessage(handler.obtainMessage(MSG_ERROR_GET));
    }

    private void resetTF() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认要进行格式化吗？")
                .setPositiveButton(R.string.make_sure,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        startReset();
                                    }
                                }.start();
                            }
                        })
                .setNegativeButton(R.string.cancel_,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the same request pattern as getTF but has three outcomes. A reply containing 00440010
     * maps to MSG_NO_TF, one containing 00440001 maps to MSG_OK_TF_RESET, and a null or any other
     * reply maps to MSG_ERROR_TF_RESET. The 00440010 test comes first, so a reply holding both
     * strings counts as no card.
     */
    private void startReset() {
        String strReq = "$00040044";
        String reply;
        Log.i(TAG, "strRequest2=" + strReq);
        reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1,
                strReq, strReq.length());
        if (reply != null) {
            Log.i(TAG, "reply2=" + reply);
            if (reply.contains("00440010"))
                handler.sendMessage(handler.obtainMessage(MSG_NO_TF));
            else if (reply.contains("00440001"))
                handler.sendMessage(handler.obtainMessage(MSG_OK_TF_RESET));//设备即将重启并格式化
            else
                handler.sendMessage(handler.obtainMessage(MSG_ERROR_TF_RESET));
        } else
            handler.sendMessage(handler.obtainMessage(MSG_ERROR_TF_RESET));
    }

    private void reboot() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认要重启设备吗？")
                .setPositiveButton(R.string.make_sure,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        startReboot();
                                    }
                                }.start();
                            }
                        })
                .setNegativeButton(R.string.cancel_,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Only a reply containing 00060001 counts as success; a null reply or any other text posts
     * MSG_ERROR_REBOOT.
     */
    private void startReboot() {
        String strReq = "$00040006";
        String reply;
        Log.i(TAG, "strRequest3=" + strReq);
        reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1,
                strReq, strReq.length());
        if (reply != null) {
            Log.i(TAG, "reply3=" + reply);
            if (reply.contains("00060001"))
                handler.sendMessage(handler.obtainMessage(MSG_OK_REBOOT));//设备正在重启...
            else
                handler.sendMessage(handler.obtainMessage(MSG_ERROR_REBOOT));
        } else
            handler.sendMessage(handler.obtainMessage(MSG_ERROR_REBOOT));
    }

    private void reversal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认要翻转图像吗？")
                .setPositiveButton(R.string.make_sure,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        startReversal();
                                    }
                                }.start();
                            }
                        })
                .setNegativeButton(R.string.cancel_,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Success requires 00310001 in the reply; a null reply or anything else posts
     * MSG_ERROR_REVERSAL.
     */
    private void startReversal() {
        String strReq = "$00040031";
        String reply;
        Log.i(TAG, "strRequest4=" + strReq);
        reply = JNI.cmdFromP2P(Data.deviceList.get(position).getSession(), 1,
                strReq, strReq.length());
        if (reply != null) {
            Log.i(TAG, "reply4=" + reply);
            if (reply.contains("00310001"))
                handler.sendMessage(handler.obtainMessage(MSG_OK_REVERSAL));//设置成功，请等待设备重启!
            else
                handler.sendMessage(handler.obtainMessage(MSG_ERROR_REVERSAL));//翻转失败!
        } else
            handler.sendMessage(handler.obtainMessage(MSG_ERROR_REVERSAL));
    }

    /**
     * Built during field initialisation, which for an Activity happens on the main thread, so the
     * handler is tied to the main looper. Messages from worker threads and TCP callbacks are
     * therefore handled where toasts, dialogs and views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AlertDialog.Builder builder;
            switch (msg.what) {
                case MSG_ERROR_CONNECT:
                    Toast.makeText(DeviceSettings.this, "网络错误",
                            Toast.LENGTH_SHORT).show();
                    break;
                // Posted by onDisConnect and ignored, so a disconnect alone gives no feedback.
                case MSG_DISCONNECT:
                    break;
                case MSG_OK_DELETE:
                    Toast.makeText(DeviceSettings.this, "删除成功",
                            Toast.LENGTH_SHORT).show();
                    // Closes the settings screen once the server has answered OK to the delete
                    // request.
                    finish();
                    break;
                case MSG_ERROR_DELETE:
                    Toast.makeText(DeviceSettings.this, "删除失败",
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_ERROR_GET:
                    Toast.makeText(DeviceSettings.this, "查询失败",
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_NO_TF:
                    Toast.makeText(DeviceSettings.this, "该设备没有TF卡",
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_OK_GET:
                    // Shows the two strings exactly as getTF split them, each followed by an M
                    // unit.
                    mTxvTFCapacity.setText("共" + strTotal + "M, 剩余" + strUnUsed
                            + "M");
                    break;
                case MSG_ERROR_TF_RESET:
                    Toast.makeText(DeviceSettings.this, "格式化失败",
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_OK_TF_RESET:
                    Toast.makeText(DeviceSettings.this, "设备即将重启并完成格式化操作",
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_ERROR_REBOOT:
                    Toast.makeText(DeviceSettings.this, "重启失败",
                            Toast.LENGTH_SHORT).show();
                    break;
                case MSG_OK_REBOOT:
                    Toast.makeText(DeviceSettings.this, "设备正在重启...",
                            Toast.LENGTH_SHORT).show();
                    // After the restart toast, a CountDownDialog for this activity is shown as
                    // well.
                    new CountDownDialog(DeviceSettings.this, 40).show();
                    break;
                case MSG_OK_REVERSAL:
                    builder = new AlertDialog.Builder(DeviceSettings.this);
                    builder.setMessage("设置成功，请等待设备重启!")
                            .setPositiveButton(R.string.make_sure,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                        }
                                    });
                    // Reuses the shared dialog field, and its only button simply closes it.
                    dialog = builder.create();
                    dialog.show();
                    break;
                case MSG_ERROR_REVERSAL:
                    Toast.makeText(DeviceSettings.this, "翻转失败!",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Dismisses the popup first. Only switch_btn1 then opens IntelligentSwitch with type "H" for
     * this position; any other id just closes the popup.
     */
    private View.OnClickListener selectSwitchListener = new View.OnClickListener() {
        public void onClick(View v) {
            switchSelect.dismiss();
            switch (v.getId()) {
                case R.id.switch_btn1:
                    Intent intent = new Intent();
                    intent.putExtra("position", position);
                    intent.putExtra("type", "H");
                    intent.setClass(DeviceSettings.this, IntelligentSwitch.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives the outcome of the delete request. Every callback reports through handler rather
     * than touching the UI itself, whichever thread XmlTcp calls it on.
     */
    XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {
        @Override
        public void onConnectFail(XmlTcp tcp) {
            handler.sendMessage(handler.obtainMessage(MSG_ERROR_CONNECT));
        }

        @Override
        public void onConnectSuccess(XmlTcp tcp) {

        }

        @Override
        public void onDisConnect(XmlTcp tcp) {
            handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
        }

        @Override
        public void onReceiveData(XmlTcp tcp, String data) {
            Log.i(TAG, "onReceive=" + data);
            // Null or empty data counts as a failed delete. Otherwise only a parsed result equal
            // to "OK" counts as success, and any other result posts MSG_ERROR_DELETE.
            if (data != null && !data.equals("")) {
                XmlData pParser = new XmlData(data);
                if (pParser != null) {
                    Log.i(TAG, "parser.getResult()=" + pParser.getResult());
                    if (pParser.getResult().equals("OK")) {
                        handler.sendMessage(handler.obtainMessage(MSG_OK_DELETE));
                    } else {
                        handler.sendMessage(handler
                                .obtainMessage(MSG_ERROR_DELETE));
                    }
                } else {
                    handler.sendMessage(handler.obtainMessage(MSG_ERROR_DELETE));
                }
            } else {
                handler.sendMessage(handler.obtainMessage(MSG_ERROR_DELETE));
            }
            // Closes the connection after the first reply whatever its result, so each
            // startToDelete call is answered once.
            tcp.disConnect();
        }
    };
}
