// Stand-in for Google Play services analytics: builds hits as maps of fields.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds hits as maps of string fields keyed like "&t" for hit type; the screen-view builder adds
 * products as "&pr1" and "&pr2" prefixed fields and then its product action when built.
 */
public class HitBuilders {

	static class HitBuilder<T extends HitBuilder<T>> {

		final Map<String, String> fields = new HashMap<String, String>();

		HitBuilder(String hitType) {
			fields.put("&t", hitType);
		}

		@SuppressWarnings("unchecked")
		T set(String key, String value) {
			fields.put(key, value);
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return set("&cd" + index, dimension);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

		private final List<Product> products = new ArrayList<Product>();
		private ProductAction productAction;

		public ScreenViewBuilder() {
			super("screenview");
		}

		public ScreenViewBuilder addProduct(Product product) {
			products.add(product);
			return this;
		}

		public ScreenViewBuilder setProductAction(ProductAction action) {
			productAction = action;
			return this;
		}

		@Override
		public Map<String, String> build() {
			Map<String, String> hit = super.build();
			for (int i = 0; i < products.size(); i++)
				hit.putAll(products.get(i).toFields("&pr" + (i + 1)));
			if (productAction != null)
				hit.putAll(productAction.toFields());
			return hit;
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {

		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}

	public static class SocialBuilder extends HitBuilder<SocialBuilder> {

		public SocialBuilder() {
			super("social");
		}

		public SocialBuilder setNetwork(String network) {
			return set("&sn", network);
		}

		public SocialBuilder setAction(String action) {
			return set("&sa", action);
		}

		public SocialBuilder setTarget(String target) {
			return set("&st", target);
		}
	}
}
