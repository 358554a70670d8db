// Stand-in for the Google Mobile Ads SDK, written from the project's callers.
package com.google.android.gms.ads;

/**
 * Size of a banner ad; only the standard banner is used.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
