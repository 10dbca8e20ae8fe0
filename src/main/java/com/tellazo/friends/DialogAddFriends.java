/*
 * Lets the user send a friend request by account name and shows the outcome. A click on the
 * confirm view checks the typed name locally: its UTF-8 length, that it is not the user's own
 * name, and that it is not already in the shared friends list. It then opens a loading dialog and
 * sends an XML request over XmlTcp. The TCP listener turns the server reply or a connection event
 * into a message code. The handler closes both dialogs, shows a tip toast and, on success, adds
 * the name to the shared friends list so later local checks see it.
 */
package com.tellazo.friends;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Config;
import com.tellazo.Data;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

import java.io.UnsupportedEncodingException;

/**
 * Dialog that sends a friend request for a typed account name. It checks the name locally first,
 * then sends the request over XmlTcp and reports the server's answer in a tip toast.
 */
public class DialogAddFriends extends Dialog implements android.view.View.OnClickListener {

    /**
     * Kept for the toasts and the loading dialog, which are created after construction.
     */
    private Context context;

    private TextView mTxvSave;
    private TextView mTxvCancel;
    private EditText mEdtFriendsName;

    /**
     * Set on each confirm click and read again by the handler when a success reply arrives, so it
     * holds the account the last request was for.
     */
    private String strFriendsName;

    /**
     * Loading dialog for a pending request; every non-default handler case dismisses it, so a
     * message may only arrive after startAdd's caller has created it.
     */
    private LoadingDialog dialog;
    private String TAG = "DialogAddFriends";

    /**
     * Static, so one toast instance is reused by every dialog of this class; showTips creates it
     * once, with the first context it gets.
     */
    private static TipsToast tipsToast;

    /**
     * Message codes passed from the TCP listener to the handler, each standing for one server
     * reply or connection event.
     */
    private static final int MSG_CONNECT_SUCCESS = 1;
    private static final int MSG_CONNECT_FAIL = 2;
    private static final int MSG_DISCONNECT = 3;
    private static final int MSG_ADDED = 4;
    private static final int MSG_NO_FRIENDS = 5;
    private static final int MSG_FORMAT_ERROR = 6;

    public DialogAddFriends(Context context) {
        super(context);
        this.context = context;
    }

    public DialogAddFriends(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_friends);

        mTxvSave = (TextView) findViewById(R.id.add_friends_sure);
        mTxvCancel = (TextView) findViewById(R.id.add_friends_cancel);
        mEdtFriendsName = (EditText) findViewById(R.id.add_friends_name);

