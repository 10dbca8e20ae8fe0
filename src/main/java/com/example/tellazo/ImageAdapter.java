/*
 * Backs a grid with one ImageView per path, in list order, decoding the file again on every
 * getView call at a reduced sample size. Cells fill the column width, have a fixed height of size
 * pixels and center-crop the picture.
 */
package com.example.tellazo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tellazo.Player;

import java.util.ArrayList;

/**
 * Grid cells showing each picture file small. Files are decoded by content (alarm pictures have
 * no extension), sampled down to about the cell size as Player samples its thumbnails.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> paths;
	private int size;

	public ImageAdapter(Context context, ArrayList<String> paths) {
		this.context = context;
		this.paths = paths;
		// 100 dp in pixels, used both as the cell height and as the decode target. At density 2.0
		// this is 200.
		size = (int) (100 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		// Only new views get layout params and a scale type. Recycled views already have them.
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels. The second decodes
		// with the sample size worked out from those dimensions, and gives null for a file it
		// cannot decode, which leaves the cell empty.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(paths.get(position), options);
		options.inSampleSize = Player.calculateInSampleSize(options, size, size);
		options.inJustDecodeBounds = false;
		imageView.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
		return imageView;
	}
}
