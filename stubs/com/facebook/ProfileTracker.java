// Stand-in for the Facebook SDK: told of profile changes while tracking (the profile never changes here).
package com.facebook;

public abstract class ProfileTracker {

	private boolean tracking;

	/** Starts tracking at once. */
	public ProfileTracker() {
		startTracking();
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void startTracking() {
		tracking = true;
	}

	public void stopTracking() {
		tracking = false;
	}
}
