/*
 * Shows one picture file from a list of paths passed in the launching intent, with a caption taken
 * from its file name, and lets horizontal swipes step through the list with wrap-around. onCreate
 * reads the "picList" and "position" extras, fills the caption, decodes the file at that position
 * and puts it in a single ImageView inside the ViewFlipper. Touches reach onFling through
 * onTouchEvent and the GestureDetector. onFling moves position, recycles the old bitmap and
 * decodes the next file into the same ImageView.
 */
package com.tellazo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.tellazo.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class PicLoaderForAlarm extends Activity implements GestureDetector.OnGestureListener
{
	private static final String TAG = "PicLoader";
	private TextView mTxvInfo;
	private String strInfo;
	private GestureDetector gestureDetector;
	private ViewFlipper viewFlipper;
	private ArrayList<String> picList = null;
	private ImageView iv;
	/**
	 * Index into picList of the picture on screen; onFling moves it by one and wraps it within 0
	 * to size - 1.
	 */
	private int position;
	/**
	 * Set once in onCreate from picList.size(), so onFling wraps against the list length as it was
	 * at start.
	 */
	private int size;
	private View vInfo, vBack;
	private Activity mActivity;
	/**
	 * The decoded picture now on screen; onFling recycles it before decoding the next file into
	 * it.
	 */
	private Bitmap bitmap;
	/**
	 * Screen size in pixels from onCreate; w sizes the ImageView as w wide by w * 3 / 4 high on
	 * every load.
	 */
	private int h, w;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_load_alarm);
		mActivity = this;
		this.viewFlipper = (ViewFlipper) findViewById(R.id.alarmviewflipper);
		// With the activity as listener, the callbacks below, above all onFling, receive the
		// events that onTouchEvent passes in.
		gestureDetector = new GestureDetector(this);
		initUI();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The "str" and "fname" extras are only logged; "picList" and "position" drive the screen
		// and must be present, with position a valid index into the list.
		String str = bundle.getString("str");
		Log.i(TAG, "str = " + str);
		String fname = bundle.getString("fname");
		Log.i(TAG, "fname = " + fname);
		picList = bundle.getStringArrayList("picList");
		position = bundle.getInt("position");
		Log.i(TAG, "position = " + position);
		strInfo = picList.get(position);
		Log.i(TAG, "strInfo = " + strInfo);
		String strState = "";
		String strTime = "";
		// Only a file name that splits into exactly seven "_" parts fills in the time and the type.
		// Part [2] is a one-letter sensor code A to D, and part [5] is six "-"-separated time
		// fields.
		String[] arrInfo = strInfo.substring(strInfo.lastIndexOf('/') + 1).split("_");
		// Any other code, or any other part count, leaves strState or strTime as an empty string;
		// fewer than five parts leave the sensor empty too.
		if (arrInfo.length == 7) {
			if (arrInfo[2].equals("A")) {
				strState = "遥控";
			} else if (arrInfo[2].equals("B")) {
				strState = "烟感";
			} else if (arrInfo[2].equals("C")) {
				strState = "气感";
			} else if (arrInfo[2].equals("D")) {
				strState = "门磁";
			}
			// Part [5] needs at least six "-" fields; a part "a-b-c-d-e-f" becomes "a年b月c日d:e:f",
			// and any further fields are dropped.
			String[] arrTime = arrInfo[5].split("-");
			strTime = arrTime[0] + "年" + arrTime[1] + "月" + arrTime[2] + "日"
					+ arrTime[3] + ":" + arrTime[4] + ":" + arrTime[5];
		}
		// The sensor text needs only five or more parts, so a name with five or six parts shows
		// part [3] with part [4] in brackets while time and type stay empty.
		mTxvInfo.setText("时间: " + strTime + "\n类型: " + strState + "\n传感器: " + (arrInfo.length > 4 ? arrInfo[3] + "(" + arrInfo[4] + ")" : ""));
		size = picList.size();
		String strPath = picList.get(position);
		InputStream is = null;
		try {
			is = new FileInputStream(strPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		bitmap = BitmapFactory.decodeStream(is);
		iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setImageBitmap(bitmap);
		// Height is w * 3 / 4 in integer math, so a 1080-pixel-wide screen gives a 1080 by 810
		// picture box.
		GestureUtils.Screen screen = GestureUtils.getScreenPix(this);
		w = screen.widthPixels;
		h = screen.heightPixels;
		viewFlipper.addView(iv,
				new ViewGroup.LayoutParams(w, w * 3 / 4));
		viewFlipper.setDisplayedChild(0);
	}

	private void initUI() {
		mTxvInfo = (TextView) findViewById(R.id.alarmpicload_textinfo);
		vInfo = findViewById(R.id.alarmpicload_info);
		vBack = findViewById(R.id.alarmpicload_back);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PicLoaderForAlarm.this.finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Only touches that no view under the activity consumed reach here, and the detector's
		// result is returned as it is.
		return gestureDetector.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent me) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal travel between the down and up events counts, with 120 pixels as the
		// threshold and velocity ignored: down at x=100 and up at x=300 gives 200, a right swipe
		// to the previous picture.
		if ((e2.getX() - e1.getX()) > 120) {
			Animation rInAnim = AnimationUtils.loadAnimation(mActivity,
					R.layout.push_right_in);
			Animation rOutAnim = AnimationUtils.loadAnimation(mActivity,
					R.layout.push_right_out);
			viewFlipper.setInAnimation(rInAnim);
			viewFlipper.setOutAnimation(rOutAnim);
			// The same ImageView is removed here and added back below, so the flipper holds one
			// child after each fling.
			viewFlipper.removeAllViews();
			if (bitmap != null) bitmap.recycle();
			position = position - 1;

			// Wraps from the first picture to the last: with size 5, position 0 becomes 4.
			if (position < 0) {
				position = size - 1;
			}

			String strPath = picList.get(position);
			InputStream is = null;
			try {
				is = new FileInputStream(strPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			bitmap = BitmapFactory.decodeStream(is);
			
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap(bitmap);
			viewFlipper.addView(
					iv, new ViewGroup.LayoutParams(w, w * 3 / 4));
			viewFlipper.setDisplayedChild(0);
		} else if ((e2.getX() - e1.getX()) < -120) {
			Animation lInAnim = AnimationUtils.loadAnimation(mActivity,
					R.layout.push_left_in);
			Animation lOutAnim = AnimationUtils.loadAnimation(mActivity,
					R.layout.push_left_out);
			viewFlipper.setInAnimation(lInAnim);
			viewFlipper.setOutAnimation(lOutAnim);
			viewFlipper.removeAllViews();
			if (bitmap != null) bitmap.recycle();
			position = position + 1;

			// Wraps from the last picture to the first: with size 5, position 4 becomes 0.
			if (position > size - 1)
				position = 0;

			String strPath = picList.get(position);
			InputStream is = null;
			try {
				is = new FileInputStream(strPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			bitmap = BitmapFactory.decodeStream(is);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap(bitmap);
			viewFlipper.addView(
					iv, new ViewGroup.LayoutParams(w, w * 3 / 4));
			viewFlipper.setDisplayedChild(0);
		}
		// The fling counts as handled even when it moved 120 pixels or less and nothing changed.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	
}
