/*
 * Asks the user to name a new switch, then passes that name on to IntelligentSwitchStudy together
 * with the device position and switch type this screen was started with.
 */
package com.tellazo.peizhi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.tellazo.R;

public class IntelligentSwitch extends Activity implements View.OnClickListener{
	private String TAG = "IntelligentSwitch";
	
	private View vBack;
	private Button mBtnSure;
	private EditText mEdtName;
	private int position;
	private String strSwitchName;
	private String strSwitchType;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peizhi_intelligent_switch_add);
		Log.i(TAG, "=====onCreate()");
		
		// The caller must supply extras. Position and type are only carried forward and are not
		// used here.
		Intent intent = getIntent();
    	  Bundle bundle = intent.getExtras();
    	  position = bundle.getInt("position");
    	  strSwitchType = bundle.getString("type");
    	  
    	initUI();
    	setListener();
	}
	private void initUI(){
		vBack = this.findViewById(R.id.intelligent_switch_back);
		mBtnSure = (Button) this.findViewById(R.id.intelligent_switch_sure);
		mEdtName = (EditText) this.findViewById(R.id.intelligent_switch_edit);
		
	}
	private void setListener(){
		vBack.setOnClickListener(this);
		mBtnSure.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.intelligent_switch_back:
			finish();
			break;
		case R.id.intelligent_switch_sure:
			strSwitchName = mEdtName.getText().toString();
			// An empty name shows a toast and keeps this screen open. After starting the study
			// screen this one is not finished, so it stays on the back stack.
			if (strSwitchName != null && !strSwitchName.equals("")) {
				Intent intent = new Intent();
				intent.putExtra("position", position);
				intent.putExtra("name", strSwitchName);
				intent.putExtra("type", strSwitchType);
				intent.setClass(IntelligentSwitch.this, IntelligentSwitchStudy.class);
				startActivity(intent);
			} else {
				Toast.makeText(IntelligentSwitch.this, "请先给开关命名！", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

}
