// Stand-in for the Facebook SDK: told of token changes while tracking (the token never changes here).
package com.facebook;

public abstract class AccessTokenTracker {

	private boolean tracking;

	/** Starts tracking at once. */
	public AccessTokenTracker() {
		startTracking();
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void startTracking() {
		tracking = true;
	}

	public void stopTracking() {
		tracking = false;
	}
}
