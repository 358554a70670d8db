// Stand-in for the Amazon Mobile Ads SDK, written from the project's callers.
package com.amazon.device.ads;

/**
 * Why a request failed: a code and a message.
 */
public final class AdError {

	public enum ErrorCode {
		INTERNAL_ERROR,
		NETWORK_ERROR,
		NETWORK_TIMEOUT,
		NO_FILL,
		REQUEST_ERROR,
	}

	private final ErrorCode code;
	private final String message;

	AdError(ErrorCode code, String message) {
		this.code = code;
		this.message = message;
	}

	public ErrorCode getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
