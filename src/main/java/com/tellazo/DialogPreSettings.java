/*
 * Shows dialog_presetting with the given theme and sends both its save and cancel clicks to the
 * one listener passed to the constructor, which must tell them apart by the clicked view's id.
 */
package com.tellazo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.example.tellazo.R;

public class DialogPreSettings extends Dialog {

	private View.OnClickListener onClickListener;

	public DialogPreSettings(Context context, int theme, View.OnClickListener onClickListener) {
		super(context, theme);
		this.onClickListener = onClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_presetting);
		findViewById(R.id.playe_yuzhiwei_save).setOnClickListener(onClickListener);
		findViewById(R.id.playe_yuzhiwei_cancel).setOnClickListener(onClickListener);
	}
}
