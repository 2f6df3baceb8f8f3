/*
 * Keeps the MainActivity given to setup in a static field; a later setup call replaces the stored
 * reference.
 */
package com.sytetro.mtlib;

public class StoreKitManager {
    //-------------------------------------------------------------------
    // Static
    //-------------------------------------------------------------------
    private static MainActivity _mainActivity;

    public static void setup(MainActivity main) {
        _mainActivity = main;
    }

}
