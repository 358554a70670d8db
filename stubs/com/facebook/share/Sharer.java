// Stand-in for the Facebook SDK: names the result of a share.
package com.facebook.share;

public interface Sharer {

	final class Result {

		Result() {
		}
	}
}
