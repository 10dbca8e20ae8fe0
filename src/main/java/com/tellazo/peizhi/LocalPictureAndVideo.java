/*
 * Shows a device's local recordings and pictures as two tabs over one container, with the two text
 * labels acting as tab buttons. onCreate stores the device position from the intent in a static
 * field, takes back any fragments the fragment manager restored by their tags, and opens the
 * recordings tab. Each tap then hides both fragments and shows the chosen one, or adds it on first
 * use.
 */
package com.tellazo.peizhi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.tellazo.R;

public class LocalPictureAndVideo extends FragmentActivity implements View.OnClickListener {
	
	private TextView mTxvPicture;
	private TextView mTxvVideo;
	private FragmentManager fragmentManager;
	private FragmentLocalPicture fragmentPicture;
	private FragmentLocalRecord fragmentVideo;
	private String TAG = "LocalPictureAndVideo";
	
	// 位置
	public static int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_picture_and_video);
		Log.i(TAG, "=====onCreate()");
		Intent it = getIntent();
		position = it.getExtras().getInt("position");
		initUI();
		setListener();
		fragmentManager = getSupportFragmentManager();
		// After a configuration change the fragment manager has put back the fragments it had.
		fragmentVideo = (FragmentLocalRecord) fragmentManager.findFragmentByTag("video");
		fragmentPicture = (FragmentLocalPicture) fragmentManager.findFragmentByTag("picture");
		// Always opens on the recordings tab, also after a recreation, because setTabSelection
		// hides the restored fragments before showing one.
		setTabSelection(0);
	}
	
	private void initUI() {
		mTxvPicture = (TextView) findViewById(R.id.local_picture_and_video_picture);
		mTxvVideo = (TextView) findViewById(R.id.local_picture_and_video_video);
	}
	
	private void setListener() {
		mTxvPicture.setOnClickListener(this);
		mTxvVideo.setOnClickListener(this);
	}
	
	/**
	 * Hiding every known fragment before showing one leaves only the chosen tab visible. Example:
	 * the first call with 0 adds the recordings fragment; a later call with 1 hides it and adds a
	 * picture fragment tagged "picture"; calling 0 again hides that and shows the existing
	 * recordings fragment instead of creating another.
	 */
	private void setTabSelection(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (fragmentVideo != null) {
			transaction.hide(fragmentVideo);
		}
		if (fragmentPicture != null) {
			transaction.hide(fragmentPicture);
		}
		switch (index) {
		// 录像选项卡
		case 0:
			mTxvPicture = (TextView) findViewById(R.id.local_picture_and_video_picture);
			// The selected label gets #2dbccf and the other label #5B5B5B.
			mTxvPicture.setTextColor(Color.parseColor("#5B5B5B"));
			mTxvVideo = (TextView) findViewById(R.id.local_picture_and_video_video);
			mTxvVideo.setTextColor(Color.parseColor("#2dbccf"));
			if (fragmentVideo == null) {
				fragmentVideo = new FragmentLocalRecord();
				// The tag must match the one onCreate looks up, or a restored fragment would be
				// added a second time.
				transaction.add(R.id.local_picture_and_video_fragment, fragmentVideo, "video");
			} else {
				transaction.show(fragmentVideo);
			}
			break;
		// 图片选项卡
		case 1:
			mTxvPicture = (TextView) findViewById(R.id.local_picture_and_video_picture);
			mTxvPicture.setTextColor(Color.parseColor("#2dbccf"));
			mTxvVideo = (TextView) findViewById(R.id.local_picture_and_video_video);
			mTxvVideo.setTextColor(Color.parseColor("#5B5B5B"));
			if (fragmentPicture == null) {
				fragmentPicture = new FragmentLocalPicture();
				transaction.add(R.id.local_picture_and_video_fragment, fragmentPicture, "picture");
			} else {
				transaction.show(fragmentPicture);
			}
			break;
		}
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		// The recordings label selects index 0 and the pictures label index 1; taps on any other
		// view are ignored.
		switch (v.getId()) {
		case R.id.local_picture_and_video_video:
			setTabSelection(0);
			break;
		case R.id.local_picture_and_video_picture:
			setTabSelection(1);
			break;
		default:
			break;
		}
	}
}
