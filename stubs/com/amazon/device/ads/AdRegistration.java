// Stand-in for the Amazon Mobile Ads SDK, written from the project's callers.
package com.amazon.device.ads;

/**
 * Registers the app with the ad service. A request made before an app key is set fails.
 */
public final class AdRegistration {

	private static String appKey;

	private AdRegistration() {
	}

	public static void setAppKey(String key) {
		appKey = key;
	}

	/**
	 * There are no test ads and no log here, so these change nothing.
	 */
	public static void enableTesting(boolean enable) {
	}

	public static void enableLogging(boolean enable) {
	}

	/**
	 * Returns the error a request gets when no app key is set, or null when one is.
	 */
	static AdError checkRegistered() {
		if (appKey == null || appKey.length() == 0) {
			return new AdError(AdError.ErrorCode.REQUEST_ERROR, "No app key has been registered");
		}
		return null;
	}
}
