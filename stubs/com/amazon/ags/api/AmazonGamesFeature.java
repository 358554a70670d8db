// Stand-in for the Amazon GameCircle SDK, written from the project's callers.
package com.amazon.ags.api;

/**
 * Game service features a game asks for.
 */
public enum AmazonGamesFeature {
	Achievements,
}
