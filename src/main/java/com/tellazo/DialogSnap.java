/*
 * Screenshot dialog that shows the captured image and offers save or delete. Save only closes the
 * dialog and shows a toast, leaving the file in place; delete closes the dialog and removes the
 * file at strSnapPath.
 */
package com.tellazo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;

import java.io.File;

/**
 * 实时监控-截屏对话框
 *
 */
public class DialogSnap extends Dialog implements View.OnClickListener
{
	//Log打印标记
	private String TAG = "SnapDialog";
	
	private Context context;
	
	private TextView mTxvSave;
	private TextView mTxvDelete;
	/**
	 * Public so the creator can set the picture; it is assigned in onCreate, so it stays null
	 * until the dialog has been created or shown.
	 */
	public ImageView mImgSnap;
	private String strSnapPath;

	public DialogSnap(Context context)
	{
		super(context);
		this.context = context;
	}
	
	public DialogSnap(Context context, int theme)
	{
		super(context, theme);
		this.context = context;
	}
	
	public DialogSnap(Context context, int theme, String path)
	{
		super(context, theme);
		this.context = context;
		this.strSnapPath = path;
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snap_dialog);
		
		initUI();
	}
	
	/**
	 * 初始化UI
	 */
	private void initUI()
	{
		mTxvSave = (TextView) findViewById(R.id.player_txv_save);
		mTxvDelete = (TextView) findViewById(R.id.player_txv_delete);
		
		mImgSnap = (ImageView) findViewById(R.id.player_img_snap);
		mTxvSave.setOnClickListener(this);
		mTxvDelete.setOnClickListener(this);
	}
	
	/**
	 * 处理对话框按钮点击事件
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.player_txv_save:
			dismiss();
			Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
			break;
			
		case R.id.player_txv_delete:
			dismiss();
			// Deleting needs the path given to the three-argument constructor; the other
			// constructors leave strSnapPath null.
			File file = new File(strSnapPath);
			file.delete();
			break;

		default:
			break;
		}
	}

}
