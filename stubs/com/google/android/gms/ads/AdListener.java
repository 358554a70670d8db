// Stand-in for the Google Mobile Ads SDK, written from the project's callers.
package com.google.android.gms.ads;

/**
 * Hears what happened to the requests of an AdView or InterstitialAd. Every method does nothing
 * unless overridden.
 */
public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
