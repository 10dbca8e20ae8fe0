/*
 * Lets the user type an address and saves it to the server as the address field of a set-user-info
 * request for Config.userid, sent over an XmlTcp connection. Tapping save shows a LoadingDialog
 * and starts the request. The XmlTcp callbacks turn each outcome into one of three message codes
 * and post them to the Handler. The Handler closes the spinner and shows a TipsToast; only on an
 * OK result does it also pass the saved text to PriorityListener and close this dialog. strAddress
 * is written on save and read again when the success message arrives.
 */
package com.tellazo.file;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Config;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;
import com.tellazo.util.XmlData;
import com.tellazo.util.XmlTcp;

/**
 * Dialog that edits the user's address, sends it to the server over XmlTcp and reports the result
 * through PriorityListener.
 */
public class DialogUserAddress extends Dialog implements android.view.View.OnClickListener
{
	/**
	 * Set only by the three-argument constructor; used for the LoadingDialog, plain toasts and the
	 * shared TipsToast.
	 */
	private Context context;
	private EditText mEdtContent;
	private TextView mTxvSave;
	private TextView mTxvCancel;
	private String strAddress;
	private LoadingDialog loadingDialog;
	private PriorityListener listener;
	private String TAG = "DialogUserAddress";
	/**
	 * Static, so one TipsToast serves every DialogUserAddress and keeps the context of whichever
	 * instance first showed a tip.
	 */
	private static TipsToast tipsToast;
	public DialogUserAddress(Context context)
	{
		super(context);
	}

	public DialogUserAddress(Context context, int theme,PriorityListener l)
	{
		super(context, theme);
		this.context = context;
		this.listener = l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(R.layout.dialog_user_address);
		mTxvSave = (TextView) findViewById(R.id.user_address_sure);
		mTxvCancel = (TextView) findViewById(R.id.user_address_cancel);
		mEdtContent = (EditText) findViewById(R.id.user_address_edit);
		mTxvSave.setOnClickListener(this);
		mTxvCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.user_address_cancel:
				dismiss();
				break;
			case R.id.user_address_sure:
				// Kept in a field because the Handler hands this same text to the listener once
				// the server confirms.
				strAddress = mEdtContent.getText().toString();
				if(strAddress != null && !strAddress.equals(""))
				{
					loadingDialog = new LoadingDialog(context, "正在保存");
					loadingDialog.show();
					// Any key event, Back included, closes the spinner, and returning false lets
					// the event carry on to default handling; nothing here stops the request, so
					// its reply is still handled later.
					loadingDialog.setOnKeyListener(new OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialog,int keyCode, KeyEvent event)
						{
							loadingDialog.dismiss();
							return false;
						}
					});
					saveAddress();
				}
				else
				{
					Toast.makeText(context, "请输入地址", Toast.LENGTH_SHORT).show();
				}
				break;

		}
	}
	private void saveAddress()
	{
		// Only the address slot is filled and the other three fields go as empty strings; the name
		// and phone dialogs fill the fourth and fifth slots instead.
		String strRequest = XmlData.getSetUserInfoStr(Config.userid,strAddress, "", "","");
		Log.i(TAG,"strRequest="+strRequest);
		XmlTcp xmlTcp = new XmlTcp(strRequest);
		// Returns at once as far as this class is concerned; every result comes back through
		// mOnReceiveListener.
		xmlTcp.connect("203.0.113.10",8888, mOnReceiveListener);
	}

	/**
	 * Used as Message.what so the Handler can tell the three outcomes apart.
	 */
	private static final int MSG_SET_OK 	= 1;
	private static final int MSG_SET_ERROR 	= 2;
	private static final int MSG_FAIL_CONNECT  = 3;

	/**
	 * These callbacks do no view work themselves and only post codes, so they work whatever thread
	 * XmlTcp calls them on.
	 */
	private XmlTcp.OnTcpListener mOnReceiveListener = new XmlTcp.OnTcpListener()
	{
		@Override
		public void onConnectSuccess(XmlTcp tcp)
		{
		}

		@Override
		public void onReceiveData(XmlTcp tcp, String data)
		{
			Log.i(TAG,"onReceive="+data);
			// A null or empty reply counts as a failed save, the same as a non-OK result.
			if(data != null && !data.equals(""))
			{
				XmlData xmlData = new XmlData(data);

				// Only a result exactly equal to "OK" (case-sensitive) counts as success.
				if(xmlData != null && xmlData.getResult() != null
						&& xmlData.getResult().equals("OK"))
				{
					handler.sendMessage(handler.obtainMessage(MSG_SET_OK));
				}
				else
				{
					handler.sendMessage(handler.obtainMessage(MSG_SET_ERROR));
				}
			}
			else
			{
				handler.sendMessage(handler.obtainMessage(MSG_SET_ERROR));
			}
			// The connection is closed once a single reply has been handled.
			tcp.disConnect();
		}

		@Override
		public void onConnectFail(XmlTcp tcp)
		{
			// A failed connect is reported as a failed save, not with the connection message.
			handler.sendMessage(handler.obtainMessage(MSG_SET_ERROR));
		}

		@Override
		public void onDisConnect(XmlTcp tcp)
		{
			handler.sendMessage(handler.obtainMessage(MSG_FAIL_CONNECT));
		}

	};

	public interface PriorityListener
	{
		public void refreshPriorityUI(String address);
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				// The spinner is closed first; the listener gets the saved text before this dialog
				// is dismissed.
				case MSG_SET_OK:
					loadingDialog.dismiss();
					showTips(R.drawable.tips_smile, "保存成功!");
					listener.refreshPriorityUI(strAddress);
					dismiss();
					break;
				case MSG_SET_ERROR:
					loadingDialog.dismiss();
					showTips(R.drawable.tips_error, "保存失败!");
					break;
				case MSG_FAIL_CONNECT:
					loadingDialog.dismiss();
					showTips(R.drawable.tips_error,"连接服务器失败!");
					break;
			}
		};
	};
	///显示Toast
	private void showTips(int iconResId, String str)
	{
		// Reuses the single static toast: below API 14 the one already showing is cancelled first,
		// and the icon and text are then replaced for this call.
		if (tipsToast != null)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				tipsToast.cancel();
		}
		else
		{
			tipsToast = TipsToast.makeText_2(context, str, Toast.LENGTH_SHORT);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(str);
	}

}
