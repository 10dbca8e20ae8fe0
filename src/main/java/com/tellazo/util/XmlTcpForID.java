/*
 * Connects on a background thread, lets the listener act in onConnectSuccess, then collects the
 * whole reply on a second thread and closes the connection. connect runs connect0 on a new thread.
 * connect0 fills the shared socket, stream and reader fields, sets isConnect, fires
 * onConnectSuccess and only then calls start to launch mReadDataRunnable. The reader ends by
 * calling disConnect, which clears isConnect, closes everything and interrupts mThread; a caller
 * may call it too from any thread. sendData writes to the same shared output stream, so it works
 * only between a successful connect and disConnect.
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
 * Connects, reports success, then reads on a separate thread until the server closes the stream,
 * and delivers everything received in one callback. Callbacks run on whichever thread triggers
 * them, because handleMessage is called directly.
 */
public class XmlTcpForID {

    /**
     * 字符编码类型
     */
    public static final String CHAREST_NAME = "utf-8";

    /**
     * The tag matches XmlTcp's, so log lines from both classes appear under one tag.
     */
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
     * 读取数据线程
     */
    private Thread mThread = null;
    /**
     * 客户端Socket
     */
    private Socket mSocket = null;
    /**
     * 读取数据流
     */
    private InputStream mInputStream;
    /**
     * 写入数据流
     */
    private OutputStream mOutputStream;
    /**
     * Reader with the platform default charset, used only by the reader thread and closed and
     * nulled by disConnect.
     */
    BufferedReader br = null;
    /**
     * 连接状态
     */
    private boolean isConnect = true;
    /**
     * 连接状态监听器
     */
    private OnTcpListener mOnReceiveListener = null;

