package com.sytetro.mtlib;

public class RequestConnectTask {
	public String url;
	public String param;
	public int sender;
	
	/**
	 * コンストラクタ
	 * @param url URL
	 * @param param パラメータ
	 * @param sender Sender
	 */
	public RequestConnectTask(String url, String param, int sender) {
		this.url = url;
		this.param = param;
		this.sender = sender;
	}
}
