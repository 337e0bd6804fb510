/*
 * Parses the purchase JSON once, in the constructor, which throws JSONException when both sku keys
 * or the purchaseToken are missing. It keeps the raw text and the signature, so callers can pass
 * them on unchanged.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: the purchase JSON (orderId, packageName,
 * productId, purchaseTime, purchaseState, developerPayload, purchaseToken) and its signature, or
 * an Amazon receipt's JSON, whose sku stands for productId.
 */
public class Purchase {
    /**
     * Unlike the other fields, this one is package-visible and not final, so code in this package
     * can change the sku after parsing.
     */
    String mSku;
    private final String mOrderId;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId wins; sku is read only when productId is absent, and getString throws if
        // neither key exists.
        mSku = o.has("productId") ? o.getString("productId") : o.getString("sku");
        // optString gives an empty string rather than null when orderId or developerPayload is
        // missing.
        mOrderId = o.optString("orderId");
        mDeveloperPayload = o.optString("developerPayload");
        // purchaseToken is required, because consuming the purchase needs it; JSON without it
        // fails the whole purchase.
        mToken = o.getString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    // The token the billing service needs to consume this purchase
    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
