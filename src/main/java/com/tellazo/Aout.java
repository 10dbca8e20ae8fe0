/*
 * Plays mono 16-bit PCM audio that native code supplies. init must run first, because it creates
 * the streaming AudioTrack that every other method uses. playBuffer starts a worker thread that
 * keeps asking JNI.getAudioBuf to fill a shared direct buffer and writes 320 bytes to the track
 * after each fill. stopPlayBuffer or release clear the thread's flag and join it, and release then
 * frees the track.
 */
package com.tellazo;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class Aout {
	private final static String TAG = "LibVLC/aout";
    private AudioTrack mAudioTrack;
	
    private  audioPlayThread thread = null;
    private  ByteBuffer audioBuf= ByteBuffer.allocateDirect(400);
    /**
     * 320 bytes are 160 16-bit mono samples, for example 20 ms at 8000 Hz; the 400-byte direct
     * buffer has room for more than this.
     */
    private  byte[] audioBytes = new byte[320];
    
    public void init(int sampleRate){
 		int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
				                                     AudioFormat.CHANNEL_OUT_MONO, 
				                                     AudioFormat.ENCODING_PCM_16BIT);
 		
 		System.out.println("Aout --> minBufferSize = "+bufferSize);
 		
 		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
 				                     sampleRate,
				                     AudioFormat.CHANNEL_OUT_MONO, 
				                     AudioFormat.ENCODING_PCM_16BIT, 
				                     bufferSize, 
				                     AudioTrack.MODE_STREAM);
    }
    
    
    public void release(){
    	if(thread != null){

    		// Joining before the release call keeps the worker from writing to a released track.
    		thread.isRunning = false;
    		
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			

    	}
    	
    	if(mAudioTrack != null){
    		mAudioTrack.release();
    	}
    	
    	mAudioTrack = null;
    	
	}
    
  //关闭线程
  	public void stopPlayBuffer() throws InterruptedException {
  		//停止线程
  		thread.isRunning = false;
  		thread.join();
  	}
  	
  	//开启线程
  	public void playBuffer() {
  		thread = new audioPlayThread();
  		thread.isRunning = true;
  		thread.start();
  	}
    
	public void pause(){
		mAudioTrack.pause();
	}
	
	public void play(){
		mAudioTrack.play();
	}
	
    class audioPlayThread extends Thread {
		int i ;
		boolean isRunning;
		public void run() {
		
			mAudioTrack.play();

			while (isRunning == true) {
				i = JNI.getAudioBuf(audioBuf);
				if (i == 1) {
					// get copies 320 bytes into audioBytes, and rewind puts the position back to 0
					// so that the next native fill and copy start at the front.
					audioBuf.get(audioBytes).rewind();
					mAudioTrack.write(audioBytes, 0, 320);
				}

			}
			mAudioTrack.stop();
			JNI.clearBufAudio();
		}
	}
}
