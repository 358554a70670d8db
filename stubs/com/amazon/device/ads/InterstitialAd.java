// Stand-in for the Amazon Mobile Ads SDK, written from the project's callers.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Full-screen ad. A request is answered on the main looper: without a registered app key it fails
 * as a request error, otherwise the ad is loaded. Showing a loaded ad uses it up and reports it
 * dismissed (nothing is put on the screen here).
 */
public class InterstitialAd implements Ad {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private AdListener listener;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean loadAd() {
		return loadAd(null);
	}

	public boolean loadAd(AdTargetingOptions options) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AdError error = AdRegistration.checkRegistered();
				if (error != null) {
					if (listener != null) listener.onAdFailedToLoad(InterstitialAd.this, error);
					return;
				}
				loaded = true;
				if (listener != null) listener.onAdLoaded(InterstitialAd.this, new AdProperties());
			}
		});
		return true;
	}

	/**
	 * Returns false when no ad is loaded and nothing is shown.
	 */
	public boolean showAd() {
		if (!loaded) return false;
		loaded = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdDismissed(InterstitialAd.this);
			}
		});
		return true;
	}
}
