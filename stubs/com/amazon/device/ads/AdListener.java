// Stand-in for the Amazon Mobile Ads SDK, written from the project's callers.
package com.amazon.device.ads;

/**
 * Hears what happened to the requests of an AdLayout or InterstitialAd.
 */
public interface AdListener {

	void onAdLoaded(Ad ad, AdProperties adProperties);

	void onAdFailedToLoad(Ad ad, AdError error);

	void onAdExpanded(Ad ad);

	void onAdCollapsed(Ad ad);

	void onAdDismissed(Ad ad);
}
