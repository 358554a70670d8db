// Stand-in for the Amazon Mobile Ads SDK, written from the project's callers.
package com.amazon.device.ads;

/**
 * An ad (banner layout or interstitial), as named in AdListener callbacks.
 */
public interface Ad {
}
