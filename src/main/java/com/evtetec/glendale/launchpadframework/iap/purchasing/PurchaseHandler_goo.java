/*
 * Wraps an IabHelper to run Google Play in-app billing for one Activity and reports every outcome
 * to a MIGSClientPurchaseDelegateProtocol delegate. The constructor builds the listeners and
 * starts the asynchronous billing setup, whose callback sets the availability flag that gates
 * purchases and restores. A successful purchase is held in a pending list, and an owned purchase
 * found by an inventory query is held in a restored list. GPH_ConsumePurchase takes a purchase
 * from one of these lists and consumes it. The host must forward activity results and pause or
 * resume events so that the purchase flow completes and the helper is released or rebuilt.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evtetec.glendale.launchpadframework.iap.CatalogEntry;
import com.evtetec.glendale.launchpadframework.iap.MIGSClientPurchaseDelegateProtocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Supports consumable and non-consumable purchases on google platform
 */
public class PurchaseHandler_goo implements IPurchaseHandler {

    private final String kLogTag = "PurchaseHandler_Google";
    /**
     * The purchase flow is launched with this code, and GPH_HandleActivityResult hands a result to
     * the helper only when its request code matches it.
     */
    static final int RC_REQUEST = 10002; // arbitrary activity result code to use for in-app billing purchase flow

    // Provides purchase notification and product information
    private MIGSClientPurchaseDelegateProtocol mDelegate;
    /**
     * Null before setup and after cleanup, and rebuilt by enabled(); the listeners return early
     * when it is null, so late callbacks after disposal do nothing.
     */
    private IabHelper mHelper = null;
    /**
     * Stays false until the asynchronous setup callback reports success, so a purchase or restore
     * requested before that point is answered with an availability notice instead.
     */
    private boolean mIsSupported = false;
    private boolean willSendNotification = false;
    /**
     * Set when the purchase flow launches so that the pause caused by the billing screen does not
     * dispose the helper mid-purchase.
     */
    private boolean mMakingPurchase = false;
    private boolean mIsConsumable = false;

    // Public key from Google Play console
    private String mPublicKey = null;
    // Sku to be purchase
    private String mSku = null;
    // Keeps track of previously bought items that currently exist
    private ArrayList<Purchase> mRestoredPurchases = null;
    // Keeps track of recent purchase until purchase consumption has finished
    private ArrayList<Purchase> mPendingPurchases = null;

    // Called when consumption is complete
    // for single response consumption
    IabHelper.OnConsumeFinishedListener mPurchaseConsumedListener;

    // for multiple consumption
    IabHelper.OnConsumeMultiFinishedListener mPurchaseConsumedMultiListener;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    private Runnable timerNotify;

    private final Activity mActivity;

