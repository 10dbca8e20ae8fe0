/*
 * Each scan returns a new sorted list of the plain files in one directory and does not look into
 * subdirectories. A missing or unreadable directory gives an empty list rather than null.
 */
package com.tellazo.file;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the app's files on external storage: alarm pictures in ZViewMessage, and the snapshots
 * (.png) and recordings (.264) in a device's picture and video folders, sorted by name.
 */
public class FileScan {

	public static ArrayList<File> getCloudMesFileFromSD() {
		ArrayList<File> list = new ArrayList<File>();
		File[] files = new File(Environment.getExternalStorageDirectory(), "ZViewMessage").listFiles();
		// listFiles returns null when the path is not a readable directory.
		if (files != null) {
			for (File file : files) {
				if (file.isFile())
					list.add(file);
			}
		}
		// Files sort by path and strings sort lexicographically, so 10.png comes before 9.png.
		Collections.sort(list);
		return list;
	}

	public static ArrayList<String> getImagePathFromDir(String dir) {
		return getPathFromDir(dir, ".png");
	}

	public static ArrayList<String> getVideoPathFromDir(String dir) {
		return getPathFromDir(dir, ".264");
	}

	private static ArrayList<String> getPathFromDir(String dir, String ext) {
		ArrayList<String> list = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File file : files) {
				// The suffix test is case sensitive, so a .PNG file is left out.
				if (file.isFile() && file.getName().endsWith(ext))
					list.add(file.getPath());
			}
		}
		Collections.sort(list);
		return list;
	}
}
