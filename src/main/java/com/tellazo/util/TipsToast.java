/*
 * makeText_2 is the only path that gives the toast its view_tips view, centered on screen. setIcon
 * and setText look up views inside that view, so they work only on a toast made by makeText_2.
 */
package com.tellazo.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;

/**
 * A Toast on the view_tips layout. The platform's setText throws on a custom view, so setText
 * writes to tips_msg here.
 */
public class TipsToast extends Toast {

	public TipsToast(Context context) {
		super(context);
	}

	public static TipsToast makeText_2(Context context, String text, int duration) {
		TipsToast toast = new TipsToast(context);
		// Inflated without a parent because a toast's view is shown in its own window.
		View view = LayoutInflater.from(context).inflate(R.layout.view_tips, null);
		((TextView) view.findViewById(R.id.tips_msg)).setText(text);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		return toast;
	}

	public void setIcon(int iconResId) {
		((ImageView) getView().findViewById(R.id.tips_icon)).setImageResource(iconResId);
	}

	@Override
	public void setText(CharSequence s) {
		((TextView) getView().findViewById(R.id.tips_msg)).setText(s);
	}
}
