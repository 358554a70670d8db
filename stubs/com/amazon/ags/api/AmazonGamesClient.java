// Stand-in for the Amazon GameCircle SDK, written from the project's callers.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

/**
 * Entry to the game service. There is no game service here, so initialize always reports (on the
 * main looper) that the player is not signed in, and no client is ever handed out.
 */
public abstract class AmazonGamesClient {

	private AmazonGamesClient() {
	}

	public static void initialize(Activity activity, final AmazonGamesCallback callback,
			EnumSet<AmazonGamesFeature> features) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onServiceNotReady(AmazonGamesStatus.NOT_AUTHENTICATED);
			}
		});
	}

	/**
	 * Nothing was set up by initialize, so there is nothing to release or shut down.
	 */
	public static void release() {
	}

	public static void shutdown() {
	}

	public static boolean isInitialized() {
		return false;
	}

	public abstract PlayerClient getPlayerClient();

	public abstract LeaderboardsClient getLeaderboardsClient();

	public abstract AchievementsClient getAchievementsClient();
}
