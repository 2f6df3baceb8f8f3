/*
 * Writes one message to DLog's debug log inside a plain "%s" format, so any percent signs in the
 * message print as written.
 */
package com.sytetro.mtlib;

import com.sytetro.mtlib.debug.DLog;

/**
 * アプリケーション共通のログ出力
 */
public class App {

	public static void mlog(String message) {
		DLog.d("%s", message);
	}
}
