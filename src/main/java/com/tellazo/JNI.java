/*
 * Declares the static native entry points, all bound to the library "native", which the static
 * initializer loads the first time the class is used. The methods cover P2P sessions, live video
 * and audio buffers, playback of recorded files, audio encoding and text commands. Callers treat
 * the int results as status codes: H264Android expects getFileLen above 0 and 1 from openLuXiang
 * and getFrameL, and Main_Activity treats a P2Pconnect result of 0 or more as a session handle.
 */
package com.tellazo;

public class JNI {
	static {
		System.loadLibrary("native");
	}
	
	/**
	 * 获取FFMPEG版本号
	 * @return
	 */
	public static native int getffmpegv();
	
	/**
	 * P2P初始化
	 * @param initString
	 * @return
	 */
	public static native int P2Pinit(String initString);
	
	/**
	 * 解码器初始化
	 * @return
	 */
	public static native int DecodeInit();
	
	/**
	 * 变量初始化
	 * @return
	 */
	public static native int initVar();
	
	/**
	 * 监视控件返回可视状态
	 */
	public static native int getFlag(int mode,int channel);
	
	/**
	 * 获取视频数据
	 * @param arr
	 * @return
	 */
	public static native int getFrame(Object arr);
	
	/**
	 * 临时存储卡获取视频数据
	 * @param arr byte数组
	 * @param start 起始位置
	 * @param len	长度
	 * @return
	 */
	public static native int getFrameTF(Object arr,int start,int len);
	
	/**
	 * 临时存储卡获取音频数据
	 * @param arr byte数组
	 * @param start 起始位置
	 * @param len	长度
	 * @return
	 */
	public static native int getAudioBufTF(Object arr,int start,int len);
	
	/**
	 * 清理视频缓冲区临时存储卡
	 * @return
	 */
	public static native int clearBufTF();
	
	/**
	 * 清理视频缓冲区
	 * @return
	 */
	public static native int clearBuf();
	
	/**
	 * 清理音频缓冲区
	 * @return
	 */
	public static native int clearBufAudio();
	
	/**
	 * 监视控件模式暂停
	 * @param ch 通道号
	 * @return
	 */
	public static native int pauseTF(int ch);
	
	/**
	 * P2P连接
	 * @param ID
	 * @return
	 */
	public static native int P2Pconnect(String ID);
	
	/**
	 * IPC查找
	 * @param ID
	 * @return
	 */
	public static native String IPCSearch(int ID);
	
	/**
	 * 获取IPC网络状态
	 * @param UID
	 * @param ipcSession
	 * @return
	 */
	public static native int isIPCoff(String UID, int ipcSession);
	
	/**
	 * P2P CHECK
	 * @param session
	 * @return
	 */
	public static native int P2PCheck(int session);
	
	/**
	 * P2P接收视频
	 * @param session
	 * @param channel
	 * @return
	 */
	public static native int recvVencFromP2P(int session, int channel);
	
	/**
	 * 暂停接收视频
	 * @param session
	 * @return
	 */
	public static native int pauseRecvVencFromP2P(int session);
	
	/**
	 * P2P接收音频
	 * @param session
	 * @param channel
	 * @return
	 */
	public static native int recvAudioFromP2P(int session, int channel);
	
	/**
	 * 停止接收音频
	 * @return
	 */
	public static native int stopRecvAudioFromP2P();
	
	/**
	 * 向P2P服务器发送音频
	 * @param session
	 * @param channel
	 * @return
	 */
	public static native int sendAudioToP2P(int session, int channel);

	/**
	 * 停止向P2P服务器发送音频
	 * @return
	 */
	public static native int StopSendAudioToP2P();
	
	/**
	 * 文件跳转帧索引
	 * @param index
	 * @return
	 */
	public static native int seekFile(int index);
	
	/**
	 * 获取音频数据
	 * @param arr
	 * @return
	 */
	public static native int getAudioBuf(Object arr);
	
	/**
	 * 获取录像文件总帧数
	 * @param filePath
	 * @return
	 */
	public static native int getFileLen(String filePath);
	
	/**
	 * 停止接收视频流
	 * @return
	 */
	public static native int stopRecvStreamFromP2P();
	
	/**
	 * Takes a session from P2Pconnect; Main_Activity passes stored sessions, which can be -1 for
	 * devices marked offline.
	 */
	public static native int P2PDisconnect(int session);
	
	public static native int P2PDeinit();

	public static native int stopVideoRecord();
	
	public static native int openVideoFile(String filePath);
	
	/**
	 * H264Android treats 1 as opened and calls seekFile both before and after this call.
	 */
	public static native int openLuXiang(String path);
	
	/**
	 * Called by H264Android once its frame loop ends, whatever ended it.
	 */
	public static native int stopLuXiang();
	
	/**
	 * H264Android passes a 1280*720*2 byte array and treats 1 as one decoded RGB_565 frame written
	 * into it.
	 */
	public static native int getFrameL(byte[] arr);
	
	/**
	 * len is the count of valid input bytes in arr.
	 */
	public static native int encodeAudioG711(byte[] arr, int len);
	
	public static native int encodeAudioG726(byte[] arr, int len);
	
	public static native int DecodeRelease();
	
	/**
	 * Sends a text command on a session and channel and returns the reply as a String; timeout
	 * bounds the wait.
	 */
	public static native String cmdFromP2P(int session, int chl, String cmd, int timeout);
	
	/**
	 * Same as cmdFromP2P with an extra cmdType argument.
	 */
	public static native String cmdFromP2PTF(int session, int chl, String cmd, int timeout, int cmdType);

	public static native String cmdFromP2PCode(int session, int chl, String cmd, int timeout);

}
