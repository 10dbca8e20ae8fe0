/*
 * Shows the pictures saved on external storage for the device chosen in LocalPictureAndVideo as a
 * grid. A tapped picture opens in PicLoader, and a long-pressed one is deleted after confirmation.
 * The folder path is fixed when the fragment is built and scanned once in onCreateView. After a
 * delete, picList is edited in memory and a new ImageAdapter is bound, without rescanning the
 * folder.
 */
package com.tellazo.peizhi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.example.tellazo.ImageAdapter;
import com.example.tellazo.R;
import com.tellazo.Data;
import com.tellazo.PicLoader;
import com.tellazo.file.FileScan;

import java.io.File;
import java.util.ArrayList;

public class FragmentLocalPicture extends Fragment {

	private ImageAdapter imageAdapter;
	private String TAG = "LocalFragmentPicture";
	private GridView gridView = null;
	private ArrayList<String> picList;
	/**
	 * Device id and folder are taken at construction from the current
	 * LocalPictureAndVideo.position, giving a path such as <storage>/ZView/<id>/picture/.
	 */
	private String id = Data.deviceList.get(LocalPictureAndVideo.position).getID();
	private String strPath = Environment.getExternalStorageDirectory().getPath() + "/ZView" + "/" + id + "/" + "picture" + "/";
	private TextView mTxvTitle;
	private View vBack;
	private View vDelete;
	private AlertDialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "=====onCreateView()");
		//通过inflate绑定XML文件，返回view对象
		View view = inflater.inflate(R.layout.local_frag_picture, container, false);
		//取XML文件中指定ID的对象，这里是gridView	
		gridView = (GridView) view.findViewById(R.id.gridview);
		
		// The same picList goes to the adapter and to every PicLoader intent, so list indexes
		// match grid positions.
		picList = FileScan.getImagePathFromDir(strPath);
		imageAdapter = new ImageAdapter(getActivity(), picList);
		gridView.setAdapter(imageAdapter);
		
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String path = picList.get(position);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(getActivity(), PicLoader.class);
				intent.putExtra("str", path);
				intent.putStringArrayListExtra("picList", picList);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
		/**长点按图片按钮，可以选择删除图片，删除后在相对应的文件夹中将图片删除，并且在gridview中撤消该图片*/
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The file is taken now; position is still used on confirm to drop the same entry from
				// picList.
				final File file = new File(picList.get(position));
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("确认删除图片吗？")
					.setPositiveButton(R.string.make_sure, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The file is deleted first, then the entry is removed by position,
							// and the rebuilt adapter shows the shortened list.
							delete(file);
							picList.remove(position);
							imageAdapter = new ImageAdapter(getActivity(), picList);
							gridView.setAdapter(imageAdapter);	
						}
					}).setNegativeButton(R.string.cancel_, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});	
				dialog = builder.create();
				dialog.show();
				// Returning true consumes the long press, so the item click listener does not also
				// open the picture.
				return true;
			}
		});
		mTxvTitle = (TextView) view.findViewById(R.id.local_picture_title);
		mTxvTitle.setText(Data.deviceList.get(LocalPictureAndVideo.position).getNAME());
		vBack = view.findViewById(R.id.local_picture_back);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		vDelete = view.findViewById(R.id.local_picture_delete);
		vDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		
		return view;
	}
	
	/**递归删除文件夹和文件*/
	public void delete(File file) {
		// A path that is neither a file nor a directory, such as one that no longer exists, is
		// left alone.
		if (file.isFile()) {
			file.delete();
			return;
		} else if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			// A null listing is handled like an empty directory: only the directory itself is
			// deleted.
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);
			}		
			// Children go first because a directory can only be removed once it is empty.
			file.delete();
		}
	}
}
