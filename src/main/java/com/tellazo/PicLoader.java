/*
 * Shows one image file at a time from the path list passed in the Intent, moving through the list
 * with horizontal flings. Every touch goes through onTouchEvent to a GestureDetector, which calls
 * onFling; onFling decodes the next or previous file into one reused ImageView. position wraps
 * around both ends of picList, and the outgoing bitmap is recycled before the next one is decoded.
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
import android.widget.ViewFlipper;

import com.example.tellazo.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public class PicLoader extends Activity implements GestureDetector.OnGestureListener
{
	private View vBack;
	private Activity mActivity;
	private ViewFlipper viewFlipper;
	private GestureDetector gestureDetector;
	private int position;
	private Bitmap bitmap;
	private int w,h,size;
	private ImageView iv;
	private ArrayList<String> picList = null;
	private static final String TAG = "PicLoader";
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_load);
		
		mActivity = this;
		viewFlipper = (ViewFlipper)findViewById(R.id.viewflipper);
		gestureDetector = new GestureDetector(this);
		vBack = findViewById(R.id.picload_back);
		vBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}	
		});


		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		// "str" and "fname" are only logged; picList and position choose the first image, so
		// position must be a valid index into picList.
		String str = bundle.getString("str");
		Log.i(TAG, "str = " + str);
		String fname = bundle.getString("fname");
		Log.i(TAG, "fname = " + fname);
		picList = bundle.getStringArrayList("picList");
		position = bundle.getInt("position");
		Log.i(TAG, "position = " + position);
		// The list size is fixed here, and onFling uses it to wrap position.
		size = picList.size();
		String file = picList.get(position);
		InputStream in = null;
		try 
		{
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		bitmap = BitmapFactory.decodeStream(in);
		iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setImageBitmap(bitmap);
		GestureUtils.Screen screen = GestureUtils.getScreenPix(this);
		w  =  screen.widthPixels;
		h  =  screen.heightPixels;
		// The height is three quarters of the screen width, a 4:3 box; for example, a 1080 px wide
		// screen gives 1080 x 810.
		viewFlipper.addView(iv,new ViewGroup.LayoutParams(w, w*3/4));
		viewFlipper.setDisplayedChild(0);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Every touch goes to the detector, which calls back onFling.
		return gestureDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A swipe more than 120 px to the right steps back, and more than 120 px to the left steps
		// forward; shorter moves change nothing but still return true.
		if(e2.getX()-e1.getX() > 120) 	//向右滑动，显示上一张
		{	 
			Animation rInAnim = AnimationUtils.loadAnimation(mActivity, R.layout.push_right_in);	//右滑进入动画
			Animation rOutAnim = AnimationUtils.loadAnimation(mActivity, R.layout.push_right_out);	//右滑退出动画
			
			viewFlipper.setInAnimation(rInAnim);
			viewFlipper.setOutAnimation(rOutAnim);
			// The single ImageView is removed and added again, so the flipper always holds one
			// child and index 0 is always the shown image.
			viewFlipper.removeAllViews();

			// The outgoing bitmap is recycled before the next decode, so only one decoded image is
			// held at a time.
			if (bitmap != null) bitmap.recycle();			
			position--;
			// Wraps around: stepping back from index 0 in a list of 5 gives 4.
			if(position < 0)
				position = size-1;
			String file = picList.get(position);
			InputStream in = null;
			try 
			{
				in = new FileInputStream(file);
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			bitmap = BitmapFactory.decodeStream(in);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap(bitmap);
			viewFlipper.addView(iv,new ViewGroup.LayoutParams(w, w*3/4));
			viewFlipper.setDisplayedChild(0);
			

	    } 
		else if(e2.getX()-e1.getX() < -120)   //向左滑动，显示下一张
		{
			Animation lInAnim = AnimationUtils.loadAnimation(mActivity, R.layout.push_left_in);	//左滑进入动画
			Animation lOutAnim = AnimationUtils.loadAnimation(mActivity, R.layout.push_left_out);	//左滑退出动画
			
			viewFlipper.setInAnimation(lInAnim);
			viewFlipper.setOutAnimation(lOutAnim);
			viewFlipper.removeAllViews();

			if (bitmap != null) bitmap.recycle();
			position++;
			// Wraps around: stepping forward from the last index, such as 4 in a list of 5, gives
			// 0.
			if(position > (size-1))
				position = 0;
			String file = picList.get(position);
			InputStream in = null;
			try 
			{
				in = new FileInputStream(file);
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			bitmap = BitmapFactory.decodeStream(in);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap(bitmap);
			viewFlipper.addView(iv,new ViewGroup.LayoutParams(w, w*3/4));
			viewFlipper.setDisplayedChild(0);
	    }
	    return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


}
