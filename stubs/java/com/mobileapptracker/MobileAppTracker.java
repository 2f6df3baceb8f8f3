package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MobileAppTracker SDK: no tracking server is here. The ids and the measured
 * actions are kept and logged.
 */
public class MobileAppTracker {

    private static MobileAppTracker sInstance;

    public final List<String> actions = new ArrayList<String>();
    public String userId;
    public String googleAdvertisingId;
    public String androidId;
    public int eventLevel;
    public String eventContentId;
    public int sessions;

    /**
     * Ignores all arguments, which the real SDK uses to set up tracking.
     */
    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        sInstance = new MobileAppTracker();
    }

    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    public void setGoogleAdvertisingId(String id, boolean isLimitAdTrackingEnabled) {
        googleAdvertisingId = id;
    }

    public void setAndroidId(String id) {
        androidId = id;
    }

    public void setReferralSources(Activity activity) {
    }

    public void measureSession() {
        sessions++;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setEventLevel(int level) {
        eventLevel = level;
    }

    public void setEventContentId(String id) {
        eventContentId = id;
    }

    public void measureAction(String event) {
        actions.add(event);
        Log.d("MobileAppTracker", "measureAction " + event + " user " + userId);
    }

    /**
     * Drops items, revenue, currency and receipt data, which the real SDK reports with the event.
     */
    public void measureAction(String event, List<MATEventItem> items, double revenue, String currency,
                              String refId, String receiptData, String receiptSignature) {
        measureAction(event);
    }
}
