package com.sytetro.mtlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sytetro.mtlib.debug.DLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's assets (the part of a "#B#" path after the mark). Every method gives null when
 * the asset cannot be read.
 */
public class AssetLoader {

	public static InputStream openInputStream(String path) {
		try {
			return MainActivity.getAppContext().getAssets().open(path);
		} catch (IOException e) {
			DLog.e("[cannot open asset:%s]", path);
			return null;
		}
	}

	public static byte[] loadBytes(String path) {
		InputStream in = openInputStream(path);
		byte[] data = FileUtils.eat(in);
		close(in);
		return data;
	}

	public static Bitmap loadImage(String path) {
		InputStream in = openInputStream(path);
		Bitmap b = (in == null) ? null : BitmapFactory.decodeStream(in);
		close(in);
		return b;
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
