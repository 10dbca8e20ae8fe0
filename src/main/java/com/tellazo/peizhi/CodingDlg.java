/*
 * A dialog that sends a coding command carrying one chosen category letter to the device at
 * position in Data.deviceList. Checking a radio button stores the letter in caterage. Confirming
 * with no letter chosen shows a warning; otherwise it shows a loading dialog and runs CodeFunction
 * on a background thread, which posts the reply's outcome to the handler. The handler plays a
 * success or failure sound and shows a tip; on success it also notifies the PriorityListener and
 * closes this dialog.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;

public class CodingDlg extends Dialog implements View.OnClickListener{
	private static final String TAG = "CodingDlg";
	private Context context;
	
	private int position=0;
	private LoadingDialog dialog;
	private String choose_code_way,is_coding,code_suc,code_fail;
	private View vCancel;
	private View vSure;
	private RadioGroup mGroup;
	private RadioButton mMeng,mYan,mQi,mBao;
	private String caterage = "";
	/**
	 * Static, so a single toast is shared by all dialogs; it is built from the context of the
	 * first dialog that shows a tip.
	 */
	private static TipsToast  tipsToast;
	
	private static final int MSG_CODE_SUCCESS = 1;
	private static final int MSG_CODE_FAIL    = 2;
	private static final int MSG_CHOOSE_CODE  = 5;
	
	/**
	 * Called with "success" only after a successful command, before this dialog closes; nothing is
	 * called on failure.
	 */
	private PriorityListener listener;
	
	
	public CodingDlg(Context context, int position,int theme,PriorityListener listener) {
		super(context, theme);
		this.context = context;
		this.position= position;
		this.listener=listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_dialog);
		findView();
		setListenner();
	}
	
	private void findView(){
		choose_code_way = getContext().getString(R.string.choose_code_way);
		is_coding       = getContext().getString(R.string.is_coding);
		code_suc        = getContext().getString(R.string.code_suc); 
	    code_fail       = getContext().getString(R.string.code_fail);
		vSure              = findViewById(R.id.btn_sure);
		vCancel             = findViewById(R.id.btn_clear);	
		mGroup = (RadioGroup) findViewById(R.id.radio_group);
		mMeng  = (RadioButton)findViewById(R.id.meng_ci);
	    mYan   = (RadioButton)findViewById(R.id.yan_gan);
		mQi    = (RadioButton)findViewById(R.id.qi_gan);
		mBao   = (RadioButton)findViewById(R.id.bao_jing);
	}
	
	private void setListenner(){
		mGroup.setOnCheckedChangeListener(listen);
		vSure.setOnClickListener(this);
		vCancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear:
			// Clearing the group fires onCheckedChanged with no checked id, which falls to the
			// default case, so caterage keeps its last letter.
			mGroup.check(-1);//清除所有radiobutton的选中状态
			this.dismiss();
			break;
		case R.id.btn_sure:
			if((caterage==null)||(caterage.equals(""))){
				handler.sendMessage(handler.obtainMessage(MSG_CHOOSE_CODE));
			}else{
				// vSure stays unclickable until the handler reports success or failure.
				vSure.setClickable(false);
				dialog = new LoadingDialog(context, is_coding);
				dialog.show();
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						dialog.dismiss();
						return true;
					}
				});
				code();}
			break;
		default:
			break;
		}
		
	}

	private RadioGroup.OnCheckedChangeListener listen =new RadioGroup.OnCheckedChangeListener(){
		
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps the checked button to the letter sent in the command: meng_ci gives D, yan_gan
			// gives B, qi_gan gives C and bao_jing gives A.
			switch(group.getCheckedRadioButtonId()){  
	          case R.id.meng_ci:  
	              caterage = "D";  
	              break;  
	          case R.id.yan_gan:  
	              caterage = "B";  
	              break;  
	          case R.id.qi_gan:  
	              caterage = "C";  
	              break;  
	          case R.id.bao_jing: 
	              caterage = "A";     
	              break;  
	         default:break;
		}
	}
	};

	private void code(){	
		new Thread(runnable).start();
	}
	
	
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			
			CodeFunction();
		}

	};
	
	private void CodeFunction(){
		String str = null;
		final StringBuffer strtemp = new StringBuffer();//这个是最原始的传给JNI的字符串
		// The fixed 0005 equals the length of the body, "1028" plus the one letter, in the same
		// $-length-body layout used for the password command; choosing yan_gan gives "$00051028B".
		strtemp.append("$00051028").append(caterage);///$和长度
		str = strtemp.toString();
		Log.i(TAG, "strCode="+str);
		String reply = JNI.cmdFromP2PCode(Data.deviceList.get(position).getSession(), 1, str, str.length());	
		Log.i(TAG, "reply="+reply);
		// Success only requires "0001" to appear anywhere in the reply, not necessarily at the
		// end; a null reply counts as failure.
		if((reply!=null)&&(reply.contains("0001"))){

			handler.sendMessage(handler.obtainMessage(MSG_CODE_SUCCESS));
		}else{

			handler.sendMessage(handler.obtainMessage(MSG_CODE_FAIL));
		}

	}

	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CODE_SUCCESS: {
				dialog.dismiss();
				showTips(R.drawable.tips_smile, code_suc);
				vSure.setClickable(true);
				
				listener.refreshPriorityUI("success");
				CodingDlg.this.dismiss();
				// 播放对码成功的声音
				MediaPlayer mp = MediaPlayer.create(context, com.example.tellazo.R.raw.match_ok);
				mp.setLooping(false);
				mp.start();
				break;
			}
			case MSG_CODE_FAIL: {
				dialog.dismiss();
				showTips(R.drawable.tips_error,code_fail);	
				vSure.setClickable(true);
				MediaPlayer mp2 = MediaPlayer.create(context, com.example.tellazo.R.raw.match_failed);
				mp2.setLooping(false);
				mp2.start();
				break;
			}
			// Posted from onClick instead of being shown directly, so the warning goes through the
			// same handler as the command results.
			case MSG_CHOOSE_CODE: {
				showTips(R.drawable.tips_warning, choose_code_way);
				vSure.setClickable(true);
				break;
			}
			default:
				break;
			}
		}
	};
	
	 private void showTips(int iconId, String prompt){
	    	if(tipsToast != null){
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					tipsToast.cancel();
				}
			}else{
				tipsToast = TipsToast.makeText_2(context, prompt, Toast.LENGTH_SHORT);
			}
			tipsToast.show();
			tipsToast.setIcon(iconId);
			tipsToast.setText(prompt);       
	    }

/**
 * Implemented by whoever opens this dialog; the only value this class ever passes is "success".
 */
public interface PriorityListener{
		public void refreshPriorityUI(String change);
	}
}
