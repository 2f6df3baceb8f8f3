/*
 * Describes one loaded texture: its ID, the image size in pixels, the texture's own width and
 * height, and an overbase value. Both constructors go through initialize, which can also be called
 * again to refill an existing object in place instead of allocating a new one.
 */
package com.sytetro.mtlib;

public class Texture {
	//---------------------------------------------------------------------------
	// インスタンス変数
	//---------------------------------------------------------------------------
	public int texId;						// テクスチャID
	public int width;						// イメージ幅 (割合でなく、ピクセルで格納)
	public int height;						// イメージ高さ (割合でなく、ピクセルで格納)
	public int texWidth;					// テクスチャ幅
	public int texHeight;					// テクスチャ高さ
	public int overbase;					// オーバーベース
	/**
	 * Neither constructor nor initialize sets these two fields, so they stay 0 until assigned
	 * directly, and refilling an object through initialize leaves their old values in place.
	 */
	public int halfFontSizeWidth;
	public int halfFontSizeHeight;
	
	//===========================================================================
	//  public
	//===========================================================================
	//---------------------------------------------------------------------------
	// コンストラクタ
	//---------------------------------------------------------------------------
	public Texture(int texId, int width, int height, int texWidth, int texHeight) {
		// The five-argument form passes 0 for overbase.
		initialize(texId, width, height, texWidth, texHeight, 0);
	}

	//---------------------------------------------------------------------------
	// コンストラクタ
	//---------------------------------------------------------------------------
	public Texture(int texId, int width, int height, int texWidth, int texHeight, int overbase) {
		initialize(texId, width, height, texWidth, texHeight, overbase);
	}
	
	public void initialize(int texId, int width, int height, int texWidth, int texHeight, int overbase) {
		this.texId = texId;
		this.width = width;
		this.height = height;
		this.texWidth = texWidth;
		this.texHeight = texHeight;
		this.overbase = overbase;
	}
	
}
