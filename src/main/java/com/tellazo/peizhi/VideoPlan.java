/*
 * Lets the user build a video recording plan for the device at the given index in Data.deviceList
 * and sends it to that device over a P2P session. The screen offers either all-day recording or up
 * to four periods, each with a set of weekdays and a begin and end time. Recording options come
 * from two checkboxes and two radio groups. The click, checkbox and radio callbacks only record
 * choices in fields. The Apply button validates them with check(), then starts a background thread
 * that opens a session if needed, encodes the fields into one "$"-prefixed command string and
 * reports the outcome through a Handler that updates the UI.
 */
package com.tellazo.peizhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.JNI;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * All three listener interfaces are implemented here, so every widget in the layout reports to
 * this one activity and the state lives only in its fields.
 */
public class VideoPlan extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "VideoPlan";
	private TextView mTxvDate1, mTxvDate2, mTxvDate3, mTxvDate4;
	private TextView mTxvBegin1, mTxvBegin2, mTxvBegin3, mTxvBegin4;
	private TextView mTxvEnd1, mTxvEnd2, mTxvEnd3, mTxvEnd4;
	private Button mBtnApply;
	private View vBack, vPeriod1, vPeriod2, vPeriod3, vPeriod4;
	private View vApply;
	private CheckBox cRecordAudio, cRecordMotion;
	private RadioGroup rGroup, rGroup2;
	private RadioButton rAllDay, rPeriod;
	private RadioButton rb720P, rbVGA;
	private static TipsToast tipsToast;

	private LoadingDialog dialog;

	/**
	 * Index into Data.deviceList, read once in onCreate; the background thread reads it to find
	 * the session and DID.
	 */
	private int position;

	private boolean isDay1Enable = false;
	private boolean isDay2Enable = false;
	private boolean isDay3Enable = false;
	private boolean isDay4Enable = false;

	/**
	 * "00:00:00" serves as the "not set" value: check() and connect() both test for it, so a
	 * period whose begin and end are both left at it counts as having no times.
	 */
	private String strBegin1 = "00:00:00";
	private String strBegin2 = "00:00:00";
	private String strBegin3 = "00:00:00";
	private String strBegin4 = "00:00:00";
	private String strEnd1 = "00:00:00";
	private String strEnd2 = "00:00:00";
	private String strEnd3 = "00:00:00";
	private String strEnd4 = "00:00:00";
	/**
	 * These three strings are copied verbatim into the command: audio is "yes" or "no", motion is
	 * "motion" or "no", and format is "720P" or "VGA".
	 */
	private String strRecordAudio = "yes";
	private String strRecordMotion = "motion";
	private String strFormat = "720P";

	/**
	 * Each is null when no weekday is chosen for that period, otherwise the joined names from
	 * showDate(), e.g. "一, 三" for Monday and Wednesday.
	 */
	private String strDay1;
	private String strDay2;
	private String strDay3;
	private String strDay4;
	private String strType;

	private boolean isAllDay = false;
	private int iPeriod = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peizhi_video_plan);// 主界面布局
		// The caller must supply an int extra named "position".
		position = getIntent().getExtras().getInt("position");
		initUI();
		setListener();

	}

	// 初始化控件
	private void initUI() {
		vPeriod1 = findViewById(R.id.strategy1);
		vPeriod2 = findViewById(R.id.strategy2);
		vPeriod3 = findViewById(R.id.strategy3);
		vPeriod4 = findViewById(R.id.strategy4);
		vApply = findViewById(R.id.videoplan_applylinear);
		mTxvDate1 = (TextView) findViewById(R.id.date1);
		mTxvDate2 = (TextView) findViewById(R.id.date2);
		mTxvDate3 = (TextView) findViewById(R.id.date3);
		mTxvDate4 = (TextView) findViewById(R.id.date4);

		mTxvBegin1 = (TextView) findViewById(R.id.begin1);
		mTxvBegin2 = (TextView) findViewById(R.id.begin2);
		mTxvBegin3 = (TextView) findViewById(R.id.begin3);
		mTxvBegin4 = (TextView) findViewById(R.id.begin4);
		mTxvEnd1 = (TextView) findViewById(R.id.end1);
		mTxvEnd2 = (TextView) findViewById(R.id.end2);
		mTxvEnd3 = (TextView) findViewById(R.id.end3);
		mTxvEnd4 = (TextView) findViewById(R.id.end4);

		mTxvDate1.setText("");
		mTxvDate2.setText("");
		mTxvDate3.setText("");
		mTxvDate4.setText("");
		mTxvBegin1.setText("00:00:00");
		mTxvBegin2.setText("00:00:00");
		mTxvBegin3.setText("00:00:00");
		mTxvBegin4.setText("00:00:00");
		mTxvEnd1.setText("00:00:00");
		mTxvEnd2.setText("00:00:00");
		mTxvEnd3.setText("00:00:00");
		mTxvEnd4.setText("00:00:00");

		cRecordAudio = (CheckBox) findViewById(R.id.cRecordAudio);
		cRecordMotion = (CheckBox) findViewById(R.id.cRecordMove);

		rGroup = (RadioGroup) findViewById(R.id.radiogroup);
		rAllDay = (RadioButton) findViewById(R.id.allday);
		rPeriod = (RadioButton) findViewById(R.id.period);
		rGroup2 = (RadioGroup) findViewById(R.id.radiogroup2);
		rb720P = (RadioButton) findViewById(R.id.rb720P);
		rbVGA = (RadioButton) findViewById(R.id.rbVGA);

		mBtnApply = (Button) findViewById(R.id.videoplan_apply);
		vBack = findViewById(R.id.videoplan_back);
		// This runs before setListener(), so no radio callback fires here; strFormat already
		// defaults to "720P" to match.
		rb720P.setChecked(true);

	}

	// 各个设置按钮的监听器
	private void setListener() {
		mTxvDate1.setOnClickListener(this);
		mTxvDate2.setOnClickListener(this);
		mTxvDate3.setOnClickListener(this);
		mTxvDate4.setOnClickListener(this);
		mTxvBegin1.setOnClickListener(this);
		mTxvBegin2.setOnClickListener(this);
		mTxvBegin3.setOnClickListener(this);
		mTxvBegin4.setOnClickListener(this);
		mTxvEnd1.setOnClickListener(this);
		mTxvEnd2.setOnClickListener(this);
		mTxvEnd3.setOnClickListener(this);
		mTxvEnd4.setOnClickListener(this);
		mBtnApply.setOnClickListener(this);
		vBack.setOnClickListener(this);
		cRecordAudio.setOnCheckedChangeListener(this);
		cRecordMotion.setOnCheckedChangeListener(this);
		rGroup.setOnCheckedChangeListener(this);
		rGroup2.setOnCheckedChangeListener(this);
	}

	// 单击事件的实现
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.videoplan_back:// 返回
			finish();
			break;
		case R.id.date1:// 选择日期1
			// The period's days are cleared before the dialog opens, and the new dialog starts
			// with nothing checked, so the days picked in that dialog replace the old ones rather
			// than adding to them.
			strDay1 = null;
			mTxvDate1.setText("");
			showDate(1);
			break;
		case R.id.begin1:// 开始时间1
			showTime(1);
			break;
		case R.id.end1:// 结束时间1
			// Period n has its begin time at showTime(n) and its end time at showTime(n + 4). The
			// mapping is 1–4 for begin and 5–8 for end, and showTime() decodes it the same way.
			showTime(5);
			break;
		case R.id.date2:// 选择日期2
			strDay2 = null;
			mTxvDate2.setText("");
			showDate(2);
			break;
		case R.id.begin2:// 开始时间2
			showTime(2);
			break;
		case R.id.end2:// 结束时间2
			showTime(6);
			break;
		case R.id.date3:// 选择日期3
			strDay3 = null;
			mTxvDate3.setText("");
			showDate(3);
			break;
		case R.id.begin3:// 开始时间3
			showTime(3);
			break;
		case R.id.end3:// 结束时间3
			showTime(7);
			break;
		case R.id.date4:// 选择日期4
			strDay4 = null;
			mTxvDate4.setText("");
			showDate(4);
			break;
		case R.id.begin4:// 开始时间4
			showTime(4);
			break;
		case R.id.end4:// 结束时间4
			showTime(8);
			break;
		case R.id.videoplan_apply:// 应用
			apply();
			break;
		}
	}

	// 多选按钮选项的监听器
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cRecordAudio:
			if (isChecked) {
				strRecordAudio = "yes";
			} else {
				strRecordAudio = "no";
			}
			break;
		case R.id.cRecordMove:
			if (isChecked) {
				strRecordMotion = "motion";
			} else {
				strRecordMotion = "no";
			}
			break;
		}
	}

	// 单选按钮组的监听器
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Both radio groups share this callback. It switches on the button checked in whichever
		// group fired, and all four ids are distinct, so one switch serves both groups.
		switch (group.getCheckedRadioButtonId()) {
		case R.id.allday:// 全天录像
			strType = "opening";
			isAllDay = true;
			// Only the period views are hidden. apply() still calls check() on the period fields,
			// so a period already set with invalid times still blocks Apply in all-day mode.
			vPeriod1.setVisibility(View.GONE);
			vPeriod2.setVisibility(View.GONE);
			vPeriod3.setVisibility(View.GONE);
			vPeriod4.setVisibility(View.GONE);
			break;
		case R.id.period:// 分时段录像
			strType = "timing";
			isAllDay = false;
			vPeriod1.setVisibility(View.VISIBLE);
			vPeriod2.setVisibility(View.VISIBLE);
			vPeriod3.setVisibility(View.VISIBLE);
			vPeriod4.setVisibility(View.VISIBLE);
			break;
		case R.id.rb720P:// 720P录像
			strFormat = "720P";
			break;
		case R.id.rbVGA:// VGA录像
			strFormat = "VGA";
			break;

		}
	}

	// 选择日期，7天中任意
	private void showDate(final int iSequence) {
		// The Chinese names ("星期一"...) are taken whatever the phone's language, because
		// changeString() and the day count in connect() read them.
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.CHINESE);
		// getWeekdays() is indexed 1 (Sunday) to 7 (Saturday), with index 0 unused. The reordering
		// gives a Monday-first list, so which 0 is Monday and which 6 is Sunday.
		String[] weekdays = dfs.getWeekdays();
		final String[] values = { weekdays[2], weekdays[3], weekdays[4],
				weekdays[5], weekdays[6], weekdays[7], weekdays[1] };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择日期");
		builder.setMultiChoiceItems(values, null,
				new DialogInterface.OnMultiChoiceClickListener() {
					// 定义相关变量，保存结果
					StringBuffer sb = new StringBuffer(100);
					// ss follows each check and uncheck, and the listener lives as long as one
					// dialog. Each dialog therefore starts with an empty buffer.
					String ss = null;

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// Only the text after the first two characters of each weekday name is
						// kept, and changeString() must match that text. Items are joined with
						// ", " and the trailing separator is cut off, so checking A and then B
						// gives "A, B"; unchecking A then leaves "B", and none left gives null.
						String day = values[which].substring(2) + ", ";
						if (isChecked) {
							sb.append(day);
						} else {
							// Unchecking is only possible for an item checked earlier in this same
							// dialog, so indexOf finds the text appended then.
							sb.delete(sb.indexOf(day), sb.indexOf(day) + day.length());
						}
						// Dropping the last two characters removes the trailing ", ". Checking
						// Monday and then Friday leaves sb as "一, 五, " and ss as "一, 五". The value
						// is written to the period as each item is clicked, so both buttons below
						// need no action.
						ss = sb.length() == 0 ? null : sb.substring(0, sb.length() - 2);
						// 把得到的结果显示给用户
						if (iSequence == 1) {
							strDay1 = ss;
							mTxvDate1.setText(ss);
							Log.i(TAG, "strDay1= " + strDay1);
						} else if (iSequence == 2) {
							strDay2 = ss;
							mTxvDate2.setText(ss);
							Log.i(TAG, "strDay2= " + strDay2);
						} else if (iSequence == 3) {
							strDay3 = ss;
							mTxvDate3.setText(ss);
							Log.i(TAG, "strDay3= " + strDay3);
						} else {
							strDay4 = ss;
							mTxvDate4.setText(ss);
							Log.i(TAG, "strDay4= " + strDay4);
						}
					}
				});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();

	}

	// 选择时间，分别对应8个控件
	private void showTime(final int iSequence) {
		// The picker opens at the current time in 24-hour mode, not at the period's previous
		// value.
		Calendar c = Calendar.getInstance();
		Dialog timeDialog = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker tp, int hourOfDay,
							int minute) {
						String hourMinute;
						// Hour and minute are each zero-padded to two digits, e.g. 7:05 gives
						// "07:05". With ":00" appended, every time is a fixed-width "HH:mm:ss", so
						// string compareTo in check() orders times the same way a clock does.
						if (hourOfDay <= 9 && minute <= 9) {
							hourMinute = "0" + hourOfDay + ":0" + minute;
						} else if (hourOfDay <= 9 && minute > 9) {
							hourMinute = "0" + hourOfDay + ":" + minute;
						} else if (hourOfDay > 9 && minute <= 9) {
							hourMinute = hourOfDay + ":0" + minute;
						} else {
							hourMinute = hourOfDay + ":" + minute;
						}

						if (iSequence == 1) {
							// Seconds are always ":00", because the picker has no seconds field.
							strBegin1 = hourMinute + ":00";
							mTxvBegin1.setText(strBegin1);
							Log.i(TAG, "strBegin1= " + strBegin1);
						} else if (iSequence == 2) {
							strBegin2 = hourMinute + ":00";
							mTxvBegin2.setText(strBegin2);
							Log.i(TAG, "strBegin2= " + strBegin2);
						} else if (iSequence == 3) {
							strBegin3 = hourMinute + ":00";
							mTxvBegin3.setText(strBegin3);
							Log.i(TAG, "strBegin3= " + strBegin3);
						} else if (iSequence == 4) {
							strBegin4 = hourMinute + ":00";
							mTxvBegin4.setText(strBegin4);
							Log.i(TAG, "strBegin4= " + strBegin4);
						} else if (iSequence == 5) {
							strEnd1 = hourMinute + ":00";
							mTxvEnd1.setText(strEnd1);
							Log.i(TAG, "strEnd1= " + strEnd1);
						} else if (iSequence == 6) {
							strEnd2 = hourMinute + ":00";
							mTxvEnd2.setText(strEnd2);
							Log.i(TAG, "strEnd2= " + strEnd2);
						} else if (iSequence == 7) {
							strEnd3 = hourMinute + ":00";
							mTxvEnd3.setText(strEnd3);
							Log.i(TAG, "strEnd3= " + strEnd3);
						} else {
							strEnd4 = hourMinute + ":00";
							mTxvEnd4.setText(strEnd4);
							Log.i(TAG, "strEnd4= " + strEnd4);
						}
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
		timeDialog.setTitle("选择时间段");
		timeDialog.show();
	}

	// 应用按钮的相关设置
	private void apply() {
		// check() only returns 0 or -1; any invalid period blocks sending.
		if (-1 == check()) {
			showTips(R.drawable.tips_error, "非法的时间设置");
		} else {
			dialog = new LoadingDialog(this, "正在配置中...");
			// Any key event, Back included, dismisses the loading dialog and is consumed. The
			// background thread is not stopped, and the Handler later calls dismiss() again.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					dialog.dismiss();
					return true;
				}
			});
			dialog.show();
			// The network work runs off the UI thread. Results come back only through handler
			// messages.
			new Thread(runnable).start();
		}

	}

	// 检查设置，未选择日期的时段不考虑；已选的时段开始时间必须早于结束时间
	private int check() {
		// For each of the four periods in turn, the check passes if the period has no day, or if
		// its times are not both "00:00:00" and begin is strictly earlier than end. For example, a
		// day with 08:00:00–08:00:00, or with 22:00:00–06:00:00, fails, and so does a day with
		// untouched times.
		if ((strDay1 == null)
				|| ((!strBegin1.equals("00:00:00") || !strEnd1.equals("00:00:00")) && (strBegin1
						.compareTo(strEnd1) < 0))) {
			if ((strDay2 == null)
					|| ((!strBegin2.equals("00:00:00") || !strEnd2
							.equals("00:00:00")) && (strBegin2
							.compareTo(strEnd2) < 0))) {
				if ((strDay3 == null)
						|| ((!strBegin3.equals("00:00:00") || !strEnd3
								.equals("00:00:00")) && (strBegin3
								.compareTo(strEnd3) < 0))) {
					if ((strDay4 == null)
							|| ((!strBegin4.equals("00:00:00") || !strEnd4
									.equals("00:00:00")) && (strBegin4
									.compareTo(strEnd4) < 0))) {
						return 0;
					}
				}
			}
		}
		return -1;
	}

	// 将周一之类的字符转为数字
	private String changeString(String string) {
		// The " 一" forms are needed because connect() splits "一, 三" on "," alone, which leaves a
		// leading space on every name after the first.
		if (string.equals("一") || string.equals(" 一")) {
			string = "1";
		} else if (string.equals("二") || string.equals(" 二")) {
			string = "2";
		} else if (string.equals("三") || string.equals(" 三")) {
			string = "3";
		} else if (string.equals("四") || string.equals(" 四")) {
			string = "4";
		} else if (string.equals("五") || string.equals(" 五")) {
			string = "5";
		} else if (string.equals("六") || string.equals(" 六")) {
			string = "6";
		} else if (string.equals("日") || string.equals(" 日")) {
			// Sunday maps to "0" and Monday to Saturday map to "1" to "6". Any other text is
			// returned unchanged.
			string = "0";
		}

		return string;
	}

	// 显示提示信息对话框
	private void showTips(int iconResId, String tips) {
		// tipsToast is static, so it is created once with the application's context, shared by all
		// instances and reused. Before Ice Cream Sandwich the visible toast is cancelled before it
		// is shown again.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText_2(
					getApplication().getBaseContext(), tips, Toast.LENGTH_SHORT);
		}
		// The icon and text are set after show(), so a reused toast shows the current message
		// rather than the one it was created with.
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);

	}

	// 在后台线程中连接设备并发送录像计划
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// A session value of zero or less means no connection. A new P2P connection is tried
			// with the device DID, and its result is stored back on the device for later calls.
			if (Data.deviceList.get(position).getSession() <= 0) {
				Data.deviceList.get(position).setSession(
						JNI.P2Pconnect(Data.deviceList.get(position).getDID()));
				if (Data.deviceList.get(position).getSession() <= 0) {
					handler.sendMessage(handler.obtainMessage(MSG_CFG_FAIL));

				} else {
					connect();
				}
			} else {
				connect();
			}
		}

		// 连接设置的协议
		private void connect() {
			if (isAllDay) {
				// 全时段：一周七天均为 00:00:00 - 23:59:59
				String str = new StringBuffer().append("0021")
						.append("#delete").append("#")
						.append(strRecordMotion).append("#")
						.append("30").append("#")
						.append(strFormat).append("#")
						.append(strRecordAudio).append("#")
						.append(7).append("#")
						.append("1").append("#").append("00:00:00")
						.append("#").append("23:59:59").append("#")
						.append("2").append("#").append("00:00:00")
						.append("#").append("23:59:59").append("#")
						.append("3").append("#").append("00:00:00")
						.append("#").append("23:59:59").append("#")
						.append("4").append("#").append("00:00:00")
						.append("#").append("23:59:59").append("#")
						.append("5").append("#").append("00:00:00")
						.append("#").append("23:59:59").append("#")
						.append("6").append("#").append("00:00:00")
						.append("#").append("23:59:59").append("#")
						.append("7").append("#").append("00:00:00")
						.append("#").append("23:59:59").append("#")
						.toString();
				// The header is "$" plus the body length as four zero-padded digits. The count
				// covers the body, including "0021" but not "$" or the digits, so a 45-character
				// body is sent as "$0045" followed by the body.
				String len = String.format("%04d", str.length());
				String content = "$" + len + str;
				Log.i(TAG, content);
				String reply = JNI.cmdFromP2P(Data.deviceList.get(position)
						.getSession(), 1, content, content.length());
				// Only a non-null reply containing "0001" counts as success. Null or any other
				// text is reported as a failure.
				if (reply != null && reply.contains("0001")) {
					handler.sendMessage(handler.obtainMessage(MSG_CFG_SUCCESS));
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_CFG_FAIL));
				}
			} else {
				String str1 = null;
				String str2 = null;
				String str3 = null;
				String str4 = null;
				String strPara = null;
				int days1, days2, days3, days4;
				days1 = days2 = days3 = days4 = 0;
				// 分段的设置，每段为 天#开始时间#结束时间#
				StringBuffer sb;
				if (strDay1 != null) {
					// Each day after the first adds 3 characters (", " plus one name), so (length
					// + 2) / 3 counts the days. "一" has length 1 and gives 1, and "一, 三" has
					// length 4 and gives 2.
					days1 = (strDay1.length() + 2) / 3;
					// Length 1 is a single name, handled directly below. Longer text is split, and
					// each day becomes its own "day#begin#end#" segment with the period's times.
					if (strDay1.length() > 1) {
						String[] val = strDay1.split(",");
						sb = new StringBuffer();
						for (int i = 0; i < val.length; i++) {
							Log.i(TAG, "Day1= " + val[i]);
							String str = changeString(val[i]);
							// str1 is reassigned on each pass to the whole buffer, so after the
							// loop it holds all of the period's segments.
							str1 = sb.append(str).append("#")
									.append(strBegin1).append("#")
									.append(strEnd1).append("#").toString();
						}
					}
					else if (strDay1.length() == 1) {
						sb = new StringBuffer();
						str1 = sb
								.append(changeString(strDay1))
								.append("#")
								.append(strBegin1)
								.append("#")
								.append(strEnd1)
								.append("#")
								.toString();
					}
				}
				if (strDay2 != null) {
					days2 = (strDay2.length() + 2) / 3;
					if (strDay2.length() > 1) {
						String[] val = strDay2.split(",");
						sb = new StringBuffer();
						for (int i = 0; i < val.length; i++) {
							Log.i(TAG, "Day2= " + val[i]);
							String str = changeString(val[i]);
							str2 = sb.append(str).append("#")
									.append(strBegin2).append("#")
									.append(strEnd2).append("#").toString();
						}
					}
					else if (strDay2.length() == 1) {
						sb = new StringBuffer();
						str2 = sb
								.append(changeString(strDay2))
								.append("#")
								.append(strBegin2)
								.append("#")
								.append(strEnd2)
								.append("#")
								.toString();
					}
				}
				if (strDay3 != null) {
					days3 = (strDay3.length() + 2) / 3;
					if (strDay3.length() > 1) {
						String[] val = strDay3.split(",");
						sb = new StringBuffer();
						for (int i = 0; i < val.length; i++) {
							Log.i(TAG, "Day3= " + val[i]);
							String str = changeString(val[i]);
							str3 = sb.append(str).append("#")
									.append(strBegin3).append("#")
									.append(strEnd3).append("#").toString();
						}
					}
					else if (strDay3.length() == 1) {
						sb = new StringBuffer();
						str3 = sb
								.append(changeString(strDay3))
								.append("#")
								.append(strBegin3)
								.append("#")
								.append(strEnd3)
								.append("#")
								.toString();
					}
				}
				if (strDay4 != null) {
					days4 = (strDay4.length() + 2) / 3;
					if (strDay4.length() > 1) {
						String[] val = strDay4.split(",");
						sb = new StringBuffer();
						for (int i = 0; i < val.length; i++) {
							Log.i(TAG, "Day4= " + val[i]);
							String str = changeString(val[i]);
							str4 = sb.append(str).append("#")
									.append(strBegin4).append("#")
									.append(strEnd4).append("#").toString();
						}
					}
					else if (strDay4.length() == 1) {
						sb = new StringBuffer();
						str4 = sb
								.append(changeString(strDay4))
								.append("#")
								.append(strBegin4)
								.append("#")
								.append(strEnd4)
								.append("#")
								.toString();
					}
				}

				// days is the total number of day segments, and it is sent as the segment count in
				// the header. If it is zero, no period has a day chosen and nothing is sent.
				int days = days1 + days2 + days3 + days4;
				if (days == 0) {
					// The loading dialog is dismissed here as well as by the MSG_CFG_NULL handler.
					dialog.dismiss();
					handler.sendMessage(handler.obtainMessage(MSG_CFG_NULL));
				} else {
					sb = new StringBuffer();
					// With motion, 720P, audio on and period 1 set to Monday and Wednesday from
					// 08:00:00 to 09:00:00, strPara is "#delete#motion#30#720P#yes#2#" followed by
					// two 20-character segments "1#08:00:00#09:00:00#" and "3#08:00:00#09:00:00#".
					strPara = sb.append("#").append("delete")
							.append("#").append(strRecordMotion).append("#")
							.append("30").append("#").append(strFormat)
							.append("#").append(strRecordAudio).append("#")
							.append(days).append("#").toString();

					// A segment is appended only when its period has a day and its times are not
					// both "00:00:00". The same order is used as for days, so the segments follow the
					// count.
					if (days1 != 0
							&& (!strBegin1.equals("00:00:00") || !strEnd1
									.equals("00:00:00"))) {
						// After check() passes, every period with a day has times that are not
						// both "00:00:00", so each period counted in days has its segments
						// appended here.
						strPara = sb.append(str1).toString();
					}
					if (days2 != 0
							&& (!strBegin2.equals("00:00:00") || !strEnd2
									.equals("00:00:00"))) {
						strPara = sb.append(str2).toString();
					}
					if (days3 != 0
							&& (!strBegin3.equals("00:00:00") || !strEnd3
									.equals("00:00:00"))) {
						strPara = sb.append(str3).toString();
					}
					if (days4 != 0
							&& (!strBegin4.equals("00:00:00") || !strEnd4
									.equals("00:00:00"))) {
						strPara = sb.append(str4).toString();
					}

					StringBuffer sb0 = new StringBuffer();
					String body = sb0.append("0021")
							.append(strPara).toString();
					// For the example above the body is 4 + 29 + 40 = 73 characters, so the header
					// is "$0073".
					String len = String.format("%04d", body.length());
					String content = "$" + len + body;
					Log.i(TAG, content);
					String reply = JNI.cmdFromP2P(Data.deviceList.get(position)
							.getSession(), 1, content, content.length());
					if (reply != null && reply.contains("0001")) {
						handler.sendMessage(handler
								.obtainMessage(MSG_CFG_SUCCESS));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CFG_FAIL));
					}
				}
			}
		}
	};

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * may touch dialog and views. It is the only path from the background thread back to the UI.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each outcome first closes the loading dialog that apply() opened and then shows a
			// tip: an error icon for failure, a smile for success or when no period was chosen.
			switch (msg.what) {
			case MSG_CFG_FAIL:
				dialog.dismiss();
				showTips(R.drawable.tips_error, "设置失败");
				break;
			case MSG_CFG_SUCCESS:
				dialog.dismiss();
				showTips(R.drawable.tips_smile, "设置成功");
				break;
			case MSG_CFG_NULL:
				dialog.dismiss();
				showTips(R.drawable.tips_smile, "请选择时段");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The message codes sent by the background thread. They only need to be distinct from each
	 * other.
	 */
	private static final int MSG_CFG_NULL = 2;
	private static final int MSG_CFG_SUCCESS = 1;
	private static final int MSG_CFG_FAIL = 0;
}
