package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.purchaseSupport.util.Purchase;
import com.android.purchaseSupport.util.Store;
import com.facebook.AppEventsLogger;
import com.mobileapptracker.MobileAppTracker;
import com.sytetro.mtlib.appPurchase.AppBillingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import it.partytrack.sdk.Track;

@RunWith(HostRunner.class)
public class AppBillingActivityTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // Launch.start mounts storage and runs MainActivity up to resumed; shadowOf(main) later
        // reads the activities it started.
        main = Launch.start().get();
    }

    /**
     * The state must already be processing before the billing activity exists; create() alone then
     * runs the flow far enough for every test here to read a final state.
     */
    private AppBillingActivity purchase(String id) {
        MainActivity.openPurchase(id);
        assertEquals(MainActivity.STATE_PROCESSING, MainActivity.getPurchaseState());
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AppBillingActivity.class, started).create().get();
    }

    @Test
    public void anUnpaidPurchaseFailsWithItsMessage() {
        // Nothing is owned for this id, so the purchase fails with code 1 and the billing activity
        // finishes itself.
        AppBillingActivity billing = purchase("seventh_sisters_payment_u01");
        assertEquals(MainActivity.STATE_FAILURE, MainActivity.getPurchaseState());
        assertEquals("1,購入を中断しました。", MainActivity.getPurchaseErrorStr());
        assertTrue(billing.isFinishing());
    }

    @Test
    public void consumeOnlyWithNothingToConsumeAndCheckOnly() {
        // With nothing owned, consume_only still ends in success but carries code 1 and the [2001]
        // message.
        purchase("consume_only");
        assertEquals(MainActivity.STATE_SUCCESS, MainActivity.getPurchaseState());
        assertEquals("1,購入処理中に問題が発生しました。[2001]", MainActivity.getPurchaseErrorStr());

        // check_only with nothing owned gives code 0, the default message and an empty purchase
        // json.
        purchase("check_only");
        assertEquals(MainActivity.STATE_SUCCESS, MainActivity.getPurchaseState());
        assertEquals("0," + MainActivity.DEFAULT_PURCHASE_ERROR_MESSAGE, MainActivity.getPurchaseErrorStr());
        assertEquals("", MainActivity.getOriginalJson());

        // The owned purchase has a different sku from both special ids, yet check_only reports its
        // json and signature, and consume_only then reports code 5, a resumed purchase.
        Store.own(new Purchase("seventh_sisters_payment_u30", "{\"orderId\":\"c1\"}", "sig-c1", ""));
        purchase("check_only");
        assertEquals("{\"orderId\":\"c1\"}", MainActivity.getOriginalJson());
        assertEquals("sig-c1", MainActivity.getSignature());
        purchase("consume_only");
        assertEquals("5,前回の購入処理を再開・完了しました。", MainActivity.getPurchaseErrorStr());
    }

    @Test
    public void aPaidPurchaseIsConsumedRecordedAndTracked() throws Exception {
        Store.own(new Purchase("seventh_sisters_payment_u04", "{\"orderId\":\"p1\"}", "sig-p1", ""));
        AppBillingActivity billing = purchase("seventh_sisters_payment_u04");
        assertEquals(MainActivity.STATE_SUCCESS, MainActivity.getPurchaseState());
        assertEquals("{\"orderId\":\"p1\"}", MainActivity.getOriginalJson());
        assertEquals("sig-p1", MainActivity.getSignature());

        // The result carries the purchase data and signature under the extra names the billing
        // response uses.
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"p1\"}").putExtra("INAPP_DATA_SIGNATURE", "sig-p1");
        // onActivityResult is not public, so it is called by reflection with the request code the
        // activity started the purchase with.
        ReflectionHelpers.callInstanceMethod(billing, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, AppBillingActivity.RC_REQUEST),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, result));
        assertTrue(Track.payments.contains("seventh_sisters_payment_u04 400.0 JPY x1"));
        assertTrue(MobileAppTracker.getInstance().actions.contains("purchase"));
        assertTrue(AppEventsLogger.purchases.contains("400.0 JPY"));
    }
}
