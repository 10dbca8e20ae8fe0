/*
 * Settings screen for one device that reads its index from the "position" extra and either closes
 * on back or opens SensorSetting with the same index.
 */
package com.tellazo.peizhi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.example.tellazo.R;

public class SecuritySetting extends Activity implements View.OnClickListener
{
	private String TAG = "SecuritySetting";
	private View vBack;
	private View vSensor;
	private int position;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_setting);
		Log.i(TAG, "=====onCreate()");
		Intent intent = getIntent();
		position = intent.getExtras().getInt("position");//在设备列表中序号
		initUI();
		setListener();
	}

	private void initUI() 
	{
		vBack = findViewById(R.id.security_setting_back);
		vSensor = findViewById(R.id.security_setting_sensor);
	}
	
	private void setListener() 
	{
		vBack.setOnClickListener(this);
		vSensor.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.security_setting_back:
			finish();
			break;
			
		case R.id.security_setting_sensor:
			Intent intent=new Intent();
			// SensorSetting reads the same "position" key, so the device index reaches it
			// unchanged.
			intent.putExtra("position", position);
			intent.setClass(SecuritySetting.this, SensorSetting.class);
			startActivity(intent);
			break;
		}
	}
}
