/*
 * Shows a full-width popup with two switch choices and a cancel button. Both choices call the
 * listener the caller passes in, which tells them apart by view id. Cancel, or a tap above the
 * popup's content, dismisses it.
 */
package com.tellazo.peizhi;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.example.tellazo.R;

public class IntelligentSwitchSelect extends PopupWindow{

	private String TAG = "SelectSwitch";
	private Button mBtnSwitch1;
	private Button mBtnSwitch2;
	private Button mBtnCancel;
	private View mMenuView;

	public IntelligentSwitchSelect(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.dlg_add_switch, null);
		
		mBtnSwitch1 = (Button) mMenuView.findViewById(R.id.switch_btn1);
		mBtnSwitch2 = (Button) mMenuView.findViewById(R.id.switch_btn2);
		mBtnCancel = (Button) mMenuView.findViewById(R.id.switch_cancel);

		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mBtnSwitch1.setOnClickListener(itemsOnClick);
		mBtnSwitch2.setOnClickListener(itemsOnClick);

		this.setContentView(mMenuView);
		// Height follows the layout's content, and focusable lets the popup take input while it is
		// shown.
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.mypop_style);
		// In ARGB, 0xb0000000 is semi-transparent black, which dims whatever lies behind the
		// popup.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		
		// Tapping above the popup layout dismisses the popup
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// The top of pop_layout and event.getY() are both measured in mMenuView's
				// coordinates, so any release above the content dismisses the popup. Returning
				// true consumes every touch on the root view.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}
}
