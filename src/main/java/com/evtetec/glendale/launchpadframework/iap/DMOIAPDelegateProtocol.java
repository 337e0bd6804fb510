/*
 * Callbacks the host Activity implements; DMOIAP passes each JSON response string or BI log line
 * to them.
 */
package com.evtetec.glendale.launchpadframework.iap;

public interface DMOIAPDelegateProtocol {
	public void onGetInfoForProducts(String response);
	public void onPurchaseProduct(String response);
	public void onRestorePurchases(String response);
	public void onConsumePurchase(String response);
	public void sendBILog(String json);
}
