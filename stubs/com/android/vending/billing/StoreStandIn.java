// Stand-in for the Play store's side of billing: answers unpaid (nothing owned, no buy intent, no prices).
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class StoreStandIn extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;

	/** No purchase can be made here. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
		return result;
	}

	/** Nothing is owned. */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		return result;
	}

	/** No item has a price. */
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return result;
	}
}
