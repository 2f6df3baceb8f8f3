/*
 * Plain data holder for one download: the request url, the local filepath, a result code and the
 * sender ID, all stored unchanged by the constructor in public mutable fields. The three type
 * constants repeat Task's values, but no field in this class is typed by them.
 */
package com.sytetro.mtlib;

public class TaskDownload {
	public static final int TASK_TYPE_CONNECT_ERROR		= 0;	// エラー
	public static final int TASK_TYPE_CONNECT_GET		= 1;	// GETで受信
	public static final int TASK_TYPE_CONNECT_POST		= 2;	// POSTで受信

	//---------------------------------------------------------------------------
	// インスタンス変数
	//---------------------------------------------------------------------------
	public String url;										// リクエストURL(接続先URL)
	public String filepath;									// ファイルパス
	public int result;										// 結果コード
	public int sender;										// sender = get発行者のユニークIDを渡す

	//---------------------------------------------------------------------------
	// コンストラクタ
	//---------------------------------------------------------------------------
	public TaskDownload(String url, String filepath, int result, int sender)
	{
		this.url = url;
		this.filepath = filepath;
		this.result = result;
		this.sender = sender;
	}
}
