/*
 * Runs a phone-number sign-up screen as a support Fragment: the user enters a name, phone, SMS
 * code and the password twice, asks the server to send a code, then submits the registration. Each
 * button click validates the form fields and, if they pass, shows a LoadingDialog and opens an
 * XmlTcp connection carrying a text request and a listener. The listeners do no UI work
 * themselves; they turn server replies into MSG_* codes posted to a Handler, which dismisses the
 * matching dialog and shows a TipsToast. The str* fields carry validated input from the check step
 * to the request builder, so validation has to run first.
 */
package com.tellazo;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.TipsToast;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

public class RegisterByPhone extends Fragment implements View.OnClickListener {
	private String TAG = "Frag_Register_Phone";
	
	private View vBack;
	
	private Button btn_sure , btn_getCode;
	
	private EditText edt_username,
		 edt_phone, edt_code, 
		 edt_password, edt_repassword;
	
	/**
	 * Message codes passed from the TCP listeners to handler; codes 1 to 3 end a get-code request
	 * and dismiss dialog, codes 4 to 8 end a registration and dismiss registerDialog.
	 */
	private static final int MSG_GET_CODE_OK = 1; 
	private static final int MSG_GET_CODE_ERROR = 2;
	private static final int MSG_REPEAT_PHONE = 3;
	private static final int MSG_SET_OK = 4;
	private static final int MSG_SET_ERROR = 5;
	private static final int MSG_REPEAT_PHONE2 = 6;
	private static final int MSG_REPEAT_NAME = 7;
	private static final int MSG_CHECK_FORMAT = 8;
	
	/**
	 * dialog belongs to the get-code request and registerDialog to registration; each is created
	 * anew before its connection opens, so the handler always finds the one its message code
	 * names.
	 */
	private LoadingDialog dialog,registerDialog;
	
	/**
	 * Static, so every instance of this screen reuses one toast instead of stacking new ones.
	 */
	private static TipsToast tipsToast = null;
	
