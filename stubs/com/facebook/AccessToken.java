// Stand-in for the Facebook SDK: an access token; nobody is signed in here, so there is none.
package com.facebook;

public final class AccessToken {

	private final long expiresAtMillis;

	AccessToken(long expiresAtMillis) {
		this.expiresAtMillis = expiresAtMillis;
	}

	/** No sign-in can succeed here, so there is never a current token. */
	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAtMillis;
	}
}
