// Stand-in for the Facebook SDK: an Open Graph story to share.
package com.facebook.share.model;

/**
 * No getters here, unlike the Facebook SDK, which has getAction and getPreviewPropertyName.
 */
public final class ShareOpenGraphContent extends ShareContent {

	private final String previewPropertyName;
	private final ShareOpenGraphAction action;

	private ShareOpenGraphContent(Builder builder) {
		previewPropertyName = builder.previewPropertyName;
		action = builder.action;
	}

	public static class Builder {

		private String previewPropertyName;
		private ShareOpenGraphAction action;

		public Builder setPreviewPropertyName(String previewPropertyName) {
			this.previewPropertyName = previewPropertyName;
			return this;
		}

		public Builder setAction(ShareOpenGraphAction action) {
			this.action = action;
			return this;
		}

		public ShareOpenGraphContent build() {
			return new ShareOpenGraphContent(this);
		}
	}
}
