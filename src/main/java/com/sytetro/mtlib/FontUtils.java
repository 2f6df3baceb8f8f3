package com.sytetro.mtlib;

import android.graphics.Paint;

public class FontUtils {

    /*
     * Measures the width of a string at the given font size.
     */
    public static int getStringSize(String str, int size) {
        // This returns the pixel width truncated toward zero, using the default typeface.
        Paint p = new Paint();
        p.setTextSize(size);
        p.setAntiAlias(true);
        return (int) p.measureText(str);
    }
}
