/*
 * AES-encrypts strings and decrypts byte arrays with "AES/ECB/PKCS5Padding", using either a key
 * passed in or the static key given to setKey. Every method returns null instead of throwing when
 * any step fails.
 */
package com.sytetro.mtlib.crypt;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
	/**
	 * The one-argument overloads and encodeWithBase64 call getBytes() on this, so setKey must run
	 * before them.
	 */
	private static String _key = null; 
	
	public static void setKey(String k) {
		_key = k;
	}
	
	/**
	 * The key must be 16, 24 or 32 bytes for AES, otherwise init throws and null is returned; raw
	 * is turned into bytes with the platform default charset.
	 */
	public static byte[] encode(String raw, byte[]key) {
		SecretKeySpec sKey = new SecretKeySpec(key, "AES"); //暗号鍵の生成 
		byte[] encrypted = null;
		
		try{
			
			byte[] input = raw.getBytes();
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); //処理方式は AES
			cipher.init(Cipher.ENCRYPT_MODE, sKey);
			encrypted = cipher.doFinal(input);
		}catch(Exception e){
		}
		return encrypted;
	}
	
	public static byte[] encode(String raw) {
		return encode(raw, _key.getBytes());
	}
	
	public static String encodeWithBase64(String raw) {
		SecretKeySpec sKey = new SecretKeySpec(_key.getBytes(), "AES"); //暗号鍵の生成
		String encoded = null;

		try {
			byte[] input = raw.getBytes();
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); //処理方式は AES
			cipher.init(Cipher.ENCRYPT_MODE, sKey);
			byte[] crypted = cipher.doFinal(input);
			encoded = Base64.encodeToString(crypted, Base64.DEFAULT); //バイナリをStringに変換
		} catch ( Exception e ) {
		}
		return  encoded;
	}

	public static byte[] decode(byte[] raw, byte[]key){
		SecretKeySpec sKey = new SecretKeySpec(key, "AES"); //暗号鍵の生成 
		byte[] decrypted = null;
		
		try{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sKey);
			decrypted = cipher.doFinal(raw);
		}catch(Exception e){
		}
		
		return decrypted;
	}
	
	public static byte[] decode(byte[] raw) {
		return decode(raw, _key.getBytes());
	}

}
