// Stand-in for the Facebook SDK: a user's profile; nobody is signed in here, so there is none.
package com.facebook;

public final class Profile {

	private final String name;

	Profile(String name) {
		this.name = name;
	}

	/** No sign-in can succeed here, so there is never a current profile. */
	public static Profile getCurrentProfile() {
		return null;
	}

	public String getName() {
		return name;
	}
}
