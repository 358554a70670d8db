// Stand-in for the Facebook SDK: sign-in that signs nobody in (there is no Facebook app here).
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

	private static final LoginManager instance = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return instance;
	}

	/** The callback registered last is the one told of login attempts. */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	/** With no Facebook app to sign in through, every attempt ends in the callback's error path. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		if (callback != null)
			callback.onError(new FacebookException("No Facebook app to sign in with"));
	}

	/** Nobody is ever signed in, so there is nothing to sign out. */
	public void logOut() {
	}
}
