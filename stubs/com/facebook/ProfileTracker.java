// Stand-in for the Facebook SDK: told of profile changes while tracking (the profile never changes here).
package com.facebook;

public abstract class ProfileTracker {

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	/** Nothing to stop: the value tracked never changes here. */
	public void stopTracking() {
	}
}
