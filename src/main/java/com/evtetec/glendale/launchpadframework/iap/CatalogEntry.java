/*
 * Mutable holder for one catalogue product that keeps the display price string next to the numeric
 * realPrice and its currency code.
 */
package com.evtetec.glendale.launchpadframework.iap;

/**
 * One product of a store's catalogue, as handed to notifyProductInfo.
 */
public class CatalogEntry {
	public String sku;
	public String title;
	public String price;
	public float realPrice;
	public String currencyCode;

	public CatalogEntry(String sku, String title, String price, float realPrice, String currencyCode) {
		this.sku = sku;
		this.title = title;
		this.price = price;
		this.realPrice = realPrice;
		this.currencyCode = currencyCode;
	}
}
