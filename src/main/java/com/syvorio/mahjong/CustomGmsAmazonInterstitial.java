/*
 * Adapts Amazon's interstitial ad to Google's mediation custom-event interstitial interface.
 * requestInterstitialAd registers the Amazon app key and creates a new InterstitialAd in the
 * Activity given as context. It then wires the ad's callbacks to the mediation listener and starts
 * loading. showInterstitial displays whatever ad the latest request created.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/**
 * Google Play services custom event that loads an Amazon interstitial ad.
 */
public class CustomGmsAmazonInterstitial implements CustomEventInterstitial
{
	private static final String LOG_TAG = "CustomGmsAmazonInt.";

   /** True if Amazon ad manager has already been registered. */
	private boolean isRegistered = false;

	/** The current interstitial ad. */
	private InterstitialAd interstitial = null;

	/** Targeting options sent with the ad request. */
	private AdTargetingOptions adOptions;

	public CustomGmsAmazonInterstitial()
	{
		adOptions = new AdTargetingOptions();
	}

	/** Register the app with Amazon once. */
	private void register(Context context)
	{
		// The flag lives on the instance, so registration runs once per instance of this class.
		if (!isRegistered)
		{
			isRegistered = true;
			AdRegistration.setAppKey(GameConstants.gameIdentity.getAmazonAppId());
			AdRegistration.enableTesting(false);
			AdRegistration.enableLogging(false);
		}
	}

	@Override
	public void onDestroy()
	{
		if (interstitial != null)
		{
			// Detaching the listener stops further Amazon callbacks from reaching the mediation
			// listener; nulling the field makes a later showInterstitial do nothing.
			interstitial.setListener(null);
			interstitial = null;
		}
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest request, Bundle bundle)
	{
		register(context);
		// Each request replaces any previous ad object, so only the most recent request can be
		// shown.
		interstitial = new InterstitialAd((Activity) context);
		interstitial.setListener(new AdListener()
		{
			@Override
			public void onAdCollapsed(Ad ad)
			{
				listener.onAdClosed();
			}

			// A dismissed interstitial is reported as closed, the same as a collapsed one.
			@Override
			public void onAdDismissed(Ad ad)
			{
				listener.onAdClosed();
			}

			@Override
			public void onAdExpanded(Ad ad)
			{
				listener.onAdClicked();
				listener.onAdOpened();
			}

			@Override
			public void onAdFailedToLoad(Ad ad, AdError error)
			{
				// Timeouts become network errors and unknown codes internal errors, the same
				// mapping the banner adapter uses.
				switch (error.getCode())
				{
					case INTERNAL_ERROR:
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
						break;

					case NETWORK_ERROR:
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
						break;

					case NETWORK_TIMEOUT:
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
						break;

					case NO_FILL:
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
						break;

					case REQUEST_ERROR:
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
						break;

					default:
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
						break;

				}
			}

			@Override
			public void onAdLoaded(Ad ad, AdProperties props)
			{
				listener.onAdLoaded();
			}
		});

		adOptions.enableGeoLocation(true);
		interstitial.loadAd(adOptions);
	}

	@Override
	public void showInterstitial()
	{
		// Without a prior request, or after onDestroy, there is nothing to show and the call does
		// nothing.
		if (interstitial != null)
		{
			interstitial.showAd();
		}
	}

}
