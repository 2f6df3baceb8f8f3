package com.facebook;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for Facebook's app events: activations and purchases are kept and logged.
 */
public class AppEventsLogger {

    public static int activations = 0;
    public static final List<String> purchases = new ArrayList<String>();

    /**
     * This only counts calls and writes a debug log, whereas the Facebook SDK reports the
     * activation to Facebook.
     */
    public static void activateApp(Context context) {
        activations++;
        Log.d("AppEventsLogger", "activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        purchases.add(purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
        Log.d("AppEventsLogger", "logPurchase " + purchaseAmount + " " + currency);
    }
}
