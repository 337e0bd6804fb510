package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.content.Intent;

import java.util.Set;

/**
 * Interface class that Android IAP Managers should conform to when implementing an IAP solution
 * for the MIGS client
 */
public abstract interface IPurchaseHandler
{
	// pause-related methods
	public abstract void GPH_Suspend_appPause();
	public abstract void GPH_Activate_appResume();
	
	// ----------------------------------------------------------------------
	// Purchase availability and check

		public abstract boolean GPH_GetAvailability();

		/**
		 * Any answer arrives asynchronously; PurchaseHandler_ama does nothing here and reports
		 * availability from onSdkAvailable().
		 */
		public abstract void GPH_RequestAvailability();

		/**
		 * Return whether the result was handled here; PurchaseHandler_ama returns false for every
		 * result.
		 */
		public abstract boolean GPH_HandleActivityResult(int requestCode,
				int resultCode, Intent data);

	// ----------------------------------------------------------------------
	// Initial SKU list retrieval

		// request single SKU only
		public abstract void GPH_RequestIAPProductInfo(String itemId);
		
		// request set of SKUs (item IDs)
		public abstract void GPH_RequestIAPProductInfo(Set<String> itemIds);
	
	// ----------------------------------------------------------------------
	// Purchase request

		// purchase request for a single SKU
		public abstract void GPH_RequestPurchase(String item_sku, boolean isUpdate);
		
		// purchase for all SKUs (usually for restoring previously bought subscriptions)
		public abstract void GPH_RequestPurchaseUpdate();
		
		// consume previously purchased SKU
		public abstract void GPH_ConsumePurchase(String pc_sku);

}
