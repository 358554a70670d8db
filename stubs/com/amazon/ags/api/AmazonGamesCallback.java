// Stand-in for the Amazon GameCircle SDK, written from the project's callers.
package com.amazon.ags.api;

/**
 * Told whether the game service became ready after AmazonGamesClient.initialize.
 */
public interface AmazonGamesCallback {

	void onServiceReady(AmazonGamesClient client);

	void onServiceNotReady(AmazonGamesStatus status);
}
