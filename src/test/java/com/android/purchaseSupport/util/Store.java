package com.android.purchaseSupport.util;

/** Test code only: puts an owned, not yet consumed purchase in the billing stand-in's store. */
public class Store {

    public static void own(Purchase purchase) {
        synchronized (IabHelper.sStore) {
            IabHelper.sStore.mPurchaseMap.put(purchase.getSku(), purchase);
        }
    }
}
