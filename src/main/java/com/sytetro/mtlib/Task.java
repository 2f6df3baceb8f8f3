/*
 * Plain data holder for one network request or its outcome: taskType is one of the three constants
 * below (error, GET, or POST), and url, data, errorCode and sender are stored exactly as passed to
 * the constructor. All fields are public and mutable, and the data array is kept by reference
 * rather than copied, so changes by the caller show through.
 */
package com.sytetro.mtlib;

public class Task {
	public static final int TASK_TYPE_CONNECT_ERROR		= 0;	//	エラー
	public static final int TASK_TYPE_CONNECT_GET		= 1;	//	GETで受信
	public static final int TASK_TYPE_CONNECT_POST		= 2;	//	POSTで受信

	//---------------------------------------------------------------------------
	// インスタンス変数
	//---------------------------------------------------------------------------
	public int taskType;									// 送信タイプ区分
	public String url;										// リクエストURL(接続先URL)
	public byte[] data;										// 送信データ
	public int errorCode;									// エラーコード
	public int sender;										// sender = post/get発行者のユニークIDを渡す

	//---------------------------------------------------------------------------
	// コンストラクタ
	//---------------------------------------------------------------------------
	public Task(int taskType, String url, byte[] data, int errorCode, int sender)
	{
		this.taskType = taskType;
		this.url = url;
		this.data = data;
		this.errorCode = errorCode;
		this.sender = sender;
	}
}
