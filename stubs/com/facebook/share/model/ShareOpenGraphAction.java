// Stand-in for the Facebook SDK: an Open Graph action with the objects it acts on.
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Nothing stored can be read back here, unlike the Facebook SDK, which has getActionType.
 */
public final class ShareOpenGraphAction {

	private final String actionType;
	private final Map<String, ShareOpenGraphObject> objects;

	private ShareOpenGraphAction(Builder builder) {
		actionType = builder.actionType;
		objects = new HashMap<String, ShareOpenGraphObject>(builder.objects);
	}

	public static class Builder {

		private String actionType;
		private final Map<String, ShareOpenGraphObject> objects = new HashMap<String, ShareOpenGraphObject>();

		public Builder setActionType(String actionType) {
			this.actionType = actionType;
			return this;
		}

		public Builder putObject(String key, ShareOpenGraphObject object) {
			objects.put(key, object);
			return this;
		}

		public ShareOpenGraphAction build() {
			return new ShareOpenGraphAction(this);
		}
	}
}
