/*
 * Dialog with save, cancel and delete text buttons, all wired to one click listener given by the
 * creator, which tells the buttons apart by view id.
 */
package com.tellazo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.tellazo.R;

public class DialogDefaultSettings extends Dialog{

	private String TAG = "DialogDefaultSettings";
	private Context context;
	private View.OnClickListener onClickListener; 
	
	private TextView mTxvSave;
	private TextView mTxvCancel;
	private TextView mTxvDelete;
	
	/**
	 * This constructor leaves the listener null, so the buttons get no click handler.
	 */
	public DialogDefaultSettings(Context context) {
		super(context);
	}
	public DialogDefaultSettings(Context context, int theme,View.OnClickListener onClickListener)
	{
		super(context, theme);
		this.context = context;
		this.onClickListener = onClickListener;
	}
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views are looked up only here, after the layout is set, so the buttons exist once the
		// dialog is first created or shown.
		setContentView(R.layout.dialog_defaultsetting);
		 
		mTxvSave = (TextView) findViewById(R.id.playe_kanshouwei_save);
		mTxvCancel = (TextView) findViewById(R.id.playe_kanshouwei_cancel);
		mTxvDelete = (TextView) findViewById(R.id.playe_kanshouwei_delete);
		
		mTxvSave.setOnClickListener(onClickListener);
		mTxvCancel.setOnClickListener(onClickListener);
		mTxvDelete.setOnClickListener(onClickListener);
		
		
	
	}
}
