// Stand-in for the Facebook SDK: an Open Graph object (its properties by name).
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

/**
 * No property can be read back here, unlike the Facebook SDK's getString.
 */
public final class ShareOpenGraphObject {

	private final Map<String, Object> properties;

	private ShareOpenGraphObject(Builder builder) {
		properties = new HashMap<String, Object>(builder.properties);
	}

	public static class Builder {

		private final Map<String, Object> properties = new HashMap<String, Object>();

		public Builder putString(String key, String value) {
			properties.put(key, value);
			return this;
		}

		public Builder putPhoto(String key, SharePhoto photo) {
			properties.put(key, photo);
			return this;
		}

		public ShareOpenGraphObject build() {
			return new ShareOpenGraphObject(this);
		}
	}
}
