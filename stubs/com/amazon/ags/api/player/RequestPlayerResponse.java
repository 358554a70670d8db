// Stand-in for the Amazon GameCircle SDK, written from the project's callers.
package com.amazon.ags.api.player;

/**
 * The answer to PlayerClient.getLocalPlayer.
 */
public interface RequestPlayerResponse {

	Player getPlayer();
}
