/*
 * Hosts three tabs for the device at the passed list position, each a fragment in one container:
 * FragmentAlarmPicture, FragmentAlarmRecord and FragmentTFRecord. A tab's fragment is added on
 * first selection under a fixed tag. After that it is only hidden and shown, so each fragment
 * keeps its state while another is in front. onCreate reads the position, picks up restored
 * fragments, wires the tab labels and opens the first tab.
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
import com.tellazo.Data;

public class ReplayRecord extends FragmentActivity implements View.OnClickListener{
	private static final String TAG = "ReplayRecord";
	private TextView mTxvTitle;
	private View vBack;
	
	private TextView mTxvAlarmSnap;
	private TextView mTxvAlarmRecord;
	private TextView mTxvTFRecord;
	
	private View vLine2;
	private View vLine1;
	private View vLine3;

    private FragmentManager fm;
    private FragmentAlarmRecord alarmFragment;
    private FragmentTFRecord tfFragment;
    private FragmentAlarmPicture pictureFragment;
    /**
     * Public and static, so it can be read without an instance; every onCreate overwrites it with
     * the latest launch's position.
     */
    public static int position;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peizhi_replayrecord_main);
		Log.i(TAG, "=====onCreate()");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		position = bundle.getInt("position");
		
		fm = getSupportFragmentManager();
		// When the activity is recreated the manager has restored the tabs already added; they are
		// taken up again by tag, so they are hidden and shown instead of being added twice.
		pictureFragment = (FragmentAlarmPicture) fm.findFragmentByTag("picture");
		alarmFragment = (FragmentAlarmRecord) fm.findFragmentByTag("alarm");
		tfFragment = (FragmentTFRecord) fm.findFragmentByTag("tf");
		initUI();
		setListener();
		// Tab 0 is selected on every creation, including after a recreation when another tab was
		// in front.
		setTabSelection(0);
	}
    
    private void initUI() {
		mTxvTitle = (TextView) findViewById(R.id.replayrecord_title);
		// The title is the name of the device at position in Data.deviceList.
		mTxvTitle.setText(Data.deviceList.get(position).getNAME());
		vBack = findViewById(R.id.replayrecord_back);
		
		mTxvAlarmSnap = (TextView) findViewById(R.id.alarmPicture);
		mTxvAlarmRecord = (TextView) findViewById(R.id.alarmRecord);
		mTxvTFRecord = (TextView) findViewById(R.id.tfRecord);
		
		vLine1 = findViewById(R.id.allLine);
	    vLine2 = findViewById(R.id.alarmLine);
		vLine3 = findViewById(R.id.localLine);
	}
    
    private void setListener() {
    	mTxvAlarmSnap.setOnClickListener(this);
    	mTxvAlarmRecord.setOnClickListener(this);
    	mTxvTFRecord.setOnClickListener(this);
		vBack.setOnClickListener(this);
	}
    
    /**
     * Every existing fragment is hidden first and then the chosen one is shown or added, so
     * exactly one is visible after the commit. Example: setTabSelection(1) hides the picture
     * fragment, colours the second label #2dbccf, shows alarmLine and adds FragmentAlarmRecord if
     * it is not there yet. An index outside 0 to 2 commits with all fragments hidden.
     */
    private void setTabSelection(int index) {
		FragmentTransaction transaction = fm.beginTransaction();
		if (tfFragment != null) {
			transaction.hide(tfFragment);
		}
		if (alarmFragment != null) {
			transaction.hide(alarmFragment);
		}
		if (pictureFragment != null) {
			transaction.hide(pictureFragment);
		}
		switch (index) {
		case 0:
			mTxvAlarmSnap.setTextColor(Color.parseColor("#2dbccf"));
			mTxvAlarmRecord.setTextColor(Color.parseColor("#5B5B5B"));
			mTxvTFRecord.setTextColor(Color.parseColor("#5B5B5B"));
			vLine1.setVisibility(View.VISIBLE);
			vLine2.setVisibility(View.GONE);
			vLine3.setVisibility(View.GONE);
			if (pictureFragment == null) {			
				pictureFragment = new FragmentAlarmPicture();
				// The tag must match the one looked up in onCreate, or a recreated activity would
				// add a second copy of this tab.
				transaction.add(R.id.peizhi_replayrecord_mainfrag, pictureFragment, "picture");
			} else {
				transaction.show(pictureFragment);
			}
			break;
		case 1:
			mTxvAlarmSnap.setTextColor(Color.parseColor("#5B5B5B"));
			mTxvAlarmRecord.setTextColor(Color.parseColor("#2dbccf"));
			mTxvTFRecord.setTextColor(Color.parseColor("#5B5B5B"));
			vLine2.setVisibility(View.VISIBLE);
			vLine1.setVisibility(View.GONE);
			vLine3.setVisibility(View.GONE);
			if (alarmFragment == null) {
				alarmFragment = new FragmentAlarmRecord();
				transaction.add(R.id.peizhi_replayrecord_mainfrag, alarmFragment, "alarm");
			} else {
				transaction.show(alarmFragment);
			}
			break;
		case 2:
			mTxvAlarmSnap.setTextColor(Color.parseColor("#5B5B5B"));
			mTxvAlarmRecord.setTextColor(Color.parseColor("#5B5B5B"));
			mTxvTFRecord.setTextColor(Color.parseColor("#2dbccf"));	
			vLine1.setVisibility(View.GONE);
			vLine2.setVisibility(View.GONE);
			vLine3.setVisibility(View.VISIBLE);
			if (tfFragment == null) {
				tfFragment = new FragmentTFRecord();
				transaction.add(R.id.peizhi_replayrecord_mainfrag, tfFragment, "tf");
			} else {
				transaction.show(tfFragment);
			}
			break;
		default:
			break;
		}
		// commit() schedules the hide, show and add steps on the main thread rather than running
		// them at once.
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		// The back view finishes the screen; the three labels map to tabs 0, 1 and 2 in display
		// order.
		switch (v.getId()) {
		case R.id.replayrecord_back:
			finish();
			break;
		case R.id.alarmPicture:
			setTabSelection(0);
			break;
		case R.id.alarmRecord:
			setTabSelection(1);
			break;
		case R.id.tfRecord:
			setTabSelection(2);
			break;
		default:
			break;
		}

	}

}
