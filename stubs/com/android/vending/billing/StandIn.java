/*
 * Hooks of the stand-in Google Play billing service (BillingStore), which the project never calls:
 * only the start example and tests install the store, fill its catalogue and answer its purchase screen.
 */
package com.android.vending.billing;

import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.os.IBinder;

public final class StandIn {
    /** Action of the store's purchase screen, which the buy intent starts; extra "sku" names the item. */
    public static final String PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final BillingStore STORE = new BillingStore();

    private StandIn() {
    }

    /** The store's Binder, to be bound for com.android.vending.billing.InAppBillingService.BIND. */
    public static IBinder store(Context context) {
        STORE.context = context.getApplicationContext();
        return STORE;
    }

    /** Adds an item to the catalogue; price is the shown text, e.g. "$0.99" with 990000 micros. */
    public static void addItem(String sku, String title, String price, String currencyCode, long priceAmountMicros) {
        STORE.addItem(sku, title, price, currencyCode, priceAmountMicros);
    }

    /** Makes the next purchase screen for the sku answer paid. */
    public static void pay(String sku) {
        STORE.pay(sku);
    }

    /**
     * The purchase screen's answer for the sku, to be delivered to the activity's onActivityResult
     * with the purchase flow's request code: RESULT_CANCELED with RESPONSE_CODE 1, or, after pay(sku),
     * RESULT_OK with RESPONSE_CODE 0, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE, the item then owned.
     */
    public static ActivityResult answer(String sku) {
        return STORE.answer(sku);
    }

    /** Empties the catalogue and forgets payments, purchases under way and owned items. */
    public static void reset() {
        STORE.reset();
    }
}
