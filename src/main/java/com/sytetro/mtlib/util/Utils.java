/*
 * Static helpers: padding bitmaps to power-of-two texture sizes, checking the locale language,
 * URL-decoding to bytes, vibrating directly or through a notification, and making random UUID
 * strings. The helpers that need system services get them through MainActivity's application
 * context.
 */
package com.sytetro.mtlib.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;

import com.sytetro.mtlib.MainActivity;
import com.sytetro.mtlib.debug.DLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.UUID;

import jp.ne.cybenex.t7s.R;

public class Utils {

	/**
	 * i 以上で最小の２の累乗を返す。
	 * i が 1〜2048 の範囲外なら例外を投げる。
	 */
	public static int binaryRoundup(int i) {
		if (i < 1 || i > 2048) {
			DLog.e("invalid value:%d", i);
			throw new RuntimeException();
		}
		int x = 1;
		// Doubles from 1 until it reaches i: for 300 it goes 1, 2, … 256, 512 and returns 512; an
		// exact power such as 256 is returned unchanged.
		for (; x < i; x = x * 2) {
		};
		return x;
	}


	/**
	 * テクスチャー用のBitmapを差し替える。
	 * ２の累乗ではないbtimapを使うことができないため。
	 */
	static public Bitmap replacedTexture(Bitmap bmp) {
		// A 300x100 bitmap becomes 512x128, with the source drawn at the top-left and the rest
		// left transparent.
		final int w = binaryRoundup(bmp.getWidth());
		final int h = binaryRoundup(bmp.getHeight());
		Bitmap newbmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newbmp);
		cv.drawBitmap(bmp, 0.0f, 0.0f, null);
		// The source is recycled, so callers must use only the returned bitmap afterwards.
		bmp.recycle();
		return newbmp;
	}

	static public boolean isLanguageEnglish(){
		Configuration config = MainActivity.getAppContext().getResources().getConfiguration();
		// Only the language code is compared, so English in any region matches.
		if (config.locale.getLanguage().equals("en")){
			return true;
		}else{
			return false;
		}
	}

	static public byte[] urldecode(String s){
		try {
			String decoded = URLDecoder.decode(s, "utf-8");
			DLog.d("--- urldecode:in [%s]",s);
			DLog.d("--- urldecode:out[%s]",decoded);
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			return decoded.getBytes();
		} catch(UnsupportedEncodingException e){
			throw new RuntimeException();
		}
	}
	static public void vibration(){
		Vibrator vibrator = (Vibrator)MainActivity.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 400 ms.
		vibrator.vibrate(400);
	}

	public static void notificationVibrate(){
		NotificationManager manager = (NotificationManager)MainActivity.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noti = new Notification();
		// The pattern waits 1000 ms and then vibrates for 1000 ms.
		noti.vibrate = new long[]{1000, 1000};
		// The app name's resource id serves as the notification id, so repeated calls replace the
		// same notification.
		manager.notify(R.string.app_name, noti);
	}

	public static String get_uuidv4_as_string(){
		// Returns a random version 4 UUID in its 36-character hyphenated form.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

}
