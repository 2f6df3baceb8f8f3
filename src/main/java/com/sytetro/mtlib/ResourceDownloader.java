/*
 * Fetches a URL with an HTTP GET and streams the body into the storage file that
 * ResourceRouter.getPath resolves. It returns 1 on success and 0 on any failure. A missing target
 * file is created empty first, and the copied bytes then overwrite it.
 */
package com.sytetro.mtlib;

import com.sytetro.mtlib.debug.DLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResourceDownloader {


	/**
	 * ファイルをダウンロードする
	 * @param src URL
	 * @param path ファイルパス
	 * @return 1:成功,0:失敗
	 */
	public static int download( String src, String path ) {

		HttpURLConnection http = null;

		try {
			//空ファイル生成
			File f = new File( ResourceRouter.getPath( path ) );
			DLog.d( "fileabspath %s", ResourceRouter.getPath( path ) );

			// Only an IOException from createNewFile aborts here; a false result is just logged,
			// and the download still proceeds.
			if( !f.exists() ) {

				try {

					if( f.createNewFile() )
					{
						DLog.d( "ファイル生成[%s]", path );
					}
					else
					{
						DLog.d( "ファイル生成失敗[%s]", path );
					}
				} catch( IOException e ) {

					DLog.d( "%s", e.getMessage() );
					return 0;
				}
			}

			// URLに接続
			URL url = new URL( src );
			http = (HttpURLConnection)url.openConnection();
			// データ受信開始
			http.setRequestMethod( "GET" );
			// タイムアウト時間
			http.setReadTimeout( 60000 );
			// Both limits are 60000 ms, one minute; when either expires the call throws, and the
			// outer catch returns 0.
			http.setConnectTimeout( 60000 );
			// 接続
			http.connect();
			// データ保存
			BufferedInputStream in = new BufferedInputStream( http.getInputStream() );
			OutputStream out = new BufferedOutputStream( new FileOutputStream( f ) );
			int DEFAULT_BUFFER_SIZE = 4096;
			byte buffer[] = new byte[DEFAULT_BUFFER_SIZE];

			// Copies at most 4096 bytes per pass; read returns -1 only at end of stream, where
			// both streams are closed before the loop exits.
			for( ;; ) {

				int n = in.read( buffer );

				if( -1 == n ) {
					in.close();
					out.close();
					break;
				}

				out.write( buffer, 0, n );
			}
			DLog.d( "[%s] dl complete", path );
			return 1;


		} catch( Exception e ) {

			DLog.d( "ResourceDownloader Exception[%s]", e.getMessage() );
			return 0;

		} finally {

			if( http != null )
				http.disconnect();

		}
	}



}
