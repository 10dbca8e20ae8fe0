/*
 * Builds a popup of six rows, each with an image and text for a position plus a separate setting
 * image, and wires their clicks from a six-entry flag array. Once the array is valid, every
 * setting image goes to the second listener, while only rows flagged 1 get the highlight colour
 * and the first listener on both their image and their text. showPopupWindow opens it below an
 * anchor view or closes it if it is open.
 */
package com.tellazo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.tellazo.R;

public class PopWindowYuzhiwei extends PopupWindow {

    private View conentView;

    private String TAG = "PopWindowYuzhiwei";
    /**
     * Public, so code holding the popup can reach the row views directly.
     */
    public  ImageView mImgDefault, mImgPreSetting1, mImgPreSetting2, 
        mImgPreSetting3, mImgPreSetting4, mImgPreSetting5;
    public  TextView mTxvDefault, mTxvPreSetting1, mTxvPreSetting2, 
        mTxvPreSetting3, mTxvPreSetting4, mTxvPreSetting5;
    /**
     * Setting images, one per row, that only ever receive the second listener.
     */
    private ImageView mImgSetting0, mImgSetting1, mImgSetting2, mImgSetting3, 
        mImgSetting4, mImgSetting5;

    /**
     * arrNum holds one flag per row in order: default, then presets 1 to 5.
     */
    public PopWindowYuzhiwei(final Activity context, int[] arrNum
            , View.OnClickListener itemsOnClick1, View.OnClickListener itemsOnClick2) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        conentView = inflater.inflate(R.layout.yuzhiwei_popwindow, null);
        setContentView(conentView);
        // 273 by 170 dp in pixels; at density 3.0 that is 819 by 510.
        int h = dip2px(context, 273);
        int w = dip2px(context, 170);
        setHeight(h);
        setWidth(w);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(dw);
        
        mImgDefault = (ImageView) conentView.findViewById(R.id.kanshouwei);
        mImgPreSetting1 = (ImageView) conentView.findViewById(R.id.yuzhiwei1);
        mImgPreSetting2 = (ImageView) conentView.findViewById(R.id.yuzhiwei2);
        mImgPreSetting3 = (ImageView) conentView.findViewById(R.id.yuzhiwei3);
        mImgPreSetting4 = (ImageView) conentView.findViewById(R.id.yuzhiwei4);
        mImgPreSetting5 = (ImageView) conentView.findViewById(R.id.yuzhiwei5);
        mTxvDefault = (TextView) conentView.findViewById(R.id.txv1);
        mTxvPreSetting1 = (TextView) conentView.findViewById(R.id.txv2);
        mTxvPreSetting2 = (TextView) conentView.findViewById(R.id.txv3);
        mTxvPreSetting3 = (TextView) conentView.findViewById(R.id.txv4);
        mTxvPreSetting4 = (TextView) conentView.findViewById(R.id.txv5);
        mTxvPreSetting5 = (TextView) conentView.findViewById(R.id.txv6);
        mImgSetting0 = (ImageView) conentView.findViewById(R.id.img1);
        mImgSetting1 = (ImageView) conentView.findViewById(R.id.img2);
        mImgSetting2 = (ImageView) conentView.findViewById(R.id.img3);
        mImgSetting3 = (ImageView) conentView.findViewById(R.id.img4);
        mImgSetting4 = (ImageView) conentView.findViewById(R.id.img5);
        mImgSetting5 = (ImageView) conentView.findViewById(R.id.img6);
        
        // A null array, or one not exactly six long, leaves every row and setting image without a
        // listener and in the layout's own colours.
        if (arrNum != null && arrNum.length == 6) {
        	// All six setting images respond, whatever the flags say.
        	mImgSetting0.setOnClickListener(itemsOnClick2);
            mImgSetting1.setOnClickListener(itemsOnClick2);
            mImgSetting2.setOnClickListener(itemsOnClick2);
            mImgSetting3.setOnClickListener(itemsOnClick2);
            mImgSetting4.setOnClickListener(itemsOnClick2);
            mImgSetting5.setOnClickListener(itemsOnClick2);
            
            // Only the value 1 enables a row: with {1,0,1,0,0,0} the default row and preset 2 are
            // highlighted and clickable, and the rest stay inert.
            if (arrNum[0] == 1) {
                mTxvDefault.setTextColor(Color.parseColor("#00b2ee"));
                mTxvDefault.setOnClickListener(itemsOnClick1);
                mImgDefault.setOnClickListener(itemsOnClick1);
            }
            if (arrNum[1] == 1) {
                mTxvPreSetting1.setTextColor(Color.parseColor("#00b2ee"));
                mTxvPreSetting1.setOnClickListener(itemsOnClick1);
                mImgPreSetting1.setOnClickListener(itemsOnClick1);
            }
            if (arrNum[2] == 1) {
                mTxvPreSetting2.setTextColor(Color.parseColor("#00b2ee"));
                mTxvPreSetting2.setOnClickListener(itemsOnClick1);
                mImgPreSetting2.setOnClickListener(itemsOnClick1);
            }
            if (arrNum[3] == 1) {
                mTxvPreSetting3.setTextColor(Color.parseColor("#00b2ee"));
                mTxvPreSetting3.setOnClickListener(itemsOnClick1);
                mImgPreSetting3.setOnClickListener(itemsOnClick1);
            }
            if (arrNum[4] == 1) {
                mTxvPreSetting4.setTextColor(Color.parseColor("#00b2ee"));
                mTxvPreSetting4.setOnClickListener(itemsOnClick1);
                mImgPreSetting4.setOnClickListener(itemsOnClick1);
            }
            if (arrNum[5] == 1) {
                mTxvPreSetting5.setTextColor(Color.parseColor("#00b2ee"));
                mTxvPreSetting5.setOnClickListener(itemsOnClick1);
                mImgPreSetting5.setOnClickListener(itemsOnClick1);
            }
        }

       
    }

    public void showPopupWindow(View parent) {
        if (!this.isShowing()) {
            // Opens below the anchor, shifted right by half its layout width; an anchor whose
            // layout width is MATCH_PARENT or WRAP_CONTENT gives an offset of 0 or -1.
            this.showAsDropDown(parent, parent.getLayoutParams().width / 2, 1);
        } else {
            this.dismiss();
        }
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel by adding 0.5 before the cast: 273 dp at density 1.5 is
        // 409.5, giving 410.
        return (int) (dpValue * scale + 0.5f);
    }
}
