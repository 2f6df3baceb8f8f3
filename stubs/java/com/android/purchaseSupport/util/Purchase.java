package com.android.purchaseSupport.util;

/**
 * Stand-in for the billing helper's purchase record.
 */
public class Purchase {
    private final String mSku;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mDeveloperPayload;

    public Purchase(String sku, String originalJson, String signature, String developerPayload) {
        mSku = sku;
        mOriginalJson = originalJson;
        mSignature = signature;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase:" + mOriginalJson;
    }
}
