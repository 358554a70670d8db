// Stand-in for the Google Mobile Ads SDK, written from the project's callers.
package com.google.android.gms.ads.mediation.customevent;

/**
 * What an interstitial adapter tells mediation about its request.
 */
public interface CustomEventInterstitialListener {

	void onAdClicked();

	void onAdClosed();

	void onAdFailedToLoad(int errorCode);

	void onAdLoaded();

	void onAdOpened();
}
