// Stand-in for the Google Mobile Ads SDK, written from the project's callers.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

/**
 * An interstitial adapter that mediation creates by class name, asks for ads and tells to show.
 */
public interface CustomEventInterstitial {

	void onDestroy();

	void onPause();

	void onResume();

	void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
			MediationAdRequest mediationAdRequest, Bundle customEventExtras);

	void showInterstitial();
}
