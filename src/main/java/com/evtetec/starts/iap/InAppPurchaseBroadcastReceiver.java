/*
 * Holds the InAppPurchaseHandler it was built with; for any broadcast delivered to it, it logs the
 * action and calls RestorePurchases. The action is not checked, so the filter it is registered
 * with decides what triggers a restore.
 */
package com.evtetec.starts.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the store's com.android.vending.billing.PURCHASES_UPDATED broadcast and has the IAP
 * handler restore purchases, so Unity hears of purchases made outside the game.
 */
public class InAppPurchaseBroadcastReceiver extends BroadcastReceiver {
    private InAppPurchaseHandler iapHandler;

    public InAppPurchaseBroadcastReceiver(InAppPurchaseHandler iapHandler) {
        this.iapHandler = iapHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("IAP", "Purchases updated: " + intent.getAction());
        iapHandler.RestorePurchases();
    }
}
