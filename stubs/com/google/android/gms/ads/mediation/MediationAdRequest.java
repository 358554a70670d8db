// Stand-in for the Google Mobile Ads SDK, written from the project's callers.
package com.google.android.gms.ads.mediation;

/**
 * The request that mediation hands to a custom event.
 */
public interface MediationAdRequest {
}
