/*
 * Connects the game to a store-specific purchase handler. A subclass creates that handler in
 * configure. Purchase, restore, consume and product-info requests are passed to the handler. The
 * handler reports back through the MIGSClientPurchaseDelegateProtocol notify methods, which turn
 * each result into a JSON string and pass it to the delegate. The delegate is the Activity given
 * to the constructor. Purchases and restores are refused until the handler reports that billing is
 * available. Request-side errors are kept in a code that getLastError returns.
 */
package com.evtetec.glendale.launchpadframework.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evtetec.glendale.launchpadframework.iap.purchasing.IPurchaseHandler;
import com.evtetec.glendale.launchpadframework.iap.purchasing.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMOIAP implements MIGSClientPurchaseDelegateProtocol {
	
	/**
	 * These values appear both in the "errorCode" field of each JSON response and in getLastError.
	 */
	public static final int kErrorCodeNoError                    	= 0;
    public static final int kErrorCodeInvalidParameters  		 	= 1;
	public static final int kErrorCodeMIGSDirectoryNotFound 	 	= 2;
	public static final int kErrorCodeNoMACAddress 				 	= 3;
	public static final int kErrorCodeNoDisneyMobileId 				= 4;
	public static final int kErrorCodeMailComposerNotAvailable   	= 5;
	public static final int kErrorCodeSendMailFailed  				= 6;
	public static final int kErrorCodeNoCachedData 				 	= 7;
	public static final int kErrorCodeInternalError 			 	= 8;
	public static final int kErrorCodeConnectionError 			 	= 9;
	public static final int kErrorCodeDiskError               		= 10;
	public static final int kErrorCodeInvalidJSON 				 	= 11;
	public static final int kErrorCodeInAppPurchaseNotAllowed 	 	= 12;
	public static final int kErrorCodeInAppPurchaseCanceled  	 	= 13;
	public static final int kErrorCodeInAppPurchaseFailed      		= 14;
	public static final int kErrorCodeInAppPurchaseRestoreFailed 	= 15;
	public static final int kErrorCodeConsumePurchaseFailed      	= 16;

	private enum IAPAvailabilityAction {
		PurchaseAppStoreProduct, 
		RestoreAppStorePurchases;
	}
	
	/**
	 * Stays null until a subclass's configure creates it; each method that forwards to it checks
	 * for null first.
	 */
	protected IPurchaseHandler mSkuPurchaseHandler;
	protected Activity mActivity;
	/**
	 * The constructor gets this by casting the activity, so an activity that does not implement
	 * DMOIAPDelegateProtocol makes the constructor throw ClassCastException.
	 */
	private DMOIAPDelegateProtocol mDelegate;
	private boolean mIsConfigured;
	/**
	 * Starts false and changes only through notifyIAPAvailability; it gates both purchaseProduct
	 * and restorePurchases.
	 */
	private boolean mPurchasesEnabled;
	/**
	 * Once set to an error, this code is never reset to kErrorCodeNoError by later successful
	 * calls.
	 */
	private int mErrorCode;
	
	
	public DMOIAP(Activity act)
	{
		Log.i(DMOIAPVersion.kLogTag, "Initializing version " + DMOIAPVersion.kVersionNumber + " " + DMOIAPVersion.kVersionDate);
		
		mIsConfigured = false;
		mErrorCode = kErrorCodeNoError;
		
		if (act != null)
		{
			mActivity = act;
			mDelegate = ((DMOIAPDelegateProtocol)act);
		}
		else
		{
			Log.e(DMOIAPVersion.kLogTag, "Constructor error: missing 'activity' parameter");
			// On this path mActivity and mDelegate stay null, and the error code records the bad
			// argument.
			mErrorCode = kErrorCodeInvalidParameters;
		}
		
	}
	
	/**
	 * The base version only marks the object configured and does not use sharedSecret; subclasses
	 * pass it on to their handler.
	 */
	public void configure(String sharedSecret)
	{
		Log.d(DMOIAPVersion.kLogTag, "Configuring DMOIAP");		
		
		mIsConfigured = true;
	}

	public void pause() {
		if (mSkuPurchaseHandler != null) {
			mSkuPurchaseHandler.GPH_Suspend_appPause();
			}
	}

	public void resume() {

		if (mSkuPurchaseHandler != null) {
			mSkuPurchaseHandler.GPH_Activate_appResume();
		}
	}

	public void getInfoForProducts(String productIdsCSV)
	{
		Log.d(DMOIAPVersion.kLogTag, "getInfoForProducts");
		
		
		if (productIdsCSV != null && mSkuPurchaseHandler != null)
		{
			String[] productIdsArray;
			
			String delimiter = ",";
			// For example, "a,b,,a" splits into "a", "b", "" and "a", and the set below reduces
			// these to "a", "b" and "". The product list arrives later through notifyProductInfo.
			productIdsArray = productIdsCSV.split(delimiter);
			
			if (productIdsArray != null)
			{
				Set<String> skuSet = new HashSet<String>(Arrays.asList(productIdsArray));
				mSkuPurchaseHandler.GPH_RequestIAPProductInfo(skuSet);
			}
		}
	}
	
	/**
	 * Returns true only when the request was handed to the handler; the actual outcome arrives
	 * later through notifyPurchaseSuccess, notifyPurchaseFailed or notifyPurchaseCanceled.
	 */
	public boolean purchaseProduct(String productId, boolean isConsumable)
	{
		Log.d(DMOIAPVersion.kLogTag, "purchaseProduct '" + productId + "' isConsumable=" + isConsumable);
		
		boolean success = false;

		if (mPurchasesEnabled)
		{
			if (mSkuPurchaseHandler != null)
			{
				success = true;
				// The "start" event is logged before the request, so it appears even if the
				// handler later fails.
				sendBILog("purchase_product_start", productId);
				mSkuPurchaseHandler.GPH_RequestPurchase(productId, isConsumable);
			}
			else
			{
				Log.e(DMOIAPVersion.kLogTag, "purchaseProduct error: IAP hasn't been initialized");
			}
		}
		else
		{
			Log.e(DMOIAPVersion.kLogTag, "purchaseProduct error: in-app purchases not allowed");
			// Only this refusal sets the error code; a missing handler is just logged and returns
			// false.
			mErrorCode = kErrorCodeInAppPurchaseNotAllowed;
		}
		
		return success;
	}
	
	/**
	 * Works like purchaseProduct; the restored purchases come back through
	 * notifyRestorePurchasesSuccess.
	 */
	public boolean restorePurchases()
	{
		Log.d(DMOIAPVersion.kLogTag, "restorePurchases");
		
		boolean success = false;
		
		if (mPurchasesEnabled)
		{
			if (mSkuPurchaseHandler != null)
			{
				success = true;
       			mSkuPurchaseHandler.GPH_RequestPurchaseUpdate();
			}
			else
			{
				Log.e(DMOIAPVersion.kLogTag, "restorePurchases error: IAP hasn't been initialized");
			}
		}
		else
		{
			Log.e(DMOIAPVersion.kLogTag, "restorePurchases error: in-app purchases not allowed");
			mErrorCode = kErrorCodeInAppPurchaseNotAllowed;
		}
		
		return success;
	}
	
	/**
	 * Not gated by availability; the result comes back through notifyConsumePurchaseSuccess or
	 * notifyConsumePurchaseFailed.
	 */
	public void consumePurchase(String productId)
	{
		Log.d(DMOIAPVersion.kLogTag, "consumePurchase( " + productId + " )");
		
		if (mSkuPurchaseHandler != null)
		{
			mSkuPurchaseHandler.GPH_ConsumePurchase(productId);
		}
	}
	
	public int getLastError()
	{
		return mErrorCode;
	}
	
	/**
	 * Returns false when there is no handler, meaning the activity result was not handled here.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(DMOIAPVersion.kLogTag, "onActivityResult");
		
		if (mSkuPurchaseHandler != null)
		{
			return mSkuPurchaseHandler.GPH_HandleActivityResult(requestCode, resultCode, data);
		}
		else
		{
			return false;
		}
	}
	
	public boolean getIsConfigured() {		
		return mIsConfigured;
	}
	
	private void sendBILog(String eventType, String eventValue) {
		// Produces pipe-separated text, not JSON. For example, a successful purchase of "sku1"
		// sends "purchase_product_done|sku1|Success".
		String json = eventType + "|" + eventValue;
		mDelegate.sendBILog(json);
	}
	
	/**
	 * Builds {errorCode, productIds, purchases}. The same errorCode is repeated in every purchase
	 * item, and every item has the fixed values useSandbox false and price "0.00". Any exception,
	 * such as a null list, is logged and the delegate is not called.
	 */
	private void _callOnRestorePurchasesCallback(ArrayList<Purchase> purchases, int errorCode) 
	{
		try {
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("errorCode", errorCode);
			
			//start building list of products arrays
			JSONArray productArray = new JSONArray();
			// add productIds array
			ArrayList<String> productIds = new ArrayList<String>();
			
			for(int i = 0; i < purchases.size(); i++) {
				Purchase purchase = purchases.get(i);
				productIds.add(purchase.getSku());
				
				//Create a JSONObject for the product and add it to product array
				JSONObject item = new JSONObject();
				item.put("errorCode", errorCode);
				item.put("productId", purchase.getSku());
				item.put("rawData", purchase.getOriginalJson());
				item.put("transactionId", purchase.getOrderId());
				item.put("signature", purchase.getSignature());
				item.put("useSandbox", false);
				item.put("price", "0.00");
				
				productArray.put(item);
				
			}
			// productIds lists the SKUs in the same order as the purchases array.
			jsonResponse.put("productIds", new JSONArray(productIds));
			
			//add the product array to the json response
			jsonResponse.put("purchases", productArray);
			
			mDelegate.onRestorePurchases(jsonResponse.toString());
		} catch (Exception e) {
			Log.e(DMOIAPVersion.kLogTag, "_callOnRestorePurchasesCallback failed: " + e);
		}
	}
	
	/**
	 * Builds a single flat purchase object with price fixed at "0.00"; the delegate is not called
	 * if JSON building fails.
	 */
	private void _callOnPurchaseProductCallback(String productId, String transactionId, String rawData, String signature, boolean useSandbox, int errorCode) 
	{
		try {
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("errorCode", errorCode);
			jsonResponse.put("productId", productId);
			jsonResponse.put("rawData", rawData);
			jsonResponse.put("transactionId", transactionId);
			jsonResponse.put("signature", signature);
			jsonResponse.put("useSandbox", useSandbox);
			jsonResponse.put("price", "0.00");
			mDelegate.onPurchaseProduct(jsonResponse.toString());

		} catch (Exception e) {
			Log.e(DMOIAPVersion.kLogTag, "_callOnPurchaseProductCallback failed: " + e);
		}
		
	}

	/**
	 * Each catalog entry becomes one product object, and one BI event is logged per entry. The
	 * top-level errorCode is always kErrorCodeNoError, because failures take the
	 * notifyProductInfoFailed path instead.
	 */
	private void _callOnGetInfoForProductsCallback(ArrayList<CatalogEntry> catalogItemsList)
	{
		try {
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("errorCode", kErrorCodeNoError);
			
			JSONArray productArray = new JSONArray();
			for (CatalogEntry catItem : catalogItemsList)
			{
				JSONObject jsonProd = new JSONObject();
				jsonProd.put("appStoreId", catItem.sku);
				jsonProd.put("realCost", catItem.realPrice);
				jsonProd.put("formattedRealCost", catItem.price);
				jsonProd.put("name", catItem.title);
				jsonProd.put("currencyCode", catItem.currencyCode);
				sendBILog("request_product_info_found", catItem.sku);
				productArray.put(jsonProd);
			}
			
			jsonResponse.put("products", productArray);
			
			mDelegate.onGetInfoForProducts(jsonResponse.toString());
		} catch (Exception e) {
			Log.e(DMOIAPVersion.kLogTag, "_callOnGetInfoForProductsCallback failed: " + e);
		}
	}

	/**
	 * Same shape as the purchase response, but passed to onConsumePurchase.
	 */
	private void _callOnConsumePurchaseCallback(String productId, String transactionId, String rawData, String signature, boolean useSandbox, int errorCode)
	{
		try {
			
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("errorCode", errorCode);
			jsonResponse.put("productId", productId);
			jsonResponse.put("rawData", rawData);
			jsonResponse.put("transactionId", transactionId);
			jsonResponse.put("signature", signature);
			jsonResponse.put("useSandbox", useSandbox);
			jsonResponse.put("price", "0.00");
			mDelegate.onConsumePurchase(jsonResponse.toString());
			
		} catch (Exception e) {
			Log.e(DMOIAPVersion.kLogTag, "_callOnConsumePurchaseCallback failed: " + e);
		}
		
	}
	
	/**
	 * The BI log says "Success" even when purchasesFailed is true; in that case only the
	 * errorCode, 15, signals the failure.
	 */
	@Override
	public void notifyRestorePurchasesSuccess(ArrayList<Purchase> purchases, boolean purchasesFailed) 
	{		
		int errorCode = kErrorCodeNoError;
		if (purchasesFailed) {
			errorCode = kErrorCodeInAppPurchaseRestoreFailed;
		}
		sendBILog("restore_product_done", "Success");
		_callOnRestorePurchasesCallback(purchases, errorCode);
	}

	@Override
	public void notifyPurchaseSuccess(String itemID, String transactionId, String rawData, String signature, boolean useSandbox)
	{
		Log.d(DMOIAPVersion.kLogTag, "notifyPurchaseSuccess itemID: " + itemID);
		sendBILog("purchase_product_done", itemID + "|" + "Success");
		_callOnPurchaseProductCallback(itemID, transactionId, rawData, signature, useSandbox, kErrorCodeNoError);
	}

	@Override
	public void notifyPurchaseFailed(String itemID)
	{
		Log.d(DMOIAPVersion.kLogTag, "notifyPurchaseFailed itemID: " + itemID);
		sendBILog("purchase_product_done", itemID + "|" + "Failed");
		// A failed purchase is reported with empty transaction, raw-data and signature strings,
		// and useSandbox is false.
		_callOnPurchaseProductCallback(itemID, "", "", "", false, kErrorCodeInAppPurchaseFailed);
	}

	@Override
	public void notifyPurchaseCanceled(String itemID)
	{
		Log.d(DMOIAPVersion.kLogTag, "notifyPurchaseCanceled itemID: " + itemID);
		sendBILog("purchase_product_done", itemID + "|" + "Canceled");
		_callOnPurchaseProductCallback(itemID, "", "", "", false, kErrorCodeInAppPurchaseCanceled);
	}
	
	@Override
	public void notifyIAPAvailability(boolean isAvailable)
	{
		Log.d(DMOIAPVersion.kLogTag, "notifyIAPAvailability isAvailable: " + isAvailable);
			
		// This is the only place that enables or disables purchaseProduct and restorePurchases.
		mPurchasesEnabled = isAvailable;
	}
	
	@Override
	public void notifyProductInfo(ArrayList<CatalogEntry> purchaseCatalogItemsList)
	{
		Log.d(DMOIAPVersion.kLogTag, "notifyProductInfo");
		
		_callOnGetInfoForProductsCallback(purchaseCatalogItemsList);
	}

	@Override
	public void notifyProductInfoFailed() {
		// Only a BI event is logged; the delegate gets no onGetInfoForProducts call for this
		// failure.
		sendBILog("request_product_info_notfound", "Id Unknown");
		Log.d(DMOIAPVersion.kLogTag, "notifyProductInfoFailed");
	}

	@Override
	public void notifyConsumePurchaseSuccess(String itemID, String transactionId, String rawData, String signature, boolean useSandbox)
	{
		Log.d(DMOIAPVersion.kLogTag, "notifyConsumePurchaseSuccess");
		
		_callOnConsumePurchaseCallback(itemID, transactionId, rawData, signature, useSandbox, kErrorCodeNoError);

	}

	@Override
	public void notifyConsumePurchaseFailed(String itemID)
	{
		Log.d(DMOIAPVersion.kLogTag, "notifyConsumePurchaseFailed");
	
		// Like a failed purchase, this reports empty strings for the transaction fields, with
		// errorCode 16.
		_callOnConsumePurchaseCallback(itemID, "", "", "", false, kErrorCodeConsumePurchaseFailed);
	
	}
}
