/*
 * Stand-in for Amazon in-app purchasing v1's PurchasingManager, which no registry serves: a store
 * that answers unpaid, on the main looper, to the registered observer. It reports sandbox mode
 * (onSdkAvailable(true)): no live store stands behind it, so nothing it grants is a real sale.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
    static final String USER_ID = "StandInUser";
    static BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void registerObserver(BasePurchasingObserver o) {
        observer = o;
        post(() -> o.onSdkAvailable(true));
    }

    /** Answers SUCCESSFUL with the catalogued items among the SKUs; unknown SKUs are left out. */
    public static String initiateItemDataRequest(Set<String> skus) {
        Map<String, Item> data = new HashMap<>();
        for (String sku : skus) {
            if (StandIn.items.containsKey(sku)) {
                data.put(sku, StandIn.items.get(sku));
            }
        }
        BasePurchasingObserver o = observer;
        post(() -> o.onItemDataResponse(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, data)));
        return UUID.randomUUID().toString();
    }

    /** Answers FAILED without a receipt, unless StandIn.setPurchasable let this SKU through. */
    public static String initiatePurchaseRequest(String sku) {
        String requestId = UUID.randomUUID().toString();
        Item item = StandIn.items.get(sku);
        PurchaseResponse response;
        if (item != null && StandIn.purchasable.remove(sku)) {
            Receipt receipt = new Receipt(sku, item.getItemType(), UUID.randomUUID().toString(),
                    item.getItemType() == Item.ItemType.SUBSCRIPTION ? new SubscriptionPeriod(new Date(), null) : null);
            StandIn.owned.add(receipt);
            response = new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
        } else {
            response = new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        }
        BasePurchasingObserver o = observer;
        post(() -> o.onPurchaseResponse(response));
        return requestId;
    }

    /** Answers the user's receipts from the offset on, and the offset after them. */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        // Here the offset is a plain index into the receipts granted so far, with BEGINNING as 0,
        // whereas the SDK's offsets are opaque. This stub never reports revoked SKUs or isMore
        // true either, so one request always returns everything.
        int from = offset == Offset.BEGINNING ? 0 : Integer.parseInt(offset.toString());
        int to = StandIn.owned.size();
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(USER_ID,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                new LinkedHashSet<>(StandIn.owned.subList(from, to)), Collections.emptySet(),
                Offset.fromString(String.valueOf(to)), false);
        BasePurchasingObserver o = observer;
        post(() -> o.onPurchaseUpdatesResponse(response));
        return UUID.randomUUID().toString();
    }
}
