/*
 * Collects a user name, email and password typed twice, checks them on the device, then sends an
 * add-user request over XmlTcp and reacts to the server's reply. The confirm button runs register,
 * which stops at the first failed rule with a toast. Only when every rule passes does
 * registerFunction show the loading dialog and startToRegister open the connection. The listener
 * callbacks never touch views; they post message codes to handler, which dismisses the shared
 * dialog field and shows a toast or tip. On success the reply's user fields are stored and the
 * sign-in screen opens.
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

public class RegisterByEmail extends Fragment implements View.OnClickListener {

	private String TAG = "Register_Email";
	private View vBack;
	private EditText edt_user;
	private EditText edt_email;
	private EditText edt_pwd;
	private EditText edt_pwd2;
	private Button btn_sure;
	private String strUser;
	private String strEmail;
	private String strPwd;
	private String strPwd2;
	private LoadingDialog dialog;
	/**
	 * Codes that mRegisterListener posts to handler; each one selects a branch in handleMessage.
	 */
	private static final int MSG_CONNECT_OK = 1;
	private static final int MSG_CONNECT_ERROR = 2;
	private static final int MSG_CONNECT_DIS = 3;
	private static final int MSG_REPEAT_NAME = 4;
	private static final int MSG_REPEAT_EMAIL = 5;
	private static final int MSG_CHECK_FORMAT = 6;
	private static final int MSG_SET_OK = 7;
	private static final int MSG_SET_ERROR = 8;

	/**
	 * Static, so one tip instance is created once and then reused by every later call to showTips,
	 * across instances of this fragment.
	 */
	private static TipsToast tipsToast; // 提示框

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "=====onCreateView()");
		View view = inflater.inflate(R.layout.user_register_email, container,
				false);
		vBack = view.findViewById(R.id.register_email_back);
		btn_sure = (Button) view.findViewById(R.id.register_email_btn);
		edt_user = (EditText) view.findViewById(R.id.register_email_user);
		edt_email = (EditText) view.findViewById(R.id.register_email_email_edit);
		edt_pwd = (EditText) view.findViewById(R.id.register_email_passwd_edit);
		edt_pwd2 = (EditText) view
				.findViewById(R.id.register_email_passwd2_edit);
		initView();
		setListener();
		return view;
	}

	private void initView() {
	}

	private void setListener() {
		vBack.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
	}

	/**
	 * Walks from the last character to the first and returns false at the first non-digit. It
	 * returns true when the index drops below zero, so "123" gives true and "ab12" stops at 'b'
	 * and gives false. An empty string gives true at once.
	 */
	public static boolean isNumeric(String str) {
		int i = str.length();
		do {
			if (--i < 0)
				return true;
		} while (Character.isDigit(str.charAt(i)));
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_email_back:
			Intent intents = new Intent();
			intents.setClass(getActivity(), SignInActivity.class);
			startActivity(intents);
			break;
		case R.id.register_email_btn:
			register();
			break;
		default:
			break;
		}
	}

	private void register() {
		strUser = edt_user.getText().toString();
		strEmail = edt_email.getText().toString();
		strPwd = edt_pwd.getText().toString();
		strPwd2 = edt_pwd2.getText().toString();

		// Rules run in this order and only the first failure is reported. The length range is 2 to
		// 16 inclusive, so "a" is rejected and "ab" passes. Because the digit test comes after the
		// length test, "12" gets the pure-digit message. The email is only checked for being
		// non-empty.
		if (null == strUser || strUser.equals("")) {
			Toast.makeText(getActivity(), "请填写用户名", Toast.LENGTH_SHORT).show();
			return;
		} else if (strUser.contains("@")) {
			Toast.makeText(getActivity(), "用户名不能包含@", Toast.LENGTH_SHORT).show();
			return;
		} else if (strUser.length() < 2 || strUser.length() > 16) {
			Toast.makeText(getActivity(), "用户名为2到16个字符(不能为纯数字)",
					Toast.LENGTH_SHORT).show();
			return;
		} else if (isNumeric(strUser)) {
			Toast.makeText(getActivity(), "用户名不能为纯数字", Toast.LENGTH_SHORT)
					.show();
			return;
		} else if (null == strEmail || strEmail.equals("")) {
			Toast.makeText(getActivity(), "为了您的账号安全，请绑定邮箱",
					Toast.LENGTH_SHORT).show();
			return;
		} else if (null == strPwd || strPwd.equals("")) {
			Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		} else if (null == strPwd2 || strPwd2.equals("")) {
			Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		} else if (!strPwd.equals(strPwd2)) {
			Toast.makeText(getActivity(), "两次输入的密码不一致", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		registerFunction();
	}

	/**
	 * A new dialog is made for each attempt and kept in the field that handler later dismisses, so
	 * it must exist before any message arrives.
	 */
	private void registerFunction() {
		// start loading dialog
		dialog = new LoadingDialog(getActivity(), "正在注册");
		dialog.show();
		// Any key event, Back included, only dismisses the dialog and logs. Returning false leaves
		// the event unconsumed.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent event) {
				dialogInterface.dismiss();
				Log.i(TAG, ">>>>> xmlTcp.disConnect()");
				return false;
			}
		});
		startToRegister();
	}

	/**
	 * The request carries the name, the password, the email and two empty strings. Each attempt
	 * gets its own XmlTcp, which connects to the fixed host on port 8888 and reports back through
	 * mRegisterListener.
	 */
	void startToRegister() {
		User user = new User();
		user.setNAME(strUser);
		user.setPASSWD(strPwd);
		String sendDate = XmlData.getAddUserStr(user, strEmail, "", "");
		XmlTcp xmlTcp = new XmlTcp(sendDate);
		xmlTcp.connect("203.0.113.10", 8888, mRegisterListener);
	}

	// 接收信息
	XmlTcp.OnTcpListener mRegisterListener = new XmlTcp.OnTcpListener() {
		@Override
		public void onReceiveData(XmlTcp xmlTcp, String receive) {
			// the reply carries the user's password, so only its size is logged
			Log.i(TAG, "onReceive, length="
					+ (receive == null ? 0 : receive.length()));
			if (null != receive && !receive.equals("")) {
				// A null or empty reply skips parsing and goes straight to the connection-error
				// message below.
				XmlData data = new XmlData(receive);
				// Get the data of User
				Log.i(TAG, "data.getResult()=" + data.getResult());
				if (data == null) {
					handler.sendMessage(handler.obtainMessage(MSG_CONNECT_ERROR)); // 连接失败！
				} else {
					// A reply without a user element is treated as a connection failure, not as a
					// rejection.
					if (data.getUser() == null) {
						// data error
						handler.sendMessage(handler
								.obtainMessage(MSG_CONNECT_ERROR)); // 连接失败！
					} else { // success
						// keep the user info
						Data.user = data.getUser();
						// OK stores the name, password and id, then reports success. NO_1, NO_2
						// and NO_3 store only the id and map to the format, duplicate-name and
						// duplicate-email tips. Any other code counts as a connection error.
						if (data.getResult().equals("OK")) {
							StoreUtil.saveString(getActivity(), "key_user_name",
									Data.user.getNAME());
							StoreUtil.saveString(getActivity(), "key_user_psw",
									Data.user.getPASSWD());
							StoreUtil.saveString(getActivity(), "key_user_id",
									Data.user.getID());
							handler.sendMessage(handler
									.obtainMessage(MSG_SET_OK));

						} else if (data.getResult().equals("NO_1")) {
							StoreUtil.saveString(getActivity(), "key_user_id",
									Data.user.getID());
							handler.sendMessage(handler
									.obtainMessage(MSG_CHECK_FORMAT)); // 格式错误

						} else if (data.getResult().equals("NO_2")) {
							StoreUtil.saveString(getActivity(), "key_user_id",
									Data.user.getID());
							handler.sendMessage(handler
									.obtainMessage(MSG_REPEAT_NAME)); // 用户名存在

						} else if (data.getResult().equals("NO_3")) {
							StoreUtil.saveString(getActivity(), "key_user_id",
									Data.user.getID());
							handler.sendMessage(handler
									.obtainMessage(MSG_REPEAT_EMAIL)); // 邮箱已绑定

						} else {
							handler.sendMessage(handler
									.obtainMessage(MSG_CONNECT_ERROR)); // 连接失败！
						}
					}
				}

			} else {
				handler.sendMessage(handler.obtainMessage(MSG_CONNECT_ERROR)); // 连接失败！
			}
			// Runs after every reply, whatever the outcome, so one connection serves exactly one
			// request.
			xmlTcp.disConnect();
		}

		@Override
		public void onConnectSuccess(XmlTcp xmlTcp) {
		}

		@Override
		public void onDisConnect(XmlTcp xmlTcp) {
			// Posts only a dismissal of the dialog, with no toast.
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_DIS)); // 连接断开
		}

		@Override
		public void onConnectFail(XmlTcp xmlTcp) {
			handler.sendMessage(handler.obtainMessage(MSG_CONNECT_ERROR)); // 连接失败！

		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_OK:
				break;
			case MSG_CONNECT_ERROR:
				dialog.dismiss();
				Toast.makeText(getActivity(), "连接失败！", Toast.LENGTH_SHORT).show();
				break;
			case MSG_CONNECT_DIS:
				dialog.dismiss();
				break;
			case MSG_REPEAT_NAME:
				dialog.dismiss();
				showTips(R.drawable.tips_error, "用户名已存在，请重新注册！");
				break;
			case MSG_REPEAT_EMAIL:
				dialog.dismiss();
				showTips(R.drawable.tips_error, "该邮箱已被绑定！");
				break;
			case MSG_CHECK_FORMAT:
				dialog.dismiss();
				showTips(R.drawable.tips_error, "格式错误，请重新注册！");
				break;
			// The tip is shown before the sign-in screen is started, so it appears as the screen
			// changes.
			case MSG_SET_OK: {
				dialog.dismiss();
				showTips(R.drawable.tips_smile, "注册成功！");
				Intent intent = new Intent();
				intent.setClass(getActivity(), SignInActivity.class);
				startActivity(intent);
				break;
			}
			case MSG_SET_ERROR:
				dialog.dismiss();
				showTips(R.drawable.tips_smile, "注册失败！");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The first call builds the toast with the given text. Later calls reuse it and cancel it
	 * first only below API 14. Icon and text are set after show, so the newest message replaces
	 * whatever the reused toast held.
	 */
	private void showTips(int iconResId, String tips) {
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(getActivity(), tips,
					Toast.LENGTH_LONG);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

}
