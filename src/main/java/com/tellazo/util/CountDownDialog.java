/*
 * Shows a progress dialog that counts down a given number of seconds. A timer thread sends the
 * remaining count to a handler once a second, and the handler updates the label. Over the same
 * span, an animator drains the circle from 100 to 0. When the count reaches zero, the dialog
 * dismisses itself and cancels the timer.
 */
package com.tellazo.util;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.example.tellazo.R;

import java.util.Timer;
import java.util.TimerTask;

public class CountDownDialog extends ProgressDialog {
	private TimeCircle timeCircle;
	private TextView txvTime;
	private Timer timer;
	private Context context;
	/**
	 * Seconds left. The one-argument constructor leaves this at 0, so the first tick closes the
	 * dialog at once and the animation has zero length.
	 */
	private int iTime;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what > 0) {
				txvTime.setText(msg.what + "秒后完成重启");
			} else {
				dialogDismiss();
			}
		}
	};

	/**
	 * Runs on the timer thread, so it only passes the count to the handler. It sends the value
	 * before decrementing it, so for iTime 3 the handler sees 3, 2, 1, then 0, which dismisses the
	 * dialog.
	 */
	TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = iTime;
			handler.sendMessage(msg);
			iTime--;
		}
	};

	public CountDownDialog(Context context) {
		super(context);
		this.context = context;
	}

	public CountDownDialog(Context context, int iTime) {
		super(context);
		this.context = context;
		this.iTime = iTime;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.count_down_time_dialog);
		txvTime = (TextView) findViewById(R.id.time);
		timeCircle = (TimeCircle) findViewById(R.id.dialog_tv_cc);
		timeCircle.setMax(100);
		ValueAnimator animator = ValueAnimator.ofInt(100, 0);
		animator.setDuration(iTime * 1000);
		timer = new Timer();
		// A delay of 0 makes the first label update immediate, and one follows every second after
		// that.
		timer.schedule(timerTask, 0, 1000);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int animatedValue = (Integer) animation.getAnimatedValue();
				timeCircle.setProgress(animatedValue);
			}
		});
		animator.start();
	}

	/**
	 * 销毁计时对话框
	 */
	public void dialogDismiss() {
		this.dismiss();
		// Cancelling the timer stops further ticks from posting to a dialog that is already gone.
		timer.cancel();
	}
}
