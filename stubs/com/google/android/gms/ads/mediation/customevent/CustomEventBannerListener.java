// Stand-in for the Google Mobile Ads SDK, written from the project's callers.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

/**
 * What a banner adapter tells mediation about its request.
 */
public interface CustomEventBannerListener {

	void onAdClicked();

	void onAdClosed();

	void onAdFailedToLoad(int errorCode);

	void onAdLoaded(View view);

	void onAdOpened();
}
