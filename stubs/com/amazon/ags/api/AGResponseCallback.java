// Stand-in for the Amazon GameCircle SDK, written from the project's callers.
package com.amazon.ags.api;

/**
 * Receives the response to a game service request.
 */
public interface AGResponseCallback<T> {

	void onComplete(T response);
}
