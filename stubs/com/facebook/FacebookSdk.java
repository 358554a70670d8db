// Stand-in for the Facebook SDK (no Facebook app here): nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	/** Nothing to initialise: the stand-in talks to no Facebook app or server. */
	public static void sdkInitialize(Context applicationContext) {
	}
}
