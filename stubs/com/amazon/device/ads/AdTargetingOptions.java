// Stand-in for the Amazon Mobile Ads SDK, written from the project's callers.
package com.amazon.device.ads;

/**
 * Targeting options sent with a request.
 */
public class AdTargetingOptions {

	/**
	 * The placeholder ads here are not targeted, so this changes nothing.
	 */
	public AdTargetingOptions enableGeoLocation(boolean enable) {
		return this;
	}
}
