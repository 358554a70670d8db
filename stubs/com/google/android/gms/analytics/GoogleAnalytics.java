// Stand-in for Google Play services analytics: makes trackers that keep their hits (no network).
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * getInstance ignores the context here, unlike the real SDK.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/** The tracker's configuration resource is not read: nothing is sent anywhere. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