	/**
	 * Filled by getCode() or register() from the edit texts and read later by startToRegister(),
	 * which runs only right after register() has set them.
	 */
	private String strUser,strPhone,strCode,strPwd,strPwd2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG,"=====onCreateView()");
		View view = inflater.inflate(R.layout.user_register_phone,container, false);
		
		vBack = view.findViewById(R.id.register_phone_btn_back);
		btn_sure = (Button)view.findViewById(R.id.register_phone_btn_sure);
		btn_getCode = (Button)view.findViewById(R.id.register_phone_btn_getcode);
		
		edt_username = (EditText)view.findViewById(R.id.register_phone_edit_user);
		edt_phone = (EditText)view.findViewById(R.id.register_phone_edit_phone);
		edt_code = (EditText)view.findViewById(R.id.register_phone_edit_code);
		edt_password = (EditText)view.findViewById(R.id.register_phone_edit_pwd);
		edt_repassword = (EditText)view.findViewById(R.id.register_phone_edit_pwd2);
		
		// Listeners are attached only after every view lookup above, since setListener()
		// dereferences vBack and both buttons.
		initView();
		setListener();
		return view;
	}
	
	private void initView(){
		
	}
	
	private void setListener(){
		vBack.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
		btn_getCode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Back opens SignInActivity through a new Intent; the other two buttons start the
		// validation for their request.
		switch(v.getId()){
		case R.id.register_phone_btn_back:{
			Intent intent = new Intent();
			intent.setClass(getActivity(),SignInActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.register_phone_btn_getcode:
			getCode();	
			break ;
		case R.id.register_phone_btn_sure:
			register();
			break ;
		default:
			break ;
	}		
	}
	
	/**
	 * For example "13812345678" matches and "12812345678" fails; null or empty returns false
	 * before the regex runs.
	 */
	public static boolean isMobileNumber(String mobiles) {  //判断手机号码是否正确
		String telRegex = "[1][358]\\d{9}";// "[1]"代表第1位为数字1，"[358]"代表第二位可以为3、5、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。  
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}
	
	/**
	 * Scans from the last character back to the first and stops at the first non-digit, so "ab1"
	 * passes index 2 and fails at index 1. An empty string returns true because the loop never
	 * runs, and null throws; callers rule out empty input before calling.
	 */
	public static boolean isNumeric(String str) {//判断字符串是否为纯数字
	    for (int i = str.length(); --i >= 0;) {   
	      if (!Character.isDigit(str.charAt(i))) {   
	        return false;   
	      }   
	    }   
	    return true;   
	  }
	
	/**
	 * Checks run in a fixed order and stop at the first failure with a toast: name present, no
	 * '@', length 2 to 16, not all digits, then phone present and exactly 11 digits. For example
	 * "ab" with "12345678901" starts the request, while the name "1234" is rejected as all digits.
	 */
	private void getCode(){//获取验证码
		strUser = edt_username.getText().toString();
		strPhone = edt_phone.getText().toString();
		if (strUser == null || strUser.equals("")){
			Toast.makeText(getActivity(), "请填写用户名", Toast.LENGTH_SHORT).show();
			return ;
		}else{
			if (strUser.contains("@")){
				Toast.makeText(getActivity(), "用户名不能包含@", Toast.LENGTH_SHORT).show();
				return;
			}
			else if (strUser.length()<2 || strUser.length()>16){
				Toast.makeText(getActivity(), "用户名为2到16个字符(不能为纯数字)", Toast.LENGTH_SHORT).show();
				return;
			}
			else if (isNumeric(strUser)){
				Toast.makeText(getActivity(), "用户名不能为纯数字", Toast.LENGTH_SHORT).show();
				return;
			}
			else{
				if (strPhone == null || strPhone.equals("")){
					Toast.makeText(getActivity(), "请输入手机号码", Toast.LENGTH_SHORT).show();
					return ;
				}else{
					if (!(isNumeric(strPhone) && strPhone.length()==11)){
			            Toast.makeText(getActivity(), "手机号码不合法", Toast.LENGTH_SHORT).show();
			            return;
				    }
					else{
						getCodeFunction();
					}
				}
			}
		}
	}
	
	/**
	 * The dialog is shown before the request starts, so a reply can never reach the handler ahead
	 * of it.
	 */
	private void getCodeFunction(){
		dialog = new LoadingDialog(getActivity(),"正在获取验证码");
		dialog.show();
		// Any key event, the back key included, dismisses the dialog; returning false leaves the
		// event unconsumed. The connection opened below keeps running, so its reply still reaches
		// the handler.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() { 
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) { 
				dialog.dismiss();
				Log.i(TAG, ">>>>> xmlTcp.disConnect()");
				return false; 
			} 
		}); 
		startToGetCode();
	}
	
	/**
	 * Exactly "success" means the code was sent and "unsuccess" means the phone is already bound;
	 * any other text, a null or empty reply, a failed connect or a reported disconnect becomes
	 * MSG_GET_CODE_ERROR.
	 */
	XmlTcp.OnTcpListener mGetCodeListener = new XmlTcp.OnTcpListener() {

		@Override
		public void onConnectSuccess(XmlTcp tcp) {
			
		}

		@Override
		public void onReceiveData(XmlTcp tcp, String result) {
			Log.i(TAG, "onReceive="+result);
			if (result!=null && !result.equals("")){
				if (result.equals("success")){
					handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_OK));
				}
				else if (result.equals("unsuccess")){
					handler.sendMessage(handler.obtainMessage(MSG_REPEAT_PHONE));
				}
				else{
					handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_ERROR));
				}
			}
			else{
				handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_ERROR));
			}
			// The connection is closed after one reply, since each request is a single exchange.
			tcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp tcp) {
			tcp.disConnect();
			handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_ERROR));
		}

		@Override
		public void onDisConnect(XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_ERROR));
		}
		
	};
	
	/**
	 * Reads the phone again from its field and sends "CheckPhone#" plus the number, e.g.
	 * "CheckPhone#13812345678".
	 */
	private void startToGetCode(){
		strPhone = edt_phone.getText().toString();
		String reqGetCode = "CheckPhone#".concat(strPhone);
		Log.i(TAG,"reqGetCode="+reqGetCode);

		XmlTcp xmlTcp = new XmlTcp(reqGetCode);
		xmlTcp.connect("203.0.113.10", 8888, mGetCodeListener);
	}
	
	/**
	 * Checks the name the same way as getCode(), then needs a 6-character code and two non-empty,
	 * equal passwords. For example code "12345" gets the invalid-code toast, and passwords "abc"
	 * and "abd" get the mismatch toast.
	 */
	private void register(){
		strUser = edt_username.getText().toString();
		strPhone = edt_phone.getText().toString();
		strCode = edt_code.getText().toString();
		strPwd = edt_password.getText().toString();
		strPwd2 = edt_repassword.getText().toString();
		if (strUser == null || strUser.equals("")){
			Toast.makeText(getActivity(), "请填写用户名", Toast.LENGTH_SHORT).show();
			return ;
		}else{
			if (strUser.contains("@")){
				Toast.makeText(getActivity(), "用户名不能包含@", Toast.LENGTH_SHORT).show();
				return;
			}
			else if (strUser.length()<2 || strUser.length()>16){
				Toast.makeText(getActivity(), "用户名为2到16个字符(不能为纯数字)", Toast.LENGTH_SHORT).show();
				return;
			}
			else if (isNumeric(strUser)){
				Toast.makeText(getActivity(), "用户名不能为纯数字", Toast.LENGTH_SHORT).show();
				return;
			}
			else{
				if (strCode == null || strCode.equals("")){
					Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT).show();
					return ;
				}
				else if (strCode.length()!=6){
					Toast.makeText(getActivity(), "非法的验证码", Toast.LENGTH_SHORT).show();
					return;
				}
				else{
					if (strPwd == null || strPwd.equals("") || strPwd2 == null || strPwd2.equals("")){
						Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
						return ;
					}
					else if (!strPwd.equals(strPwd2)){
						Toast.makeText(getActivity(), "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
						return;
					}
					else{
						registerFunction();
					}
				}
			}
		}
	}
	
	private void registerFunction(){
		registerDialog = new LoadingDialog(getActivity(),"正在注册中");
		registerDialog.show();
		registerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() { 
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) { 
				dialog.dismiss();
				Log.i(TAG, ">>>>> xmlTcp.disConnect()");
				return false; 
			} 
		}); 
		startToRegister();
	}
	
	/**
	 * Parses the reply with XmlData and needs both a result and a user; if either is missing the
	 * outcome is MSG_SET_ERROR. Data.user is replaced before the result is compared, so it changes
	 * even when registration is refused.
	 */
	XmlTcp.OnTcpListener mRegisterListener = new XmlTcp.OnTcpListener() {

		@Override
		public void onConnectSuccess(XmlTcp tcp) {
			
		}

		@Override
		public void onReceiveData(XmlTcp tcp, String result) {
			Log.i(TAG, "onReceive");
			if (result!=null && !result.equals("")){
				XmlData xmlData = new XmlData(result);
				if (xmlData==null || xmlData.getResult()==null || xmlData.getUser()==null){
					handler.sendMessage(handler.obtainMessage(MSG_SET_ERROR));
				}
				else{
					Data.user = xmlData.getUser();
					
					// Only "OK" stores name, password and id; the refusal codes NO_1, NO_2 and
					// NO_4 store just the id and map to MSG_CHECK_FORMAT, MSG_REPEAT_NAME and
					// MSG_REPEAT_PHONE2, while any other result is a plain failure.
					if (xmlData.getResult().equals("OK")){
						StoreUtil.saveString(getActivity(), "key_user_name", Data.user.getNAME());
						StoreUtil.saveString(getActivity(), "key_user_psw", Data.user.getPASSWD());
						StoreUtil.saveString(getActivity(), "key_user_id", Data.user.getID());
						handler.sendMessage(handler.obtainMessage(MSG_SET_OK));
					}
					else if (xmlData.getResult().equals("NO_1")){
						StoreUtil.saveString(getActivity(), "key_user_id", Data.user.getID());
						handler.sendMessage(handler.obtainMessage(MSG_CHECK_FORMAT));
					}
					else if (xmlData.getResult().equals("NO_2")){
						StoreUtil.saveString(getActivity(), "key_user_id", Data.user.getID());
						handler.sendMessage(handler.obtainMessage(MSG_REPEAT_NAME));
					}
					else if (xmlData.getResult().equals("NO_4")){
						StoreUtil.saveString(getActivity(), "key_user_id", Data.user.getID());
						handler.sendMessage(handler.obtainMessage(MSG_REPEAT_PHONE2));
					}
					else{
						handler.sendMessage(handler.obtainMessage(MSG_SET_ERROR));
					}
				}
			}
			else{
				handler.sendMessage(handler.obtainMessage(MSG_SET_ERROR));
			}
			tcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp tcp) {
			tcp.disConnect();
			handler.sendMessage(handler.obtainMessage(MSG_SET_ERROR));
		}

		@Override
		public void onDisConnect(XmlTcp tcp) {
			handler.sendMessage(handler.obtainMessage(MSG_SET_ERROR));
		}	
	};
	
	/**
	 * Builds a User holding only name and password and lets XmlData.getAddUserStr combine it with
	 * an empty second argument, the phone and the code from the last validation.
	 */
	void startToRegister(){
		User user = new User();
		user.setNAME(strUser);
		user.setPASSWD(strPwd);
		String reqRegister = XmlData.getAddUserStr(user, "", strPhone, strCode);
		// the request carries the password, so only the user name is logged
		Log.i(TAG,"reqRegister for user="+strUser);

		XmlTcp xmlTcp = new XmlTcp(reqRegister);
		xmlTcp.connect("203.0.113.10", 8888, mRegisterListener);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			
			case MSG_GET_CODE_OK:	
				dialog.dismiss();
				showTips(R.drawable.tips_smile, "服务器已将验证码发送到您的手机，请查看");
				break ;
			
			case MSG_GET_CODE_ERROR:
				dialog.dismiss();
				showTips(R.drawable.tips_error, "验证码获取失败！");
				break ;
				
			case MSG_REPEAT_PHONE:
				dialog.dismiss();
				showTips(R.drawable.tips_error, "该手机号码已被绑定，请用该手机号直接登录！");
				break ;
				
			// Success also opens SignInActivity right after the tip is shown.
			case MSG_SET_OK:	
				registerDialog.dismiss();
				showTips(R.drawable.tips_smile, "注册成功！");
				Intent intent = new Intent();
				intent.setClass(getActivity(),SignInActivity.class);
				startActivity(intent);
				break ;
				
			case MSG_SET_ERROR:
				registerDialog.dismiss();
				showTips(R.drawable.tips_error, "注册失败");
				break ;
				
			case MSG_REPEAT_PHONE2:
				registerDialog.dismiss();
				showTips(R.drawable.tips_error, "该手机号码已被绑定！");
				break ;
				
			case MSG_REPEAT_NAME:
				registerDialog.dismiss();
				showTips(R.drawable.tips_error, "用户名已存在！");
				break ;
				
			case MSG_CHECK_FORMAT:
				registerDialog.dismiss();
				showTips(R.drawable.tips_error, "格式错误！");
				break ;
			}
		}
	};
	
	/**
	 * Creates the shared toast once with the first text, then on every call shows that same
	 * instance and sets the icon and text on it after show(). Before Ice Cream Sandwich an
	 * existing toast is cancelled before being shown again.
	 */
	private void showTips(int resId, String text) {
		if (tipsToast != null) {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getActivity(), text, Toast.LENGTH_LONG);
		}
		tipsToast.show();
		tipsToast.setIcon(resId);
		tipsToast.setText(text);
	}
}
