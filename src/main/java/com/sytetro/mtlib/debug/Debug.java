/*
 * Holds compile-time switches for logging, response dumps, validity checks, tracing and memory
 * info, all false here, plus the non-final tag string for logs.
 */
package com.sytetro.mtlib.debug;

/**
 * 
 * クラス概要 :
 * Debug用　設定クラス
 *
 */
 
public class Debug {

	/// 一般ログ出力をまとめて制御 ここで切り替えてリリースすること
	public static final boolean LOG = false;
	
	// レスポンス出力を制御
	public static final boolean DUMP_RESPONSE = false;
	
	public static final boolean VALIDITY_DEBUG = false;
	
	public static final boolean TRACE = false;
	public static final boolean DEBUG_LOG_SPEC_INFO = false;
	public static final boolean DEBUG_DUMP_MEMORY_INFO = false;

	public static String TAG = "mtlib-java";
}
