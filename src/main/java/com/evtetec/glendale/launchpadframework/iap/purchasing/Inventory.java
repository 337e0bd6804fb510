/*
 * Filled by IabHelper.queryPurchases through the package-private addPurchase and read by callers.
 * The LinkedHashMap keeps the service's listing order, and a second purchase of the same sku
 * replaces the first.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The purchases the billing service lists as owned, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public ArrayList<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
