/*
 * Shows banner and interstitial ads from the com.amazon.device.ads SDK and reports their events to
 * the AdManagerListener. The banner runs as a loop. A loaded ad queues a REFRESH_TASK message on
 * the handler, to arrive after refreshRate milliseconds. handleMessage then calls startAdView to
 * request the next ad, and a retryable failure goes round the same delayed loop. Pausing cancels
 * the queued message and resuming queues it again, while an interstitial is loaded, shown once,
 * and needs a new load before it can be shown again.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;

import java.util.Map;

class AmazonAdManager extends AdManager implements Handler.Callback {

	private static final String LOG_TAG = "AmazonAdManager";

	private static final int REFRESH_TASK = 1;

	private static final int MAX_RETRIES = 10;
	private static final int DEFAULT_REFRESH_RATE = 60000;	// 60 seconds

	private final long refreshRate;
	private final Handler handler;

	private boolean isRegistered = false;
	private boolean isResumed = false;
    /**
     * True once a banner has loaded since construction or since the last give-up, so
     * onNewAdProvider fires only on the first load of each such run.
     */
    private boolean isAdNetworkOk = false;
	
	AdTargetingOptions adOptions = new AdTargetingOptions();
	private AdLayout adView = null;
	private InterstitialAd interstitial = null;
	protected boolean interstitialLoaded = false;

	/**
	 * Counts consecutive retryable banner failures and is reset to zero by any successful load and
	 * by giving up.
	 */
	protected int retryCount = 0;
	
	public AmazonAdManager(Activity context, AdManagerListener adListener, Map<String, String> marketFeatures) {
		super(context, adListener, marketFeatures);
		String refreshSetting = marketFeatures.get("adsAmazonRefresh");
		// Only a plain digit string is used. For example, "30000" gives 30 seconds between loads,
		// while "30s" or "-5" falls back to 60000.
		if (refreshSetting != null && refreshSetting.matches("\\d+")) {
			refreshRate = Long.valueOf(refreshSetting);
		} else {
			refreshRate = DEFAULT_REFRESH_RATE;
		}
        Log.i(LOG_TAG, "AmazonAdManager: refresh rate is " + refreshRate);
		// The handler uses the constructing thread's looper and passes its messages to
		// handleMessage.
		handler = new Handler(this);
		Log.i(LOG_TAG, "AmazonAdManager: Prefering Ads from Amazon");
	}

	@Override 
	void onPause() {
	    // Dropping every queued message and clearing isResumed stops the loop, because a callback
	    // from a load already in flight cannot reschedule while paused.
	    handler.removeCallbacksAndMessages(null);
		isResumed = false;
	}

	@Override
	void onResume() {
		// isResumed must be set first, since refreshBannerAd schedules nothing while it is false.
		isResumed = true;
	    refreshBannerAd();
	}

	@Override
	void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		stopBannerAd();
		stopInterstitial();
		super.onDestroy();
	}

	private void register() {
		if (!isRegistered) {
			isRegistered = true;
			AdRegistration.setAppKey(GameConstants.gameIdentity.getAmazonAppId());
			AdRegistration.enableTesting(false);
			AdRegistration.enableLogging(false);
		}
	}
	
	@Override
	View loadAdView() {
		register();
		// Only the view is built here, and no request is made until startAdView calls loadAd.
		adView = new AdLayout(context, AdSize.SIZE_320x50);
		ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(adWidth, adHeight, Gravity.CENTER);
		adView.setLayoutParams(lp);
        adView.setListener(new AdListener() {
			@Override
			public void onAdCollapsed(Ad ad) {
			}

			@Override
			public void onAdDismissed(Ad ad) {
			}

			@Override
			public void onAdExpanded(Ad ad) {
				adListener.onBannerAdOpened();
			}

            @Override
            public void onAdFailedToLoad(Ad ad, AdError error) {
                boolean retry;
                // Network errors, timeouts and no fill are retried, while internal, request and
                // any other errors give up at once.
                switch (error.getCode()) {
                case INTERNAL_ERROR:
                    retry = false;
                    break;
                case NETWORK_ERROR:
                    retry = true;
                    break;
                case NETWORK_TIMEOUT:
                    retry = true;
                    break;
                case NO_FILL:
                    retry = true;
                    break;
                case REQUEST_ERROR:
                    retry = false;
                    break;
                default:
                    retry = false;
                    break;
                }
                // retryCount is bumped only for retryable errors, and each retry waits
                // refreshRate. With MAX_RETRIES at 10, failures one to nine reschedule, and the
                // tenth in a row logs, resets the count and reports the provider as failed.
                if (retry && ++retryCount < MAX_RETRIES) {
                    refreshBannerAd();
                } else {
                    Log.w(LOG_TAG, "onAdFailedToLoad: " + error.getMessage());
                    isAdNetworkOk = false;
                    retryCount = 0;
                    adListener.onFailedAdProvider();
                }
            }

			@Override
			public void onAdLoaded(Ad ad, AdProperties adProperties) {
		        if (!isAdNetworkOk) {
		        	isAdNetworkOk = true;
		            adListener.onNewAdProvider(adView);
		        }
				retryCount = 0;
				// Each successful load queues the next one, which keeps the banner rotating.
				refreshBannerAd();
			}
        });
		return adView;
	}

    @Override
	void startAdView() {
		if (adView != null) {
			adView.loadAd(adOptions );
		}
	}
	
	@Override
	void stopBannerAd() {
		if (adView != null) {
			// The view is detached from its parent and its listener is cleared before destroy, so
			// no late callback reaches the retry logic. Nulling adView makes startAdView a no-op.
			ViewGroup parent = (ViewGroup)adView.getParent();
			if (parent != null) {
				parent.removeView(adView);
			}
            adView.setListener(null);
			adView.setVisibility(View.INVISIBLE);
			adView.destroy();
			adView = null;
		}
	}

	@Override
	void loadInterstitial() {
		register();
		interstitial = new InterstitialAd(context);
		interstitial.setListener(new AdListener() {
			@Override
			public void onAdCollapsed(Ad ad) {
			}

			@Override
			public void onAdDismissed(Ad ad) {
				adListener.onInterstitialAdClosed();
			}

			@Override
			public void onAdExpanded(Ad ad) {
			}

			// A failed interstitial is not retried, and interstitialLoaded stays false until a
			// later reloadInterstitial succeeds.
			@Override
			public void onAdFailedToLoad(Ad ad, AdError error) {
			}

			@Override
			public void onAdLoaded(Ad ad, AdProperties adProperties) {
				interstitialLoaded = true;
				adListener.onInterstitialAdLoaded();
			}
		});
		reloadInterstitial();
	}
	
	@Override
	void reloadInterstitial() {
		if (interstitial != null) {
			interstitial.loadAd();
		}
	}
	
	@Override
	boolean isInterstitialLoaded() {
		// The flag is cleared when the ad is shown, so it is true only for a loaded ad not yet shown.
		return interstitial != null && interstitialLoaded;
	}
	
	@Override
	void showInterstitial() {
		if (isInterstitialLoaded()) {
			// Clearing the flag before showAd means a repeat call shows nothing until a new ad has
			// loaded.
			interstitialLoaded = false;
			interstitial.showAd();
		}
	}

	@Override
	void stopInterstitial() {
		if (interstitial != null) {
			interstitial.setListener(null);
			interstitial = null;
		}
	}

	private void refreshBannerAd() {
		// Removing any queued refresh first keeps at most one REFRESH_TASK pending, so repeated
		// calls restart the delay rather than stacking loads.
		handler.removeMessages(REFRESH_TASK);
		if (isResumed) {
			handler.sendEmptyMessageDelayed(REFRESH_TASK, refreshRate);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {		
		boolean isFinished = true;
		if (REFRESH_TASK == msg.what) {
			// A duplicate refresh is dropped before loading, and returning false for other
			// messages lets the Handler process them itself.
			handler.removeMessages(REFRESH_TASK);
			startAdView();
		} else {
			isFinished = false;
		}
		return isFinished;
	}
	
}
