/*
 * Holds build-time configuration for the game suite: which store and game identity the build
 * targets, which features follow from them, and the key names and ids shared by preferences,
 * analytics and dialogs. Chains of literal string comparisons pick the store and identity, and the
 * feature flags below are derived from those picks, so changing a literal changes each dependent
 * flag. Nested holder classes group constants by use. RuntimeConfig reads named options from
 * SharedPreferences, falling back to each option's first listed value.
 */
package com.syvorio.mahjong;

import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;

import com.syvorio.mahjongcore.GameIdentity;
import com.syvorio.mahjongcore.Market;

/*
 * Configuration settings for the Mahjong game suite.
 */
public class GameConstants {
	
	public static final String CATALOGUE_URL = "http://www.games-shop.example/mahjong-shop/json/catalogue.json";

	public static final boolean ADMIN_MODE = false;

	/**
	 * SDK level read once at class load; compared against VERSION_CODES below and in
	 * GoogleAdManager.
	 */
	public static final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
	private static final String WEB_SERVER = "http://www.games-shop.example/mahjong-shop"; 
	/**
	 * When true, GameCircle uses its smaller testing achievement targets.
	 */
	public static final boolean USE_TESTING_SERVER = false;

	private GameConstants() {
		// Prevent construction
	}
	
	/**
	 * Every comparison is between two literals, so this resolves to Market.GOOGLE; changing the
	 * first literal to "amazon", "samsung" or "barnesNoble" would select that market instead.
	 */
	public static Market fromMarket =  
			"google".equals("amazon") ? Market.AMAZON :
			"google".equals("samsung") ? Market.SAMSUNG :
			"google".equals("barnesNoble") ? Market.BARNES_NOBLE :
				Market.GOOGLE;
	/**
	 * With "pocketSports" as the subject this resolves to POCKET_OLYMPICS; a value matching none
	 * of the cases falls back to MAHJONG_PRO.
	 */
	public static GameIdentity gameIdentity =  
			"pocketSports".equals("genius") ? GameIdentity.MAHJONG_GENIUS :
			"pocketSports".equals("sports") ? GameIdentity.MAHJONG_OLYMPICS :
			"pocketSports".equals("shisen") ? GameIdentity.SHISEN_SHO :
			"pocketSports".equals("pocketGenius") ? GameIdentity.POCKET_GENIUS :
			"pocketSports".equals("pocketSports") ? GameIdentity.POCKET_OLYMPICS :
			"pocketSports".equals("pocketShisen") ? GameIdentity.POCKET_SHISEN :
			"pocketSports".equals("pocketPro") ? GameIdentity.POCKET_PRO :
				GameIdentity.MAHJONG_PRO;

	// Flavor
	public static final boolean FULL_GAME = "paid".matches("free") ||
			"underground".matches("free");
	/**
	 * String.matches needs a full regex match; "demo" does not match "free", so this is false, and
	 * FULL_GAME above is false too since neither "paid" nor "underground" matches.
	 */
	public static final boolean DEMO_GAME = "demo".matches("free");
	/**
	 * Orientation comes from the selected identity, so LANDSCAPE and PORTRAIT are always opposite.
	 */
	public static final boolean LANDSCAPE = gameIdentity.isLandscape();
	public static final boolean PORTRAIT = !LANDSCAPE;
	
	/**
	 * Detects the first-generation Kindle Fire by exact manufacturer and model strings.
	 */
	public static final boolean IS_KINDLE_1ST_GEN = "Amazon".equals(android.os.Build.MANUFACTURER) && "Kindle Fire".equals(android.os.Build.MODEL);
	/**
	 * Requires the Amazon market plus either that Kindle or an SDK newer than GINGERBREAD_MR1;
	 * with fromMarket at GOOGLE this is false.
	 */
	public static final boolean USE_GAMECIRCLE = (fromMarket == Market.AMAZON) && (GameConstants.IS_KINDLE_1ST_GEN || GameConstants.SDK_VERSION > android.os.Build.VERSION_CODES.GINGERBREAD_MR1);
	public static final boolean USE_EXTERNAL_LINKS = fromMarket != Market.MOBIROO;
	public static final boolean USE_FACEBOOK = fromMarket.isFacebookSupported();
	
	/**
	 * Same string as GameCircle's "All" set key.
	 */
	public static final String NO_THEME = "All";
	public static final String XMAS_THEME = "XMAS";
	
	public static final boolean DEBUG_ON = false;
	public static final boolean ANALYTICS_ON = true;
	
	/**
	 * Process-wide flag: setRunning and isRunning share one static field with no synchronization.
	 */
	static final class AppStatus {
		private static boolean running = false;
		
		private AppStatus() {
		}
		
		public static boolean isRunning() {
			return running;
		}
		
		public static void setRunning(boolean newState) {
			running = newState;
		}
	}
	
