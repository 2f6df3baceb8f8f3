/*
 * Runs a single Google Play in-app billing operation, hands the outcome back through static
 * setters on MainActivity, and then finishes. onCreate builds an IabHelper and starts its
 * asynchronous setup. When setup succeeds, the inventory is queried, and the "ID" intent extra
 * chooses the action: consume a pending purchase, only check for one, or buy the named product.
 * Purchase results arrive in onActivityResult, which sends analytics events and forwards the
 * result to the helper, and the helper then calls the purchase listener. Each outcome is posted as
 * a status code ("2" or "3") with an optional message, plus the purchase JSON and signature when a
 * purchase is found.
 */
package com.sytetro.mtlib.appPurchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.purchaseSupport.util.IabHelper;
import com.android.purchaseSupport.util.IabResult;
import com.android.purchaseSupport.util.Inventory;
import com.android.purchaseSupport.util.Purchase;
import com.facebook.AppEventsLogger;
import com.sytetro.mtlib.App;
import com.sytetro.mtlib.LiveCommon;
import com.sytetro.mtlib.MainActivity;
import com.sytetro.mtlib.debug.DLog;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import it.partytrack.sdk.Track;

import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONObject;

public class AppBillingActivity extends Activity {
    // Debug tag, for logging
    static final String TAG = "AppBillingActivity:Project7th";
    //定数
    static final String ANDROID_CHECK_KEY = "check_only";
    /**
     * Special values of the "ID" extra that select the consume-only or check-only action instead
     * of a product purchase.
     */
    static final String ANDROID_CONSUME_KEY = "consume_only";

    // (arbitrary) request code for the purchase flow
    public static  int RC_REQUEST = 10001;

    //アイテムID
    static final String[] PRODUCT_ID_LIST = {"seventh_sisters_payment_u01","seventh_sisters_payment_u04", "seventh_sisters_payment_u10","seventh_sisters_payment_u30","seventh_sisters_payment_u50","seventh_sisters_payment_u57"};
    /**
     * Prices parallel to PRODUCT_ID_LIST: index i here belongs to product i there, so both arrays
     * must keep the same length and order.
     */
    static final int[] PRODUCT_PRICE_LIST = {100, 400, 1000, 3000, 5000, 8400};

    // The helper object
    IabHelper mHelper = null;
    /**
     * Set just before each consumeAsync call so that the consume listener reports the item as an
     * earlier purchase being completed; onCreate resets it.
     */
    boolean hasUnconsumedItem = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DLog.d("-- AppBillingActivity onCreate --");
        // Clears the flag and posts a failure status first. If the activity finishes before any
        // callback overwrites it, for example when the "ID" extra is missing, the caller sees this
        // communication-failure message.
        hasUnconsumedItem = false;

