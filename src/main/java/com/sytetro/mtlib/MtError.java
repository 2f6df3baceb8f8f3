package com.sytetro.mtlib;

/**
 * エラー制御用クラス
 */
public class MtError {
	private static final String TAG = "mtlib-error";
	
	/**
	 * エラー発生
	 * @param fmt
	 * @param args
	 */
	public static void error(String fmt, Object... args) {
		throw new RuntimeException(String.format(fmt, args));
	}
}