    /**
     * 消息处理
     */
    private Handler handler = new Handler() {

        // The instance must be created on a thread with a Looper. Messages are handled at once and
        // never queued.
        @Override
        public void handleMessage(Message msg) {

            if (mOnReceiveListener == null)
                return;
            switch (msg.what) {
                case MSG_CONNECT_SUCCESS:
                    mOnReceiveListener.onConnectSuccess(XmlTcpForID.this);
                    break;
                case MSG_CONNECT_FAIL:
                    mOnReceiveListener.onConnectFail(XmlTcpForID.this);
                    break;
                case MSG_RECEIVE_DATE:
                    mOnReceiveListener.onReceiveData(XmlTcpForID.this, (String) msg.obj);
                    break;
                case MSG_DISCONNECT:
                    mOnReceiveListener.onDisConnect(XmlTcpForID.this);
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * 读取数据线程
     */
    private Runnable mReadDataRunnable = new Runnable() {
        @Override
        public void run() {
            // The field is read when the thread starts. If disConnect has already nulled it, the
            // thread logs and ends with no callback at all.
            if (mInputStream == null) {
                Log.e(TAG, "mReadDataRunnable, mInputStream == null !!!!");
            } else {
                try {
                    StringBuffer bs = new StringBuffer();
                    String str;
                    // readLine strips line ends, so the delivered string has no separators; lines
                    // "ab" and "cd" arrive as "abcd".
                    while ((str = br.readLine()) != null) {
                        bs.append(str);
                    }
                    // A stream that closes with no data counts as a failure. In both branches the
                    // connection is closed after the callback.
                    if (bs.length() == 0) {
                        handler.handleMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
                        // Runs on the reader thread itself, so the interrupt inside disConnect
                        // targets this same thread, which is about to end.
                        disConnect();
                    } else {
                        handler.handleMessage(handler.obtainMessage(MSG_RECEIVE_DATE, bs.toString()));
                        disConnect();
                    }
                } catch (IOException e) {
                    // A read error, including one caused by disConnect closing the stream, fires
                    // onDisConnect and does not close the connection here.
                    System.out.println("==========================rec=================================");
                    e.printStackTrace();
                    handler.handleMessage(handler.obtainMessage(MSG_DISCONNECT));
                }
            }
        }
    };

    /**
     * 建立连接
     *
     * @param ip       ip地址
     * @param port     端口号
     * @param listener 连接状态监听器
     * @return 总是返回true
     */
    public boolean connect(final String ip, final int port, final OnTcpListener listener) {


        // The thread is not kept. On success it ends once onConnectSuccess returns, because
        // reading continues on mThread.
        Thread thread = new Thread() {

            @Override
            public void run() {
                connect0(ip, port, listener);
            }

        };
        thread.start();

        return true;
    }

    /**
     * Returns false only when connecting or opening the streams threw. The reply is handled later
     * on the reader thread.
     */
    public boolean connect0(String ip, int port, OnTcpListener listener) {
        boolean b = true;
        Log.i(TAG, "connecting -> ip=" + ip
                + "port=" + port);
        mOnReceiveListener = listener;
        try {
            mSocket = new Socket();
            // Unless that system property is set, ip is used; when it is set, its value replaces
            // ip for every connection.
            InetSocketAddress socAddress = new InetSocketAddress(System.getProperty("tellazo.server", ip), port);
            //连接超时5秒
            mSocket.connect(socAddress, 5000);
            Log.i(TAG, "mSocket =========" + mSocket);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
            br = new BufferedReader(new InputStreamReader(mInputStream));
            // Set again here, so a reconnect after disConnect reports connected.
            isConnect = true;
            // onConnectSuccess runs before the reader thread starts, so a command sent from it
            // goes out before reading begins.
            handler.handleMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
            // start checks mSocket, so a disConnect called from onConnectSuccess keeps the reader
            // from starting.
            start();
        } catch (Exception e) {
            e.printStackTrace();
            isConnect = false;
            // Connect errors, including the 5000 ms timeout, are reported as onDisConnect rather
            // than onConnectFail.
            handler.handleMessage(handler.obtainMessage(MSG_DISCONNECT));
            b = false;
        }


        return b;
    }

    /**
     * The flag starts true, so this reports true before any connect attempt.
     */
    public boolean isConnect() {
        return isConnect;
    }

    /**
     * 关闭连接
     */
    public void disConnect() {
        // Cleared first, so isConnect reports false even if a close below throws.
        isConnect = false;
        // Closing the streams is what ends a blocked readLine in the reader; interrupt alone does
        // not stop a blocking socket read. Each close has its own try, so the rest still run.
        try {
            if (mInputStream == null) ;
            else {
                mInputStream.close();
                br.close();
            }
            // These lines are skipped when a close throws, and the fields then keep their old
            // values.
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
        if (mThread == null) ;
        else
            mThread.interrupt();
        mThread = null;
        try {
            if (mSocket == null) ;
            else
                mSocket.close();
            // If close throws, mSocket stays set.
            mSocket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        ;
    }

    /**
     * 开始线程
     */
    private void start() {
        // The empty branch skips starting when mSocket is null, which happens if disConnect ran
        // during onConnectSuccess.
        if (mSocket == null) ;
        else {
            mThread = new Thread(mReadDataRunnable);
            mThread.start();
        }
    }

    /**
     * 发送信息
     */
    public void sendData(String str) {
        // Null before a connection opens and after disConnect. The data is then dropped with only
        // a log and no callback.
        if (mOutputStream == null) {
            Log.e(TAG, "sendData(), mOutputStream == null !!!!");
        } else {
            try {
                // The string goes out as UTF-8 bytes with nothing appended.
                mOutputStream.write(str.getBytes(CHAREST_NAME));
            } catch (Exception e) {
                e.printStackTrace();
                // A failed write here is reported as onDisConnect, while XmlTcp only prints it.
                handler.handleMessage(handler.obtainMessage(MSG_DISCONNECT));
            }
        }
    }


    /**
     * onConnectSuccess and connect errors arrive on the connecting thread; data, empty-stream
     * failure and read errors arrive on the reader thread.
     */
    public interface OnTcpListener {
        public void onConnectSuccess(XmlTcpForID tcp);

        public void onConnectFail(XmlTcpForID tcp);

        public void onDisConnect(XmlTcpForID tcp);

        public void onReceiveData(XmlTcpForID tcp, String data);
    }
}
