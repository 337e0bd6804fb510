/*
 * Bridges Unity script calls to an in-app purchase backend and returns the backend's results to
 * Unity. The constructor picks one DMOIAP implementation by device manufacturer, and each public
 * method forwards to it; PurchaseProduct first turns its text flag into a boolean. Each delegate
 * callback logs its output string and passes it unchanged to the Unity object AppStoreObject
 * through UnitySendMessage, so the Unity side gets results as strings.
 */
package com.evtetec.starts.iap;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.evtetec.glendale.launchpadframework.iap.DMOIAP;
import com.evtetec.glendale.launchpadframework.iap.DMOIAPDelegateProtocol;
import com.evtetec.glendale.launchpadframework.iap.DMOIAP_ama;
import com.evtetec.glendale.launchpadframework.iap.DMOIAP_goo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class InAppPurchaseHandler implements DMOIAPDelegateProtocol {
    private UnityPlayerActivity activity;
    /**
     * Set once in the constructor; every forwarding method depends on it.
     */
    private DMOIAP iap;

    public InAppPurchaseHandler(UnityPlayerActivity activity) {
        this.activity = activity;

        if (iap == null) {
            Init();
        }
    }

    /**
     * The manufacturer is matched without regard to case, so "Amazon" and "AMAZON" both choose
     * DMOIAP_ama; any other value gets DMOIAP_goo.
     */
    private void Init() {
        /**
         * in-app purchasing on Amazon devices uses its own branch of libraries,
         * so the device manufacturer is checked here to pick the implementation.
         */
        if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            iap = new DMOIAP_ama(activity);
        } else {
            iap = new DMOIAP_goo(activity);
        }
    }

    public void Configure(String sharedSecret) {
        Log.d("IAP Handler", "Configure: " + sharedSecret);
        iap.configure(sharedSecret);
    }

    public void GetInfoForProducts(String productIds) {
        iap.getInfoForProducts(productIds);
    }

    /**
     * Unity passes the flag as text. Only "true" in any letter case, such as "True", marks the
     * product consumable; any other text, such as "yes" or "1", means non-consumable. A null flag
     * throws before the backend is called.
     */
    public boolean PurchaseProduct(String productId, String consumable) {
        if (consumable.toLowerCase().equals("true")) {
            return iap.purchaseProduct(productId, true);
        } else {
            return iap.purchaseProduct(productId, false);
        }
    }

    public void ConsumeProduct(String receiptId) {
        Log.d("IAP", "Manually Consume: " + receiptId);
        iap.consumePurchase(receiptId);
    }

    public boolean RestorePurchases() {
        return iap.restorePurchases();
    }

    /**
     * onActivityResult
     *
     * @param requestCode active activity request code
     * @param resultCode active activity result code
     * @param data active activity result data
     * @return if true then intent has been handled
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return iap.onActivityResult(requestCode, resultCode, data);
    }

    public boolean getIsConfigured() {
        return iap.getIsConfigured();
    }

    @Override
    public void onGetInfoForProducts(String output) {
        Log.d("IAP", "onGetInfoForProducts Response: " + output);
        UnityPlayer.UnitySendMessage("AppStoreObject","OnGetInfoForProducts", output);
    }

    @Override
    public void onPurchaseProduct(String output) {
        Log.d("IAP", "onPurchaseProduct Response: " + output);
        UnityPlayer.UnitySendMessage("AppStoreObject","OnPurchaseProduct", output);
    }

    @Override
    public void sendBILog(String output) {
        Log.d("IAP", "sendBILog Response: " + output);
        UnityPlayer.UnitySendMessage("AppStoreObject","OnBILog", output);
    }

    @Override
    public void onConsumePurchase(String output) {
        Log.d("IAP", "onConsumePurchase Response: " + output);
        // Unlike the other callbacks, this Unity method name starts with a lower-case letter;
        // UnitySendMessage matches names exactly, so the receiving script must use this spelling.
        UnityPlayer.UnitySendMessage("AppStoreObject","onConsumePurchase", output);
    }

    @Override
    public void onRestorePurchases(String output) {
        Log.d("IAP", "onRestorePurchases Response: " + output);
        UnityPlayer.UnitySendMessage("AppStoreObject","OnRestorePurchases", output);
    }
}
