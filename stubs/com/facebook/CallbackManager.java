// Stand-in for the Facebook SDK: routes activity results to Facebook callbacks.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	/** @return true if the result belonged to a Facebook request */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {

		public static CallbackManager create() {
			return new CallbackManager() {
				/** The stand-in never starts a Facebook activity, so no result is Facebook's. */
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
