/*
 * Turns images and text into OpenGL ES 1.1 2D textures, returning a Texture that carries both the
 * drawn content size and the size actually allocated on the GPU. Image sources are asset paths,
 * encoded byte arrays and crops of a file. Each of these becomes a Bitmap and goes through
 * loadTexture(Bitmap, float). Text and the debug font are painted white onto an ARGB_4444 canvas.
 * Every path then runs the same upload sequence: drain pending GL errors, generate and bind one
 * texture name, set linear filtering and modulate mode, and call GLUtils.texImage2D on the context
 * current to the calling thread.
 */
package com.sytetro.mtlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import com.sytetro.mtlib.data.CGSize;
import com.sytetro.mtlib.debug.DLog;
import com.sytetro.mtlib.util.Utils;

/**
 * 
 * Static classes that generate textures.
 * 
 */
public class TextureLoader {
	/***
	 * for debug
	 */
	private static String getGlErrorString(int err)
	{
		// Maps a glGetError code to its constant name for log output; any code not listed yields a
		// message carrying the raw number instead.
		String errorText;
		switch (err) {
			case GLES11.GL_INVALID_ENUM:       errorText = "GL_INVALID_ENUM"; break;
			case GLES11.GL_INVALID_VALUE:      errorText = "GL_INVALID_VALUE"; break;
			case GLES11.GL_INVALID_OPERATION:  errorText = "GL_INVALID_OPERATION"; break;
			case GLES11.GL_STACK_OVERFLOW:   errorText = "GL_STACK_OVERFLOW"; break;
			case GLES11.GL_STACK_UNDERFLOW:  errorText = "GL_STACK_UNDERFLOW"; break;
			case GLES11.GL_OUT_OF_MEMORY:      errorText = "GL_OUT_OF_MEMORY"; break;
			default:			    
			errorText = "getGlErrorString err:"+err+" (unknown error no)";
			break;
		}
		return errorText;
	}

	private static void clearGLError()
	{
		// glGetError returns and clears one flag per call, so this loop reads until GL_NO_ERROR,
		// logging each error with its index n. Errors left by earlier GL work are reported here
		// rather than blamed on the upload that follows.
		int n = 0;
		while(true) {
			int err = GLES11.glGetError();
			if (err == GLES11.GL_NO_ERROR) break;
			DLog.e("glError: エラーが出てます:%s(%d) (n:%d)", getGlErrorString(err), err, n);
			n++;
		}
	}
	
