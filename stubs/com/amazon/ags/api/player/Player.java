// Stand-in for the Amazon GameCircle SDK, written from the project's callers.
package com.amazon.ags.api.player;

/**
 * A player of the game service.
 */
public interface Player {

	String getAlias();
}
