/*
 * Stand-in for Amazon in-app purchasing v1's BasePurchasingObserver, which no registry serves:
 * PurchasingManager delivers its answers to these callbacks; the base ones do nothing.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
