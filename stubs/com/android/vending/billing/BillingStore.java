/*
 * Stand-in for the Google Play store's billing service, which no registry serves: a local Binder
 * that answers unpaid. Items come only from the catalogue StandIn fills, the purchase screen
 * answers cancelled unless StandIn.pay was called for the sku, and only such a purchase is owned.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

class BillingStore extends IInAppBillingService.Stub {
    Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<>(); // sku -> details JSON
    private final Map<String, String[]> buying = new HashMap<>(); // sku -> {packageName, developerPayload}
    private final Set<String> paid = new HashSet<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // sku -> {JSON, signature, token}
    private int orders;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 only for "inapp"; "subs" gets 3 here, unlike Play, which supports
        // subscriptions on version 3.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // The type is ignored, so a "subs" query returns these in-app details too, unlike Play.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        if (!catalogue.containsKey(sku)) return response(4); // item unavailable
        if (owned.containsKey(sku)) return response(7); // item already owned
        buying.put(sku, new String[] {packageName, developerPayload});
        Intent screen = new Intent(StandIn.PURCHASE).setPackage("com.android.vending").putExtra("sku", sku);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * Ignores type and continuationToken and returns every owned item at once. It never sets
     * INAPP_CONTINUATION_TOKEN, which Play sets when the list continues.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(owned.keySet());
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().removeIf(purchase -> purchase[2].equals(purchaseToken)) ? 0 : 8; // 8: not owned
    }

    synchronized void addItem(String sku, String title, String price, String currencyCode, long priceAmountMicros) {
        catalogue.put(sku, new JSONObject(Map.of("productId", sku, "type", "inapp", "title", title, "price", price,
                "price_currency_code", currencyCode, "price_amount_micros", String.valueOf(priceAmountMicros))).toString());
    }

    synchronized void pay(String sku) {
        paid.add(sku);
    }

    // The purchase screen's answer: cancelled, unless the sku was paid for; then the item is owned
    synchronized ActivityResult answer(String sku) {
        String[] buy = buying.remove(sku);
        if (buy == null || !paid.remove(sku)) {
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        String token = UUID.randomUUID().toString();
        String json = new JSONObject(Map.of("orderId", "GPA.0000-" + ++orders, "packageName", buy[0],
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", buy[1], "purchaseToken", token)).toString();
        String signature;
        // Play's INAPP_DATA_SIGNATURE is an RSA signature checked with the app's public key; this
        // digest will not pass such a check.
        try {
            // No key signs here: the signature is a digest of the data
            signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes()), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        owned.put(sku, new String[] {json, signature, token});
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    synchronized void reset() {
        catalogue.clear();
        buying.clear();
        paid.clear();
        owned.clear();
        orders = 0;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