        mTxvSave.setOnClickListener(this);
        mTxvCancel.setOnClickListener(this);

    }

    @Override

    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.add_friends_sure:

                strFriendsName = mEdtFriendsName.getText().toString();

                try {

                    // Length is counted in UTF-8 bytes, not characters, and 4 to 18 bytes
                    // inclusive are allowed: "abc" is 3 bytes and is rejected, while a
                    // two-character Chinese name is 6 bytes and passes.
                    if (strFriendsName == null || strFriendsName.getBytes("utf-8").length < 4 || strFriendsName.getBytes("utf-8").length > 18) {

                        Toast.makeText(context, "不合理的好友账户名！", Toast.LENGTH_SHORT).show();


                    } else if (strFriendsName.equals(Config.userName)) {
                        // Exact, case-sensitive match against the user name held in Config.
                        Toast.makeText(context, "您不能添加自己为好友！", Toast.LENGTH_SHORT).show();

                    } else {
                        // Only the local list is checked here; the server can still answer that
                        // the user is already a friend.
                        if (checkFriend(strFriendsName)) {
                            Toast.makeText(context, "该用户已经是您的好友！", Toast.LENGTH_SHORT).show();

                        } else {

                            dialog = new LoadingDialog(context, "正在发送请求");
                            dialog.show();
                            // Any key event on the loading dialog, Back included, closes it; the
                            // request is not cancelled and its reply still reaches the handler.
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    dialog.dismiss();
                                    return false;
                                }
                            });

                            // Runs only after the loading dialog exists, because the handler
                            // dismisses it on every reply.
                            startAdd();

                        }

                    }

                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always available on the platform, so this branch is not expected to
                    // run; if it did, nothing is shown and no request is sent.
                    e.printStackTrace();
                }

                break;

            case R.id.add_friends_cancel:

                this.dismiss();
                break;
            default:
                break;
        }

    }

    /**
     * 检查好友是否存在
     *
     * @param strName 账户名称
     * @return true 好友已经存在；false 好友不存在
     */

    private boolean checkFriend(String strName) {
        // Linear scan of the shared friends list that stops at the first account equal to the
        // name.
        boolean isExist = false;
        for (int i = 0; i < Data.friendsList.size(); i++) {
            if (Data.friendsList.get(i).getAccount().equals(strName)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * 发送联网请求
     */
    private void startAdd() {
        // The request carries the user id from Config and the typed account name, put into XML by
        // XmlData.
        String strRequest = XmlData.getAddFriendsStr(Config.userid, strFriendsName);
        XmlTcp xmlTcp = new XmlTcp(strRequest);
        // Replies and connection events come back through mOnReceiveListener.
        xmlTcp.connect("203.0.113.10", 8888, mOnReceiveListener);

    }

    XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener() {

        // Nothing is done on connect; the outcome is decided when data or a failure arrives.
        @Override
        public void onConnectSuccess(XmlTcp xmlTcp) {

        }

        @Override
        public void onConnectFail(XmlTcp xmlTcp) {
            // Releases the connection before the failure is reported to the handler.
            xmlTcp.disConnect();
            handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
        }

        @Override
        public void onDisConnect(XmlTcp xmlTcp) {
            handler.sendMessage(handler.obtainMessage(MSG_DISCONNECT));
        }

        @Override
        public void onReceiveData(XmlTcp xmlTcp, String strData) {
            Log.i(TAG, "onReceive=" + strData);
            // A null or empty reply is treated the same as a failed connection.
            if (strData == null || strData.equals("")) {
                handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));

            } else {
                XmlData xmlData = new XmlData(strData);
                if (xmlData != null) {
                    // Each of the four server result codes maps to one message; any other result
                    // sends no message, and the loading dialog stays until a key closes it.
                    if (xmlData.getResult().equals("OK")) {
                        handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
                    } else if (xmlData.getResult().equals("NO_1")) {
                        handler.sendMessage(handler.obtainMessage(MSG_ADDED));
                    } else if (xmlData.getResult().equals("NO_2")) {
                        handler.sendMessage(handler.obtainMessage(MSG_NO_FRIENDS));
                    } else if (xmlData.getResult().equals("NO_3")) {
                        handler.sendMessage(handler.obtainMessage(MSG_FORMAT_ERROR));
                    }

                } else {
                    handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                }

            }

            // Disconnects after every reply, whatever its result, since each request uses its own
            // XmlTcp.
            xmlTcp.disConnect();
        }

    };

    /**
     * Created without a Looper argument, so it binds to the thread that builds the dialog and runs
     * every case there, letting TCP callbacks hand UI work to that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_CONNECT_SUCCESS:
                    // The pending friend joins the shared list at once, with initiative "0",
                    // status "0" and an empty share code, so checkFriend rejects a repeat request
                    // for the same name.
                    FRIENDS friend = new FRIENDS();
                    friend.setAccount(strFriendsName);
                    friend.setInitiative("0");
                    friend.setStatus("0");
                    friend.setShareID("");

                    Data.friendsList.add(friend);
                    dialog.dismiss();
                    DialogAddFriends.this.dismiss();
                    showTips(R.drawable.tips_smile, "已成功发送添加请求，请等待好友确认！");
                    break;

                case MSG_CONNECT_FAIL:
                    dialog.dismiss();
                    DialogAddFriends.this.dismiss();
                    showTips(R.drawable.tips_error, "添加失败");
                    break;

                case MSG_DISCONNECT:
                    dialog.dismiss();
                    DialogAddFriends.this.dismiss();

                    showTips(R.drawable.tips_error, "连接服务器失败");
                    break;

                case MSG_ADDED:
                    dialog.dismiss();
                    DialogAddFriends.this.dismiss();

                    showTips(R.drawable.tips_error, "该用户已经是您的好友了");
                    break;

                case MSG_NO_FRIENDS:
                    dialog.dismiss();
                    DialogAddFriends.this.dismiss();

                    showTips(R.drawable.tips_error, "您输入的好友账户不存在");


                    break;

                case MSG_FORMAT_ERROR:
                    dialog.dismiss();
                    DialogAddFriends.this.dismiss();

                    showTips(R.drawable.tips_error, "您输入的格式有误");
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * 提示信息
     *
     * @param iconId 图标ID
     * @param tips   提示信息
     */
    private void showTips(int iconId, String tips) {
        // The toast is built once with the first tips text; later calls reuse it, and below Ice
        // Cream Sandwich the current one is cancelled before showing again.
        if (tipsToast != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tipsToast.cancel();
            }
        } else {
            tipsToast = TipsToast.makeText_2(context, tips, Toast.LENGTH_SHORT);
        }
        // Icon and text are set right after show, so each call shows the latest icon and message
        // on the reused toast.
        tipsToast.show();
        tipsToast.setIcon(iconId);
        tipsToast.setText(tips);
    }

}
