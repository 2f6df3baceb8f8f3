/*
 * Loads raw bytes or a Bitmap for a prefixed resource path, dispatching on ResourceRouter. A '#B#'
 * path goes to AssetLoader with the prefix stripped, and other paths are read from disk. Failures
 * are logged and come back as a null result rather than an exception.
 */
package com.sytetro.mtlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sytetro.mtlib.debug.DLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {

	/**
	 * ファイルを読み込む
	 * @param path ファイルパス
	 * @return ファイルデータ
	 */
	public static byte[] readFile(String path)
	{

		byte[] data = null;

		DLog.d("[#readFile:%s]", path);

		if( ResourceRouter.isAsset( path ) ) {

			data = AssetLoader.loadBytes( ResourceRouter.getPath(path) );

		} else {

			File file = ResourceRouter.getFile(path);
	    	// A missing file is only logged; opening it then throws FileNotFoundException, which
	    	// is caught below, so data stays null.
	    	if (file.exists() == false) {
	    		DLog.d("file not found:[%s]", file.getAbsoluteFile());
	    	}


	    	InputStream in = null;

			try {

				in = new BufferedInputStream(new FileInputStream(file));
				data  = FileUtils.eat(in);
				if(data==null) {
					DLog.d("file read error:[%s]", path);
				}

			} catch (IOException e) {

	    		DLog.d("[cannot oepn file:%s]", path);

			} finally {

				if(in!=null) {

					try {

						in.close();

					} catch (IOException e) {}
				}
			}
		}



		return data;

	}

	public static Bitmap loadBitmap( String path ) {

		Bitmap b = null;

		DLog.d( "[#loadBitmap:%s]", path );

		if( ResourceRouter.isAsset( path ) ) {

			b = AssetLoader.loadImage( ResourceRouter.getPath( path ) );

		} else if( ResourceRouter.isExternalStorage( path ) ) {

	    	File file = ResourceRouter.getFile(path);

			// Storage images decode at full ARGB_8888 depth; decodeFile returns null when the file
			// is absent or cannot be decoded.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable=true;
			options.inDither=true;

			b = BitmapFactory.decodeFile( file.getAbsolutePath(), options );


		} else {

			// A path with neither a '#B#' nor a '#S#' prefix is reported here, and no bitmap is
			// decoded for it.
			MtError.error( "invalid path:[%s]", path );
		}

		return b;
	}
}
