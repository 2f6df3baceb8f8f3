package com.sytetro.mtlib.debug;

import android.util.Log;

/**
 * Debug log: printf-style messages under Debug.TAG, written only while Debug.LOG is on.
 */
public class DLog {

	public static void d(String fmt, Object... args) {
		if (Debug.LOG) {
			Log.d(Debug.TAG, String.format(fmt, args));
		}
	}

	public static void w(String fmt, Object... args) {
		if (Debug.LOG) {
			Log.w(Debug.TAG, String.format(fmt, args));
		}
	}

	public static void e(String fmt, Object... args) {
		if (Debug.LOG) {
			Log.e(Debug.TAG, String.format(fmt, args));
		}
	}
}
