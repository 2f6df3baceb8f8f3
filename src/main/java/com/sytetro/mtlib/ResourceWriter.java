/*
 * Writes a byte array to the file that ResourceRouter.getFile resolves, replacing any existing
 * contents, and reports success as a boolean.
 */
package com.sytetro.mtlib;

import com.sytetro.mtlib.debug.DLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ResourceWriter {

	/**
	 * ファイルに書き込む
	 * @param path ファイルパス
	 * @param data 書き込むデータ
	 * @return true:正常終了/false:エラー発生
	 */
	public static boolean writeFile( String path, byte[] data )
	{
		// A path without the '#S#' prefix is treated as a literal file path here.
		File file = ResourceRouter.getFile(path);

		OutputStream out = null;

		boolean retValue = false;
		try {

			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write(data);
			out.flush();
			retValue = true;

		} catch (IOException e) {

			retValue = false;
			DLog.e( "cannot write file:%s", path );

		} finally {

			if (out!=null) {

				try {

					out.close();

				} catch (IOException e) {

					// Success needs write, flush and close all to complete, so a failing close
					// alone turns the result false.
					retValue = false;
					DLog.d("writeFile out == null");

				}
			}
		}

		if( retValue == false) {
			DLog.e("wrote NG:[%s]",file.getAbsolutePath());
		} else {
			DLog.d("wrote OK:[%s]",file.getAbsolutePath());
		}

		return retValue;
	}
}
