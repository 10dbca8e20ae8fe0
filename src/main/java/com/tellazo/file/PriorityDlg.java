/*
 * Shows a dialog with a three-cell grid of actions for one device, chosen by its index into
 * Data.deviceList. onCreate loads the layout and localized strings, fills the grid from
 * getPriorityList, and on a tap starts an activity with the index as the "position" extra, then
 * closes the dialog. A Handler turns status message codes into closing the loading dialog and
 * showing a tip through showTips. showTips reuses one static toast across all instances.
 */
package com.tellazo.file;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.friends.ShareCancel;
import com.tellazo.peizhi.LocalPictureAndVideo;
import com.tellazo.peizhi.ReplayRecord;
import com.tellazo.util.LoadingDialog;
import com.tellazo.util.TipsToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PriorityDlg extends Dialog {
	private Context context;
	private String priority;
	/**
	 * Stays 0 when the one-argument constructor is used, so taps then act on the first device.
	 */
	private int position = 0;
	private GridView dlg_grid = null;
	private static final String TAG = "PriorityDlg";
	public static String IP_address;
	public static String IP_state;

	/**
	 * Static, so one toast is created once and reused by every dialog instance.
	 */
	private static TipsToast tipsToast;
	/**
	 * These codes are matched in the handler's switch, so each needs a distinct value.
	 */
	private static final int MSG_CONNECT_SUCCESS = 0;
	private static final int MSG_CONNECT_FAIL = 1;
	private static final int MSG_ARM_SUCCESS = 2;
	private static final int MSG_ARM_FAIL = 3;
	private static final int MSG_DISARM_SUCCESS = 4;
	private static final int MSG_DISARM_FAIL = 5;
	private static final int MSG_CHECKED_WIFI_SUC = 6;
	private String change_name;
	private String tipsUpdate;
	private String search_alarm;
	private String disarm;
	private String match_code;
	private String config_net;
	private String video_search;
	private String video_cfg;
	private String is_arming;
	private String is_disarming;
	private String connect_suc;
	private String connect_fail;
	private String arm_suc;
	private String arm_fail;
	private String diarm_suc;
	private String disarm_fail;
	private String pregroup;
	private String more;
	private LoadingDialog dialog;

	public PriorityDlg(Context context) {
		super(context);
		this.context = context;

	}

	/**
	 * position must be a valid index into Data.deviceList when cell 1 or 2 is tapped, because
	 * those cases call get(position).
	 */
	public PriorityDlg(Context context, int position) {
		super(context);
		this.position = position;
		System.out.println("************" + position);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or the grid lookup finds nothing.
		setContentView(R.layout.gridlayout);

		dlg_grid = (GridView) findViewById(R.id.gridview);

		// The handler's tips read these fields, so they are filled when the dialog is created.
		change_name = getContext().getString(R.string.change_name);
		tipsUpdate = getContext().getString(R.string.label_btn_FirmwareUpdate);
		search_alarm = getContext().getString(R.string.search_alarm);
		disarm = getContext().getString(R.string.disarm);
		match_code = getContext().getString(R.string.match_code);
		config_net = getContext().getString(R.string.config_net);
		video_search = getContext().getString(R.string.video_search);
		video_cfg = getContext().getString(R.string.video_cfg);
		is_arming = getContext().getString(R.string.is_arming);
		is_disarming = getContext().getString(R.string.is_disarming);
		connect_suc = getContext().getString(R.string.connect_suc);
		connect_fail = getContext().getString(R.string.connect_fail);
		arm_suc = getContext().getString(R.string.arm_suc);
		arm_fail = getContext().getString(R.string.arm_fail);
		diarm_suc = getContext().getString(R.string.diarm_suc);
		disarm_fail = getContext().getString(R.string.disarm_fail);

		// SimpleAdapter pairs the keys and view ids by index: "itemImage" goes to R.id.itemImage
		// and "itemName" to R.id.itemName in each cell.
		SimpleAdapter adapter = new SimpleAdapter(context,
				getPriorityList(priority), R.layout.gridview,
				new String[] { "itemImage", "itemName" }, new int[] {
						R.id.itemImage, R.id.itemName });
		dlg_grid.setAdapter(adapter);

		dlg_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int cell,
					long id) {
				// cell is the tapped cell's index and follows the array order in getPriorityList.
				// Reorder both together.
				switch (cell) {
				case 0:
					// LocalPicture
					Intent intent = new Intent();
					intent.putExtra("position", position);
					intent.setClass(context, LocalPictureAndVideo.class);
					context.startActivity(intent);
					break;

				case 1:
					// Only the exact string "online" opens playback; any other status shows the
					// offline toast and starts nothing.
					if (Data.deviceList.get(position).getSTATUS()
							.equals("online")) {
						// 录像回放
						Intent intent1 = new Intent();
						intent1.putExtra("position", position);
						intent1.setClass(context, ReplayRecord.class);
						context.startActivity(intent1);
					} else {
						Toast.makeText(context, "该设备已经离线", Toast.LENGTH_SHORT)
								.show();
					}
					break;
					
				case 2:
					Intent intent2 = new Intent();
					intent2.putExtra("position", position);
					Log.i(TAG, "position=========" + position);
					// 设置
					if(Data.deviceList.get(position).getOWN().equals("1")){
						intent2.setClass(context, DeviceSettings.class);
					}else{
						intent2.setClass(context, ShareCancel.class);
					}
					context.startActivity(intent2);
					break;

				}

				// This runs after every tap, including one with no matching case, so the dialog
				// always closes. The outside-touch flag carries over if this instance is shown
				// again.
				PriorityDlg.this.setCanceledOnTouchOutside(true);
				PriorityDlg.this.dismiss();
			}
		});
	}

	/** 获取设备对应的位置 **/
	public int getPosition() {
		return position;
	}

	/**
	 * The argument is not read, so the three cells are always the same.
	 */
	private List<HashMap<String, Object>> getPriorityList(String priority) {

		List<HashMap<String, Object>> priorityList = new ArrayList<HashMap<String, Object>>();
		int[] listImage = { R.drawable.z_search_video, R.drawable.z_search_arm,
				R.drawable.z_settings };
		String listName[] = {"抓拍图/像", "报警图/像", "设置" };
		
		// The arrays are parallel, and the loop is bounded by listImage.length, so listName needs
		// at least as many entries.
		for (int i = 0; i < listImage.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			map.put("itemImage", listImage[i]);
			map.put("itemName", listName[i]);
			System.out.println("listImage[i]---" + listImage[i]
					+ "listName[i]----" + listName[i]);
			priorityList.add(map);
		}
		return priorityList;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_SUCCESS: // 连接设备成功。
				// Each case first closes the loading dialog, so dialog must be assigned before any
				// message arrives.
				dialog.dismiss();
				// Every outcome uses the same icon, and only the text tells success from failure.
				showTips(R.drawable.tips_smile, connect_suc);
				break;

			case MSG_CONNECT_FAIL: // 连接设备失败。
				dialog.dismiss();
				showTips(R.drawable.tips_smile, connect_fail);
				break;

			case MSG_ARM_SUCCESS: // 设备布防成功。
				dialog.dismiss();
				showTips(R.drawable.tips_smile, arm_suc);
				break;

			case MSG_ARM_FAIL: // 设备布防失败。
				dialog.dismiss();
				showTips(R.drawable.tips_smile, arm_fail);
				break;

			case MSG_DISARM_SUCCESS: // 设备撤防成功。
				dialog.dismiss();
				showTips(R.drawable.tips_smile, diarm_suc);
				break;

			case MSG_DISARM_FAIL: // 设备撤防失败。
				dialog.dismiss();
				showTips(R.drawable.tips_smile, disarm_fail);
				break;

			// A successful Wi-Fi check only closes the loading dialog and shows no tip.
			case MSG_CHECKED_WIFI_SUC:
				dialog.dismiss();
				break;

			default:
				break;
			}
		}

	};

	private void showTips(int iconResId, String tips) {
		if (tipsToast != null) {
			// Below Ice Cream Sandwich the existing toast is cancelled before it is shown again.
			// On newer versions it is shown again as it is.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			// The text passed on the first call seeds the toast, and later calls reach it through
			// setText below.
			tipsToast = TipsToast.makeText_2(context, tips,
					Toast.LENGTH_LONG);
		}
		tipsToast.show();
		// Icon and text are set after show(), so they update the toast that is already shown.
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

}
