/*
 * Wraps the Amazon GameCircle client as one shared instance that starts the service, tracks
 * whether it is ready and pushes achievement progress. getInstance registers listeners on a shared
 * stack. initialise hands the library an inner callback; when the service reports ready or not
 * ready, that callback stores the client, sets or clears the static serviceReady flag and forwards
 * the event to each registered listener. The achievement helpers go through isActive, so they do
 * nothing until a ready notification has delivered a client. updateSet turns per-layout play
 * counts into capped completion percentages using three parallel arrays indexed alike.
 */
package com.syvorio.mahjong;

import android.app.Activity;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.syvorio.gamefunctions.BoardLayout;

import java.util.EnumSet;
import java.util.Stack;

public class GameCircle {

	private static final String LOG_TAG = "GameCircle";
	
	public static final String GC_ACHIEVEMENT_GENIUS = "genius_completed"; 
	public static final String GC_ACHIEVEMENT_SPORTS = "sports_completed"; 
	public static final String GC_ACHIEVEMENT_SHISEN = "shisensho_completed"; 
	public static final String GC_ACHIEVEMENT_HALVES = "halves_completed"; 
	public static final String GC_ACHIEVEMENT_TRIO = "trio_completed";
	public static final String GC_ACHIEVEMENT_MULTI_LAYER = "multi_layer_completed"; 
	public static final String GC_ACHIEVEMENT_XMAS = "xmas_completed"; 
	public static final String GC_ACHIEVEMENT_EXPERT = "expert_completed";
	public static final String GC_ACHIEVEMENT_CHASE = "chase_completed";
	public static final String GC_ACHIEVEMENT_MEMORY = "memory_completed";
	public static final String GC_ACHIEVEMENT_RACE = "race_completed";
	public static final String GC_ACHIEVEMENT_TUTORIAL = "tutorial_completed";
	public static final String GC_ACHIEVEMENT_TRAINING = "training_completed";
	public static final String GC_ACHIEVEMENT_SMALL = "small_completed";
	public static final String GC_ACHIEVEMENT_MEDIUM = "medium_completed";
	public static final String GC_ACHIEVEMENT_LARGE = "large_completed";
	public static final String GC_ACHIEVEMENT_RATE_US = "rate_us_completed";
	
    // Set up the features that your game uses
	EnumSet<AmazonGamesFeature> agsGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
	/**
	 * Null until CircleCallback.onServiceReady supplies a client; isActive treats null as not
	 * ready.
	 */
	private AmazonGamesClient agsGameClient = null;
	
	
	/**
	 * Private so the only instance is the one held by SingletonHolder.
	 */
	private GameCircle() {
		super();
	}
	
	/**
	 * Static; CircleCallback sets it true on ready and false on not-ready, and release or shutdown
	 * leave it unchanged.
	 */
	public static boolean serviceReady = false;

	/**
	 * Must run before the achievement helpers can do anything, since the client is only stored
	 * when the callback passed here reports the service ready.
	 */
	public void initialise(Activity activityContext) {
        // Initialize the Amazon Game Service, which must be performed before game services can be accessed.
        AmazonGamesClient.initialize(activityContext, new CircleCallback(), agsGameFeatures);
	}

	public void release() {
        AmazonGamesClient.release();
	}
	
	public void shutdown() {
		AmazonGamesClient.shutdown();
	}

	
    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
     * initialization runs that creation once.
     */
    private static class SingletonHolder {
    	private static final GameCircle INSTANCE = new GameCircle();
    }
 
    /**
     * Returns the one shared instance and registers gameCallback; repeat calls with the same
     * listener keep a single registration, and a null listener is ignored.
     */
    public static GameCircle getInstance(Activity activityContext, AmazonGamesCallback gameCallback) {
    	GameCircle gc = SingletonHolder.INSTANCE;
    	gc.addCallback(gameCallback);
    	return gc;
    }
    
    /**
     * Listeners are notified in insertion order by CircleCallback; addCallback rejects duplicates
     * using contains, which compares with equals.
     */
    private final Stack<AmazonGamesCallback> callbacks = new Stack<AmazonGamesCallback>();
    
    public void addCallback(AmazonGamesCallback newCallback) {
    	if (newCallback != null && !callbacks.contains(newCallback)) {
    		callbacks.add(newCallback);
    	}
    }
    
    public void removeCallback(AmazonGamesCallback oldCallback) {
    	callbacks.remove(oldCallback);
    }
    
	/*
	 * Get nickname for logged in player.
	 */
	public void getNickname() {
		// Does nothing unless the service has already delivered a client.
		if (isActive() && agsGameClient != null) {
			agsGameClient.getPlayerClient().getLocalPlayer(new AGResponseCallback<RequestPlayerResponse>() {
			    @Override
			    public void onComplete(RequestPlayerResponse requestPlayerProfileResponse) {
			        String playersNickname = requestPlayerProfileResponse.getPlayer().getAlias();
			    }
			});
		}
	}
	
