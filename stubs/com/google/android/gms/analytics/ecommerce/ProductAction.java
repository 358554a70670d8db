// Stand-in for Google Play services analytics: a product action (a purchase) as hit fields.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

	public static final String ACTION_PURCHASE = "purchase";

	private final Map<String, String> fields = new HashMap<String, String>();

	public ProductAction(String action) {
		fields.put("&pa", action);
	}

	private ProductAction set(String key, String value) {
		fields.put(key, value);
		return this;
	}

	public ProductAction setTransactionId(String transactionId) {
		return set("&ti", transactionId);
	}

	public ProductAction setTransactionAffiliation(String affiliation) {
		return set("&ta", affiliation);
	}

	public ProductAction setTransactionRevenue(double revenue) {
		return set("&tr", String.valueOf(revenue));
	}

	public ProductAction setTransactionTax(double tax) {
		return set("&tt", String.valueOf(tax));
	}

	/** The fields, for the hit builder. */
	public Map<String, String> toFields() {
		return new HashMap<String, String>(fields);
	}
}