        //通信失敗
        MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "通信に失敗しました。\nアプリを再起動してください。"));
        App.mlog("Purchase: onCreate");

        // decode the obfuscated public key
        String base64EncodedPublicKey = MyObfuscator.decode("h3q7H0e7PyBO7xxBO4vs0OhCbA90ISnoeu5NmhHnCQxP2B9zFBE2OKOJ2NqFn5qrx/fG01klI35IsXVaE6iFNQaWczWz0vwGcXoDWz5pWYAAyxYOhJorUGYUj8KxHiFhA6EQlLORMI8XvzI+EaAh8lixETFAyc3bwdvSUvCRNQWQT/AJsqwHAt6+Zx9IFNzgNNGwEIm773Rg2EiAEQRpIfvImYtuAuS5PfYmUR1tgcnSYA4qHrYt+kdB/IYKZ3ei64js/IqC1B3UNp8KdcrQD3cobz+rRBUonC3dzTi5mzkTfsYNZkRag/xFUw3br/7gYAeWmM3R9IR5MkKXaCQ1kwMP1K3fvRxmY+ARaLVxWgnrhawfkImUu2PpGD6pDm1QJOhgoMFG");

        // mHelper lives until onDestroy disposes it and sets it to null. Every callback below
        // tests for null because a callback can arrive after that.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A null helper here means onDestroy already ran before setup returned.
                if (mHelper == null) {
                    DLog.d(TAG, "onIabSetupFinished mHelper null.");
                    //通信失敗
                    MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "購入処理中に問題が発生しました。"+"[1000]"));
                    App.mlog("Purchase: startSetup: null");
                    finish();
                    return;
                }
                if (!result.isSuccess()) {
                    DLog.d(TAG, "Setup failed.");
                    //通信失敗
                    MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "購入処理中に問題が発生しました。"+"[1001]"));
                    App.mlog("Purchase: startSetup: failed");
                    finish();
                    return;
                }

                DLog.d(TAG, "Setup successful. Querying inventory.");
                App.mlog("Purchase: startSetup: success");
                // The inventory is queried only after setup succeeds; its listener drives the rest
                // of the flow.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DLog.d(TAG, "Query inventory finished.");

            if (mHelper == null) {
                DLog.d(TAG, "onQueryInventoryFinished mHelper null.");

                //通信失敗
                MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "購入処理中に問題が発生しました。"+"[1002]"));
                App.mlog("Purchase: queryInventory: null");
                finish();
                return;
            }
            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);

                //通信失敗
                MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "購入処理中に問題が発生しました。"+"[1003]"));
                App.mlog("Purchase: queryInventory: failed");
                finish();
                return;
            }

            DLog.d(TAG, "Query inventory was successful.");
            App.mlog("Purchase: queryInventory: success");

            // Holds either a product ID or one of the two special keys. A missing extra finishes
            // the activity and keeps the failure status set in onCreate.
            String productId = getIntent().getStringExtra("ID");
            if(productId == null){
                DLog.d(TAG, "product-id is null");
                finish();
                return;
            }
            DLog.d(TAG, "product-id: "+productId);
            App.mlog("product id: "+productId);

            //消費型アイテムの検索 ※購入途中のものがあれば、消費し直す。
            //consume_only ： 消費処理のみ （通信切断などで、消費処理だけ行いたい時）
            //check_only ： 未消費の確認 （途中状態のものを検索する）
            if(productId.equals(ANDROID_CONSUME_KEY))
            {
                Purchase alreadyPurchase = null;

                App.mlog("consume key: action");
                // Walks the products in list order and consumes the first one the inventory
                // returns a purchase for. The consume listener then posts the result and finishes,
                // which is why this returns right away.
                for(int i=0; i<PRODUCT_ID_LIST.length; i++) {
                    alreadyPurchase = inventory.getPurchase(PRODUCT_ID_LIST[i]);

                    if (alreadyPurchase != null && verifyDeveloperPayload(alreadyPurchase)) {
                        App.mlog("consume: " + PRODUCT_ID_LIST[i]);
                        hasUnconsumedItem = true;
                        mHelper.consumeAsync(alreadyPurchase, mConsumeFinishedListener);
                        return;
                    }
                }

                //処理自体エラー
                MainActivity.setPurchaseStatus("2", MainActivity.toPurchaseErrorString("1", "購入処理中に問題が発生しました。"+"[2001]"));
                // Reached only when no owned product was found; the status is "2" but carries
                // error [2001].
                finish();
                return;
            }
            else if(productId.equals(ANDROID_CHECK_KEY))
            {
                Purchase alreadyPurchase = null;

                App.mlog("check key: action");
                // Cleared first so that, if nothing unconsumed exists, the stored JSON and
                // signature are empty strings rather than stale values.
                MainActivity.setOriginalJson("");
                MainActivity.setSignature("");

                for(int i=0; i<PRODUCT_ID_LIST.length; i++) {
                    alreadyPurchase = inventory.getPurchase(PRODUCT_ID_LIST[i]);
                    if (alreadyPurchase != null && verifyDeveloperPayload(alreadyPurchase)) {
                        App.mlog("check: unconsumed: " + PRODUCT_ID_LIST[i]);
                        hasUnconsumedItem = true;

                        String originalJsonData = alreadyPurchase.getOriginalJson();
                        MainActivity.setOriginalJson(originalJsonData);

                        String signatureData = alreadyPurchase.getSignature();
                        MainActivity.setSignature(signatureData);
                        // Only the first match in list order is reported, even if several products
                        // are owned.
                        break;
                    }
                }

                //チェック完了
                MainActivity.setPurchaseStatus("2", null);
                // A check always ends with status "2"; whether anything was found shows only in
                // the stored JSON and signature.
                finish();
                return;
            }

            App.mlog("pre-check id: "+productId);

            // Before any new purchase, an owned product is consumed first. In that case the
            // requested product is not bought in this run, and the activity finishes from the
            // consume listener.
            Purchase alreadyPurchase = null;

            //未消費がいないかチェック
            for(int i=0; i<PRODUCT_ID_LIST.length; i++) {
                alreadyPurchase = inventory.getPurchase(PRODUCT_ID_LIST[i]);
                if (alreadyPurchase != null && verifyDeveloperPayload(alreadyPurchase)) {
                    App.mlog("check: unconsumed: " + PRODUCT_ID_LIST[i]);
                    hasUnconsumedItem = true;

                    //まずは消費
                    mHelper.consumeAsync(alreadyPurchase, mConsumeFinishedListener);
                    return;
                }
            }

            //リクエストコード：ランダム
            App.mlog("Rc request");
            try {
                // nextInt(100000) yields 0 to 99999, so the request code falls in 10001 to 110000.
                // The value is stored in the static field, and if SHA1PRNG is unavailable it falls
                // back to 10001.
                RC_REQUEST = SecureRandom.getInstance("SHA1PRNG").nextInt(100000) + 10001;
                DLog.d("SecureRandom RC_REQUEST: %d", RC_REQUEST);
            } catch (NoSuchAlgorithmException e) {
                RC_REQUEST = 10001;
                DLog.d("SecureRandom Error.");
            }

            String payload = "";
            // The helper opens the Play purchase screen. Its result comes back through
            // onActivityResult and then mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(AppBillingActivity.this, productId, RC_REQUEST, mPurchaseFinishedListener, payload);

            DLog.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "購入処理中に問題が発生しました。"+"[1005]"));
                App.mlog("Purchase: finishied: null");
                finish();
                return;
            }
            // A failure result also covers the user cancelling, so it is reported as an
            // interrupted purchase instead of with a numbered error code.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                //利用者が意図的にとめた可能性あり
                MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "購入を中断しました。"));
                App.mlog("Purchase: finishied: failed");
                finish();
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "購入処理中に問題が発生しました。"+"[1007]"));
                App.mlog("Purchase: finishied: invalid");
                finish();
                return;
            }

            //購入の成功
            DLog.d(TAG, "Purchase successful.");
            App.mlog("Purchase: finishied: sucess");

            // The receipt JSON and signature are stored for the caller, but the purchase is not
            // consumed here. It stays owned, so a later run consumes it through one of the
            // inventory scans.
            String originalJsonData = purchase.getOriginalJson();
            MainActivity.setOriginalJson(originalJsonData);

            String signatureData = purchase.getSignature();
            MainActivity.setSignature(signatureData);

            MainActivity.setPurchaseStatus("2", null);
            finish();
            return;
        }
    };

    //レシートのチェック（ペイロードの検証は省略）
    boolean verifyDeveloperPayload(Purchase p) {
        // Reads the payload but ignores it and returns true, so every non-null inventory entry
        // passes the scans.
        DLog.d(TAG, "verifyDeveloperPayload Cheak");
        p.getDeveloperPayload();
        return true;
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Serves both consume paths and posts the final result of a consume.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            App.mlog("Consumption finished. Purchase:  "+purchase+"result:"+result);

            if (mHelper == null){
                //通信失敗
                MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "購入処理中に問題が発生しました。"+"[1008]"));
                App.mlog("Purchase: consume: null");
                finish();
                return;
            }
            if (result.isSuccess()) {
                DLog.d(TAG, "Consumption successful. Provisioning.");

                String originalJsonData = purchase.getOriginalJson();
                MainActivity.setOriginalJson(originalJsonData);

                String signatureData = purchase.getSignature();
                MainActivity.setSignature(signatureData);
                DLog.d(TAG, "setSignature Data:"+signatureData);

                // Set when the consumed item came from an inventory scan; the status then carries
                // message code "5".
                if(hasUnconsumedItem){
                    //未消費で中断／復旧した場合
                    MainActivity.setPurchaseStatus("2", MainActivity.toPurchaseErrorString("5", "前回の購入処理を再開・完了しました。"));
                    DLog.d(TAG, "hasUnconsumedItem:true");
                }
                else {
                    MainActivity.setPurchaseStatus("2", null);
                    DLog.d(TAG, "hasUnconsumedItem:false");
                }
            }
            else {
                // On failure, status "3" is posted, and the stored JSON and signature keep
                // whatever values they had before.
                complain("Error while consuming: " + result);
                MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "購入処理中に問題が発生しました。"+"[1009]"));
                App.mlog("Purchase: consume: failed");
            }
            DLog.d(TAG, "End consumption flow.");

            // Finishes on both success and failure, ending the consume flow.
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Runs before the helper sees the result; a null helper means the activity was already
        // torn down.
        if (mHelper == null) {
            MainActivity.setPurchaseStatus("3", MainActivity.toPurchaseErrorString("1", "購入処理中に問題が発生しました。"+"[1004]"));
            App.mlog("Purchase: onResult: null");
            finish();
            return;
        }

        App.mlog("Purchase: onResult");

        //MAT
        if (resultCode == Activity.RESULT_OK) {
            try {
                // Get the purchase details and signature from the intent
                String itemId = getIntent().getStringExtra("ID");
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // The json string includes the ID of the purchase
                JSONObject jso = new JSONObject(purchaseData);
                String refId = jso.getString("orderId");

                // 商品IDから価格を求める
                int quantity = 1;
                int unitPrice = 0;
                // Looks up the price by matching index. For example, "seventh_sisters_payment_u10"
                // is index 2, so unitPrice is 1000 and revenue is 1 × 1000 = 1000.0; an ID not in
                // the list leaves unitPrice at 0.
                for(int i=0; i<PRODUCT_ID_LIST.length; i++) {
                    if(itemId.equals(PRODUCT_ID_LIST[i])) {
                        unitPrice = PRODUCT_PRICE_LIST[i];
                    }
                }
                double revenue = quantity*unitPrice;
                double extraRevenue = 0;

                // Build this with the product/item details for your app
                ArrayList<MATEventItem> items = new ArrayList<MATEventItem>();
                items.add(new MATEventItem(itemId, quantity, unitPrice, revenue));

                // Get an instance of the MAT tracker that was already initialized
                MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
                // The user ID from LiveCommon is attached before the purchase event, which sends
                // the order ID, the raw purchase data and the signature along with the item list.
                mobileAppTracker.setUserId(Integer.toString(LiveCommon.getUserId()));
                // MAT Set Revenue
                mobileAppTracker.measureAction("purchase", items, extraRevenue, "JPY", refId, purchaseData, signature);

                //トラッキング処理
                Track.payment(itemId, unitPrice, "JPY", quantity);

                //ACTION
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                // Logs the same revenue as a purchase in JPY through the Facebook event logger.
                BigDecimal valueBD = BigDecimal.valueOf(revenue);
                Currency jpy = Currency.getInstance("JPY");
                logger.logPurchase(valueBD, jpy);
            } catch (Exception e) {
                DLog.e(e.toString());
            }
        }

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);

        }
        else {
            // A true result from handleActivityResult means the helper consumed this result and
            // has called the purchase listener.
            DLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposes the helper and then nulls it, so callbacks that arrive later hit their null
        // checks and finish.
        if (mHelper != null){
            mHelper.dispose();
            mHelper = null;
            DLog.d(TAG, "mHelper deleted.");
        }
        DLog.d(TAG, "Purchase Activity Destroy.");
    }

    /**
     * Logs the message as an error and shows it in a dialog with a single OK button.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        DLog.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

}