    /**
     * Bridge registered with the library in initialise; each event updates this instance's state
     * before fanning out, so listeners calling getAchievementsClient during the ready notification
     * already get a client.
     */
    private class CircleCallback implements AmazonGamesCallback {
    	@Override
    	public void onServiceReady(AmazonGamesClient newGameClient) {
    		agsGameClient = newGameClient;
    		GameCircle.serviceReady = true;
    		// Iterates the stack from bottom to top, which is registration order.
    		for (AmazonGamesCallback gameCallback: callbacks) {
    			gameCallback.onServiceReady(newGameClient);
    		}
    	}

		@Override
		public void onServiceNotReady(AmazonGamesStatus reason) {
			switch (reason) {
			case NOT_AUTHENTICATED:
				break;
			case NOT_AUTHORIZED:
				break;
			default:
				break;
			}
			
    		// The flag is cleared for every reason, while agsGameClient keeps whatever value it
    		// had.
    		GameCircle.serviceReady = false;
    		for (AmazonGamesCallback gameCallback: callbacks) {
    			gameCallback.onServiceNotReady(reason);
    		}
		}
    	
    }	
	
	// Code to record score and achievements
	public boolean isActive() {
		// Needs both a delivered client and the library's own initialized state; either missing
		// yields false.
		if (agsGameClient == null || !AmazonGamesClient.isInitialized()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null when inactive, so callers must null-check the result.
	 */
	public LeaderboardsClient getLeaderboardsClient() {
		if (this.isActive()) {
			return agsGameClient.getLeaderboardsClient();
		} else {
			return null;
		}
	}
	
	public AchievementsClient getAchievementsClient() {
		if (this.isActive()) {
			return agsGameClient.getAchievementsClient();
		} else {
			return null;
		}
	}
	
	public void showAchievementsOverlay() {
		AchievementsClient acClient = getAchievementsClient();
		if (acClient != null) {
			acClient.showAchievementsOverlay();
		}
	}

	/**
	 * The percentage is forwarded as given, without the capping that updateSet applies.
	 */
	public void updateAchievement(String achievementId, float percentage) {
		AchievementsClient acClient = getAchievementsClient();
		if (acClient != null) {
			acClient.updateProgress(achievementId, percentage);
		}
	}
	
	/**
	 * Parallel to the VALUES and TARGETS arrays: index i links a stats key to its achievement id
	 * and target count, so all three must keep the same order and length.
	 */
	private static final String[] GC_ACHIEVEMENT_SET_KEYS = {
		"Genius",
		"Sport",
		"Shisen",
		"Halves",
		"Trio",
		"Layered",
		"XMAS",
		"All",
	};
	private static final String[] GC_ACHIEVEMENT_SET_VALUES = {
		GC_ACHIEVEMENT_GENIUS,
		GC_ACHIEVEMENT_SPORTS,
		GC_ACHIEVEMENT_SHISEN,
		GC_ACHIEVEMENT_HALVES,
		GC_ACHIEVEMENT_TRIO,
		GC_ACHIEVEMENT_MULTI_LAYER,
		GC_ACHIEVEMENT_XMAS,
		GC_ACHIEVEMENT_EXPERT,
	};
	/**
	 * Smaller targets, selected only when USE_TESTING_SERVER is true.
	 */
	private static final int[] GC_ACHIEVEMENT_SET_TARGETS_TESTING = {
		2,
		2,
		2,
		2,
		2,
		2,
		1,
		2,
	};
	private static final int[] GC_ACHIEVEMENT_SET_TARGETS_PRODUCTION = {
		10,
		10,
		10,
		5,
		5,
		5,
		1,
		40,
	};
	/**
	 * USE_TESTING_SERVER is false, so the production targets are in effect.
	 */
	private static final int[] GC_ACHIEVEMENT_SET_TARGETS = GameConstants.USE_TESTING_SERVER ? 
			GC_ACHIEVEMENT_SET_TARGETS_TESTING : 
			GC_ACHIEVEMENT_SET_TARGETS_PRODUCTION;
	
	public void updateSet() {
		AchievementsClient acClient = getAchievementsClient();
		if (acClient != null) {
			for (int i=0; i<GC_ACHIEVEMENT_SET_KEYS.length; i++) {
				
				String key = GC_ACHIEVEMENT_SET_KEYS[i];
				// A count of zero or less sends no update, leaving that achievement's progress as
				// it stands.
				int count = BoardLayout.getStatsFor(key);
				if (count > 0) {
					int target = GC_ACHIEVEMENT_SET_TARGETS[i];
					// Caps progress at 100: for Genius with target 10, a count of 7 gives 70.0 and
					// a count of 12 gives min(12,10)*100/10 = 100.0.
					float percentage = Math.min(count, target) * 100.0F / target;
					acClient.updateProgress(GC_ACHIEVEMENT_SET_VALUES[i], percentage);
				}
			}
		}
	}
}
