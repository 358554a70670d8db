package com.syvorio.mahjong;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;

import java.util.EnumSet;
import java.util.Map;

public abstract class AdManager {
	
	private static final String LOG_TAG = "AdManager";
	
	public  enum AdProvider { GOOGLE_ADS, AMAZON_ADS, MEDIATED_ADS }
	
	protected enum AdConfiguration {
		BANNER_NO_ACCELERATION;
		
		/**
		 * Parses a '|'-separated list such as "BANNER_NO_ACCELERATION | X" after stripping
		 * whitespace. Names must match exactly and unknown tokens are ignored. A null string gives
		 * an empty set.
		 */
		protected static EnumSet<AdConfiguration> buildSet(String settings) {
			
			EnumSet<AdConfiguration> set = EnumSet.noneOf(AdConfiguration.class);
			
			if (settings != null) {
				settings = settings.replaceAll("\\s", "");  // strip all whitespace
				String[] tokens = settings.split("\\|");
				
				for (String tok : tokens)
					for (AdConfiguration rc : AdConfiguration.values())
						if (rc.name().equals(tok)) {
							Log.i(LOG_TAG, "buildSet: adding " + rc.toString());
							set.add(rc);
							break;
						}
			}
			
			return set;
		}
	}

	public interface AdManagerListener {
		// Called when the interstitial ad has been loaded
		void onInterstitialAdLoaded();

		// Called when an interstitial ad is closed
		void onInterstitialAdClosed();

		// Called when a banner ad has been opened
		void onBannerAdOpened();

		// Called when an ad request failed on the primary ad provider
		void onFailedAdProvider();

		// Called when an ad is returned from a new provider
		void onNewAdProvider(View newAdView);
	}

	protected Activity context;
	protected AdManagerListener adListener = null;

	// options parsed from the '|'-separated "adsConfig" feature
	protected final EnumSet<AdConfiguration> adConfig;
	// dimensions of our banner ad
	protected final int adWidth, adHeight;

	/**
	 * Throws NullPointerException when the context or listener is null. stringFeatures must not be
	 * null, since it is read straight away.
	 */
	public AdManager(Activity _context, AdManagerListener _listener, Map<String, String> stringFeatures) {

		if (_context == null || _listener == null) {
			throw new NullPointerException();
		}
		context = _context;
		adListener = _listener;

		adConfig = AdConfiguration.buildSet(stringFeatures.get("adsConfig"));

		// Retrieve the banner size from the resources
		Resources resources = context.getResources();
		// The banner size comes from dimension resources as whole pixels.
		adWidth = resources.getDimensionPixelOffset(R.dimen.adBannerWidth);
		adHeight = resources.getDimensionPixelOffset(R.dimen.adBannerHeight);
	}

	public void setAdListener(AdManagerListener _listener) {

		// Fails after onDestroy too, because onDestroy clears the context.
		if (context == null || _listener == null) {
			throw new NullPointerException();
		}
		adListener = _listener;
	}

	// shows the created interstitial object
	abstract void showInterstitial();

	// loads the interstitial ad
	abstract void loadInterstitial();

	// reloads the interstitial ad in case of an ad request failure
	abstract void reloadInterstitial();

	// returns true when a loaded interstitial ad is available
	abstract boolean isInterstitialLoaded();

	// stops the current interstitial ad from loading
	abstract void stopInterstitial();

	// puts the banner ad to sleep
	abstract void onPause();

	// wakes up the banner ad
	abstract void onResume();

	// releases the context and listener
	void onDestroy() {
		// After this call the manager holds no activity, and setAdListener throws.
		context = null;
		adListener = null;
	}
  
	// instantiates and shows the banner ad
	abstract void startAdView();

	// non-destructively stop the banner ad
	abstract void stopBannerAd();

	// call once the adManager is instantiated to force an ad onto the screen
	abstract View loadAdView();

	// accessor for an option from the set of transmitted resources
	protected static String optGet(Map<String, String> map, String key) {
		// Missing keys read as "" rather than null.
		String v = map.get(key);
		if (v==null) 
			v = "";
		return v;
	}
}