	public final static class GamePrefs {
		public static final String TILE_SET_PREFERRED = "preferred_tile_set";
		public static final String GAME_THEME = "game_theme";
		public static final String TRAINING_MODE = "training_mode";
		public static final String TILE_SET = "tile_set";
		public static final String LAYOUT_BITMAP_HEIGHT = "layout_bitmap_height";
		public static final String LAYOUT_BITMAP_WIDTH = "layout_bitmap_width";
		public static final String LAYOUT_THEME_FILTER = "layout_theme_filter";
		public static final String GAME_MODE = "game_mode";
		/**
		 * Refers to constants declared after it; this works because they are compile-time constant
		 * strings, so the array holds their values rather than nulls.
		 */
		public static final String[] DEFAULT_SET = { TILE_SET, GAME_MODE, TRAINING_MODE, GamePrefs.SOUND_REQUIRED, GamePrefs.MUSIC_REQUIRED, GamePrefs.ANIMATED_TITLE_REQUIRED, GamePrefs.BACKGROUND, GamePrefs.SHOW_SPLASH };
		public static final String BACKGROUND = "background";
		public static final String VERSION_CODE = "versionCode";
		public static final String VERSION = "versionName";
		public static final String SOUND_REQUIRED = "sound_required";
		public static final String MUSIC_REQUIRED = "music_required";
		public static final String SHOW_SPLASH = "show_splash";
		public static final String ANIMATED_TITLE_REQUIRED = "animated_title";
		public static final String GAME_TYPE = "game_type";
		public static final String ALLOW_INTERSTITIAL = "allowInterstitial";
		public static final String PROMO_NUMBER = "promoNumber";
		public static final String LEGEND_OVERLAY_KEY = "legendOverlayCounter";
		public static final int LEGEND_OVERLAY_COUNT = 4;
		public static final String PICTURE_BACKGROUNDS = "picture_backgrounds";
		
		private GamePrefs() { /* Prevent construction */ }
	}
	
	public final static class Analytics {
		public static final String CATEGORY_GAMEPLAY = "GamePlay";
		public static final String CATEGORY_SHOP = "Shop";
		public static final String CATEGORY_APP = "App";
		
		public static final String ACTION_DOWNLOADING = "Downloading";
		public static final String ACTION_RESUMING = "Resuming";
		public static final String ACTION_RESTARTING = "Restarting";
		public static final String ACTION_STARTING = "Starting";
		public static final String ACTION_COMPLETING = "Completing";
		public static final String ACTION_REVIEW = "Reviewing";

		/**
		 * Exact, case-sensitive comparison; a null action throws NullPointerException.
		 */
		public static boolean isStartAction(String action) {
			return action.equals(ACTION_RESTARTING) || action.equals(ACTION_RESUMING) || action.equals(ACTION_STARTING);
		}
		
		public static final int METRIC_PUZZLE_COUNT = 1;
		
		public static final int DIMENSION_PLAYER_TYPE = 1;
		public static final int DIMENSION_PRICE = 2;
		public static final int DIMENSION_PURCHASE_REFERENCE = 3;
		public static final int DIMENSION_GAME_MODE = 4;
		public static final int DIMENSION_LAYOUT_NAME = 5;
	}
	
	/**
	 * Dialog identifiers are distinct but not contiguous; 3 and 9 are not assigned.
	 */
	public final static class DialogId {
		public static final int GAME_COMPLETED = 1;
		public static final int GAME_TIMEOUT = 2;
		public static final int HELP_ABOUT = 4;
		public static final int TUTORIAL = 5;
		public static final int GAME_IS_SOLVABLE = 6;
		public static final int TEST_RUN_ABORTED = 7;
		public static final int LAYOUT_SELECTOR = 8;
		public static final int CONFIRM_EXIT = 10;
		public static final int XMAS_START = 11;
		public static final int XMAS_END = 12;
		public static final int HI_SCORE_GAME = 13;
		public static final int WEB_VIEW = 14;
		public static final int HELP_OVERLAY = 15;
		public static final int INVITE_TO_SHOP = 16;
		public static final int INVITE_UPGRADE = 17;
		public static final int RATE_US = 18;
		public static final int SAMSUNG_IAP_ERROR = 19;
		public static final int SHOP = 20;
		public static final int COOKIE_POLICY = 21;

		private DialogId() {
			/* Prevent construction */
		}
	}

	/**
	 * Each constant pairs a preference key with its allowed values, given as one pipe-separated
	 * string; the first value is the default when the key is unset.
	 */
	public static enum RuntimeConfig {

		FB_LOGIN("fbLogin", "true|false"), 
		FB_SHARE("fbShare", "story|squareStory|photo|false"),
		ANIMATE_TRANSITION("animateTransition", "true|false|native");

		@NonNull
		private final String optionName;
		@NonNull
		private final String[] options;

		RuntimeConfig(@NonNull String optionName, @NonNull String options) {
			this.optionName = optionName;
			// split takes a regex, so the pipe is escaped; "story|squareStory|photo|false" becomes
			// four options.
			this.options = options.split("\\|");
		}

		@NonNull
		public String getOptionName() {
			return optionName;
		}

		@NonNull
		public String[] getOptions() {
			return options;
		}

		@NonNull
		public String getvalueOf(SharedPreferences settings) {
			// Reads the preference twice and returns "" only when getString yields null.
			return (settings.getString(optionName, options[0]) != null) ? settings.getString(optionName, options[0]) : "";
		}

		public boolean matches(SharedPreferences settings, String option) {
			// Compares the stored or default value exactly; for FB_SHARE with nothing stored,
			// matches(settings, "story") is true.
			return settings.getString(optionName, options[0]).equals(option);
		}

		public boolean isTrue(SharedPreferences settings) {
			// Anything other than the literal "false" counts as true, so "native" or "photo" make
			// this return true.
			return !settings.getString(optionName, options[0]).equals("false");
		}

	}
}
