// Stand-in for the Amazon Mobile Ads SDK, written from the project's callers.
package com.amazon.device.ads;

/**
 * Properties of a loaded ad, handed to AdListener.onAdLoaded.
 */
public final class AdProperties {

	AdProperties() {
	}
}