    public PurchaseHandler_goo(Activity activity, String publicKey, MIGSClientPurchaseDelegateProtocol delegate) {
        mActivity = activity;
        mPublicKey = publicKey;
        mDelegate = delegate;

        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                ArrayList<String> skuList = new ArrayList<>();
                mRestoredPurchases = new ArrayList<>();

                if (mHelper == null) return;

                // Is it a failure?
                if (result.isFailure()) {
                    Log.e(kLogTag, "Failed to query inventory: " + result);
                    return;
                }
                Log.d(kLogTag, "Queried inventory: " + result);

                boolean failed = false;
                ArrayList<String> skus = inventory.getAllOwnedSkus();
                if (skus != null) {
                    for (int i = 0; i < skus.size(); i++) {
                        String currentSku = skus.get(i);
                        Purchase current = inventory.getPurchase(currentSku);
                        // A purchase counts as restored only if the inventory returns one for an
                        // owned SKU; the delegate still gets the good ones, with failed set to
                        // true if any SKU fell short.
                        boolean successful = current != null && verifyDeveloperPayload(current);
                        if (successful) {
                            Log.e(kLogTag, "Restore purchase succeeded for " + currentSku);
                            skuList.add(currentSku);
                            mRestoredPurchases.add(current);
                        } else {
                            Log.e(kLogTag, "Restore purchase failed for " + currentSku);
                            failed = true;
                        }
                    }
                } else {
                    Log.e(kLogTag, "Inventory is null");
                }
                mDelegate.notifyRestorePurchasesSuccess(mRestoredPurchases, failed);
            }
        };

        // Listen for the mPurchaseConsumedListener being complete
        mPurchaseConsumedListener = new IabHelper.OnConsumeFinishedListener() {
            // Reports the purchase's SKU, order id, original JSON and signature on success so the
            // caller can grant the item; on failure only the SKU is passed.
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.d(kLogTag, "onConsumeFinished result: "+result+" purchase: "+purchase);
                if (result.isSuccess()) {
                    // provision the in-app purchase to the user's account.
                    mDelegate.notifyConsumePurchaseSuccess(purchase.mSku, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature(), false);
                } else {
                    // handle error
                    mDelegate.notifyConsumePurchaseFailed(purchase.mSku);
                }
            }
        };

        mPurchaseConsumedMultiListener = new IabHelper.OnConsumeMultiFinishedListener() {
            // Pairs purchases and results by index, so both lists are expected to have the same
            // length and order.
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                Log.d(kLogTag, "onConsumeMultiFinished");
                for( int i = 0; i < purchases.size(); i++ ) {
                    IabResult result = results.get(i);
                    Purchase purchase = purchases.get(i);
                    if (result.isSuccess()) {
                        // provision the in-app purchase to the user's account.
                        mDelegate.notifyConsumePurchaseSuccess(purchase.mSku, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature(), false);
                    } else {
                        // handle error
                        mDelegate.notifyConsumePurchaseFailed(purchase.mSku);
                    }
                }
            }
        };

        // Setting up callback for when a purchase is finished
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // Failure, a rejected payload and a returned SKU other than the one requested all
                // end in notifyPurchaseFailed with the requested SKU.
                if (mHelper == null) return;

                if (result.isFailure()) {
                    Log.e(kLogTag, "Error purchasing: " + result);
                    mDelegate.notifyPurchaseFailed(mSku);
                    return;
                } else if (!verifyDeveloperPayload(purchase)) {
                    Log.e(kLogTag, "Error purchasing. Authenticity verification failed.");
                    mDelegate.notifyPurchaseFailed(mSku);
                    return;
                }

                // notify the delegate that the purchase was successful
                if (purchase.getSku().equals(mSku)) {
                    // Add the new sku to the pending purchases
                    mPendingPurchases.add(purchase);
                    // The purchase stays in the pending list until GPH_ConsumePurchase removes it,
                    // so a consumable can be granted before it is consumed.
                    mDelegate.notifyPurchaseSuccess(mSku, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getSignature(), false);
                } else mDelegate.notifyPurchaseFailed(mSku);
            }
        };
        timerNotify = new Runnable() {
            @Override
            public void run() {
                Log.e("WMP", "timerNotify notifyPurchaseFailed: " + mSku);
                mDelegate.notifyPurchaseFailed(mSku);
            }
        };

        initHelper();
    }

    private void initHelper() {
        // Setup finishes asynchronously; mIsSupported is set and the delegate is told about
        // availability only in the callback below.
        mHelper = new IabHelper(mActivity, mPublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    // IAB is fully set up.
                    if (mHelper != null) mIsSupported = true;
                    else mIsSupported = false;
                } else {
                    Log.e(kLogTag, "Problem setting up in-app billing: " + result);
                    mIsSupported = false;
                }
                mDelegate.notifyIAPAvailability(mIsSupported);
            }
        });
        // Each helper rebuild starts a new, empty pending list, so purchases not yet consumed are
        // dropped when the helper is rebuilt.
        mPendingPurchases = new ArrayList<>();
    }

    public void enabled() {
        // Builds a helper only when none exists, so repeated resume calls do not start setup
        // again.
        if (mHelper == null) initHelper();
    }

    public void disabled() {
        cleanup();
    }

    private void cleanup() {
        if (mHelper != null) {
            // Disposal must come before clearing the field; once the field is null, the listeners
            // ignore any results that still arrive.
            mHelper.dispose();
            mHelper = null;
        }
    }

    // The developer payload is read but not checked; every purchase is accepted
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    // Start the purchase flow
    public void requestPurchase(String itemId, boolean isConsumable) {
        // The SKU is stored even when billing is unavailable, because the purchase callback
        // reports success or failure under this stored value and not under the callback's own
        // purchase.
        mSku = itemId;
        if (!mIsSupported) {
            mDelegate.notifyIAPAvailability(mIsSupported);
            Log.e(kLogTag, "IAP is not supported");
        } else {
            mIsConsumable = isConsumable;
            mMakingPurchase = true;
            // The empty string is the developer payload sent with the purchase; the result comes
            // back through GPH_HandleActivityResult to mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(mActivity, mSku, RC_REQUEST, mPurchaseFinishedListener, "");
        }
    }

    public void requestRestore() {
        if (!mIsSupported) {
            mDelegate.notifyIAPAvailability(mIsSupported);
            Log.e(kLogTag, "IAP is not supported");
        } else mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    private void requestItemInfo(String itemId) {
        if (!mIsSupported) {
            mDelegate.notifyProductInfoFailed();
            Log.e(kLogTag, "IAP is not supported");
        }
    }

    // Async request for items identified with itemIds
    private void requestItemInfo(Set<String> iapIdList) {
        final ArrayList<String> itemIdList = new ArrayList<>();
        itemIdList.addAll(iapIdList);

        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", itemIdList);
        // getSkuDetails runs on a new thread rather than the caller's thread, so receiveItemInfo
        // and the delegate's product callbacks run on that background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle skuDetails = null;
                try {
                    skuDetails = mHelper.getSkuDetails(querySkus);
                } catch (Exception e) {
                    // A thrown exception leaves skuDetails null, which receiveItemInfo reports as
                    // a product-info failure.
                    Log.e(kLogTag, "Couldn't getSkuDetails: " + e);
                }
                receiveItemInfo(skuDetails);
            }
        }).start();
    }

    // Handle the response from any requests for item information
    public void receiveItemInfo(Bundle skuDetails) {
        boolean failed = true;
        if (skuDetails != null) {
            // Bundle.getInt returns 0 for a missing key, so a bundle without RESPONSE_CODE is
            // handled as a success.
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                failed = false;
                ArrayList<String> skuDetailsJSONList = skuDetails.getStringArrayList("DETAILS_LIST");
                if (skuDetailsJSONList != null) {
                    ArrayList<CatalogEntry> catalogEntries = new ArrayList<>();
                    // For each item, parse the details and add an entry to catalogEntries
                    for (String itemJSON : skuDetailsJSONList) {
                        String localizedTitle = null;
                        String localizedPrice = null;
                        String currencyCode = null;
                        float numericPrice = 0;
                        String productIdentifier = null;
                        try {
                            // If any field fails to parse, the entry is still added with the
                            // fields read so far and nulls or 0 for the rest, because the add sits
                            // outside the try.
                            JSONObject jsonObject = new JSONObject(itemJSON);
                            productIdentifier = jsonObject.getString("productId");
                            localizedTitle = jsonObject.getString("title");
                            localizedPrice = jsonObject.getString("price");
                            currencyCode = jsonObject.getString("price_currency_code");
                            // Prices come in millionths of the currency unit; for example,
                            // "990000" becomes 990000 / 1000000 = 0.99.
                            numericPrice = Float.parseFloat(jsonObject.getString("price_amount_micros")) / 1000000;
                        } catch (Exception e) {
                            Log.e(kLogTag, "receiveItemInfo: Couldn't parse skuDetails JSON");
                        }
                        catalogEntries.add(new CatalogEntry(productIdentifier, localizedTitle, localizedPrice,
                                numericPrice, currencyCode));
                    }
                    // Exactly one of notifyProductInfo or notifyProductInfoFailed is sent per
                    // response: a null details list, a nonzero code or a null bundle leaves failed
                    // true.
                    mDelegate.notifyProductInfo(catalogEntries);
                } else failed = true;

            } else {
                Log.e(kLogTag, "receiveItemInfo: response_code == " + response);
            }
        }else{
            failed = true;
            Log.e(kLogTag, "receiveItemInfo: skuDetails == null");
        }
        if (failed) {
            mDelegate.notifyProductInfoFailed();
        }
    }

    // IPurchaseHandler API

    @Override
    public void GPH_RequestPurchase(String itemID, boolean consumable) {
        Log.d(kLogTag, "GPH_RequestPurchase itemID=" + itemID);
        requestPurchase(itemID, consumable);

    }

    @Override
    public void GPH_RequestPurchaseUpdate() {
        Log.d(kLogTag, "GPH_RequestPurchaseUpdate");

        requestRestore();
    }

    @Override
    public void GPH_RequestAvailability() {
        // Availability is pushed by the setup callback and read through GPH_GetAvailability, so
        // this call only logs.
        Log.d(kLogTag, "GPH_RequestAvailability");
    }

    @Override
    public boolean GPH_GetAvailability() {
        return mIsSupported;
    }

    @Override
    public void GPH_RequestIAPProductInfo(String iapID) {
        Log.d(kLogTag, "GPH_RequestIAPProductInfo itemID=" + iapID);

        requestItemInfo(iapID);
    }

    @Override
    public void GPH_RequestIAPProductInfo(Set<String> iapIDSet) {
        Log.d(kLogTag, "GPH_RequestIAPProductInfo with set");

        requestItemInfo(iapIDSet);
    }

    @Override
    public void GPH_Activate_appResume() {
        Log.d(kLogTag, "GPH_Activate_appResume");

        enabled();
    }

    @Override
    public void GPH_Suspend_appPause() {
        Log.d(kLogTag, "GPH_Suspend_appPause");

        // The first pause after a purchase launch only clears the flag; the next pause disposes
        // the helper, and a later resume rebuilds it.
        if (!mMakingPurchase) {
            disabled();
        } else mMakingPurchase = false;
    }

    // (optional) handle the result of an activity started for some result
    @Override
    public boolean GPH_HandleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(kLogTag, "GPH_HandleActivityResult");

        // A matching result is passed to the helper only while it exists; otherwise false is
        // returned so the host can handle the result itself.
        if (requestCode == RC_REQUEST && mHelper != null)
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        return false;
    }

    @Override
    public void GPH_ConsumePurchase(String itemID) {
        Log.d(kLogTag, "GPH_ConsumePurchase " + itemID);

        // Pending purchases are searched before restored ones, so a fresh purchase of the same SKU
        // is consumed first, and only one purchase is consumed per call.
        if (mPendingPurchases != null) {
            for (Iterator<Purchase> it = mPendingPurchases.iterator(); it.hasNext(); ) {
                Purchase current = it.next();
                String sku = current.getSku();
                if (sku.equals(itemID)) {
                    // Removing through the list rather than the iterator works here only because
                    // the method returns right after, before the iterator advances.
                    mPendingPurchases.remove(current);
                    ConsumePurchaseAsync(current, itemID);
                    return;
                }
            }
        }
        if (mRestoredPurchases != null) {
            for (Iterator<Purchase> it = mRestoredPurchases.iterator(); it.hasNext(); ) {
                Purchase current = it.next();
                String sku = current.getSku();
                if (sku.equals(itemID)) {
                    mRestoredPurchases.remove(current);
                    ConsumePurchaseAsync(current, itemID);
                    return;
                }
            }
        }
        Log.d(kLogTag, "GPH_ConsumePurchase: no restored purchases");
    }

    private void ConsumePurchaseAsync(Purchase purchase, String itemID) {
        // The result arrives in mPurchaseConsumedListener, which tells the delegate whether the
        // consumption succeeded.
        if (purchase != null) mHelper.consumeAsync(purchase, mPurchaseConsumedListener);
        else Log.e(kLogTag, "GPH_ConsumePurchase error: couldn't find " + itemID);
    }
}
