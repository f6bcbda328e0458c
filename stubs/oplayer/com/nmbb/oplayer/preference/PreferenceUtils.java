/*
 * Stand-in for the preference helper of the outside player library (com.nmbb.oplayer), which no
 * package registry serves: string settings kept in the running application's default
 * SharedPreferences.
 */
package com.nmbb.oplayer.preference;

import android.app.ActivityThread;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(ActivityThread.currentApplication());
	}

	public static String getString(String key, String defValue) {
		return preferences().getString(key, defValue);
	}

	public static void put(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}
}
