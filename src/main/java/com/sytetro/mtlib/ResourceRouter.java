/*
 * Maps prefixed resource paths to concrete locations: '#B#' marks an asset bundled with the app,
 * and '#S#' marks a file under the directory given to init. init must run before storage paths are
 * resolved, because it sets the base and keychain directories that the other static methods read.
 * It also creates the save and .t7s subdirectories.
 */
package com.sytetro.mtlib;

import android.os.Environment;

import com.sytetro.mtlib.debug.DLog;

import java.io.File;

public class ResourceRouter {
	private static final String BUNDLE_MARK = "#B#";	// アプリバンドル(assets)
	private static final String STORAGE_MARK = "#S#";	// 外部ストレージ(SDカードも含む)

	private static String _externalStorageDirectory = null;
	private static String _keychainDirectory = null;


	/**
	 * 初期化する
	 */
	public static void init( String externalStorageDirectory ) {
		_externalStorageDirectory = externalStorageDirectory;

		//セーブデータ用ディレクトリ作成
		File savedir = new File( _externalStorageDirectory + "/save" );
		// mkdir returns false both when the directory already exists and when it cannot be
		// created, so this else log covers either case.
		if(savedir.mkdir()) {
			DLog.d("[create save directory:%s]", savedir.getAbsolutePath());
	    } else {
	    	DLog.d("[already exists save directory:%s]", savedir.getAbsolutePath());
	    }

		//キーチェイン用ディレクトリ作成
		File t7sDir = new File(Environment.getExternalStorageDirectory() + "/.t7s");
		// The keychain directory lies under the device's primary external storage, not under the
		// directory passed to init.
		_keychainDirectory = Environment.getExternalStorageDirectory() + "/.t7s";
		if( t7sDir.mkdir() ) {
			DLog.d("[create t7s directory:%s]", t7sDir.getAbsolutePath());
	    } else {
	    	DLog.d("[already t7s save directory:%s]", t7sDir.getAbsolutePath());
	    }


		DLog.d(">>> _externalStorageDirectory:%s", _externalStorageDirectory);

    }


	/**
	 * Assetsか否を判定する
	 * @param path ファイルパス
	 * @return true:Assets /false:Assets以外
	 */
	public static boolean isAsset( String path ) {

		return path.startsWith( BUNDLE_MARK );
	}

	public static boolean isInternalStorage( String path ) {

		// Before init the keychain directory is null, and startsWith then throws
		// NullPointerException.
		return path.startsWith( _keychainDirectory );
	}

	/**
	 * 外部ストレージかファイルパスかを判定する
	 */
	public static boolean isExternalStorage( String path ) {

		return path.startsWith( STORAGE_MARK );
	}

	/**
	 * 作業用ファイルパスを取得する
	 * @param path ファイルパス
	 * @return 作業用ファイルパス
	 */
	public static String getPath( String path ) {
		String s = null;
		if(isAsset( path )) {
			s = path.substring(BUNDLE_MARK.length());
		} else if(isExternalStorage( path )) {
			// Swaps the prefix for the base directory: with base /base, '#S#/save/a.dat' becomes
			// /base/save/a.dat. Likewise, '#B#img/a.png' above becomes img/a.png.
			s = _externalStorageDirectory + path.substring(STORAGE_MARK.length());
		} else {
			MtError.error("[invalid path:%s]", path);
		}
		return s;
	}

	/**
	 * ファイルパスからFileを生成する
	 * @param path ファイルパス
	 */
	public static File getFile( String path ) {
		// Only '#S#' paths are resolved; every other string, keychain path or not, is used as a
		// literal file path.
		return isExternalStorage( path ) ? new File(getPath( path )) :
			   isInternalStorage( path ) ? new File(path) :
 										   new File(path);
	}

	/**
	 * キーチェインストレージのパスを返す
	 */
	public static String getKeyChainPath( String filename ) {
		return _keychainDirectory + "/" + filename;
	}

	/**
	 * 外部ストレージディレクトリを返す
	 */
	public static String getExternalStorageDirectory(){
		return _externalStorageDirectory;
	}
}
