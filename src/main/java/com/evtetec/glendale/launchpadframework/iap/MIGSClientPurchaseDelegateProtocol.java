package com.evtetec.glendale.launchpadframework.iap;

import com.evtetec.glendale.launchpadframework.iap.purchasing.Purchase;

import java.util.ArrayList;

/**
 * A delegate protocol for purchase handling.
 */
public interface MIGSClientPurchaseDelegateProtocol {

    /**
     * We received purchase data.
     * @param purchases The receipts data, if available.
     * @param purchaseDataFailed True if some part of the purchase
     * data response failed.
     */
    public void notifyRestorePurchasesSuccess(ArrayList<Purchase> purchases, boolean purchaseDataFailed);

    
    /**
     * A specific purchase success notification.
     * @param itemID The sku item id
     * @param transactionId The transaction id of the purchase
     * @param rawData The purchase response data from the store
     * @param signature The signature on the purchase as returned from the store
     * @param useSandbox Whether the purchase was made in a sandbox
     */
    public void notifyPurchaseSuccess(String itemID, String transactionId, String rawData, String signature, boolean useSandbox);

	/**
	 * A specific purchase failure notification.
	 * @param itemID The sku item id
	 */
	public void notifyPurchaseFailed(String itemID);

	/**
	 * A specific purchase Cancel notification.
	 * @param itemID The sku item id
	 */
	public void notifyPurchaseCanceled(String itemID);

	/**
     * Called if the in app purchase feature is enabled or disabled.
     * @param isEnabled Status data, if available.
     */
    public void notifyIAPAvailability(boolean isEnabled);
    
    /**
     * Called to tell the Purchase Client the information about a product
     */
    public void notifyProductInfo(ArrayList<CatalogEntry> productInfo);
    
    /**
     * Called to notify the Purchase Client unable to get the information about a product
     */
    public void notifyProductInfoFailed();


    /**
     * Called to notify the Purchase Client that a Consumable Product has
     * been consumed.
     */
	public void notifyConsumePurchaseSuccess(String itemID, String transactionId, String rawData, String signature, boolean useSandbox);

	/**
	 * Called to tell the Purchase Client that a consumable product couldn't be consumed.
	 */
	public void notifyConsumePurchaseFailed(String itemID);

}
