// Stand-in for the Google Mobile Ads SDK, written from the project's callers.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

/**
 * A banner adapter that mediation creates by class name and asks for ads.
 */
public interface CustomEventBanner {

	void onDestroy();

	void onPause();

	void onResume();

	void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
			AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras);
}
