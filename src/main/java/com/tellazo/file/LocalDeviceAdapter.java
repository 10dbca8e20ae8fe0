/*
 * Adapts a list of comma-separated strings, each an IP, a device id and an added flag, into rows
 * of device_local_list_item, reusing row views through ViewHolder. Rows not yet added show the
 * on_add icon in black; added rows show on_line in grey. Tapping a row that is not added starts
 * AddLocalDeviceActivity with the device id in the "mdeviceid" extra, while tapping an added row
 * only shows a toast. Rows are read from the caller's list at each call, so its current contents
 * are what get drawn.
 */
package com.tellazo.file;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tellazo.R;
import com.tellazo.AddLocalDeviceActivity;
import com.tellazo.User;

import java.util.ArrayList;

public class LocalDeviceAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * Held as passed in, not copied; getCount and getItem read it directly.
	 */
	private ArrayList<String> list;
	private LayoutInflater inflater;
	private final static String TAG = LocalDeviceAdapter.class.getSimpleName();

	String enter_new_ip;
	String dev_IP_addr_setting;
	String IPC_config;
	String the_device_isadded_choose_others;
	String Whether_DHCP_service;
	String DHCP_enabled_success;
	String No;
	String Yes;
	String DHCP_closed_success;
	String IP_address_changed_suc;
	String wifi_setting;
	String wifi_setting_success;
	String ip_setting;
	String dhcp_setting;
	String cancel_;
	String make_sure;
	
	EditText wifiPwd;
	EditText newIp;
	EditText wifiAp;


	/**
	 * getView inflates rows through the inflater made here, so a non-null context is needed before
	 * any new row is drawn.
	 */
	public LocalDeviceAdapter(Context context, ArrayList<String> list)
	{
		super();
		this.context = context;
		this.list = list;
		
		// Writes each entry to standard output.
		for(int i = 0;i < this.list.size(); i ++)
		{
			System.out.println("&&&&&&&&&&&&"+list.get(i));
		}
		
		if (context != null)
		{
			inflater = LayoutInflater.from(context);
		}
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an id moves with its row whenever the list changes
		// order.
		return position;
	}

	/**
	 * Uses ArrayList.remove(Object), which drops the first element equal to entity and leaves the
	 * list unchanged otherwise.
	 */
	public void remove(User entity)
	{
		list.remove(entity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		ViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view; a recycled view brings its
		// ViewHolder back through the tag.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.device_local_list_item,null);
			viewHolder = new ViewHolder();
			
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.recent_local_userhead);
			viewHolder.name = (TextView) convertView.findViewById(R.id.recent_local_name);
			viewHolder.ip = (TextView) convertView.findViewById(R.id.recent_local_ip);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (list != null)
		{
			// Each entry is "ip,uuid,add_yes|add_no"
			String[] arr = list.get(position).split(",");
			System.out.println(list.get(position));
			System.out.println(arr.length);
			// An entry with fewer than three comma-separated parts makes arr[1] or arr[2] throw.
			// For "a,b,add_no" the row reads "ID:b" and "IP:a".
			final String ip = arr[0];
			final String uuid = arr[1];
			final String add = arr[2];
			viewHolder.name.setText("ID:" + uuid);
			viewHolder.ip.setText("IP:" + ip);
			// Any flag other than exactly "add_yes" counts as not added.
			if (!add.equals("add_yes"))
			{
				viewHolder.icon.setImageResource(R.drawable.on_add);
				viewHolder.ip.setTextColor(Color.BLACK);
				viewHolder.name.setTextColor(Color.BLACK);
			}
			else
			{
				viewHolder.icon.setImageResource(R.drawable.on_line);
				viewHolder.ip.setTextColor(Color.GRAY);
				viewHolder.name.setTextColor(Color.GRAY);
			}
			// Set again on every bind, so a recycled view never keeps the listener from its old
			// position.
			convertView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Re-splits the entry when the row is tapped, so the click uses the list's
					// contents at tap time, not those at bind time.
					String[] arr = list.get(position).split(",");
					String ip = arr[0];
					String uuid = arr[1];
					String add = arr[2];
					System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++ip=" + ip);
					System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++uuid=" + uuid);
					if (add.equals("add_yes"))
					{
						showMsg(context.getString(R.string.the_device_isadded_choose_others));
					}
					else
					{
						Intent intent = new Intent(context, AddLocalDeviceActivity.class);
						intent.putExtra("mdeviceid", uuid);
						System.out.println("mdeviceid===========" + uuid);
						// Needed because the context may not be an Activity, and starting an
						// activity from such a context requires a new task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			});

			// Builds no menu items; it only logs.
			convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
				{
					Log.d(TAG, "setOnCreateContextMenuListener");

				}
			});
		}

		return convertView;
	}

	void showMsg(String msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Caches the three row views so a recycled row needs no new findViewById calls.
	 */
	static class ViewHolder
	{
		public ImageView icon;
		public TextView name;
		public TextView ip;
	}
	
}
