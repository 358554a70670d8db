// Stand-in for the Amazon Mobile Ads SDK, written from the project's callers.
package com.amazon.device.ads;

/**
 * Size of a banner ad; only 320x50 is used.
 */
public final class AdSize {

	public static final AdSize SIZE_320x50 = new AdSize();

	private AdSize() {
	}
}
