package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PartyTrack SDK: no tracking server is here. Events and payments are kept and
 * logged.
 */
public class Track {

    public static final List<Integer> events = new ArrayList<Integer>();
    public static final List<String> payments = new ArrayList<String>();

    public static void start(Context context, int appId, String appKey) {
        Log.d("Track", "start " + appId);
    }

    public static void event(int eventId) {
        events.add(eventId);
        Log.d("Track", "event " + eventId);
    }

    public static void payment(String itemName, float itemPrice, String itemPriceCurrency, int itemNum) {
        payments.add(itemName + " " + itemPrice + " " + itemPriceCurrency + " x" + itemNum);
        Log.d("Track", "payment " + itemName);
    }
}
