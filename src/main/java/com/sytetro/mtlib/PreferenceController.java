/*
 * Stores and reads int and string values in the default shared preferences of the given context,
 * fetching those preferences anew on every call.
 */
package com.sytetro.mtlib;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's shared preferences.
 */
public class PreferenceController {

	public static void commitInt(Context context, String key, int value) {
		// commit() writes to storage synchronously before returning, so the caller waits for the
		// write; its boolean result is not used.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		// defValue comes back when the key has never been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
	}

	public static void commitString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}
}
