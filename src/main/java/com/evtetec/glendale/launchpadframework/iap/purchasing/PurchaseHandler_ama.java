/*
 * Adapts the Amazon in-app purchasing SDK to the IPurchaseHandler contract by turning the SDK's
 * asynchronous observer callbacks into calls on a MIGSClientPurchaseDelegateProtocol delegate. The
 * constructor registers this object with PurchasingManager. After that, product-info, purchase and
 * restore requests issued through the GPH_ methods are answered later in onItemDataResponse,
 * onPurchaseResponse and onPurchaseUpdatesResponse. State is carried between calls in two fields:
 * mSku holds the last requested SKU and is used when an outcome is reported without a receipt, and
 * mIsSandboxMode holds the test-mode flag from onSdkAvailable. Receipts are turned into JSON
 * strings by hand before they reach the delegate.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.evtetec.glendale.launchpadframework.iap.CatalogEntry;
import com.evtetec.glendale.launchpadframework.iap.MIGSClientPurchaseDelegateProtocol;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Set;

public class PurchaseHandler_ama extends BasePurchasingObserver implements IPurchaseHandler
{
	  public static final String INITIALIZED = "Amazon_IAP_Initialized_1"; //$NON-NLS-1$
	  private static final boolean DEBUG = true;	// vestigial debugging stuff	
	  private final String kLogTag = "PurchaseHandler_Amazon";    //$NON-NLS-1$

	  // Dialog IDs
	  private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	  private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	  // last requested SKU
	  private String mSku = null;

	  /**
	   * Set by onSdkAvailable and passed with both notifyPurchaseSuccess calls; it stays false
	   * until that callback has run.
	   */
	  private boolean mIsSandboxMode = false;
	  private Activity mActivity = null;
	  private MIGSClientPurchaseDelegateProtocol mDelegate = null;

	  public PurchaseHandler_ama(Activity activity, String sharedSecret, MIGSClientPurchaseDelegateProtocol delegate)
	  {
	    super(activity);
	    mActivity = activity;
	    mDelegate = delegate;

	    // Registering in the constructor, before any GPH_ request can be made, lets the SDK
	    // deliver its responses to this object's overridden callbacks.
	    PurchasingManager.registerObserver(this);

	    // no-op for Amazon; availability is reported through onSdkAvailable()
	    GPH_RequestAvailability();
	  }

	  /**
	   * Only logs the assembled text under kLogTag; nothing is stored or forwarded.
	   */
	  private void setResult(String result) {
		  Log.d(kLogTag, "Result: " + result);
	  }

	  // Builds the receipt JSON by hand, including the userId field
	  private String _getJSONFromReceipt(Receipt aReceipt, String aUserId) {
		  // With a null receipt nothing is added, so the result is just "{}".
		  String retval = "{";	//$NON-NLS-1$
		  
		  if (aReceipt != null) {
			  retval = "{\"userId\":\"" + aUserId + "\","; //$NON-NLS-1$ //$NON-NLS-2$

			  // Any item type other than ENTITLED is written as CONSUMABLE.
			  retval += "\"itemType\":\"" + (aReceipt.getItemType() == Item.ItemType.ENTITLED ? "ENTITLED" : "CONSUMABLE") + "\","; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			  retval += "\"startDate\":null,";	//$NON-NLS-1$
			  retval += "\"endDate\":null,";	//$NON-NLS-1$
			  retval += "\"sku\":\"" + aReceipt.getSku() + "\","; //$NON-NLS-1$ //$NON-NLS-2$
			  // The last field has no trailing comma, so the brace appended below closes the
			  // object; for user "u1", sku "gem" and token "t" the string ends
			  // "sku":"gem","purchaseToken":"t"}.
			  retval += "\"purchaseToken\":\"" + aReceipt.getPurchaseToken() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		  }
	        
	        retval += "}"; //$NON-NLS-1$
	        
	        return retval;
	  }

	  // This is the callback for when the SDK has completed checking for user availibility of in-app
	  // purchases
	  @Override
	  public void onSdkAvailable(final boolean isTestMode) {
		  // Stored before the delegate is told, so any success reported afterwards carries this
		  // flag; availability itself is always reported as true.
		  mIsSandboxMode = isTestMode;
	      mDelegate.notifyIAPAvailability(true);
	  }

	  @Override
	  public void onItemDataResponse(final ItemDataResponse response) {
		    Log.d(kLogTag, " onItemDataResponse"); //$NON-NLS-1$

	        // Any status other than FAILED is treated as success and builds a catalog from
	        // whatever items the map holds.
	        if (response.getItemDataRequestStatus() != ItemDataResponse.ItemDataRequestStatus.FAILED) {
	        	// copy CatalogEntries from itemData map
               	ArrayList<CatalogEntry> catalog = new ArrayList<CatalogEntry>();
                    	        
		        for (Item item : response.getItemData().values()) {
		        	// Price is passed as the SDK's price string; the last two CatalogEntry
		        	// arguments are always 0.0f and null here.
		        	catalog.add(new CatalogEntry(item.getSku(), item.getTitle(), item.getPrice(), 0.0f, null));
		        }
               
		        mDelegate.notifyProductInfo(catalog);
	        } else {
		        mDelegate.notifyProductInfoFailed();
	        }
	  }
	  
	  @Override
	  public void onPurchaseResponse(final PurchaseResponse response) {
	      Log.d(kLogTag, " onPurchaseResponse"); //$NON-NLS-1$
	        
	        String result = "onPurchaseResponse: " + //$NON-NLS-1$
	            "purchaseRequestStatus: " + String.valueOf(response.getPurchaseRequestStatus()); //$NON-NLS-1$
	        result += "\nreceipt: "; //$NON-NLS-1$

	        // Checked before the receipt is read: an ALREADY_ENTITLED response is reported as a
	        // success for mSku, the last SKU requested, with null in the three middle arguments.
	        if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
	        	Log.d(kLogTag, " onPurchaseResponse: ALREADY_ENTITLED...call notifyPurchaseSuccess"); //$NON-NLS-1$
	        	mDelegate.notifyPurchaseSuccess(mSku, null, null, null, mIsSandboxMode);
	        	return;
	        }

	        Receipt receipt = response.getReceipt();
	        if (receipt != null) {
	        	Log.d(kLogTag, " onPurchaseResponse: non-null receipt"); //$NON-NLS-1$
	        	result += "\n   [sku: \"" + receipt.getSku() + "\" itemType: " + String.valueOf(receipt.getItemType()) + " token: \"" + receipt.getPurchaseToken() + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	        	SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
	        	if (subscriptionPeriod != null) {
	        		result += ", subscriptionPeriod: " + String.valueOf(subscriptionPeriod.getStartDate()) + " - " + String.valueOf(subscriptionPeriod.getEndDate()); //$NON-NLS-1$ //$NON-NLS-2$
	        	}
	        	result += "]"; //$NON-NLS-1$
	        } else {
	        	Log.d(kLogTag, " onPurchaseResponse: null receipt"); //$NON-NLS-1$
	        }

              result += "\nuserId: " + response.getUserId(); //$NON-NLS-1$

	        // Only a SUCCESSFUL status that comes with a receipt sends receipt JSON, using the
	        // receipt's own SKU rather than mSku.
	        if (receipt != null) {
	        	// on successful purchase, send back complete JSON
	        	if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
	              Log.d(kLogTag, " onPurchaseResponse: SUCCESSFUL...call notifyPurchaseSuccess"); //$NON-NLS-1$
     			  mDelegate.notifyPurchaseSuccess(receipt.getSku(), response.getRequestId(), _getJSONFromReceipt(receipt, response.getUserId()), "", mIsSandboxMode);
     			  return;
	        	}
	            Log.d(kLogTag, " onPurchaseResponse: purchase not successful"); //$NON-NLS-1$
	        }
 	            
	        // Every other case is sorted here: a missing userId means failure, FAILED or
	        // INVALID_SKU means failure, and any other status means cancel. For example, a
	        // SUCCESSFUL status with a null receipt and a userId is reported as canceled.
	        if (response.getUserId() == null) {
	              Log.d(kLogTag, " onPurchaseResponse: no userId...call notifyPurchaseFailed"); //$NON-NLS-1$
                  mDelegate.notifyPurchaseFailed(mSku);
	        } else if (response.getPurchaseRequestStatus() != PurchaseResponse.PurchaseRequestStatus.FAILED &&
	            	response.getPurchaseRequestStatus() != PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
	              Log.d(kLogTag, " onPurchaseResponse: call notifyPurchaseCanceled"); //$NON-NLS-1$
                  mDelegate.notifyPurchaseCanceled(mSku);
	        } else {
	              Log.d(kLogTag, " onPurchaseResponse: FAILED or INVALID_SKU...call notifyPurchaseFailed"); //$NON-NLS-1$
                  mDelegate.notifyPurchaseFailed(mSku);
           }
	  }
	      
	  @Override
	  public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
	        // Logs the response and hands the user's receipts to the delegate as a restore.
	        String result = "onPurchaseUpdatesResponse: " + //$NON-NLS-1$
	            "purchaseUpdatesRequestStatus: " + //$NON-NLS-1$
	            String.valueOf(response.getPurchaseUpdatesRequestStatus());
	        result += "\nreceipts: "; //$NON-NLS-1$
	        // failed starts true only for a FAILED status and can also be set later if a Purchase
	        // cannot be built.
	        ArrayList<Purchase> purchases = new ArrayList<Purchase>();
	        boolean failed = response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED;

	        // Each receipt is appended to the log text, and a Purchase is added for it only when
	        // the response has a userId.
	        for (final Receipt receipt : response.getReceipts()) {
	          result += "\n   [sku: \"" + receipt.getSku() + "\" itemType: " + String.valueOf(receipt.getItemType()) + " token: \"" + receipt.getPurchaseToken() + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	          if (receipt.getSubscriptionPeriod() != null) {
	            result += ", subscriptionPeriod: " + String.valueOf(receipt.getSubscriptionPeriod().getStartDate()) //$NON-NLS-1$
	                + " - " + String.valueOf(receipt.getSubscriptionPeriod().getEndDate()); //$NON-NLS-1$
	          }
	          result += "]"; //$NON-NLS-1$
	          
	          if (response.getUserId() != null && !result.equalsIgnoreCase("Failed"))
	            try {
	              // A JSONException marks the whole batch as failed, but the loop goes on with the
	              // remaining receipts.
	              purchases.add(new Purchase(_getJSONFromReceipt(receipt, response.getUserId()), ""));
	            } catch (JSONException e) {
	              failed = true;
	            }
	        }
	        
	        result += "\nrevokedSkus: " + response.getRevokedSkus().toString(); //$NON-NLS-1$
	        result += "\nisMore: " + response.isMore(); //$NON-NLS-1$
	        result += "\noffset: " + response.getOffset().toString(); //$NON-NLS-1$
	        result += "\nuserId: " + response.getUserId(); //$NON-NLS-1$

	        setResult(result);
	        // The delegate is called whatever the status, with the purchases gathered so far and
	        // the failed flag.
	        mDelegate.notifyRestorePurchasesSuccess(purchases, failed);
	  }
 
	  /**
	   * A null argument keeps the previous mSku, so the last SKU is requested again, or null if
	   * none has been set; mSku is also what the failure, cancel and already-entitled paths
	   * report.
	   */
	  public void requestPurchase(String aSKU) {
		  if (aSKU != null)
			  mSku = aSKU;
	      Log.d(kLogTag, "requestPurchase: buying sku: " + mSku);	// $NON-NLS-1$
		  // Calls results in an asynchronous callback to PurchaseHandler_ama.onPurchaseResponse()
	      PurchasingManager.initiatePurchaseRequest(mSku);
	  }

	  public void requestPurchaseUpdate() {
	      Log.d(kLogTag, "requestPurchaseUpdate");	// $NON-NLS-1$ 
	      // Starting from BEGINNING asks for the whole purchase history on every call; the reply
	      // reaches the delegate as a restore.
	      PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString("BEGINNING"));
	  }

	// IPurchaseHandler methods; several are no-ops for Amazon
	@Override
	public void GPH_Suspend_appPause() {		
	}

	@Override
	public void GPH_Activate_appResume() {		
	}

	/**
	 * Always true, whether or not onSdkAvailable has arrived yet.
	 */
	@Override
	public boolean GPH_GetAvailability() {
		return true;
	}	


	@Override
	public void GPH_RequestAvailability() {
	}

	@Override
	public boolean GPH_HandleActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchase outcomes come through onPurchaseResponse rather than activity results, so no
		// result is ever claimed here.
		return false;
	}	

	@Override
	public void GPH_RequestIAPProductInfo(String aItemID) {
		Log.d(kLogTag, "GPH_RequestIAPProductInfo - itemID: " + aItemID);	// $NON-NLS-1$
	}

	@Override
	public void GPH_RequestIAPProductInfo(Set<String> aItemIDs) {
		Log.d(kLogTag, "GPH_RequestIAPProductInfo with set"); 	// $NON-NLS-1$
		// The answer arrives asynchronously in onItemDataResponse, which turns it into
		// CatalogEntry objects for the delegate.
		PurchasingManager.initiateItemDataRequest( aItemIDs );			  
	}

	@Override
	// request single SKU only
	public void GPH_RequestPurchase(String aSKU, boolean aInApp) {
		// The boolean argument is not used; every purchase goes through requestPurchase.
		requestPurchase(aSKU);		
	}

	@Override
	public void GPH_RequestPurchaseUpdate() {
		requestPurchaseUpdate();		
	}

	@Override
	public void GPH_ConsumePurchase(String aSKU) {
	}
	
}
