/*
 * Scrambles and restores a string by swapping character positions. cbook seeds Random with a fixed
 * value, so the same length always gives the same 1000 index pairs. encode applies those swaps in
 * order and decode applies them in reverse, so decode(encode(s)) returns s.
 */
package com.sytetro.mtlib.appPurchase;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Random;

public class MyObfuscator {

    // Base64
    public static final String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    // Codebook
    public static int[][] cbook(int value) {
        // An empty input gives value 0, and nextInt(0) throws IllegalArgumentException.
        Random generator = new Random( 1283472L );
        int[][] out = (int[][]) Array.newInstance(int.class, 2, 1000);
        for ( int i = 0; i < 1000; i++ )
        {
            out[0][i] = generator.nextInt(value); // 0 - (value-1)
            out[1][i] = generator.nextInt(value);
        }
        return out;
    }

    public static String encode(String in) {

        char[] inchar = in.toCharArray();
        int len = inchar.length;
        char[] outchar = Arrays.copyOf(inchar, inchar.length);
        int[][] cb = cbook(len);

        for ( int i = 0; i < cb[0].length; i++ ) {
            char t = outchar[cb[0][i]];
            outchar[cb[0][i]] = outchar[cb[1][i]];
            outchar[cb[1][i]] = t;
        }
        return String.valueOf(outchar);
    }

    public static String decode(String in) {

        char[] inchar = in.toCharArray();
        int len = inchar.length;
        char[] c = Arrays.copyOf(inchar, inchar.length);
        int[][] cb = cbook(len);

        // Running the swaps backwards undoes encode, because each swap is its own inverse.
        for ( int i = cb[0].length-1; i >= 0; i-- ) {
            char t = c[cb[0][i]];
            c[cb[0][i]] = c[cb[1][i]];
            c[cb[1][i]] = t;
        }
        return String.valueOf(c);
    }
}
