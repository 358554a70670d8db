package com.syvorio.mahjong;

import android.app.Activity;
import android.view.View;

import java.util.Map;

//-------------------------------------------------------------------------------------------------
// Class:       MediatedAdManager
// Description: Wrapper concrete interface to AdManager. This delegates all requests to
//              a provider which handles all the logic to customize the ad brokering.
//              This propagates the calls to the current provider (Google or Amazon) and
//              contains the logic to transition from Amazon to Google if the Amazon provider fails.
//-------------------------------------------------------------------------------------------------

class MediatedAdManager extends AdManager
{
    private static final String LOG_TAG = "MediatedAdManager";

    // Member data
    private final Map<String,String> features;
    private AdManager currentProvider = null;

    // Listener interface definition which we listen to from each provider.
    private AdManager.AdManagerListener mediatedAdListener = new AdManager.AdManagerListener()
    {
        @Override
        public void onNewAdProvider(View adView)
        {
            adListener.onNewAdProvider(adView);
        }
        
        @Override
        public void onFailedAdProvider()
        {
            // Falls back only from Amazon to Google. Once Google is current, further failures are
            // ignored, so the switch happens at most once.
            if (currentProvider instanceof AmazonAdManager)
            {
                // The failed provider is torn down before its replacement is created.
                currentProvider.onDestroy();
                // The same mediating listener is passed on, so the Google provider's events keep
                // flowing through here to adListener.
                currentProvider = new GoogleAdManager(context, mediatedAdListener, features);
                // Loaded and started at once, because callers made those calls on the failed
                // provider and will not repeat them.
                currentProvider.loadAdView();
                currentProvider.startAdView();
            }
        }
        
        @Override
        public void onBannerAdOpened()
        {
            adListener.onBannerAdOpened();
        }

        @Override
        public void onInterstitialAdLoaded()
        {
            adListener.onInterstitialAdLoaded();
        }
        
        @Override
        public void onInterstitialAdClosed()
        {
            adListener.onInterstitialAdClosed();
        }
    };
    
    // Constructor
    public MediatedAdManager(Activity context, AdManagerListener adListener, Map<String,String> features)
    {
        super(context, adListener, features);
        // Kept so the Google fallback can be built later with the same settings the base class
        // received.
        this.features = features;
        
        // Always start with Amazon; the listener switches to Google if it fails.
        currentProvider = new AmazonAdManager(context, mediatedAdListener, features);
    }

    // Implementation: AdManager (Propagate to provider)
    void onPause()
    {
        // Every forwarded call goes to whichever provider is current, and that provider changes
        // after a fallback.
        currentProvider.onPause();
    }

    // Implementation: AdManager (Propagate to provider)
    void onResume()
    {
        currentProvider.onResume();
    }

    // Implementation: AdManager (Propagate to provider)
    void onDestroy()
    {
        currentProvider.onDestroy();
    }

    // Implementation: AdManager (Propagate to provider)
    View loadAdView()
    {
        return currentProvider.loadAdView();
    }
    
    // Implementation: AdManager (Propagate to provider)
    void stopBannerAd()
    {
        currentProvider.stopBannerAd();
    }

    // Implementation: AdManager (Propagate to provider)
    void loadInterstitial()
    {
        currentProvider.loadInterstitial();
    }

    // Implementation: AdManager (Propagate to provider)
    void reloadInterstitial()
    {
        currentProvider.reloadInterstitial();
    }

    // Implementation: AdManager (Propagate to provider)
    boolean isInterstitialLoaded()
    {
        return currentProvider.isInterstitialLoaded();
    }
    
    // Implementation: AdManager (Propagate to provider)
    void showInterstitial()
    {
        currentProvider.showInterstitial();
    }
    
    // Implementation: AdManager (Propagate to provider)
    void stopInterstitial() {
        currentProvider.stopInterstitial();
    }

    // Implementation: AdManager (Propagate to provider)
    void startAdView()
    {
        currentProvider.startAdView();
    }
}
