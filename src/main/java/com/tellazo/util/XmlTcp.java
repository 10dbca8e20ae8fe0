/*
 * Sends the command given to the constructor over a new TCP connection and hands one reply to a
 * listener. connect starts a thread that runs connect0, which opens the socket, streams and line
 * reader in shared fields. It then calls the handler directly, so that the same thread sends cmd
 * through sendData and blocks in readData until a stop line or the end of the stream. Nothing here
 * closes the connection after a reply, so the caller ends it with disConnect, or with stopConnect
 * for the socket alone.
 */
package com.tellazo.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a TCP connection, sends the command given to the constructor, then reads the reply on that
 * same background thread. Listener callbacks run on that thread too, because handleMessage is
 * called directly rather than posted.
 */
public class XmlTcp {

    /**
     * 字符编码类型
     */
    public static final String CHAREST_NAME = "utf-8";

    private static final String TAG = "XmlTcp"; //log名
    /**
     * 连接成功
     */
    private static final int MSG_CONNECT_SUCCESS = 1;
    /**
     * 连接失败
     */
    private static final int MSG_CONNECT_FAIL = 2;
    /**
     * 接受数据
     */
    private static final int MSG_RECEIVE_DATE = 3;
    /**
     * 断开连接
     */
    private static final int MSG_DISCONNECT = 4;
    /**
     * 连接成功后发送的命令
     */
    private String cmd;
    /**
     * 客户端Socket
     */
    private Socket mSocket = null;
    /**
     * 读取数据流
     */
    private InputStream mInputStream = null;
    /**
     * 写入数据流
     */
    private OutputStream mOutputStream = null;
    /**
     * Line reader over mInputStream, built without a charset and so with the platform default.
     * readData reads from it and disConnect closes and nulls it.
     */
    BufferedReader br = null;
    /**
     * 连接状态监听器
     */
    private OnTcpListener mOnReceiveListener = null;

    /**
     * 消息处理
     */
    private Handler handler = new Handler() {

        // The no-argument Handler needs a Looper on the constructing thread, so create instances
        // on such a thread. Messages here are handled at once and never queued.
        @Override
        public void handleMessage(Message msg) {

            // With no listener even the success branch is skipped, so the command is never sent
            // and nothing is read.
            if (mOnReceiveListener == null)
                return;
            switch (msg.what) {
                // Success never reaches onConnectSuccess. It sends cmd and then blocks reading the
                // reply before connect0 returns.
                case MSG_CONNECT_SUCCESS:
                    sendData(cmd);
                    readData();
                    break;
                case MSG_CONNECT_FAIL:
                    mOnReceiveListener.onConnectFail(XmlTcp.this);
                    break;
                case MSG_RECEIVE_DATE:
                    mOnReceiveListener.onReceiveData(XmlTcp.this, (String) msg.obj);
                    break;
                case MSG_DISCONNECT:
                    mOnReceiveListener.onDisConnect(XmlTcp.this);
                    break;
                default:
                    break;
            }

        }

    };


    /**
     * A null command is not rejected here; getBytes then throws inside sendData, which only prints
     * it, and readData still runs.
     */
    public XmlTcp(String str) {
        cmd = str;
    }

    /**
     * 建立连接
     *
     * @param ip       ip地址
     * @param port     端口号
     * @param listener 连接状态监听器
     * @return 总是返回true
     */
    public boolean connect(final String ip, final int port, final OnTcpListener listener) {


        // The result of connect0 is dropped, so the outcome is known only through the listener.
        Thread thread = new Thread() {

            @Override
            public void run() {
                connect0(ip, port, listener);
            }

        };
        // The thread is not kept, so it cannot be joined or interrupted. After a successful
        // connect it ends only when readData returns.
        thread.start();

        // true means only that the thread was started. The real outcome arrives later through the
        // listener.
        return true;
    }

    /**
     * Public, so a direct call blocks the caller through connecting, sending and reading, and the
     * callbacks then run on the caller's thread. It returns false only when connecting or opening
     * the streams threw.
     */
    public boolean connect0(String ip, int port, OnTcpListener listener) {
        boolean b = true;
        Log.i(TAG, "connecting -> ip=" + ip
                + "port=" + port);
        // The listener is stored before connecting so that the failure callback can reach it; this
        // is the only place that sets it.
        mOnReceiveListener = listener;
        try {
            Log.i(TAG, "connecting -> ip=" + ip
                    + "port=" + port);
            // Connect errors, including the 5000 ms timeout, are reported as onDisConnect, not
            // onConnectFail.
            mSocket = new Socket();
            // System.getProperty returns ip unless that property is set, and then its value
            // replaces ip for every connection. A port outside 0 to 65535 makes InetSocketAddress
            // throw, which lands in the catch below.
            InetSocketAddress socAddress = new InetSocketAddress(System.getProperty("tellazo.server", ip), port);
            //连接超时5秒
            mSocket.connect(socAddress, 5000);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
            br = new BufferedReader(new InputStreamReader(mInputStream));
            // Because handleMessage is called directly rather than posted, connect0 returns only
            // after the reply has been delivered or reading has failed.
            handler.handleMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
        } catch (Exception e) {
            e.printStackTrace();
            handler.handleMessage(handler.obtainMessage(MSG_DISCONNECT));
            b = false;
        }


        return b;
    }


