/*
 * Connects on a background thread, starts a reader that waits for the first chunk of data, and
 * reports success to the listener. connect and connect0 each call disConnect first, so every
 * attempt tears down the previous socket and fires onDisConnect to whatever listener is set at
 * that moment. connect0 then replaces the listener, fills the shared socket, stream and reader
 * fields, starts the reader on mThread and reports success. The reader copies the socket and
 * reader at start and delivers one chunk, or null after the time limit. sendData uses the shared
 * output stream, so it works only while a connection is open.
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
import java.net.Socket;

/**
 * Connects, then waits up to 50 seconds for the first chunk of data and delivers it once. Reading
 * then stops while the socket stays open.
 */
public class XmlTcpQiniu {

    /**
     * 字符编码类型
     */
    public static final String CHAREST_NAME = "utf-8";

    private static final String TAG = "XmlTcpQiniu"; //log名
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
     * Default-charset reader over mInputStream. The reader thread copies it at start, and
     * disConnect closes and nulls the field.
     */
    BufferedReader br = null;
    /**
     * 连接状态
     */
    private boolean isConnect = true;
    /**
     * 连接状态监听器
     */
    private OnTcpListenerQiniu mOnReceiveListener = null;

    /**
     * 消息处理
     */
    private Handler handler = new Handler() {

        // The instance must be created on a thread with a Looper. Messages are handled at once, on
        // the calling thread.
        @Override
        public void handleMessage(Message msg) {

            // The first connect calls disConnect before any listener is set, so that onDisConnect
            // is dropped here.
            if (mOnReceiveListener == null)
                return;
            switch (msg.what) {
                case MSG_CONNECT_SUCCESS:
                    mOnReceiveListener.onConnectSuccess(XmlTcpQiniu.this);
                    break;
                case MSG_CONNECT_FAIL:
                    mOnReceiveListener.onConnectFail(XmlTcpQiniu.this);
                    break;
                case MSG_RECEIVE_DATE:
                    mOnReceiveListener.onReceiveData(XmlTcpQiniu.this, (String) msg.obj);
                    break;
                case MSG_DISCONNECT:
                    mOnReceiveListener.onDisConnect(XmlTcpQiniu.this);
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
            // The thread keeps the socket and reader of its own connection, so a disConnect or a
            // new connect ends its poll with an IOException.
            Socket socket = mSocket;
            BufferedReader reader = br;
            // This checks the field, not the copies, so if disConnect ran before the thread
            // started, it logs and ends with no callback.
            if (mInputStream == null) {
                Log.e(TAG, "mReadDataRunnable, mInputStream == null !!!!");
            } else {
                try {
                    StringBuffer bs = new StringBuffer();
                    long sendMessageTime = System.currentTimeMillis();
                    long receiveMessageTime = 0;
                    String serverString = null;
                    boolean flag_conn = false;
                    boolean delay_conn = false;
                    // 轮询等待第一段数据，最多等待50秒
                    while (!flag_conn && !delay_conn) {
                        // This loop polls available() without sleeping, so the thread spins until
                        // data arrives or until 50000 ms have passed since the thread started.
                        if(socket.getInputStream().available()>0){
                            char [] buf  =  new char[1024];
                            String  serverTem = "";

                            // Only this single read is kept, at most 1024 characters. Anything the
                            // BufferedReader holds beyond that, or anything that arrives later, is
                            // never delivered.
                            int readSum = reader.read(buf);
                            // At end of stream the chunk is "", which still counts as received and
                            // is delivered.
                            if (readSum !=-1) {
                                String addStr = new String(buf, 0,readSum);
                                serverTem= serverTem+addStr;

                            }
                            // Assigned on every pass through this branch, even when the read
                            // returned -1, so one such pass always ends the loop.
                            serverString =  serverTem;
                        }
                        receiveMessageTime = System.currentTimeMillis();
                        if(serverString!=null){
                            flag_conn = true;

                        }
                        // If data first becomes available 1200 ms after start, bs_time is about
                        // 1200 and flag_conn ends the loop. With no data, the loop ends on the
                        // first check past 50000 ms.
                        long bs_time=receiveMessageTime-sendMessageTime;
                        if(bs_time>50000){
                            delay_conn = true;
                        }
                    }
                    // If the 50000 ms run out first, serverString is still null, and the listener
                    // receives null data.
                    handler.handleMessage(handler.obtainMessage(MSG_RECEIVE_DATE, serverString));
                } catch (IOException e) {
                    // Read errors go to onDisConnect, and the connection is not closed here.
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
    public boolean connect(final String ip, final int port, final OnTcpListenerQiniu listener) {

        // This disConnect reports onDisConnect to the previous listener, if there is one, because
        // mOnReceiveListener is replaced only inside connect0.
        disConnect();
        // The thread is not kept. It ends after onConnectSuccess or onConnectFail returns, while
        // reading goes on in mThread.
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
     * Public, so a direct call blocks the caller until the socket connects or fails, and runs the
     * success callback on the caller's thread.
     */
    public boolean connect0(String ip, int port, OnTcpListenerQiniu listener) {

        // Port 0 returns with no callback at all, so the listener hears nothing.
        if (port == 0) {
            return false;
        }
        boolean b = true;
        // When reached through connect, this is the second disConnect, so a listener from an
        // earlier connect gets onDisConnect twice.
        disConnect();
        Log.i(TAG, "connecting -> ip=" + ip
                + "port=" + port);
        // Replaced after the disConnect, so every callback from this attempt goes to the new
        // listener.
        mOnReceiveListener = listener;
        try {
            // No connect timeout is set, so this blocks for as long as the platform allows.
            mSocket = new Socket(System.getProperty("tellazo.server", ip), port);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
            // The reader thread copies this reader, so it must be assigned before start runs.
            br = new BufferedReader(new InputStreamReader(mInputStream));
            isConnect = true;
            // The reader thread starts before onConnectSuccess, so data can be delivered while
            // that callback is still running on this thread.
            start();
            handler.handleMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));
        } catch (Exception e) {
            e.printStackTrace();
            isConnect = false;
            // Unlike the other two classes, a failed connect here is reported as onConnectFail.
            handler.handleMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
            b = false;
        }


        return b;
    }

    /**
     * Starts true, so it reports true before any connect. connect clears it at once through
     * disConnect, and connect0 sets it again only after the socket opens.
     */
    public boolean isConnect() {
        return isConnect;
    }

    /**
     * 关闭连接
     */
    public void disConnect() {
        // This version always ends with onDisConnect when a listener is set, even if nothing was
        // open.
        isConnect = false;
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
        // Closing the streams, not interrupt, is what affects the reader, since the poll loop
        // never checks the interrupt flag.
        if (mThread == null) ;
        else
            mThread.interrupt();
        mThread = null;
        try {
            if (mSocket == null) ;
            else
                mSocket.close();
            // If close throws, mSocket stays set, but onDisConnect is still fired below.
            mSocket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        ;
        handler.handleMessage(handler.obtainMessage(MSG_DISCONNECT));
    }

    /**
     * 开始线程
     */
    private void start() {
        // Called only from connect0 right after mSocket is set, so the null branch applies only if
        // another thread ran disConnect in between.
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
        // a log.
        if (mOutputStream == null) {
            Log.e(TAG, "sendData(), mOutputStream == null !!!!");
        } else {
            try {
                // Written as UTF-8 bytes with nothing appended. Errors are only printed, with no
                // callback.
                mOutputStream.write(str.getBytes(CHAREST_NAME));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Callbacks come from three threads: the caller of connect for the first onDisConnect, the
     * connecting thread for success, failure and the second onDisConnect, and the reader thread
     * for data and read errors.
     */
    public interface OnTcpListenerQiniu {
        public void onConnectSuccess(XmlTcpQiniu tcp);

        public void onConnectFail(XmlTcpQiniu tcp);

        public void onDisConnect(XmlTcpQiniu tcp);

        public void onReceiveData(XmlTcpQiniu tcp, String data);
    }
}
