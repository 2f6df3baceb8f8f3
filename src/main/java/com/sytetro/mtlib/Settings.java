package com.sytetro.mtlib;

/**
 * アプリケーション共通の設定値を定義する
 *
 */
public class Settings {
	//! 画面横サイズ
	public final static int SCREEN_WIDTH = 480;
	//! 画面縦サイズ
	public final static int SCREEN_HEIGHT = 320;
}
