/*
 * Lists the video files stored on external storage for the device chosen in LocalPictureAndVideo,
 * plays a tapped one in H264Android, and deletes one after confirmation. onCreateView scans the
 * device's video folder through FileScan and binds LocalRecordFileAdapter. Each row's delete icon
 * removes the file, rescans the folder and binds a fresh adapter, so after a delete the list shows
 * what the folder now holds. The row listeners read the fragment's recordFileList, not the
 * adapter's recordList. Both refer to the same list because each adapter is built from
 * recordFileList.
 */
package com.tellazo.peizhi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.H264Android;
import com.tellazo.file.FileScan;

import java.io.File;
import java.util.ArrayList;

public class FragmentLocalRecord extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = "RecordLocal";
	private ArrayList<String> recordFileList;
	private LocalRecordFileAdapter lrfAdapter;
	private ListView mListView;
	/**
	 * Like id and strPath, taken from the device at the current LocalPictureAndVideo.position when
	 * the fragment is constructed.
	 */
	private String strIPCName = Data.deviceList.get(LocalPictureAndVideo.position).getNAME();
	private String id = Data.deviceList.get(LocalPictureAndVideo.position).getID();
	/**
	 * Fixed at construction, e.g. <storage>/ZView/<id>/video/.
	 */
	private String strPath = Environment.getExternalStorageDirectory().getPath() + "/ZView" + "/" + id + "/" + "video" + "/";
	private TextView mTxvTitle;
	private View vBack;
	private AlertDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.peizhi_replayrecord_local, container, false);		
		mListView = (ListView) view.findViewById(R.id.localrecordfile_listview);	
		/**录像列表在FileScan 的getVideoPathFromDir()方法中实现*/
		recordFileList = FileScan.getVideoPathFromDir(strPath);	
		lrfAdapter = new LocalRecordFileAdapter(getActivity(), recordFileList);
		mListView.setAdapter(lrfAdapter);
		/**显示设备名称*/
		mTxvTitle = (TextView) view.findViewById(R.id.local_video_title);
		mTxvTitle.setText(Data.deviceList.get(LocalPictureAndVideo.position).getNAME());
		vBack = view.findViewById(R.id.local_video_back);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return view;
	}
	/**递归删除文件夹和文件*/
	public void delete(File file) {
		if (file.isFile()) {
			file.delete();
			return;
		} else if (file.isDirectory()) {
			File[] childFiles = file.listFiles();//如果file是文件夹，先删除文件夹内的文件，在删除这个文件夹本身
			if (childFiles == null || childFiles.length == 0) {
				file.delete();//空文件夹时直接删除，相当于递归结束条件
				return;
			}
			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);//非空文件夹时先将文件夹下文件递归删除
			}		
			file.delete();
		}
	}
	/**
	 * Adapter over full file paths; each row shows a file name and carries delete and play actions
	 * bound to its position.
	 */
	public class LocalRecordFileAdapter extends BaseAdapter {
		private ArrayList<String> recordList;
		private Context context;
		private LayoutInflater inflater;
		class ViewHolder {
			public ImageView imgFile;
			public ImageView imgDelete;
			public TextView txtName;
		}
		public LocalRecordFileAdapter(Context context,
				ArrayList<String> recordList) {
			this.context = context;
			this.recordList = recordList;
			// inflater is set only for a non-null context, so rows can be built only if the
			// fragment had an activity when the adapter was made.
			if (context != null) {
				inflater = LayoutInflater.from(context);
			}
		}
		@Override
		public int getCount() {
			return recordList == null ? 0 : recordList.size();
		}
		@Override
		public Object getItem(int position) {
			return recordList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The holder is stored as the view tag, so a recycled row reuses its looked-up views
			// instead of searching again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.local_picture_file_item, null);
				holder = new ViewHolder();
				holder.imgFile = (ImageView) convertView.findViewById(R.id.imagefile);
				holder.imgDelete = (ImageView) convertView.findViewById(R.id.imageDelete);
				holder.txtName = (TextView) convertView.findViewById(R.id.picturename);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String s = recordList.get(position);
			// Keeps the part after the last slash, e.g. ".../video/a.mp4" shows "a.mp4". A path
			// without a slash shows in full, since lastIndexOf returns -1 and adding 1 gives 0.
			String msg = s.substring(s.lastIndexOf("/")+1);
			holder.txtName.setText(msg);
			
			/**点击删除文件按钮后删除对应的文件，并通过FileScan.getVideoPathFromDir()方法重新列出recordFileList，将对应列表刷新*/
			
			holder.imgDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("确认删除录像吗？")
						.setPositiveButton(R.string.make_sure, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// position is the row's index when it was bound, looked up in the
								// list that row was drawn from.
								File file = new File(recordFileList.get(position));
								delete(file);
								// Rescanning, rather than removing by index, reloads the list from
								// whatever the folder holds now.
								recordFileList = FileScan.getVideoPathFromDir(strPath);
								lrfAdapter = new LocalRecordFileAdapter(getActivity(), recordFileList);
								mListView.setAdapter(lrfAdapter);	
							}
						}).setNegativeButton(R.string.cancel_, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
					dialog = builder.create();
					dialog.show();
				}
			});	
			holder.txtName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The full path is passed as "path", not the shortened name shown in the row.
					String url = recordFileList.get(position);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(getActivity(), H264Android.class);//播放.h.264的软解包
					intent.putExtra("path", url);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
