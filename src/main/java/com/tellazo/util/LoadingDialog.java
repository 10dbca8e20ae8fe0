/*
 * Shows view_tips_loading in the dialog style with a fixed message. The message is written into
 * tips_loading_msg in onCreate, so it appears when the dialog is first shown.
 */
package com.tellazo.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.example.tellazo.R;

public class LoadingDialog extends Dialog {
	private String message;

	public LoadingDialog(Context context, String message) {
		super(context, R.style.dialog);
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_tips_loading);
		((TextView) findViewById(R.id.tips_loading_msg)).setText(message);
	}
}
