// Stand-in for the Google Mobile Ads SDK, written from the project's callers.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Full-screen ad. A request is answered on the main looper: without an ad unit id it fails as an
 * invalid request, otherwise the ad is loaded. Showing a loaded ad reports it opened and then
 * closed (nothing is put on the screen here) and uses it up.
 */
public final class InterstitialAd {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private String adUnitId;
	private AdListener adListener;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The real loadAd throws IllegalStateException without an ad unit id; this stub
				// reports an invalid request.
				if (adUnitId == null || adUnitId.length() == 0) {
					if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					return;
				}
				loaded = true;
				if (adListener != null) adListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) adListener.onAdOpened();
				if (adListener != null) adListener.onAdClosed();
			}
		});
	}
}
