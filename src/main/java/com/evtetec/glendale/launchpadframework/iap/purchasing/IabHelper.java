/*
 * Wraps the in-app billing AIDL service in a callback API. startSetup must come first: mService
 * stays null until onServiceConnected, and every other service call uses it, so none may run
 * before the setup listener reports success. launchPurchaseFlow stores a request code and listener
 * that handleActivityResult later matches and clears, so the host activity has to forward its
 * activity results there. queryInventoryAsync and consumeAsync call the service on new threads and
 * post their results through mMainHandler, so those listeners run on the main thread; the setup
 * and purchase listeners run on the thread that calls them.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of Google Play's in-app billing service (API version 3) for in-app items: binds the
 * service, looks up item details, runs the purchase flow, lists owned purchases and consumes them.
 * Purchase signatures are not verified.
 */
public class IabHelper {

    private static final String kLogTag = "IabHelper";
    /**
     * Sent with every service call; setup asks isBillingSupported for this version.
     */
    private static final int API_VERSION = 3;
    /**
     * Every call uses this type, so subscriptions are never queried or bought.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The service puts its response code under this Bundle key; 0 means OK throughout this class.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    // Responses of the billing service, and the helper's own failures
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, so they never clash with the service's responses, and
     * IabResult.isSuccess stays true only for 0.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * The application context is kept, so an Activity passed in is not held and the binding lasts
     * until dispose.
     */
    private final Context mContext;
    /**
     * Tied to the main looper whatever thread built the helper, so posted listener calls land on
     * the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    /**
     * Kept so that dispose can unbind the same connection; stays null when setup found no service.
     */
    private ServiceConnection mServiceConn;

    // The purchase flow under way: its request code and listener
    private int mRequestCode;
    /**
     * Non-null only while a purchase waits for its activity result; handleActivityResult and
     * dispose clear it, so a second result with the same code is ignored.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    // The public key would verify purchase signatures, which this helper does not check
    public IabHelper(Context ctx, String base64PublicKey) {
        // The key argument is not stored; only the application context is kept.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(kLogTag, msg);
    }

    // Binds the billing service when the device has it; the listener hears whether billing works
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The package makes the intent explicit, since recent Android refuses to bind a service
        // through an implicit intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // An empty list means no billing service is installed: the listener hears code 3 at once,
        // on the caller's thread, and nothing is bound.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        // The listener is told only from this callback, which Android runs on the main thread
        // after the bind completes.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // A non-zero answer still leaves mService set, so the listener decides whether
                    // to go on; for example, response 3 yields a failed result with code 3.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == 0 ? "Setup successful."
                            : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Until the system reconnects and onServiceConnected runs again, the service calls
                // have no service to reach.
                mService = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not running; the bind completes
        // asynchronously.
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        logDebug("Disposing.");
        // The null check covers dispose before setup and the path where no service was found; a
        // second dispose unbinds nothing because the field was nulled.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        // With the listener gone, a later result for the pending purchase makes
        // handleActivityResult return false.
        mPurchaseListener = null;
    }

    // Asks the service for item details; the Bundle holds RESPONSE_CODE and DETAILS_LIST
    public Bundle getSkuDetails(Bundle querySkus) throws RemoteException {
        // A blocking call on the caller's thread, so callers keep it off the main thread; a
        // RemoteException reaches the caller.
        return mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
    }

    // Starts the store's purchase screen for result; handleActivityResult finishes the flow
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Constructing buy intent for " + sku);
        try {
            // extraData travels as the developer payload, which the service returns in the
            // purchase JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A non-zero response ends the flow before anything is stored, so no later activity
            // result is matched to it.
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, because its result arrives later through the
            // activity's onActivityResult.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // Each launch overwrites the stored code and listener, so only the latest flow's
            // result is delivered.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The listener was already stored when sending failed, so it is cleared to keep a
            // stray result from reaching it a second time.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // A RemoteException can only come from getBuyIntent, before anything was stored, so
            // nothing needs clearing.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    // True when the result belongs to the purchase flow, whose listener then hears the outcome
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different code, or no purchase waiting, means the result belongs to someone else; the
        // caller then handles it.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so a listener that starts a new purchase is not wiped, and
        // a repeated result is ignored.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as 0; a null intent counts as a bad response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, 0);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        logDebug("Purchase result " + resultCode + ", response " + response);
        // Success needs all three: RESULT_OK, response 0 and purchase data present.
        if (resultCode == Activity.RESULT_OK && response == 0 && purchaseData != null) {
            try {
                purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = new IabResult(0, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with a non-zero response reports that response; RESULT_OK with response 0
            // but no data reports -1002.
            result = new IabResult(response != 0 ? response : IABHELPER_BAD_RESPONSE, "Problem purchasing item.");
        } else {
            // Reached for any result code other than RESULT_OK and RESULT_CANCELED.
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        // The listener runs on the thread that delivered the activity result.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // Lists owned purchases on a background thread; the listener hears on the main thread
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Each call gets its own thread, so overlapping queries each fill a separate Inventory.
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result = queryPurchases(inventory);
            // The inventory is complete before the post, and the posted runnable captures it
            // together with the result.
            mMainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
        }).start();
    }

    private IabResult queryPurchases(Inventory inventory) {
        // A null token asks for the first page, and each page's token asks for the next.
        String continueToken = null;
        try {
            do {
                Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = ownedItems.getInt(RESPONSE_CODE);
                // An error on any page ends the query with a failure, but purchases from earlier
                // pages stay in the inventory.
                if (response != 0) return new IabResult(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are parallel: the i-th signature belongs to the i-th purchase.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    // The inventory is keyed by sku, so a later purchase of the same sku replaces
                    // an earlier one.
                    inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                }
                // The loop ends when the token is missing or empty; TextUtils.isEmpty covers both
                // cases.
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(0, "Inventory refresh successful.");
    }

    // Consumes the purchase on a background thread; the listener hears on the main thread
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(() -> {
            IabResult result;
            try {
                // consumePurchase blocks, which is why it runs on this thread; the purchase's
                // token names what to consume.
                int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                result = new IabResult(response, (response == 0 ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + purchase);
            }
            // Copied to a final local because the lambda can only capture effectively final
            // variables, and result is assigned in two branches.
            final IabResult consumeResult = result;
            mMainHandler.post(() -> listener.onConsumeFinished(purchase, consumeResult));
        }).start();
    }
}
