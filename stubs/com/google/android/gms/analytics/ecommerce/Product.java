// Stand-in for Google Play services analytics: a product as hit fields.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps product fields under short keys that toFields copies under a prefix, so prefix "&pr1"
 * turns "nm" into "&pr1nm".
 */
public class Product {

	private final Map<String, String> fields = new HashMap<String, String>();

	private Product set(String key, String value) {
		fields.put(key, value);
		return this;
	}

	public Product setId(String id) {
		return set("id", id);
	}

	public Product setName(String name) {
		return set("nm", name);
	}

	public Product setBrand(String brand) {
		return set("br", brand);
	}

	public Product setCategory(String category) {
		return set("ca", category);
	}

	public Product setVariant(String variant) {
		return set("va", variant);
	}

	public Product setPrice(double price) {
		return set("pr", String.valueOf(price));
	}

	public Product setQuantity(int quantity) {
		return set("qt", String.valueOf(quantity));
	}

	public Product setCouponCode(String couponCode) {
		return set("cc", couponCode);
	}

	public Product setCustomDimension(int index, String value) {
		return set("cd" + index, value);
	}

	/** The fields under the given prefix, for the hit builder. */
	public Map<String, String> toFields(String prefix) {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, String> field : fields.entrySet())
			result.put(prefix + field.getKey(), field.getValue());
		return result;
	}
}