    /**
     * 关闭连接
     */
    public void disConnect() {
        // Each close has its own try, so a failure on one still lets the rest run. The nulled
        // fields make repeat calls do nothing, and make sendData log instead of write.
        try {
            Log.i(TAG, "==============disConnect()");
            // If mInputStream.close throws, br is not closed, and both fields keep their values
            // because the nulling lines are skipped.
            if (mInputStream == null) ;
            else {
                mInputStream.close();
                br.close();
            }
            mInputStream = null;
            br = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (mOutputStream == null) ;
            else
                mOutputStream.close();
            mOutputStream = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (mSocket == null) ;
            else
                mSocket.close();
            // If close throws, mSocket stays set, so a later disConnect tries again.
            mSocket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        ;
        Log.i(TAG, "==============disConnect()===end");
    }

    /**
     * 关闭Socket
     */
    public void stopConnect() throws IOException {

        // Closes only the socket and leaves the streams and fields set. It needs a prior connect,
        // because mSocket is null before that and after disConnect.
        mSocket.close();
        Log.i(TAG, "==============disConnect()===end");
    }

    /**
     * 接受数据
     */
    private void readData() {
        // Collects every line up to and including the one that stops the loop; that line is part
        // of the delivered string.
        StringBuffer bs = new StringBuffer();
        String rec = null;
        try {
            String str;
            // Lines are joined without separators. Reading stops at the first line that contains
            // "</NET>", "#", "success" or "AppFS", or that is exactly 6 characters long. For
            // example, lines "<NET>", "<A>1</A>", "</NET>" deliver "<NET><A>1</A></NET>". If the
            // stream ends first, nothing is delivered and onConnectFail is called.
            while ((str = br.readLine()) != null) {
                bs.append(str);            //failure#Error: AppFS attach failure
                // rec is str encoded with the default charset and decoded as UTF-8. On Android,
                // where the default is UTF-8, rec equals str; it is used only for the stop tests,
                // and bs keeps str.
                byte[] buf = str.getBytes();
                rec = new String(buf, "utf-8");
                System.out.println("rec=" + rec);
                if (rec.contains("</NET>")) {
                    handler.handleMessage(handler.obtainMessage(MSG_RECEIVE_DATE, bs.toString()));
                    break;
                } else if (rec.contains("#") || rec.contains("success") || rec.length() == 6){
                    handler.handleMessage(handler.obtainMessage(MSG_RECEIVE_DATE, bs.toString()));
                    break;
                } else if (rec.contains("AppFS")) {
                    handler.handleMessage(handler.obtainMessage(MSG_RECEIVE_DATE, bs.toString()));
                    break;
                } else {
                    continue;
                }
            }
            // str is null only when the loop ran to the end of the stream. After a break it holds
            // the stop line, so no failure is reported.
            if (str == null)
                handler.handleMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
        } catch (IOException e) {
            System.out.println("==========================rec=================================");
            e.printStackTrace();
            // A read error is reported as onConnectFail, and the connection is left open.
            handler.handleMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
        }
    }

    /**
     * 发送信息
     */
    public void sendData(String str) {
        // Null before connect0 has opened the streams and after disConnect. In that case the
        // command is dropped with only a log.
        if (mOutputStream == null) {
            Log.e(TAG, "sendData(), mOutputStream == null !!!!");
        } else {
            try {
                // The bytes are written as they are, with no line terminator; write errors are
                // only printed.
                mOutputStream.write(str.getBytes(CHAREST_NAME));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The listener methods run on the connecting thread, so UI work must be posted to the main
     * thread by the implementation.
     */
    public interface OnTcpListener {
        public void onConnectSuccess(XmlTcp tcp);

        public void onConnectFail(XmlTcp tcp);

        public void onDisConnect(XmlTcp tcp);

        public void onReceiveData(XmlTcp tcp, String data);
    }
}
