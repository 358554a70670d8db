// Stand-in for the Amazon GameCircle SDK, written from the project's callers.
package com.amazon.ags.api.achievements;

/**
 * Shows achievements and records progress towards them.
 */
public interface AchievementsClient {

	void showAchievementsOverlay();

	void updateProgress(String achievementId, float percentComplete);
}
