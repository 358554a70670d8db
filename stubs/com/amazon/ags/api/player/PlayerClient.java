// Stand-in for the Amazon GameCircle SDK, written from the project's callers.
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseCallback;

/**
 * Asks the game service about the signed-in player.
 */
public interface PlayerClient {

	void getLocalPlayer(AGResponseCallback<RequestPlayerResponse> callback);
}
