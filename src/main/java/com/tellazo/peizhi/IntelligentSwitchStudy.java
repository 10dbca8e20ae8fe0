/*
 * Teaches the device a named switch's open and close commands in two steps, each sent from a
 * worker thread while the handler updates the two buttons. Pressing a button first posts MSG_OPEN
 * or MSG_CLOSE, which disables both buttons. Then studyOpen or studyClose sends a command carrying
 * the switch ID, name and type, and posts an OK or ERROR message. The isStudied flags are set only
 * on the main thread. They decide whether the other button is enabled again and whether a new ID
 * is made, so both steps share one ID once either one succeeds.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.LoadingDialog;

import java.util.Random;

public class IntelligentSwitchStudy extends Activity implements View.OnClickListener {

	LoadingDialog dialog;
	private static String TAG = "IntelligentSwitchStudy";
	private View vBack;
	private Button mBtnOpen;
	private Button mBtnClose;
	private String strSwitchName;
	private String strSwitchType;
	private String strSwitchID;
	private boolean isStudiedOpen = false;
	private boolean isStudiedClose = false;
	private int position;
	private static final int MSG_OPEN = 1;
	private static final int MSG_CLOSE = 2;
	private static final int MSG_OK_OPEN = 3;
	private static final int MSG_ERROR_OPEN = 4;
	private static final int MSG_OK_CLOSE = 5;
	private static final int MSG_ERROR_CLOSE = 6;
	private static final int MSG_DIALOG = 7;

	/**
	 * After a success the studied button stays disabled and shows its done text. After a failure
	 * that button is enabled again for a retry, and so is the other one unless it is already
	 * studied.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN:
				mBtnClose.setClickable(false);
				mBtnOpen.setClickable(false);
				mBtnOpen.setText("正在学习打开");
				break;
			case MSG_OK_OPEN:
				isStudiedOpen = true;
				Toast.makeText(IntelligentSwitchStudy.this, "学习打开成功",
						Toast.LENGTH_SHORT).show();
				mBtnOpen.setText("已学习打开");
				if (!isStudiedClose) {
					mBtnClose.setClickable(true);
				}
				break;
			case MSG_ERROR_OPEN:
				Toast.makeText(IntelligentSwitchStudy.this, "学习打开失败",
						Toast.LENGTH_SHORT).show();
				mBtnOpen.setText("学习打开");
				mBtnOpen.setClickable(true);
				if (!isStudiedClose) {
					mBtnClose.setClickable(true);
				}
				break;
			case MSG_CLOSE:
				mBtnOpen.setClickable(false);
				mBtnClose.setClickable(false);
				mBtnClose.setText("正在学习关闭");
				break;
			case MSG_OK_CLOSE:
				isStudiedClose = true;
				Toast.makeText(IntelligentSwitchStudy.this, "学习关闭成功",
						Toast.LENGTH_SHORT).show();
				mBtnClose.setText("已学习关闭");
				if (!isStudiedOpen) {
					mBtnOpen.setClickable(true);
				}
				break;
			case MSG_ERROR_CLOSE:
				Toast.makeText(IntelligentSwitchStudy.this, "学习关闭失败",
						Toast.LENGTH_SHORT).show();
				mBtnClose.setText("学习关闭");
				mBtnClose.setClickable(true);
				if (!isStudiedOpen) {
					mBtnOpen.setClickable(true);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peizhi_intelligent_switch_study);
		Log.i(TAG, "=====onCreate()");

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		position = bundle.getInt("position");
		strSwitchType = bundle.getString("type");
		strSwitchName = bundle.getString("name");

		initUI();
		setListener();
	}

	private void initUI() {
		vBack = this.findViewById(R.id.intelligent_study_back);
		mBtnOpen = (Button) this.findViewById(R.id.intelligent_study_open);
		mBtnClose = (Button) this.findViewById(R.id.intelligent_study_close);
	}

	private void setListener() {
		vBack.setOnClickListener(this);
		mBtnOpen.setOnClickListener(this);
		mBtnClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.intelligent_study_back:
			finish();
			break;
		case R.id.intelligent_study_open:
			// studyOpen blocks on the device, so it runs on its own thread; the handler shows the
			// learning text first and the result message after it.
			handler.sendMessage(handler.obtainMessage(MSG_OPEN));
			new Thread() {
				public void run() {
					studyOpen();
				}
			}.start();
			break;
		case R.id.intelligent_study_close:
			handler.sendMessage(handler.obtainMessage(MSG_CLOSE));
			new Thread() {
				public void run() {
					studyClose();
				}
			}.start();
			break;

		default:
			break;
		}
	}

	private void studyClose() {
		// A new ID is made unless open already succeeded, so the close step reuses the ID the open
		// step taught.
		if (!isStudiedOpen) {
			SetID();
		}

		// Close uses 0036 and open below uses 0037, with the same body shape. The length counts
		// the body only: a 5-digit ID, name abc and type 1 give 15 characters, so str is $0015
		// followed by the body.
		String body = "0036" + strSwitchID + "#" + strSwitchName + "#"
				+ strSwitchType;
		String len = String.format("%04d", body.length());
		String str = "$" + len + body;
		String reValue = JNI.cmdFromP2P(
				Data.deviceList.get(position).getSession(), 1, str,
				str.length());
		if (reValue == null || reValue.equals("")) {
			handler.sendMessage(handler.obtainMessage(MSG_ERROR_CLOSE));
		} else {
			// Success is any reply that contains 0001 anywhere. A null or empty reply, or any
			// other text, counts as failure.
			if (reValue.contains("0001")) {
				handler.sendMessage(handler.obtainMessage(MSG_OK_CLOSE));
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_ERROR_CLOSE));
			}
		}
	}

	private void studyOpen() {
		// The mirror of studyClose: the ID is reused only when close has already succeeded.
		if (!isStudiedClose) {
			SetID();
		}

		String body = "0037" + strSwitchID + "#" + strSwitchName + "#"
				+ strSwitchType;
		String len = String.format("%04d", body.length());
		String str = "$" + len + body;
		String reValue = JNI.cmdFromP2P(
				Data.deviceList.get(position).getSession(), 1, str,
				str.length());
		if (reValue == null || reValue.equals("")) {
			handler.sendMessage(handler.obtainMessage(MSG_ERROR_OPEN));
		} else {
			if (reValue.contains("0001")) {
				handler.sendMessage(handler.obtainMessage(MSG_OK_OPEN));
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_ERROR_OPEN));
			}
		}
	}

	/**
	 * 生成随机数作为ID
	 */
	private String SetID() {
		// Seeded with the current time in milliseconds, it draws five decimal digits from 0 to 9.
		// The ID is therefore always five characters with leading zeros kept, for example 04719.
		// It is also stored in strSwitchID, which the commands read.
		Random random = new Random(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			sb.append((char) (random.nextInt(10) + '0'));
		}
		strSwitchID = sb.toString();
		Log.i(TAG, "strSwitchID=" + strSwitchID);
		return strSwitchID;
	}
	
}
