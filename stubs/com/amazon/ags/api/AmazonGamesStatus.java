// Stand-in for the Amazon GameCircle SDK, written from the project's callers.
package com.amazon.ags.api;

/**
 * Why the game service is not ready.
 */
public enum AmazonGamesStatus {
	NOT_AUTHENTICATED,
	NOT_AUTHORIZED,
}
