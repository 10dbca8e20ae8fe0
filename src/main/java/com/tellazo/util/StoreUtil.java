/*
 * Reads and writes strings in the default shared preferences. saveString commits synchronously,
 * and getString returns def for a missing key.
 */
package com.tellazo.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class StoreUtil {

	public static String getString(Context context, String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
	}

	public static void saveString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}
}
