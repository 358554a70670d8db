// Stand-in for the Facebook SDK: told of token changes while tracking (the token never changes here).
package com.facebook;

public abstract class AccessTokenTracker {

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	/** Nothing to stop: the value tracked never changes here. */
	public void stopTracking() {
	}
}
