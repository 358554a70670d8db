/*
 * Supplies AdMob banner and interstitial ads through the AdManager base, which provides the
 * context, listener, size and configuration used here. loadAdView builds and requests a banner.
 * Its listener reports the network as usable on the first success and as failed once errors pass
 * the retry limit, and stopBannerAd tears the banner down. loadInterstitial creates and requests
 * an interstitial, showInterstitial displays it once loaded, and closing it drops the reference,
 * so a new one needs loadInterstitial again.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;

class GoogleAdManager extends AdManager {

	protected static final String LOG_TAG = "GoogleAdManager";

	private AdView adView = null;
	private InterstitialAd interstitial = null;

	/**
	 * True from a successful banner load until the next reported failure; it gates onNewAdProvider
	 * so that call fires once per recovery.
	 */
	private boolean isAdNetworkOk = false;
	
	protected int retryCount = 0;
	/**
	 * retryCount counts retryable banner failures since the last success or reported failure.
	 */
	protected int MAX_RETRIES = 1;

	public GoogleAdManager(Activity activityContext, AdManagerListener adListener, Map<String, String> features) {
		super(activityContext, adListener, features);
		Log.i(LOG_TAG, "GoogleAdManager: Prefering Ads from AdMob");
	}

	@Override
	void onPause() {
		// Pause and resume reach only the banner; the interstitial is not touched.
		if (adView != null) {adView.pause();}
	}
	
	@Override
	void onResume() {
		if (adView != null) {adView.resume();}
	}
	
	@Override
	void onDestroy() {
		// Banner and interstitial are released before the base class cleanup runs.
		stopBannerAd();
		stopInterstitial();
		super.onDestroy();
	}

	@Override
	View loadAdView() {
		// Create the adView
	    adView = new AdView(context);
		
	    adView.setAdUnitId(GameConstants.gameIdentity.getGoogleBannerId());
	    adView.setAdSize(AdSize.BANNER);
	    
	    // setLayerType needs API 11, hence the HONEYCOMB check alongside the configuration flag.
	    if (GameConstants.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB && adConfig.contains(AdConfiguration.BANNER_NO_ACCELERATION)) {
	    	adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			Log.i(LOG_TAG, "loadAdView: Turning off Hardware acceleration");
	    }

	    ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(adWidth, adHeight, Gravity.CENTER);
	    adView.setLayoutParams(lp);
	    
	    adView.setAdListener(new AdListener() {

			@Override
			public void onAdOpened() {
				adListener.onBannerAdOpened();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);

				// Only network and no-fill errors are retryable; internal, invalid-request and
				// unlisted codes are reported at once.
				boolean retry = false;
				switch(errorCode) {
        		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
        		case AdRequest.ERROR_CODE_INVALID_REQUEST:
        			break;
        		case AdRequest.ERROR_CODE_NETWORK_ERROR:
        		case AdRequest.ERROR_CODE_NO_FILL:
        			retry = true;
        			break;
        		}
				// Returns early only while the incremented count stays below MAX_RETRIES; with
				// MAX_RETRIES at 1, ++retryCount gives 1 on the first failure, so it is reported
				// right away.
				if (retry && ++retryCount < MAX_RETRIES) return;
				
				Log.w(LOG_TAG, "loadAdView:onAdFailedToLoad: with error " + describeError(errorCode));
				// Cleared so the next successful load announces the provider again.
				isAdNetworkOk = false;
				retryCount = 0;
				adListener.onFailedAdProvider();
			}

	    	@Override
	    	public void onAdLoaded() {
	    		super.onAdLoaded();
	    		// Only the first load ever, or the first after a reported failure, notifies the
	    		// listener; later refreshes just reset the retry count.
	    		if (!isAdNetworkOk) {
	    			isAdNetworkOk = true;
	    			adListener.onNewAdProvider(adView);
	    		};
	    		retryCount = 0;
	    	}
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}
	    });

	    // Initiate a generic request to load it with an ad
	    AdRequest.Builder builder = new AdRequest.Builder();
	    
	    adView.loadAd(builder.build());
	    
	    return adView;
	}

	protected String describeError(int errorCode) {
		String errorMessage;
		switch (errorCode) {
		case AdRequest.ERROR_CODE_NO_FILL:
			errorMessage = "No Fill";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorMessage = "Network Error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorMessage = "Invalid Request";
			break;
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorMessage = "Internal Error";
			break;
		default:
			errorMessage = "Unknown Error";
			break;
		}
		// Yields the numeric code followed by a label, such as "<code> - No Fill", with "Unknown
		// Error" for codes not listed.
		return errorCode + " - " + errorMessage;
	}

	@Override
	void startAdView() {
	}

	@Override
	void stopBannerAd() {
		if (adView != null) {
			// Detaches the banner from any parent before destroying it, so the layout no longer
			// holds the view.
			ViewGroup vg = (ViewGroup)(adView.getParent());
			if (vg != null) vg.removeView(adView);
			adView.setAdListener(null);
			adView.setVisibility(View.INVISIBLE);
            adView.destroy();
			adView = null;
		}
	}

	@Override
	void loadInterstitial() {
		interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(GameConstants.gameIdentity.getGoogleInterstitialId());
		
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adListener.onInterstitialAdLoaded();
			}

			@Override
			public void onAdClosed() {
				// The listener hears of the close first, then the ad is released;
				// reloadInterstitial does nothing after this until loadInterstitial runs again.
				adListener.onInterstitialAdClosed();
				
				// Release the interstitial ad
				stopInterstitial();
			}

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.w(LOG_TAG, "loadInterstitial:onAdFailedToLoad: with error " + describeError(errorCode));
            }
		});

		reloadInterstitial();
	    
	}

	@Override
	void reloadInterstitial() {
		// Does nothing when no interstitial exists.
		if (interstitial != null) {
			AdRequest.Builder builder = new AdRequest.Builder();

			interstitial.loadAd(builder.build());
		}
    	
	}

	@Override
	boolean isInterstitialLoaded() {
		return (interstitial != null) && interstitial.isLoaded();
	}

	@Override
	void showInterstitial() {
	    // Showing is skipped without notice when no ad is loaded yet.
	    if (interstitial != null && interstitial.isLoaded()) {
	      interstitial.show();
	    }

	}

	@Override
	void stopInterstitial() {
		if (interstitial != null) {
			interstitial.setAdListener(null);
			interstitial = null;
		}
	}

}
