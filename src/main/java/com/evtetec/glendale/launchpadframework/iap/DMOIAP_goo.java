/*
 * A DMOIAP whose configure marks the object configured and then creates a PurchaseHandler_goo,
 * passing it the activity, the shared secret and this object as delegate; purchase calls need
 * configure to have been called first.
 */
package com.evtetec.glendale.launchpadframework.iap;

import android.app.Activity;

import com.evtetec.glendale.launchpadframework.iap.purchasing.PurchaseHandler_goo;

public class DMOIAP_goo extends DMOIAP {

	public DMOIAP_goo(Activity act) {
		super(act);
	}

	@Override
	public void configure(String sharedSecret)
	{
		super.configure(sharedSecret);		
		mSkuPurchaseHandler = new PurchaseHandler_goo(mActivity, sharedSecret, this);
	}
}
