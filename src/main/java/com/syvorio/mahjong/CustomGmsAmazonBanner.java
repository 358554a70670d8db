/*
 * Adapts Amazon's banner ad to Google's mediation custom-event banner interface. requestBannerAd
 * registers the Amazon app key, builds or reuses an AdLayout, and installs a listener that turns
 * Amazon callbacks into mediation listener calls. It then starts the load. The AdLayout field is
 * shared between requests until onDestroy destroys it, and the next request then builds a fresh
 * one. The context passed in must be an Activity, because it is cast before the layout is built.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Google Play services custom event that loads an Amazon banner ad.
 */
public class CustomGmsAmazonBanner implements CustomEventBanner
{
	private static final String LOG_TAG = "CustomGmsAmazonBanner";

   /** True if Amazon ad manager has already been registered. */
   private boolean isRegistered = false;
   
   /**
    * Targeting options reused for every load; geolocation is switched on before each request.
    */
   private AdTargetingOptions adOptions;
   
   /** View showing the current ad. */
   private AdLayout adLayout;
   
   
   public CustomGmsAmazonBanner()
   {
      adOptions = new AdTargetingOptions();
   }
   
	/**
	 * Registers the app with Amazon if it has not already been registered.
	 */
   private void register(Context context)
   {
      // The flag is per instance, so each new instance of this class repeats the AdRegistration
      // calls on its first request; testing and logging are both turned off.
      if (!isRegistered)
      {
         isRegistered = true;
         AdRegistration.setAppKey(GameConstants.gameIdentity.getAmazonAppId());
         AdRegistration.enableTesting(false);
         AdRegistration.enableLogging(false);
      }
   }
   
   
	/**
	 * Gets the current ad layout, and creates a new one if it is null.
	 */
	private AdLayout getAdLayout(Activity context)
	{
	   if (adLayout == null)
	   {
	      // The Amazon ad size is fixed at 320x50; the size that mediation passes to
	      // requestBannerAd is not consulted.
	      adLayout = new AdLayout(context, AdSize.SIZE_320x50);
	      
	      Resources resources = context.getResources();
         int adWidth = resources.getDimensionPixelOffset(R.dimen.adBannerWidth);
         int adHeight = resources.getDimensionPixelOffset(R.dimen.adBannerHeight);
         // The view's size comes from the banner dimension resources, and the gravity centres it
         // when its parent is a FrameLayout.
         ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(adWidth, adHeight, Gravity.CENTER);
         adLayout.setLayoutParams(lp);
	   }
      return adLayout;
	}
	
	
   @Override
	public void onDestroy()
	{
      if (adLayout != null)
      {
         adLayout.destroy();
         // Clearing the field makes the next requestBannerAd build a new layout rather than reuse
         // the destroyed one.
         adLayout = null;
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
	public void requestBannerAd(Context context,
	               final CustomEventBannerListener listener,
	               String serverParameter,
	               com.google.android.gms.ads.AdSize size,
	               MediationAdRequest mediationAdRequest,
	               Bundle customEventExtras)
	{
      register(context);
      // This local shadows the field, so the listener below captures the very layout it hands to
      // onAdLoaded.
      final AdLayout adLayout = getAdLayout((Activity)context);
      adLayout.setListener(new AdListener()
      {

         @Override
         public void onAdCollapsed(Ad ad)
         {
            listener.onAdClosed();
         }

         @Override
         public void onAdDismissed(Ad ad)
         {
         }

         @Override
         public void onAdExpanded(Ad ad)
         {
            // An expanded banner is reported to mediation as a click followed by an opened ad;
            // collapsing it reports the ad closed.
            listener.onAdClicked();
            listener.onAdOpened();
         }

         @Override
         public void onAdFailedToLoad(Ad ad, AdError error)
         {
            // Amazon error codes are mapped to the nearest AdRequest code; a timeout counts as a
            // network error and any unlisted code as an internal error.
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
            listener.onAdLoaded(adLayout);
         }
      });
      
      adOptions.enableGeoLocation(true);
      // The outcome of this load is reported through the listener set above.
      adLayout.loadAd(adOptions);
	}

}
