/*
 * Shows the image paths from the launching intent's "picList" extra in a grid. Tapping a picture
 * opens it in PicLoaderForAlarm. Long-pressing deletes the file after a confirmation dialog. The
 * one list read in onCreate is shared by the adapter and every listener, so grid positions index
 * straight into it.
 */
package com.example.tellazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tellazo.PicLoaderForAlarm;

import java.io.File;
import java.util.ArrayList;

public class FragPictureActivity extends Activity {
	private String TAG = "LocalFragmentPicture";
	private ImageAdapter imageAdapter;
	private GridView gridView = null;
	private ArrayList<String> picList;
	private View vBack;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_picture);

		gridView = (GridView) findViewById(R.id.gridview);

		Intent intent = getIntent();
		// The launching intent must carry extras with a "picList" string list, because getExtras()
		// is dereferenced directly.
		picList = intent.getExtras().getStringArrayList("picList");
		imageAdapter = new ImageAdapter(this, picList);
		gridView.setAdapter(imageAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String str = picList.get(position);
				// 将所有图片的路径传入含大图类
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(FragPictureActivity.this, PicLoaderForAlarm.class);
				intent.putExtra("str", str);
				intent.putStringArrayListExtra("picList", picList);
				// The viewer receives the tapped path, the full list and the tapped index
				// together.
				intent.putExtra("position", position);
				startActivity(intent);// 启动该图片类
			}
		});

		// 长按删除
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// 长按删除
				final File file = new File(picList.get(position)); // 获取本地长按删除的文件路径
				AlertDialog.Builder bulider = new AlertDialog.Builder(FragPictureActivity.this);
				bulider.setMessage("确认删除图片吗？").setPositiveButton(R.string.make_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete(file); // 删除该文件
						// If the file is still present after delete, the list and grid are left as
						// they are, so the grid only drops entries whose file is gone.
						if (file.exists()) {
							return;
						}
						// position was captured when the press happened. Removing it and setting a
						// fresh adapter keeps later grid positions matching picList.
						picList.remove(position);
						imageAdapter = new ImageAdapter(FragPictureActivity.this, picList);
						gridView.setAdapter(imageAdapter);
					}
				}).setNegativeButton(R.string.cancel_, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog = bulider.create();
				dialog.show();
				// Returning true consumes the long press, so the ordinary item click does not also
				// fire.
				return true;
			}
		});
		vBack = findViewById(R.id.local_picture_back);
		vBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Deletes depth first: each child is removed recursively before its directory, because
	 * File.delete fails on a non-empty directory. Return values are ignored, so callers check
	 * exists() afterwards. A path that is neither a file nor a directory, such as a missing one,
	 * is left untouched.
	 */
	public void delete(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] childfile = file.listFiles();
			if (childfile == null || childfile.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < childfile.length; i++) {
				delete(childfile[i]);
			}
			file.delete();
		}
	}
}
