/*
 * A single-line text field added to the activity's content that collects text for native code. The
 * constructor sizes it to the screen plus offsets and wraps it in its own LinearLayout; setVisible
 * and the margin methods show it or push it off screen. When the user presses Done or releases
 * Back, closeIme hides it, filters the text and hands the result to nativeEditComplete.
 */
package com.sytetro.mtlib.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetro.mtlib.GLRenderer;
import com.sytetro.mtlib.debug.DLog;

/**
 * 
 * クラス概要 :
 * 名前入力や、コメント入力などをサポートする相方クラス
 * JNI経由でMT本体からの呼び出しを想定
 *
 */
 
public class EditTextWrapper extends EditText {

    private LinearLayout.LayoutParams _layout;
	private boolean _isVisible = false;
	/**
	 * Limit measured in Shift_JIS bytes, not characters, as applied by removeIllustChars; setCount
	 * replaces it.
	 */
	private int _textMax = 10;
	
	public EditTextWrapper(final Activity parent) {
		super(parent);
		// 全面に引き伸ばす
		int widthDevice = GLRenderer.getScreenWidth() + GLRenderer.getScreenOffsetX();
        int heightDevice = GLRenderer.getScreenHeight() + GLRenderer.getScreenOffsetY();
		this.setVisibility(View.GONE);
		this.setMinimumWidth(widthDevice);
        this.setMaxWidth(widthDevice + 1);
		this.setMinimumHeight(heightDevice);
		this.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// ORs a flag into the options set on the line above, so IME_ACTION_DONE is kept.
		this.setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION);
		this.setText("");
		this.setMaxLines(1);
		this.setInputType(InputType.TYPE_CLASS_TEXT);
		LinearLayout linearLayout = new LinearLayout(parent);
		// 2000は画面外に押し出すための数値
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthDevice, heightDevice);
		layoutParams.setMargins(0, 2000, 0, 0);
		linearLayout.addView(this, layoutParams);
		parent.addContentView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final InputMethodManager imm = (InputMethodManager)parent.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				closeIme();
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Returning false lets the default editor-action handling still run after the
				// field is closed.
				return false;
			}
		});
		// _layout is the same params object given to addView, so later setMargins calls on it move
		// this field; the constructor leaves the top margin at the screen's Y offset.
		_layout = layoutParams;
        _layout.setMargins(0, GLRenderer.getScreenOffsetY(), 0, 0);
		this.setGravity(Gravity.LEFT | Gravity.TOP);
	}
	
	public void setVisible(boolean visible) {
		_isVisible = visible;
		this.setVisibility(_isVisible ? View.VISIBLE : View.GONE);
	}
	
	public boolean isVisible() {
		return _isVisible;
	}
	
	public String getTextString() {
		return this.getText().toString();
	}

	public void setText(String text) {
		super.setText(text);
	}

	public void setType(int type) {
		// 入力種別は常にテキスト
		this.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	public void setCount(int count) {
        _textMax = count;
	}

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back closes the keyboard; the field closes once, when the key is released.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            closeIme();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void moveScreenOut() {
        _layout.setMargins(0, 2000, 0, 0);
    }

    public void moveShowScreen() {
        _layout.setMargins(0, GLRenderer.getScreenOffsetY(), 0, 0);
    }

    /**
     * IME のクローズ処理
     */
    public void closeIme() {
        setVisible(false);
        // 画面外に移動させる
        moveScreenOut();

        // Native code receives only the filtered, truncated text, within _textMax bytes as
        // removeIllustChars counts them.
        nativeEditComplete(removeIllustChars(getTextString()));
    }

	/**
	 * 特殊文字の除去処理
	 */
	public String removeIllustChars(String text) {

        char[] chars = text.toCharArray();       // 文字列をchar配列に変換
        StringBuffer result = new StringBuffer();
        int count = 0;
        // Walks code points, advancing by Character.charCount so a surrogate pair is handled as
        // one character.
        for ( int offset = 0, len = chars.length; offset < len; ) {
            int codepoint = Character.codePointAt(chars, offset);

            DLog.d( "EditTextWrapper#closeIme( %d :  %x : %s)", (int)chars[offset], (int)chars[offset], chars[offset] );

            // 上位サロゲートが 0xDBB7〜0xDBBB の範囲の文字は除外する
            int ch = chars[offset];
            // Only the first char of the code point is tested, so a pair whose high surrogate
            // falls in this range is dropped whole and adds nothing to the count.
            if ( 0xDBB7 <= ch && 0xDBBB >= ch ) {

                // ノータッチとする Chars は、とくに何もしない。

            // 通常の処理
            } else {

                char[] codeChar = Character.toChars(codepoint);
                // If getBytes throws below, the character counts as one byte.
                int checkCharNum = 1;

                // Shift_JIS でのバイト数を文字数としてカウントする
                try {

                    // With _textMax 10, "a" counts 1 and "あ" counts 2, so "aあああああ" keeps "aああああ"
                    // at 9 bytes and stops before the last "あ", which would make 11.
                    checkCharNum = String.valueOf(codeChar).getBytes("Shift_JIS").length;

                } catch ( Exception e ) {

                }

                DLog.d("EditTextWrapper#checkLength size = %d", checkCharNum);

                if (_textMax >= count + checkCharNum) {

                    count += checkCharNum;
                    result.append(codeChar);

                } else {

                    // Stops at the first character that would exceed the limit, dropping it and
                    // everything after, even shorter characters.
                    break;
                }
            }

            // Move the offset to the next codepoint.
            offset += Character.charCount(codepoint);
        }

        return result.toString();
	}
	
	/**
	 * 呼ばれるJNI関数は ここにまとめる
	 */

	public native void nativeEditComplete(String text);
}
