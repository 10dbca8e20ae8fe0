/*
 * Builds a fixed-size popup menu from a layout, hooks four of its rows to one click listener
 * supplied by the caller, and toggles it above an anchor view. The constructor converts the dip
 * sizes to pixels once through dip2px and keeps the one-dip gap in line. showPopupWindow later
 * reads that gap and the window height to place the menu so that its bottom edge sits just above
 * the anchor.
 */
package com.tellazo.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.example.tellazo.R;

public class PopWindowLogOff extends PopupWindow {

	private View conentView;
	private View vLogout;
	private View vUpdate;
	private View vAlterPassword;
	private View vAccountManager;
	/**
	 * Pixel size of a one-dip gap, kept between the anchor and the popup's bottom edge.
	 */
	private int line;

	public PopWindowLogOff(final Activity context,
			View.OnClickListener itemsOnClick) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.logoff_popwindow, null);
		// With density 1.5 the window is 195 by 243 px, and line is 2 px.
		int w = dip2px(context, 130);
		int h = dip2px(context, 162);
		line = dip2px(context, 1);
		// 设置弹出窗体的View
		this.setContentView(conentView);
		// 设置弹出窗体的宽
		this.setWidth(w);
		// 设置弹出窗体的高
		this.setHeight(h);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		
		// 刷新状态
		this.update();
		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		vLogout = conentView.findViewById(R.id.linear0);
		vUpdate = conentView.findViewById(R.id.linear1);
		vAlterPassword = conentView.findViewById(R.id.linear3);
		vAccountManager = conentView.findViewById(R.id.linear4);

		// 设置按钮监听
		vLogout.setOnClickListener(itemsOnClick);
		vUpdate.setOnClickListener(itemsOnClick);
		vAlterPassword.setOnClickListener(itemsOnClick);
		vAccountManager.setOnClickListener(itemsOnClick);
	}

	/**
	 * 显示popupWindow，已显示时则关闭
	 * 
	 * @param parent
	 */
	public void showPopupWindow(View parent) {
		// A second call while the popup is visible closes it instead of showing it again.
		if (!this.isShowing()) {

			int[] location = new int[2];
			parent.getLocationOnScreen(location);  
			showAtLocation(parent, Gravity.LEFT | Gravity.TOP, location[0],
					location[1] - this.getHeight() - line);
		} else {
			this.dismiss();
		}
	}

	/**
	 * dip转为PX
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 1 dip at density 1.5
		// gives 2.
		return (int) (dipValue * scale + 0.5f);
	}

}