	/**
	 * Bitmapから、OpenGLのテクスチャーを生成する
	 */
	public static Texture loadTexture(Bitmap bmp, float scale)
	{
		long time = System.currentTimeMillis();
		// Remembers the caller's bitmap so that a copy made below can be told apart and recycled
		// after upload.
		Bitmap source = bmp;
		
		int bmpWidth  = bmp.getWidth();
		int bmpHeight = bmp.getHeight();

		// Example: a 200x100 bitmap at scale 0.5 becomes a 100x50 copy. The input is recycled and
		// the widths are re-read, so the Texture reports the scaled size.
		if (scale != 1.0f) {
			Bitmap scaling = Bitmap.createScaledBitmap(bmp, (int)(bmpWidth*scale), (int)(bmpHeight*scale), true);
			bmp.recycle();
			bmp = scaling;
			bmpWidth  = bmp.getWidth();
			bmpHeight = bmp.getHeight();
		}
		
		// The allocated size starts equal to the content size and changes only when
		// Utils.replacedTexture replaces the bitmap.
		int texWidth = bmpWidth, texHeight = bmpHeight;
		
		if (DeviceInfo.isResizeTexture()) { // テクスチャーリサイズ端末の場合
			// ２の累乗でない時だけ、テクスチャーリサイズ
			if (isNotPowerOf2(bmpWidth, bmpHeight)) {
				bmp = Utils.replacedTexture(bmp);
				texWidth = bmp.getWidth();
				texHeight = bmp.getHeight();
			}
		}
		
		clearGLError();
		int[] textures = new int[1];
		GLES11.glGenTextures(1, textures, 0);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textures[0]);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_MODULATE);
		// Only mip level 0 is uploaded; the pixel format and type are taken from the bitmap
		// itself.
		GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bmp, 0);
		// A scaled or resized copy made here is recycled once it is uploaded.
		if (bmp != source) {
			bmp.recycle();
		}

		DLog.d("  time:%d (w:%d h:%d) tex(w:%d h:%d)", System.currentTimeMillis()-time, bmpWidth, bmpHeight, texWidth, texHeight);
		// The content size and the allocated size are passed separately so callers can tell how
		// much of a padded texture holds the image.
		return new Texture(textures[0], bmpWidth, bmpHeight, texWidth, texHeight);
	}

	public static Texture loadTexture(String path, float scale)
	{
		DLog.d("#loadTexture [%s] scale:%f", path,scale);
		// Decoding happens here; scaling, padding and upload are left to loadTexture(Bitmap,
		// float).
		Bitmap bmp = ResourceReader.loadBitmap(path);
		Texture tex = loadTexture(bmp, scale);
		bmp.recycle();
		return tex;
	}

	/***
	 * PNGやJPEGデータが格納されたバイト配列からテクスチャーを作る
	 */
	public static Texture loadTextureFromByteArray(byte[] data)
	{
		DLog.d("loadTextureFromByteArray size:%d", data.length);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Encoded data over 100000 bytes decodes to ARGB_4444, which uses half the memory per
		// pixel of ARGB_8888 but has 4-bit channels; inDither softens the banding this can cause.
		if (data.length > 100000) {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		else {
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		options.inPurgeable = true;
		options.inDither = true;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// With a scale of 1.0, loadTexture skips the scaled copy and uploads the decoded bitmap as
		// it is.
		Texture tex = loadTexture(bmp, 1.0f);
		bmp.recycle();
		
		return tex;
	}
	/**
	 * Same decoding rules as the overload above, with the scale passed on to loadTexture.
	 */
	public static Texture loadTextureFromByteArray(byte[] data, float scale)
	{
		DLog.d("loadTextureFromBytes size:%d scale:%f", data.length,scale);
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (data.length > 100000) {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
		else {
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		options.inPurgeable = true;
		options.inDither = true;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		Texture tex = loadTexture(bmp, scale);
		bmp.recycle();
		
		return tex;
	}
	
	/**
	 * PNGファイルから、rect部分を切り抜いたテクスチャーを生成する
	 */
	public static Texture loadTextureWithRect(String fname, int x, int y, int width, int height)
	{
		DLog.d("loadTextureWithRect x:%d y:%d w:%d h:%d path:%s", x,y,width,height, fname);
		Bitmap bmp = ResourceReader.loadBitmap(fname);
		// The rectangle must lie inside the loaded image, or Bitmap.createBitmap throws
		// IllegalArgumentException.
		Bitmap bmp2 = Bitmap.createBitmap(bmp, x, y, width, height);
		bmp.recycle();
		
		Texture tex = loadTexture(bmp2, 1.0f);
		bmp2.recycle();
		return tex;
	}
	
	/**
	 * 文字列を画像化する
	 */
	public static Texture createTextTexture(String text, int fontSize, int fontColor)
	{
		DLog.d("Texture#createTextTexture text:%s(%d) fontSize:%d fontColor:%d", text, text.length(), fontSize, fontColor);
		// Empty text becomes five spaces so that measuring still yields a usable width.
		if (text.length() == 0) {
			text = "     ";
		}
		
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		paint.setColor(Color.WHITE);

		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		Paint.FontMetrics font = paint.getFontMetrics();
		
		// The width is the rounded advance width, and the height spans the font's top to bottom.
		// max(1, …) keeps both at least 1, because Bitmap.createBitmap rejects a zero size.
		int width  = max(1, (int)(paint.measureText(text)+0.5f));
		int height = max(1, (int)(abs(font.top)+abs(font.bottom) +0.5f));

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		// bounds.right covers glyphs that reach past the advance width, such as those widened by
		// fake bold.
		width = max(width, bounds.right);

		int width_n  = width;
		int height_n = height;
		if (DeviceInfo.isResizeTexture()) { // テクスチャーリサイズ端末の場合
			// ２の累乗でない時だけ、テクスチャーリサイズ
			if (isNotPowerOf2(width, height)) {
				width_n = Utils.binaryRoundup(width);
				height_n = Utils.binaryRoundup(height);
			}
		}
		
		// The bitmap is allocated at the padded size; the text occupies only its top-left width by
		// height area.
		Bitmap bmp = Bitmap.createBitmap(width_n, height_n, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.argb(0, 0, 0, 0));
		// The baseline is half the height minus a quarter of (top + bottom). Example: top -30 and
		// bottom 8 give height 38, so the baseline is 19 + 5.5 = 24.5.
		canvas.drawText(text, 0, (height/2-(font.top+font.bottom)/4), paint); // センタリング
		
		clearGLError();
		int[] textures = new int[1];
		GLES11.glGenTextures(1, textures, 0);
		// An unpack alignment of 1 makes GL read pixel rows tightly packed, whatever the row
		// width.
		GLES11.glPixelStorei(GLES11.GL_UNPACK_ALIGNMENT, 1);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textures[0]);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_MODULATE);
		GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bmp, 0);
		bmp.recycle();
		
		// The extra argument is font.bottom, truncated to int: the distance the font reaches below
		// the baseline.
		return new Texture(textures[0], width, height, width_n, height_n, (int)font.bottom);
	}
	/**
	 * Small math helpers used by the size calculations in this class.
	 */
	public static float abs(float val) { return (val<=0)? -val:val; }
	public static int max(int val1, int val2) { return val1<val2? val2:val1; }
	public static int min(int val1, int val2) { return val1>val2? val2:val1; }

	/**
	 * 文字列を画像化する(数字用)
	 */
	public static Texture createTextNumTexture(String text, int fontSize, int fontColor)
	{
		DLog.d("Texture#createTextNumTexture text:%s(%d) fontSize:%d fontColor:%d", text, text.length(), fontSize, fontColor);

		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		Paint.FontMetrics font = paint.getFontMetrics();
		
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(true);
		
		// Every character gets one fixed cell: the width of "0" at this size plus one pixel, so
		// digits line up in columns.
		int singleW = FontUtils.getStringSize("0", fontSize) + 1; // このフォントの数字の幅
	
		int width  = max(1, text.length() * singleW);
		int height = max(1, (int)(abs(font.top)+abs(font.bottom) +0.5f));

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		width = max(width, bounds.right);
		
		int width_n  = width;
		int height_n = height;
		if (DeviceInfo.isResizeTexture()) { // テクスチャーリサイズ端末の場合
			// ２の累乗でない時だけ、テクスチャーリサイズ
			if (isNotPowerOf2(width, height)) {
				width_n = Utils.binaryRoundup(width);
				height_n = Utils.binaryRoundup(height);
			}
		}

		Bitmap bmp = Bitmap.createBitmap(width_n, height_n, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.argb(0, 0, 0, 0));
		
		int texLen = text.length();
		// Characters are drawn one by one at x = singleW * i. Example: "123" with singleW 10 puts
		// the glyphs at x 0, 10 and 20.
		for (int i = 0; i < texLen; ++i) {
			// あとの方の描画を終わりまで取る
			if (i+1 != texLen) {
				canvas.drawText(text.substring(i, i+1), singleW*i, (height>>1)-(font.top+font.bottom)/4, paint);
			} else {
				canvas.drawText(text.substring(i), singleW*i, (height>>1)-(font.top+font.bottom)/4, paint);
			}
		}

		clearGLError();
		int[] textures = new int[1];
		GLES11.glGenTextures(1, textures, 0);
		GLES11.glPixelStorei(GLES11.GL_UNPACK_ALIGNMENT, 1);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textures[0]);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_MODULATE);
		GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bmp, 0);
		bmp.recycle();

		return new Texture(textures[0], width, height, width_n, height_n, (int)font.bottom);
	}
	
	// 幅・高さのどちらかが1、または２の累乗でなければtrue
	private static boolean isNotPowerOf2(int width, int height) {
		// Examples: (64, 32) gives false, since 63&64 and 31&32 are both 0. (100, 64) gives true,
		// since 99&100 is 96. Any side equal to 1 also gives true.
		if (width == 1 || height == 1 || ((width-1) & width) != 0 || ((height-1) & height) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * テクスチャ上にデバッグ用フォントを作成する
	 */
	public static Texture createDebugFont(int fontSize)
	{
		// Six rows of printable ASCII from space to tilde, 16 characters per row except the last,
		// which has 15. A character's row and column fix its cell in the texture.
		String[] tab={
			" !\"#$%&'()*+,-./",
			"0123456789:;<=>?",
			"@ABCDEFGHIJKLMNO",
			"PQRSTUVWXYZ[\\]^_",
			"`abcdefghijklmno",
			"pqrstuvwxyz{|}~",
		};

		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		Paint.FontMetrics font = paint.getFontMetrics();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.MONOSPACE);

		// 横幅、1文字の幅を調べる
		CGSize halfFontSize = new CGSize(0,0);
		
		int textWidth = 0;
		// Measures every row to find the widest one and the height of one text line.
		for (String s: tab) {
			int width  = max(1, (int)(paint.measureText(s)+0.5f));
			
			Rect bounds = new Rect();
			paint.getTextBounds(s, 0, s.length(), bounds);
			width = max(width, bounds.right);

			int height = max(1, (int)(abs(font.top)+abs(font.bottom) +0.5f));
			textWidth = max(textWidth, width);
			halfFontSize.height = max(halfFontSize.height, height);
		}
		
		// The cell width is the widest row divided by 16. For example, a 160-pixel row gives
		// 10-pixel cells.
		halfFontSize.width = textWidth>>4;
		int realwidth  = textWidth;
		int realheight = halfFontSize.height * 6;
		// Unlike the other texture paths, this size always goes through Utils.binaryRoundup,
		// whatever DeviceInfo reports.
		int width  = Utils.binaryRoundup(realwidth);
		int height = Utils.binaryRoundup(realheight);

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.argb(0, 0, 0, 0));
		
		// The first baseline sits at fontSize, and each following row moves down by one line
		// height.
		int y = fontSize;
		for (String s: tab) {
			canvas.drawText(s, 0, y, paint);
			y += halfFontSize.height;
		}
		
		clearGLError();
		int[] textures = new int[1];
		GLES11.glGenTextures(1, textures, 0);
		GLES11.glPixelStorei(GLES11.GL_UNPACK_ALIGNMENT, 1);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textures[0]);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_MODULATE);
		GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bmp, 0);
		bmp.recycle();

		// The cell width and height are stored on the Texture so that callers can locate each
		// glyph's cell.
		Texture tex = new Texture(textures[0], realwidth, realheight, width, height);
		tex.halfFontSizeWidth = halfFontSize.width;
		tex.halfFontSizeHeight = halfFontSize.height;

		return tex;
	}
}
