/*
 * Binds each network entry string from val to a list row and opens NetworkConfigWifiPassword when
 * a row is tapped. Rows are recycled through ViewHolder. Each bind splits the entry on "/" into
 * name, encryption and strength, then re-registers the click listener, so a recycled view launches
 * with the entry it now shows.
 */
package com.tellazo.peizhi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tellazo.R;

public class NetworkConfigWifiAdapter extends BaseAdapter{
	
	private Context context;
	LayoutInflater inflater;
	ConnectivityManager cm;
	private String[] val;
	private static final String TAG = "WifiAdapter";
	/**
	 * The device position, only passed on to the password screen; the position argument of getView
	 * is the row index instead.
	 */
	private int posi;
	/**
	 * A scratch array shared by every bind and every click, each of which overwrites it.
	 */
	private String[] parts;
	
	public NetworkConfigWifiAdapter(Context context, String[] val, int position) {

		this.context = context;
		this.posi = position;
		this.val = val;
		if (context!=null) {
			inflater = LayoutInflater.from(context);
		}		
	}

	@Override
	public int getCount() {
		return val == null ? 0 : val.length;
	}

	@Override
	public Object getItem(int position) {
		return val[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_wifi_list0, null);
			holder = new ViewHolder();
			holder.txtWifiName = (TextView)convertView.findViewById(R.id.txt_wifi_name);
			holder.txtWifiJiami = (TextView)convertView.findViewById(R.id.txt_wifi_jiami);
			holder.txtWifiQiangdu = (ImageView)convertView.findViewById(R.id.txt_wifi_qiangdu);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		String names ="";
		String jiamis = "";
		String qiangdus;
		
		//格式：名称/加密方式/强度
		if (val != null) {
				// Example: "Home/WPA2/80" fills the name and encryption, while an entry with four
				// or more parts leaves the name empty.
				parts = val[position].split("/");	
				if (parts.length == 1) {
					names = parts[0];
				} else if (parts.length == 2) {
					names = parts[0];
					jiamis = parts[1];
				} else if (parts.length == 3) {
					names = parts[0];
					jiamis = parts[1];
					qiangdus =parts[2];	
				}
			}
			
			
			
			// Names over 18 characters are cut to 15 plus "...", so a 20-character name shows 15
			// characters, while one of exactly 18 shows whole.
			if (names.length()>18) {
				holder.txtWifiName.setText(names.substring(0, 15).concat("..."));
			} else {
				holder.txtWifiName.setText(names);
			}
			holder.txtWifiJiami.setText(jiamis);
			// The same strength icon is set for every row, whatever the third part holds.
			holder.txtWifiQiangdu.setImageResource(R.drawable.wifi5);
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An entry with the name alone gives an empty encryption, as the row shows it.
					parts = val[position].split("/");
					String ssid =parts[0];
					String dec = parts.length > 1 ? parts[1] : "";
					Intent intent = new Intent(context, NetworkConfigWifiPassword.class);
				    intent.putExtra("position", posi);
				    intent.putExtra("dec", dec);
				    intent.putExtra("ssid", ssid);	
				    // context is the application context here, and starting an activity from a
				    // context outside an activity needs this flag.
				    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    context.startActivity(intent);
				}
			});
		
		return convertView;
	}
	static class ViewHolder {
		public TextView txtWifiName;
		public TextView txtWifiJiami;
		public ImageView txtWifiQiangdu;
	}
}
