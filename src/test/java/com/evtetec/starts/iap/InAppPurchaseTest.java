/*
 * Robolectric tests that drive InAppPurchaseHandler against the BillingStore Play service and the
 * Amazon PurchasingManager, and check what it reports to the game as AppStoreObject messages. Each
 * test calls start, installing the Play store or first setting the manufacturer to Amazon. It then
 * calls Configure and idles the main looper, where the billing service connects and
 * PurchasingManager posts its answers. Results arrive asynchronously, so await and waitFor poll
 * the recorded messages by count, and answerPlayStore plays the store's purchase screen back into
 * the activity. Some tests reach the store handler by reflection and call its callbacks directly,
 * to hit branches the stores never produce; tearDown clears static state between tests.
 */
package com.evtetec.starts.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.amazon.inapp.purchasing.Receipt;
import com.android.vending.billing.StandIn;
import com.evtetec.glendale.launchpadframework.iap.DMOIAP;
import com.evtetec.glendale.launchpadframework.iap.purchasing.PurchaseHandler_ama;
import com.evtetec.glendale.launchpadframework.iap.purchasing.PurchaseHandler_goo;
import com.evtetec.starts.AppTestSupport;
import com.evtetec.starts.PluginActivity;
import com.evtetec.starts.StartExample;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private PluginActivity activity;
    /**
     * The handler of the activity just built, read from PluginActivity.getInstance(); tests call
     * it as the game would.
     */
    private InAppPurchaseHandler iap;

    @After
    public void tearDown() {
        // Tests count messages from 1 and fill catalogues afresh, so no static state one test
        // leaves may reach the next.
        AppTestSupport.resetStatics();
    }

    // Starts the game as Android does, the Play store installed as the device's store when asked
    private void start(boolean playStore) {
        // Done before the activity is built. Without it, as googlePlayWithoutStoreRefusesPurchases
        // shows, the handler refuses Play purchases and restores.
        if (playStore) StartExample.installPlayStore(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, as a launch does.
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        iap = PluginActivity.getInstance().iapHandler;
    }

    private static void idle() {
        // Runs every task waiting on the main looper. PurchasingManager posts each answer there
        // and the Play billing service connects there, so nothing arrives until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Arguments of the messages sent to AppStoreObject.method, in order
    private static List<String> sent(String method) {
        List<String> args = new ArrayList<>();
        for (String message : AppTestSupport.unityMessages("AppStoreObject." + method + "(")) {
            // Drops the last character, the closing parenthesis of the call, leaving the bare
            // argument the tests compare.
            args.add(message.substring(0, message.length() - 1));
        }
        return args;
    }

    // The n-th argument sent to AppStoreObject.method, waiting up to 5 s for background threads
    private static String waitFor(String method, int n) throws Exception {
        // Polls every 10 ms, idling the main looper each round so posted answers run, until at
        // least n messages have arrived or 5 s have passed.
        for (long end = System.currentTimeMillis() + 5000; sent(method).size() < n && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        // Requires exactly n: a missing message fails after the 5 s wait, and an extra one, such
        // as a duplicate answer, fails at once. The method name is the failure message.
        assertEquals(method, n, sent(method).size());
        // n counts from 1, so await("OnPurchaseProduct", 2) reads the second purchase answer.
        return sent(method).get(n - 1);
    }

    /**
     * Only for methods whose argument is a JSON object; OnBILog sends plain strings such as
     * "purchase_product_done|sku1|Failed", so tests read those with sent or waitFor.
     */
    private static JSONObject await(String method, int n) throws Exception {
        return new JSONObject(waitFor(method, n));
    }

    private static boolean logged(String tag, String text) {
        // True when any log line under the tag contains the text; used where the handler only logs
        // and sends nothing to the game.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) return true;
        return false;
    }

    // The store's purchase screen answers the game's purchase flow, as Android delivers it
    private ActivityResult answerPlayStore(String sku) {
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The handler must have opened the store's screen with request code 10002, the same code
        // handed back below.
        assertEquals(10002, request.requestCode);
        // The store decides the screen's result: cancelled unless the sku was paid for first.
        ActivityResult r = StandIn.answer(sku);
        // Delivered through the activity's onActivityResult, the way Android returns a screen's
        // result.
        shadowOf(activity).callOnActivityResult(request.requestCode, r.getResultCode(), r.getResultData());
        return r;
    }

    /**
     * Reads a private field by reflection; T is inferred from the assignment, so a wrong target
     * type fails there with ClassCastException.
     */
    private <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    @Test
    public void googlePlayInfoCancelledPurchaseRestoreAndUpdates() throws Exception {
        // Only sku1 is catalogued; 990000 micros becomes the realCost of 0.99 asserted below.
        StandIn.addItem("sku1", "Gems", "$0.99", "USD", 990000);
        start(true);
        iap.Configure("key");
        idle();

        // sku2 is not in the catalogue, so the store leaves it out and only one product comes
        // back.
        iap.GetInfoForProducts("sku1,sku2");
        JSONObject info = await("OnGetInfoForProducts", 1);
        assertEquals(0, info.getInt("errorCode"));
        JSONArray products = info.getJSONArray("products");
        assertEquals(1, products.length());
        JSONObject gems = products.getJSONObject(0);
        assertEquals("sku1", gems.getString("appStoreId"));
        assertEquals("Gems", gems.getString("name"));
        assertEquals("$0.99", gems.getString("formattedRealCost"));
        assertEquals("USD", gems.getString("currencyCode"));
        assertEquals(0.99, gems.getDouble("realCost"), 1e-6);
        assertTrue(sent("OnBILog").contains("request_product_info_found|sku1"));

        assertTrue(iap.PurchaseProduct("sku1", "true"));
        // StandIn.pay was not called, so the screen answers cancelled; the handler reports that as
        // Failed, with an empty transactionId.
        answerPlayStore("sku1");
        JSONObject bought = await("OnPurchaseProduct", 1);
        assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, bought.getInt("errorCode"));
        assertEquals("sku1", bought.getString("productId"));
        assertEquals("", bought.getString("transactionId"));
        assertTrue(sent("OnBILog").containsAll(List.of("purchase_product_start|sku1", "purchase_product_done|sku1|Failed")));

        // The cancelled purchase left nothing owned, so both lists come back empty.
        assertTrue(iap.RestorePurchases());
        JSONObject restored = await("OnRestorePurchases", 1);
        assertEquals(0, restored.getInt("errorCode"));
        assertEquals(0, restored.getJSONArray("productIds").length());
        assertEquals(0, restored.getJSONArray("purchases").length());

        // With no restored purchases there is nothing to consume: the handler only logs and sends
        // no onConsumePurchase.
        iap.ConsumeProduct("sku1");
        assertTrue(logged("PurchaseHandler_Google", "GPH_ConsumePurchase: no restored purchases"));

        // This broadcast makes the handler restore again, seen as a second OnRestorePurchases, and
        // still nothing gets consumed.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        await("OnRestorePurchases", 2);
        assertTrue(sent("onConsumePurchase").isEmpty());
    }

    @Test
    public void googlePlayWithoutStoreRefusesPurchases() throws Exception {
        // No Play store is installed, so after Configure, purchases and restores return false
        // without opening any screen, and product info only logs notfound.
        start(false);
        iap.Configure("key");
        idle();

        assertFalse(iap.PurchaseProduct("sku1", "false"));
        assertFalse(iap.RestorePurchases());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        iap.GetInfoForProducts("sku1");
        waitFor("OnBILog", 1);
        assertEquals(List.of("request_product_info_notfound|Id Unknown"), sent("OnBILog"));
    }

    @Test
    public void amazonInfoPurchasesAndRestore() throws Exception {
        // With the manufacturer set to Amazon, Configure picks PurchaseHandler_ama, as asserted
        // below.
        ShadowBuild.setManufacturer("Amazon");
        com.amazon.inapp.purchasing.StandIn.addItem("sku1", Item.ItemType.CONSUMABLE, "Gems", "$0.99");
        start(false);
        iap.Configure("key");
        assertTrue(field(field(iap, "iap"), "mSkuPurchaseHandler") instanceof PurchaseHandler_ama);
        // onSdkAvailable is still waiting on the main looper, so this purchase is refused.
        assertFalse(iap.PurchaseProduct("sku1", "true"));
        idle(); // onSdkAvailable

        iap.GetInfoForProducts("sku1,sku2");
        JSONArray products = await("OnGetInfoForProducts", 1).getJSONArray("products");
        assertEquals(1, products.length());
        assertEquals("sku1", products.getJSONObject(0).getString("appStoreId"));
        assertEquals("$0.99", products.getJSONObject(0).getString("formattedRealCost"));

        // sku1 has not been made purchasable, so PurchasingManager answers FAILED without a
        // receipt.
        assertTrue(iap.PurchaseProduct("sku1", "true"));
        JSONObject bought = await("OnPurchaseProduct", 1);
        assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, bought.getInt("errorCode"));
        assertEquals("sku1", bought.getString("productId"));
        assertTrue(sent("OnBILog").contains("purchase_product_done|sku1|Failed"));

        com.amazon.inapp.purchasing.StandIn.addItem("sku3", Item.ItemType.ENTITLED, "Sword", "$1.99");
        // Each setPurchasable lets one purchase of that SKU succeed; PurchasingManager removes the
        // mark when it grants the purchase.
        com.amazon.inapp.purchasing.StandIn.setPurchasable("sku1");
        com.amazon.inapp.purchasing.StandIn.setPurchasable("sku3");
        assertTrue(iap.PurchaseProduct("sku1", "true"));
        assertEquals(0, await("OnPurchaseProduct", 2).getInt("errorCode"));
        assertTrue(iap.PurchaseProduct("sku3", "false"));
        JSONObject sword = await("OnPurchaseProduct", 3);

        // Purchase updates from BEGINNING return every receipt in purchase order, so productIds is
        // sku1 then sku3, and index 1 below is sku3.
        assertTrue(iap.RestorePurchases());
        JSONObject restored = await("OnRestorePurchases", 1);
        assertEquals(0, restored.getInt("errorCode"));
        assertEquals("[\"sku1\",\"sku3\"]", restored.getJSONArray("productIds").toString());
        JSONObject owned = restored.getJSONArray("purchases").getJSONObject(1);
        assertEquals("sku3", owned.getString("productId"));
        // The restore rebuilds the same rawData from the receipt as the purchase answer carried.
        assertEquals(sword.getString("rawData"), owned.getString("rawData"));

        PurchaseHandler_ama handler = field(field(iap, "iap"), "mSkuPurchaseHandler");
        // A FAILED updates response, which PurchasingManager never sends, is fed to the callback
        // directly; the handler answers with the restore-failed error.
        handler.onPurchaseUpdatesResponse(ReflectionHelpers.callConstructor(PurchaseUpdatesResponse.class,
                ClassParameter.from(String.class, "u1"), ClassParameter.from(PurchaseUpdatesRequestStatus.class, PurchaseUpdatesRequestStatus.FAILED),
                ClassParameter.from(Set.class, Set.of()), ClassParameter.from(Set.class, Set.of()),
                ClassParameter.from(Offset.class, Offset.BEGINNING), ClassParameter.from(boolean.class, false)));
        assertEquals(DMOIAP.kErrorCodeInAppPurchaseRestoreFailed, await("OnRestorePurchases", 2).getInt("errorCode"));
    }

    @Test
    public void purchasesRefusedUntilBillingIsAvailable() {
        start(true);
        // The handler's DMOIAP, read to check the error it recorded for the refused purchase.
        DMOIAP dmo = field(iap, "iap");
        assertFalse(iap.PurchaseProduct("sku1", "true")); // before Configure
        assertEquals(DMOIAP.kErrorCodeInAppPurchaseNotAllowed, dmo.getLastError());

        StandIn.addItem("sku1", "Gems", "$0.99", "USD", 990000);
        iap.Configure("key"); // the service connects only when the main looper runs
        // Configured but not yet connected: purchase and restore are still refused, and no store
        // screen opens.
        assertFalse(iap.PurchaseProduct("sku1", "true"));
        assertFalse(iap.RestorePurchases());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        idle();
        // Once idle has let the service connect, the same purchase opens the store screen.
        assertTrue(iap.PurchaseProduct("sku1", "true"));
        assertEquals(10002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void badProductInfoResponsesOnlyLog() throws Exception {
        start(true);
        iap.Configure("key");
        idle();
        // The Play handler, reached by reflection so the test can feed it answers BillingStore
        // never gives.
        PurchaseHandler_goo handler = field(field(iap, "iap"), "mSkuPurchaseHandler");
        Bundle refused = new Bundle();
        // A refusing RESPONSE_CODE instead of 0.
        refused.putInt("RESPONSE_CODE", 6);
        handler.receiveItemInfo(refused);
        handler.receiveItemInfo(new Bundle()); // RESPONSE_CODE 0 but no DETAILS_LIST
        // Each bad answer only logs notfound, and no product info reaches the game.
        assertEquals(List.of("request_product_info_notfound|Id Unknown", "request_product_info_notfound|Id Unknown"),
                sent("OnBILog"));
        assertTrue(sent("OnGetInfoForProducts").isEmpty());
    }

    @Test
    public void paidPlayPurchaseSucceedsRestoresAndIsConsumed() throws Exception {
        StandIn.addItem("sku1", "Gems", "$0.99", "USD", 990000);
        start(true);
        iap.Configure("key");
        idle();

        // Paying first makes the screen answer RESULT_OK with purchase data and a signature, and
        // makes the store own sku1.
        StandIn.pay("sku1");
        assertTrue(iap.PurchaseProduct("sku1", "true"));
        ActivityResult r = answerPlayStore("sku1");
        String data = r.getResultData().getStringExtra("INAPP_PURCHASE_DATA");
        JSONObject bought = await("OnPurchaseProduct", 1);
        assertEquals(0, bought.getInt("errorCode"));
        assertEquals("sku1", bought.getString("productId"));
        assertEquals(data, bought.getString("rawData"));
        // The transactionId is the orderId inside the purchase data.
        assertEquals(new JSONObject(data).getString("orderId"), bought.getString("transactionId"));
        assertEquals(r.getResultData().getStringExtra("INAPP_DATA_SIGNATURE"), bought.getString("signature"));
        assertFalse(bought.getBoolean("useSandbox"));
        assertEquals("0.00", bought.getString("price"));
        assertTrue(sent("OnBILog").contains("purchase_product_done|sku1|Success"));

        assertTrue(iap.RestorePurchases());
        JSONObject restored = await("OnRestorePurchases", 1);
        assertEquals("[\"sku1\"]", restored.getJSONArray("productIds").toString());
        JSONObject owned = restored.getJSONArray("purchases").getJSONObject(0);
        assertEquals(data, owned.getString("rawData"));
        assertEquals(bought.getString("transactionId"), owned.getString("transactionId"));

        iap.ConsumeProduct("sku1"); // the purchase of this run
        JSONObject consumed = await("onConsumePurchase", 1);
        assertEquals(0, consumed.getInt("errorCode"));
        assertEquals("sku1", consumed.getString("productId"));
        assertEquals(data, consumed.getString("rawData"));
        iap.ConsumeProduct("sku1"); // the restored copy: the store no longer owns it
        JSONObject again = await("onConsumePurchase", 2);
        // BillingStore no longer holds a purchase with that token, so consumePurchase fails, and
        // the handler reports ConsumePurchaseFailed.
        assertEquals(DMOIAP.kErrorCodeConsumePurchaseFailed, again.getInt("errorCode"));
        assertEquals("sku1", again.getString("productId"));
    }

    // PurchaseResponse's constructor belongs to the stand-in's package
    private static PurchaseResponse response(String userId, PurchaseRequestStatus status) {
        // Always without a receipt and with a fixed request ID; only the status and userId choose
        // the handler's branch.
        return ReflectionHelpers.callConstructor(PurchaseResponse.class, ClassParameter.from(String.class, "req1"),
                ClassParameter.from(String.class, userId), ClassParameter.from(PurchaseRequestStatus.class, status),
                ClassParameter.from(Receipt.class, null));
    }

    @Test
    public void amazonPurchaseResponseBranches() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        com.amazon.inapp.purchasing.StandIn.addItem("sku1", Item.ItemType.ENTITLED, "Gems", "$0.99");
        start(false);
        iap.Configure("key");
        idle();
        // Taken after idle has run onSdkAvailable; the later callbacks go to it directly,
        // bypassing PurchasingManager.
        PurchaseHandler_ama handler = field(field(iap, "iap"), "mSkuPurchaseHandler");

        com.amazon.inapp.purchasing.StandIn.setPurchasable("sku1");
        assertTrue(iap.PurchaseProduct("sku1", "false"));
        JSONObject paid = await("OnPurchaseProduct", 1);
        assertEquals(0, paid.getInt("errorCode"));
        assertEquals("sku1", paid.getString("productId"));
        // Matches the sandbox mode PurchasingManager reports in onSdkAvailable; Amazon receipts
        // come without a signature, hence the empty string.
        assertTrue(paid.getBoolean("useSandbox"));
        assertEquals("", paid.getString("signature"));
        JSONObject receipt = new JSONObject(paid.getString("rawData"));
        assertEquals("StandInUser", receipt.getString("userId"));
        assertEquals("ENTITLED", receipt.getString("itemType"));
        assertEquals("sku1", receipt.getString("sku"));
        assertFalse(receipt.getString("purchaseToken").isEmpty());

        // ALREADY_ENTITLED counts as success and still names sku1, although the response carries
        // no receipt.
        handler.onPurchaseResponse(response("u1", PurchaseRequestStatus.ALREADY_ENTITLED));
        JSONObject entitled = await("OnPurchaseProduct", 2);
        assertEquals(0, entitled.getInt("errorCode"));
        assertEquals("sku1", entitled.getString("productId"));
        handler.onPurchaseResponse(response(null, PurchaseRequestStatus.SUCCESSFUL)); // no userId: failed
        assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, await("OnPurchaseProduct", 3).getInt("errorCode"));
        handler.onPurchaseResponse(response("u1", PurchaseRequestStatus.SUCCESSFUL)); // no receipt: cancelled
        assertEquals(DMOIAP.kErrorCodeInAppPurchaseCanceled, await("OnPurchaseProduct", 4).getInt("errorCode"));
        handler.onPurchaseResponse(response("u1", PurchaseRequestStatus.INVALID_SKU));
        assertEquals(DMOIAP.kErrorCodeInAppPurchaseFailed, await("OnPurchaseProduct", 5).getInt("errorCode"));
        // Only the first purchase went through PurchaseProduct, so there is a single start entry;
        // each direct callback adds only a done entry.
        assertEquals(List.of("purchase_product_start|sku1", "purchase_product_done|sku1|Success",
                "purchase_product_done|sku1|Success", "purchase_product_done|sku1|Failed",
                "purchase_product_done|sku1|Canceled", "purchase_product_done|sku1|Failed"), sent("OnBILog"));
    }
}
