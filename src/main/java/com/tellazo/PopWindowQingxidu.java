/*
 * Builds a small popup with three text options, colours the one named by the saver argument, and
 * sends every option's click to one listener supplied by the caller. showPopupWindow opens it
 * below an anchor view or closes it if it is open.
 */
package com.tellazo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.tellazo.R;

public class PopWindowQingxidu extends PopupWindow {
private View conentView;
private TextView mTxvSmooth, mTxvSD, mTxvHD;

/**
 * saver must not be null: "smooth" highlights the first option, "sd" the second, and any other
 * value the third.
 */
public PopWindowQingxidu(final Activity context
		, View.OnClickListener itemsOnClick, String saver) {
	
	LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	conentView = inflater.inflate(R.layout.qingxidu_popwindow, null);
	setContentView(conentView);
	// 121 by 70 dp converted to pixels; at density 2.0 that is 242 by 140.
	int h = dip2px(context, 121);
	int w = dip2px(context, 70);
	setHeight(h);
	setWidth(w);
	setFocusable(true);
	setOutsideTouchable(true);
	update();
	ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
	setBackgroundDrawable(dw);
	
	mTxvSmooth = (TextView) conentView.findViewById(R.id.linear0);
	mTxvSD = (TextView) conentView.findViewById(R.id.linear1);
	mTxvHD = (TextView) conentView.findViewById(R.id.linear2);
	
	if (saver.equals("smooth")) {
		mTxvSmooth.setTextColor(Color.parseColor("#00b2ee"));
		mTxvSD.setTextColor(Color.parseColor("#ffffff"));
		mTxvHD.setTextColor(Color.parseColor("#ffffff"));
	} else if (saver.equals("sd")) {
		mTxvSmooth.setTextColor(Color.parseColor("#ffffff"));
		mTxvSD.setTextColor(Color.parseColor("#00b2ee"));
		mTxvHD.setTextColor(Color.parseColor("#ffffff"));
	} else {
		mTxvSmooth.setTextColor(Color.parseColor("#ffffff"));
		mTxvSD.setTextColor(Color.parseColor("#ffffff"));
		mTxvHD.setTextColor(Color.parseColor("#00b2ee"));
	}
	
	// One listener serves all three options, so it has to tell them apart by the clicked view.
	mTxvSmooth.setOnClickListener(itemsOnClick);
	mTxvSD.setOnClickListener(itemsOnClick);
	mTxvHD.setOnClickListener(itemsOnClick);
	
}

public void showPopupWindow(View parent) {
	if (!this.isShowing()) {
		// Offsets right by half the anchor's layout width; MATCH_PARENT (-1) or WRAP_CONTENT (-2)
		// give 0 or -1 after integer division.
		this.showAsDropDown(parent, parent.getLayoutParams().width / 2, 1);
	} else {
		this.dismiss();
	}
}

public static int dip2px(Context context, float dpValue) {
final float scale = context.getResources().getDisplayMetrics().density;
// Adding 0.5 before the cast rounds to the nearest pixel: 70 dp at density 2.75 is 192.5, which
// becomes 193.
return (int) (dpValue * scale + 0.5f);
}
}
