// Stand-in for the Amazon GameCircle SDK, written from the project's callers.
package com.amazon.ags.api.leaderboards;

/**
 * Leaderboards of the game service.
 */
public interface LeaderboardsClient {
}
