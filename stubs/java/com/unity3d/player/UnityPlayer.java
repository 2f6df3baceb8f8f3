package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player, the engine that calls Twitter and zipper: it holds the current
 * activity, and the messages sent to game objects are kept and logged.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(gameObject + "." + method + "(" + message + ")");
        }
        Log.d("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
