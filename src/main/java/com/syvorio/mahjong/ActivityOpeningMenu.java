package com.syvorio.mahjong;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.syvorio.gamefunctions.BoardLayout;
import com.syvorio.mahjongcore.Entitlement;
import com.syvorio.mahjongcore.GameIdentity;
import com.syvorio.mahjongcore.MarketInterface;
import com.syvorio.mahjongcore.MsgBox;
import com.syvorio.utils.GraphicUtils;
import com.syvorio.utils.NetUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ActivityOpeningMenu extends ActivityBase
		implements DlgRoot.DialogFragmentListener, FutureTasks.Callback, LoaderManager.LoaderCallbacks<AppCatalogue> {
	/* Four hours */
	public final static long CATALOGUE_REFRESH_PERIOD = 14400000L;
	private static final int LOADER_CONTENT_LOADER = 0;
	private static final String LOG_TAG = "ActivityOpeningMenu";
	/* Five minutes */
	private static final int MINIMUM_PLAY_TIME = 300000;

	// @formatter:off
	private final String EU_LOCALES = "!US,UK,GB,BE,BG,CZ,DK,DE,EE,IE,EL,GR,ES,FR,HR,IT,CY,LV,LT,LU,HU,MT,AT,PL,PT,RO,SI,SK,FI,SE"; 
	//@formatter:on

	private boolean isRestarting;
	private boolean haveShownWelcome = false;
	private SharedPreferences entitledPrefs;
	private String soubriquet;
	private int versionCode;
	private InAppBilling IABService;
	public boolean IABConnected;
	public boolean showAds = false;
	private AppCatalogue appCatalogue;
	private FutureTasks futureTasks;
	private int dlgTestCounter;
	private String packageName;
	private Snowfall snowfall = null;
	private boolean musicRequired = false;
	private MediaPlayer mediaPlayer;
	private boolean showHelpOverlay = false;
	private String setThemeName = "N/A";
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private GameCircle gameCircle = null;
	private boolean isAuditDone = false;
	private boolean isLoadFinished = false;
	private boolean isInitialised = false;
	private boolean isLayoutComplete = false;
	private boolean isResumed = false;
	private boolean firstRun;
	private Handler handler;
	/**
	 * Sentinel meaning no game is in progress; chosen so that adding MINIMUM_PLAY_TIME in
	 * onPostResume cannot overflow.
	 */
	private long timeStartedPlaying = Long.MAX_VALUE - MINIMUM_PLAY_TIME;

	/* Widgets */
	private ImageView backgroundView;
	private TextView versionView;
	private TextView salutation;
	private Button fbLoginButton;

	private static class TimedEvents {
		static final int INVITE_APP_UPGRADE = 1000;
		static final int RATE_US = 1001;
		static final int WELCOME = 1002;
		static final int IAB_ERROR_CHECK = 1003;
		static final int XMAS_START = 1005;
		static final int XMAS_END = 1006;
		static final int INVITE_TO_SHOP = 1007;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fbSetEventListener(new FbListener());

		setContentView(R.layout.activity_opening_menu);

		getWindow().setBackgroundDrawableResource(R.color.transparent);

		isRestarting = (savedInstanceState != null);

		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		handler = new Handler();

		packageName = getPackageName();

		/* Check if we have already entitled to any extras */
		entitledPrefs = getSharedPreferences("EntitlementPreferences", MODE_PRIVATE);
		appCatalogue = AppCatalogue.getInstance(this, true);

		/* If we have entitlement to no ads then don't show them */
		showAds = (!GameConstants.FULL_GAME) && (!entitledPrefs.contains("no_ads"));

		/* Scheduler for the timed events */
		futureTasks = new FutureTasks(this, this, false);

		// Add the timed tasks
		futureTasks.addTask(TimedEvents.IAB_ERROR_CHECK, FutureTasks.NOW, FutureTasks.MINUTE, FutureTasks.TimedCategories.onStartup);

		futureTasks.addTask(TimedEvents.WELCOME, FutureTasks.NOW, FutureTasks.MINUTE, FutureTasks.TimedCategories.onStartup);

		// Scheduled tasks are set up on every create. Their ids match the TimedEvents values
		// handled in onActionFutureEvent.
		futureTasks.addTask(TimedEvents.INVITE_APP_UPGRADE, FutureTasks.DAY, FutureTasks.TOMORROW);

		futureTasks.addTask(TimedEvents.INVITE_TO_SHOP, FutureTasks.DAY, 6L * FutureTasks.HOUR);

		futureTasks.addTask(TimedEvents.RATE_US, FutureTasks.WEEK, 2L * FutureTasks.DAY, FutureTasks.TimedCategories.onResume);

		// Both seasonal tasks check the current month again when they fire, so they only prompt
		// while it matches.
		futureTasks.addTask(TimedEvents.XMAS_START, getXmasStartDate(), FutureTasks.YEARLY, FutureTasks.TimedCategories.onStartup);

		futureTasks.addTask(TimedEvents.XMAS_END, getXmasEndDate(), FutureTasks.YEARLY, FutureTasks.TimedCategories.onStartup);

		/* Update widget references */
		loadWidgetReferences();

		/* Add personal visual appearance */
		addPersonalisation();

		/* Apply theme settings to the menu */
		applyThemeSettings();

		/*
		 * If restarted, then the welcome has already been shown... if not, clear flag & wait till we get foreground
		 */
		haveShownWelcome = isRestarting;

		/* Preload the boards so that the user does not have to wait */
		BoardLayout.preLoad(this, GameConstants.gameIdentity, getResources().getStringArray(R.array.board_layouts));

		/* Based on the saved values, set the components loaded above */
		setComponentVisibility();

		/* Set up an IAB service so we can buy things */
		if (!GameConstants.DEMO_GAME && appCatalogue.hasAvailableUids()) {
			IABService = InAppBillingFactory.newInstance(this, appCatalogue.getMarketFeatures(), new IABListener());
		}

		/* Set up a GameCircle instance */
		if (GameConstants.USE_GAMECIRCLE) {
			gameCircle = GameCircle.getInstance(this, null);
		}

		String versionName;
		try {
			versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
			versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException exception) {
			versionName = "Unknown";
			versionCode = 0;
		}

		if (versionView != null) {
			versionView.setText(versionName);
		}

		/*
		 * Restore user preferences and upgrade those that have changed or been deprecated since last level
		 */
		firstRun = !isRestarting && !versionName.equals(preferences.getString("versionName", "NOT SET"));
		if (firstRun) {
			// Passing true makes the XML defaults be read again, so new preferences from this
			// version get their default values.
			PreferenceManager.setDefaultValues(this, R.xml.preference, true);

			int oldVersionCode = preferences.getInt("versionCode", 0);
			postUpgradeChanges(oldVersionCode, versionCode);
			preferences.edit().putString("versionName", versionName).putInt("versionCode", versionCode)
					.remove("promoNumber").apply();
		}

		getSupportLoaderManager().initLoader(LOADER_CONTENT_LOADER, null, ActivityOpeningMenu.this);

		/* Fire off analytics */
		Tracker tracker = getTracker(ApplicationBase.TrackerName.APP_TRACKER);
		if (tracker != null) {
			HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

			// This local value also checks market ad support, so it can differ from the showAds
			// field. It is only used for the analytics dimension.
			boolean showAds = (!GameConstants.FULL_GAME) && (GameConstants.fromMarket.isAdsSupported())
					&& (!entitledPrefs.contains("no_ads"));
			builder.setCustomDimension(GameConstants.Analytics.DIMENSION_PLAYER_TYPE, showAds ? "Has Ads" : "No Ads");

			tracker.setScreenName(getAnalyticsScreenName("MenuScreen"));
			tracker.send(builder.build());
			// The screen name is cleared after sending, so later hits from this tracker do not
			// carry it.
			tracker.setScreenName(null);
		}

		// On a restart this counts as already initialised, so onResume takes the refresh and audit
		// path and the layout post below is never queued.
		isInitialised = isRestarting;
		if (!isRestarting) {
			// The help overlay is offered until the counter, 4 by default, has been counted down
			// to 0 by playGame.
			int legendCount = preferences.getInt("legendOverlayCounter", GameConstants.GamePrefs.LEGEND_OVERLAY_COUNT);
			showHelpOverlay = (legendCount > 0);

			// Posting to the view queue runs this after the first layout pass, once the theme
			// settings have been applied.
			backgroundView.post(new Runnable() {
				@Override
				public void run() {
					// Further initialisation required after visual settings have been applied,
					isLayoutComplete = true;
					initialise();
				}
			});
		}
	}

	/**
	 * Return the start date of tasks set for christmas.
	 * 
	 * @return December 1st this year.
	 */
	private long getXmasStartDate() {
		Calendar baseDate = Calendar.getInstance();
		int year = baseDate.get(Calendar.YEAR);

		// clear() drops the time of day and other fields, so the result is midnight at the start
		// of the date in the default time zone.
		baseDate.clear();
		baseDate.set(year, Calendar.DECEMBER, 1);

		return baseDate.getTimeInMillis();
	}

	/**
	 * Return the end date of tasks set for christmas.
	 * 
	 * @return January 6th of next year
	 */
	private long getXmasEndDate() {
		Calendar baseDate = Calendar.getInstance();
		int year = baseDate.get(Calendar.YEAR);

		baseDate.clear();
		baseDate.set(year, Calendar.DECEMBER, 6);
		// Adding one month to December 6th rolls the year over, giving January 6th of the
		// following year.
		baseDate.add(Calendar.MONTH, 1);

		return baseDate.getTimeInMillis();
	}

	private void initialise() {
		// Each of the three flags is set by a different path (onResume, the layout post in
		// onCreate, a restart), and whichever arrives last triggers the single initialisation.
		if (!isInitialised && isResumed && isLayoutComplete) {
			isInitialised = true;

			/* If we have access to the IAP service create an audit */
			runAudit();

			futureTasks.actionWaitingTask(FutureTasks.TimedCategories.onStartup);
		}
	}

	/**
	 * Update the application reference of all the widgets.
	 */
	private void loadWidgetReferences() {
		backgroundView = (ImageView) findViewById(R.id.openingBackground);
		salutation = (TextView) findViewById(R.id.salutation);
		versionView = (TextView) findViewById(R.id.version);
		fbLoginButton = (Button) findViewById(R.id.facebookLogin);
		if (!isFbLoginActive()) {
			fbLoginButton.setVisibility(View.GONE);
		}
		if (!GameConstants.USE_EXTERNAL_LINKS) {
			findViewById(R.id.taDahAppsLink).setVisibility(View.GONE);
		}
	}

	/**
	 * This is the method that we should use to add our personal touches.
	 */
	private void addPersonalisation() {
		/* Change the colour of the menu-title if this is the Pro app */
		TextView menuTitle = (TextView) findViewById(R.id.menuTitle);
		switch (GameConstants.gameIdentity) {
			case POCKET_PRO:
			case MAHJONG_PRO:
				menuTitle.setTextColor(getResources().getColor(R.color.red));
				break;

			default:
				break;
		}
	}

	/**
	 * If there is something special that needs to be done, after an update, then this method can be used. Be careful
	 * about removing anything added here as incremental updates are very common. The changes might need to be repeated
	 * if the user did not install the current update!
	 * 
	 * @param oldVersionCode
	 *            - the previous stored game version
	 * @param newVersionCode
	 *            - the incoming version being upgraded to (which might not be the latest)
	 */
	private void postUpgradeChanges(int oldVersionCode, int newVersionCode) {

		switch (GameConstants.gameIdentity) {
			case SHISEN_SHO:
				// Each version step between the old and new code is replayed in order, so users
				// who skipped releases still get every migration in between. A fresh install has
				// an old code of 0 and runs them all.
				for (int i = oldVersionCode + 1; i <= newVersionCode; i++) {
					switch (i) {
						case 8:
							// Force the game type back to this game
							preferences.edit().putString("game_type", GameConstants.gameIdentity.name()).apply();
							break;
					}
				}
				break;

			case MAHJONG_OLYMPICS:
				for (int i = oldVersionCode + 1; i <= newVersionCode; i++) {
					switch (i) {
						case 7:
							// Force the game type back to this game
							preferences.edit().putString("game_type", GameConstants.gameIdentity.name()).apply();
							break;
					}
				}
				break;

			case MAHJONG_GENIUS:
				for (int i = oldVersionCode + 1; i <= newVersionCode; i++) {
					switch (i) {
						case 6:
							// Force the game type back to this game
							preferences.edit().putString("game_type", GameConstants.gameIdentity.name()).apply();
							break;

						case 12:
							// The old boolean is mapped onto the newer background string before it
							// is removed. When it is missing, the default true gives "RANDOM".
							boolean pictureBackgrounds = preferences.getBoolean("picture_backgrounds", true); //old setting
							preferences.edit().remove("picture_backgrounds")
									.putString("background", pictureBackgrounds ? "RANDOM" : "background_baize")
									.apply();
							break;
					}
				}
				break;

			case POCKET_GENIUS:
			case POCKET_PRO:
			case POCKET_SHISEN:
			case POCKET_OLYMPICS:
				for (int i = oldVersionCode + 1; i <= newVersionCode; i++) {
					switch (i) {
						case 3:
							boolean pictureBackgrounds = preferences.getBoolean("picture_backgrounds", true); //old setting
							preferences.edit().remove("picture_backgrounds")
									.putString("background", pictureBackgrounds ? "RANDOM" : "background_baize")
									.apply();
							break;
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * If a seasonal theme is being applied, then this is where the changes are made.
	 */
	private void applyThemeSettings() {
		String themeName = getPrefString("game_theme", "");

		// setThemeName starts as "N/A", so the first call always applies a theme. Later calls redo
		// the bitmap and tile set only when the theme preference has changed.
		if (!themeName.equals(setThemeName)) {
			setThemeName = themeName;

			int resId;
			if (themeName.equals("XMAS")) {
				resId = R.drawable.christmas_opening_menu;
				changeTileSet("christmas");
				musicRequired = true;

				// Snowfall is only created on SDK versions above 13.
				if (GameConstants.SDK_VERSION > Build.VERSION_CODES.HONEYCOMB_MR2) {
					// We can run the very pretty "SnowFall"
					snowfall = new Snowfall(this, (RelativeLayout) findViewById(R.id.openingFrame),
							findViewById(R.id.openingMenu));
				}
			} else {
				resId = R.drawable.opening_menu;
				resetTileSet();
				musicRequired = false;
				if (snowfall != null) {
					snowfall.stopFalling();
					snowfall = null;
				}
			}

			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;
			backgroundView.setImageBitmap(
					GraphicUtils.getBitmapScaledToFill(this, resId, width, height, Bitmap.Config.RGB_565));
		}
	}

	private void startMusic() {
		if (musicRequired && preferences.getBoolean("music_required", true)) {
			mediaPlayer = MediaPlayer.create(this, R.raw.musicbox_silent_night);
			mediaPlayer.setLooping(true);
		}
	}

	private void stopMusic() {
		if (mediaPlayer != null) {
			// The player is paused before release. Clearing the reference lets startMusic create a
			// new one on the next resume.
			mediaPlayer.pause();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Reset the tile set to the one selected from preferences
	 */
	private void resetTileSet() {
		// Without a saved preferred set there is nothing to restore, and tile_set is kept as it
		// is.
		if (preferences.contains("preferred_tile_set")) {
			String preferredTileSet = getPrefString("preferred_tile_set", getString(R.string.default_tileset));
			preferences.edit().putString("tile_set", preferredTileSet).apply();
		}
	}

	private void changeTileSet(String themeSet) {
		String tileSet = getPrefString("tile_set", getString(R.string.default_tileset));

		SharedPreferences.Editor edit = preferences.edit();
		// The user's own choice is saved only once, so switching the theme on again cannot
		// overwrite it with the themed set. resetTileSet restores it later.
		if (!preferences.contains("preferred_tile_set")) {
			edit.putString("preferred_tile_set", tileSet);
		}
		// Only the first "oriental" or "olympics" in the tile-set name is swapped for the theme
		// name. Any other name is stored unchanged.
		String newTileSet = tileSet.replaceFirst("oriental|olympics", themeSet);
		edit.putString("tile_set", newTileSet);
		edit.apply();
	}

	private void setMenuContents() {
		boolean areContinuing = false;
		ActivityMahjong.GameType gameType = ActivityMahjong.GameType
				.valueOf(getPrefString("game_type", "MAHJONG_GENIUS"));
		ActivityMahjong.GameMode gameMode = ActivityMahjong.GameMode.valueOf(getPrefString("game_mode", "STANDARD"));
		SharedPreferences gameStatePreferences = gameType.getStatePreferences(this, gameMode);

		String layout = gameType.getLastPlayed(this);
		if (layout != null) {
			BoardLayout board = BoardLayout.getBaseBoard(layout);
			// A game can be resumed only when saved state exists under the base board's uid.
			areContinuing = (board != null) && gameStatePreferences.contains(board.getUid());
		}

		TextView tv = (TextView) findViewById(R.id.playGame);
		tv.setText((areContinuing) ? R.string.resume_game : R.string.play_game);

		/* Hide the board selectors that do not apply to this game family */
		switch (GameConstants.gameIdentity.getGameFamily()) {
			case MAHJONG_PRO:
				findViewById(R.id.menuSelectBoard).setVisibility(View.GONE);
				break;

			case MAHJONG_GENIUS:
			case MAHJONG_OLYMPICS:
			case SHISEN_SHO:
				findViewById(R.id.menuSelectGenius).setVisibility(View.GONE);
				findViewById(R.id.selectOlympics).setVisibility(View.GONE);
				findViewById(R.id.selectShisenSho).setVisibility(View.GONE);
				break;

			default:
				/* Do nothing */
		}

		boolean areFeaturesAvailable = (IABService != null) && appCatalogue.hasUidsToBuy(entitledPrefs);
		findViewById(R.id.addFeatures).setVisibility((areFeaturesAvailable) ? View.VISIBLE : View.GONE);

		/* If a market upgrade is available then make it visible */
		boolean isUpgradable = !areFeaturesAvailable && showAds;
		findViewById(R.id.upgrade).setVisibility((isUpgradable) ? View.VISIBLE : View.GONE);

		findViewById(R.id.gameCircle).setVisibility((GameConstants.USE_GAMECIRCLE) ? View.VISIBLE : View.GONE);

		if (!MarketInterface.canLinkToMarketPage(GameConstants.fromMarket)) {
			findViewById(R.id.taDahAppsLink).setVisibility(View.GONE);
		}
	}

	private void setOptionalWidgetVisibility() {
		if (GameConstants.FULL_GAME || appCatalogue.hasPurchasedItems(entitledPrefs)) {
			View freeView = findViewById(R.id.freeLegend);
			if (freeView != null) {
				freeView.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * This function needs to be called when there is a possibility that the visibility and text of the components has
	 * changed. If a particular component MUST be set to a value then IT MUST BE filtered by the if statements. This is
	 * because the UI toolkit may automatically change component visibility and widget text e.g orientation changes.
	 */
	private void setComponentVisibility() {
		setMenuContents();

		setOptionalWidgetVisibility();

		if (isFbLoginActive()) {
			fbLoginButton.setText((!fbIsLoggedIn()) ? R.string.facebook_login : R.string.facebook_logout);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (IABService != null) {
			if (IABService.onActivityResult(requestCode, resultCode, data)) {
				/* Successfully used by IAB module */
			} else {
				/* Not handled by the IAB module */
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		isResumed = true;

		/* Let the IAB service know we are around */
		if (IABService != null) {
			IABService.onResume();
		}

		applyThemeSettings();

		startMusic();

		if (GameConstants.USE_GAMECIRCLE) {
			gameCircle.initialise(this);
		}

		setComponentVisibility();

		/* If this is the first resume of this session then initialise */
		if (!isInitialised) {
			initialise();
		} else {
			// Refresh content if out of date, which will start up audit
			refreshCatalogue();

			/* If we have access to the IAP service create an audit */
			runAudit();
		}
	}

	/**
	 * On returning from a game that was played long enough, action any waiting task.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Only action waiting tasks if the player played for long enough
		Long now = System.currentTimeMillis();
		if (timeStartedPlaying + MINIMUM_PLAY_TIME < now) {
			futureTasks.actionWaitingTask(FutureTasks.TimedCategories.onResume);
		}
		timeStartedPlaying = Long.MAX_VALUE - MINIMUM_PLAY_TIME;
	}

	@Override
	public void onPause() {
		isResumed = false;

		// Notify the app that we are not around
		if (IABService != null) {
			IABService.onPause();
		}

		stopMusic();

		if (snowfall != null) {
			snowfall.stopFalling();
		}

		if (GameConstants.USE_GAMECIRCLE && (gameCircle != null)) {
			gameCircle.release();
		}

		// A running welcome animation is cleared when the activity pauses.
		salutation.clearAnimation();

		super.onPause();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// We don't want to get any more notifications
		if (IABService != null) {
			IABService.onDestroy();
		}

		if (GameConstants.USE_GAMECIRCLE && (gameCircle != null)) {
			gameCircle.shutdown();
		}

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		super.onDestroy();

		// Marks the app as no longer running after the menu is destroyed.
		GameConstants.AppStatus.setRunning(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			if (snowfall != null) {
				snowfall.startFalling();
			}

			// Music is started here rather than in startMusic, so that it only plays while the
			// window has focus.
			if (musicRequired && preferences.getBoolean("music_required", true) && (mediaPlayer != null)) {
				mediaPlayer.start();
			}

			/* Retry the welcome if it didn't work on resume */
			if (!haveShownWelcome) {
				soubriquet = fbGetUserName();

				if ((soubriquet != null) && !soubriquet.isEmpty()) {
					haveShownWelcome = true;
					showWelcome(soubriquet);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Displays the animated welcome message for the user on the screen.
	 * 
	 * @param soubriquet
	 *            - Name to use in the welcome message.
	 */
	private void showWelcome(String soubriquet) {

		// Nothing is animated while paused. onPause clears any running animation.
		if (isResumed && soubriquet != null && !soubriquet.isEmpty()) {
			salutation.setText(getString(R.string.welcome_message, soubriquet));
			Animation translateAnim = AnimationUtils.loadAnimation(this, R.anim.salutation_animation);
			translateAnim.setFillAfter(true);
			salutation.startAnimation(translateAnim);
		}
	}

	/**
	 * Start the main activity to play a new game - ensure the screen settings & audio are correct
	 */
	private void playGame() {
		// If not set then determine the default
		if (!preferences.contains("game_type")) {
			// The pro family defaults to the genius game type. Other families use their own family
			// name.
			String type = (GameConstants.gameIdentity.getGameFamily() == GameIdentity.MAHJONG_PRO)
					? ActivityMahjong.GameType.MAHJONG_GENIUS.name()
					: GameConstants.gameIdentity.getGameFamilyName();
			preferences.edit().putString("game_type", type).apply();
		}

		Intent mahjongIntent = new Intent(this, ActivityMahjong.class);
		mahjongIntent.putExtra(packageName + ".showLegend", showHelpOverlay);

		// Check that we've not run out of showing the overlay or if it has just been shown.
		if (showHelpOverlay) {
			showHelpOverlay = false;

			// One showing is used up each time a game starts with the overlay, and the counter
			// stops at 0.
			int legendCount = preferences.getInt("legendOverlayCounter", GameConstants.GamePrefs.LEGEND_OVERLAY_COUNT);
			if (legendCount > 0) {
				preferences.edit().putInt("legendOverlayCounter", legendCount - 1).apply();
			}
		}

		// Record the time when the player started playing
		timeStartedPlaying = System.currentTimeMillis();

		startActivity(mahjongIntent);
	}

	private void startGame(String gameFamily) {
		preferences.edit().putString("game_type", gameFamily).apply();

		DialogFragment fragment = DlgSelector.newInstance(null, GameConstants.DialogId.LAYOUT_SELECTOR, 1, 15, gameFamily);
		fragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Deal with user input off the screen.
	 * 
	 * @param view
	 *            the view tapped on during input
	 */
	public void openingMenuOnClick(View view) {
		switch (view.getId()) {
			case R.id.playGame:
				/* Start the main activity to play a new game */
				playGame();
				break;

			case R.id.menuSelectBoard:
				startGame(GameConstants.gameIdentity.getGameFamilyName());
				break;

			case R.id.menuSelectGenius:
				startGame("MAHJONG_GENIUS");
				break;

			case R.id.selectOlympics:
				startGame("MAHJONG_OLYMPICS");
				break;

			case R.id.selectShisenSho:
				startGame("SHISEN_SHO");
				break;

			case R.id.menuTutorial:
				/* Show the dialog that displays tutorial pages */
				DialogFragment fragment = DlgTutorial.newInstance(null, GameConstants.DialogId.TUTORIAL, 1, 15);
				fragment.show(getSupportFragmentManager(), "dialog");
				break;

			case R.id.addFeatures:
				showShopDialog();
				break;

			case R.id.upgrade:
				showThisApp();
				break;

			case R.id.gameCircle:
				if (GameConstants.USE_GAMECIRCLE && (gameCircle != null)) {
					gameCircle.showAchievementsOverlay();
				}
				break;

			case R.id.gameOptions:
				/* Start the activity to set the user's game's options */
				Intent optionsIntent = new Intent(this, Preferences.class);
				startActivity(optionsIntent);
				break;

			case R.id.facebookLogin:
				if (isFbLoginActive()) {
					if (fbIsLoggedIn()) {
						fbLogoff();
					} else {
						fbLogon();
					}
				}
				break;

			case R.id.taDahAppsLink:
				if (!testDialog()) {
					MarketInterface.showOurApps(this, GameConstants.fromMarket);
				}
				break;

			default:
				/* ERROR: should never be reached */
		}
	}

	/**
	 * For developer testing.
	 * 
	 * @return <code>true</code> if a test dialog was shown; no test dialog is shown
	 */
	private boolean testDialog() {
		return false;
	}

	/**
	 * Run an audit of in-app purchases so that the app knows what has been previously purchased, and fetch the prices
	 * of the items still to buy.
	 * 
	 * The audit runs once the activity is resumed, laid out and loaded, and only if the IAB service is enabled.
	 */
	private void runAudit() {
		// This is called from several places (resume, load finished, IAB connect), and the audit
		// runs at most once until refreshCatalogue clears isAuditDone.
		if (isResumed && isLayoutComplete && isLoadFinished && !isAuditDone && (IABService != null)
				&& IABService.isEnabled()) {
			isAuditDone = true;

			final ArrayList<String> fullUidList = appCatalogue.getUidsExtended();
			final ArrayList<String> toBuyUidList = appCatalogue.getUidsToBuyExtended(entitledPrefs);

			/* Run this in the background */
			new Thread(new Runnable() {
				@Override
				public void run() {
					IABService.requestAudit(fullUidList);
					IABService.getPrices(toBuyUidList);
				}
			}).start();
		}
	}

	/**
	 * Returns <code>true</code> if any title in a uid that may contain more than one product is owned.
	 * 
	 * @param uid
	 *            - uid to be checked
	 * @return <code>true</code> if the user has purchased any of the products in the collection
	 */
	private boolean havePurchased(String uid) {
		boolean hasUid = false;
		int state = entitledPrefs.getInt(uid, 0);

		if (Entitlement.isPurchased(state)) {
			hasUid = true;
		} else {
			/* If not found then uid might be a composite uid of several candidates */
			if (uid.indexOf('.') != -1) {
				// split() takes a regular expression, so the dot has to be escaped.
				String[] subUids = uid.split("\\.");
				for (String candidate : subUids) {
					state = entitledPrefs.getInt(candidate, 0);
					if (Entitlement.isPurchased(state)) {
						hasUid = true;
						break;
					}
				}
			}
		}

		return hasUid;
	}

	/**
	 * Call the IAP API to attempt to purchase the given item, unless it is already owned.
	 * 
	 * @param uid
	 *            the product being purchased
	 * @param purchaseSource
	 *            the tag that is returned at the end of the purchase to identify the purchase source
	 */
	public void requestPurchase(final String uid, String purchaseSource) {
		if ((IABService != null) && IABService.isEnabled()) {
			if (!havePurchased(uid)) {
				IABService.requestPurchase(appCatalogue.getExtendedUid(uid), purchaseSource, "");
			} else {
				MsgBox.showInfoMessage(this, R.string.already_owned);
			}
		} else {
			MsgBox.showInfoMessage(this, R.string.in_app_billing_is_down);
		}
	}

	/**
	 * Calls the Market API to access this app's store link.
	 * 
	 * @return <code>true</code> if the store link is used
	 */
	private boolean showThisApp() {
		return MarketInterface.showThisApp(this, GameConstants.fromMarket);
	}

	/**
	 * Show the shop dialog.
	 */
	private void showShopDialog() {
		DialogFragment fragment = DlgShop.newInstance(null, GameConstants.DialogId.SHOP, 1, 1008);
		fragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Callback invoked once a dialog is complete. Fields are populated in the Bundle based on the contents of the
	 * dialog.
	 * 
	 * @param payload
	 *            bundle containing parameters for the dialog.
	 */
	@Override
	public void onDialogComplete(int requestCode, Bundle payload) {
		switch (requestCode) {
			case GameConstants.DialogId.LAYOUT_SELECTOR:
				/* Board selector */
				if (payload.getBoolean("purchase", false)) {
					showShopDialog();
				} else {
					playGame();
				}
				break;

			case GameConstants.DialogId.XMAS_START:
				/* Switch the christmas theme on */
				if (payload.getBoolean("yes")) {
					preferences.edit().putString("game_theme", "XMAS").apply();
					applyThemeSettings();
					startMusic();
				}
				break;

			case GameConstants.DialogId.XMAS_END:
				/* Switch the christmas theme off */
				if (payload.getBoolean("yes")) {
					preferences.edit().putString("game_theme", "All").apply();
					applyThemeSettings();
					stopMusic();
				}
				break;

			case GameConstants.DialogId.INVITE_TO_SHOP:
				/* Invitation to the shop */
				if (payload.getBoolean("dontAsk", false)) {
					futureTasks.suppressTask(TimedEvents.INVITE_TO_SHOP);
				}

				if (payload.containsKey("yes")) {
					showShopDialog();
				}
				break;

			case GameConstants.DialogId.INVITE_UPGRADE:
				/* Recommended upgrade */
				if (payload.containsKey("yes")) {
					showThisApp();
				}
				break;

			case GameConstants.DialogId.RATE_US:
				/* Request for a review */
				if (payload.getBoolean("dontAsk", false)) {
					futureTasks.suppressTask(TimedEvents.RATE_US);
				}

				if (payload.containsKey("yes")) {
					// The review task is suppressed only when the store link was actually opened.
					if (showThisApp()) {
						futureTasks.suppressTask(TimedEvents.RATE_US);

						if (GameConstants.USE_GAMECIRCLE) {
							gameCircle.updateAchievement("rate_us_completed", 100.0F);
						}

						/* Fire off analytics */
						Tracker mTracker = getTracker(ApplicationBase.TrackerName.APP_TRACKER);
						if (mTracker != null) {
							mTracker.send(new HitBuilders.EventBuilder().setCategory("App").setAction("Reviewing")
									.build());
						}
					}
				}
				break;

			case GameConstants.DialogId.SAMSUNG_IAP_ERROR:
				/* IAP error - open the store page given in the error payload */
				if (payload.containsKey("yes")) {
					// The error payload is used as the URI of the store page to open.
					Uri iapDeepLink = Uri.parse(IABService.getErrorPayload());
					Intent intent = new Intent();
					intent.setData(iapDeepLink);
					// NEW_TASK and INCLUDE_STOPPED_PACKAGES let the intent reach a store app that
					// is not running.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e(LOG_TAG, "Unable to locate Samsung App Store activity");
						MsgBox.showInfoMessage(this, R.string.no_samsung_store_error);
					}
				}
				break;

			case GameConstants.DialogId.SHOP:
				/* Shop */
				if (payload.containsKey("purchase")) {
					String uid = payload.getString("uid");
					if (uid != null) {
						requestPurchase(uid, "dialog");
					}
				}
				break;

			default:
				/* ERROR: Failed to find a request handler */
				break;
		}
	}

	@Override
	public void onDialogCancel(int requestCode) {}

	@Override
	public void onDialogError(int requestCode, Exception e) {}

	@Override
	public void onDialogDisplayed(int requestCode) {}

	/**
	 * Method to assess if there is a reason to disable a widget based on locale.
	 * 
	 * @param forLocale
	 *            localised instructions e.g. "US,GB"
	 * @return true if enabled.
	 */
	public boolean isActiveForLocale(String forLocale) {
		boolean isActive = true;

		// An empty instruction string enables the widget for every locale.
		if (!forLocale.isEmpty()) {
			String thisLocale = Locale.getDefault().getCountry();
			// Whitespace is removed before splitting, so "US, GB" and "US,GB" are read the same
			// way. An empty entry between two commas would make charAt(0) throw.
			String[] locales = forLocale.replaceAll("\\s", "").split(",");

			for (String locale : locales) {
				// An entry starting with '!' excludes a country, and any match disables the
				// widget. A plain entry is an allow list: a country is active only if it is named.
				// Exclusions and inclusions are checked in list order, and the first match
				// decides.
				if (locale.charAt(0) == '!') {
					if (locale.substring(1).equalsIgnoreCase(thisLocale)) {
						isActive = false;
						break;
					}
				} else {
					isActive = false;
					if (locale.equalsIgnoreCase(thisLocale)) {
						isActive = true;
						break;
					}
				}
			}
		}

		return isActive;
	}

	@Override
	public boolean onActionFutureEvent(FutureTasks.Task task) {
		boolean isHandled = false;

		switch (task.getId()) {
			case TimedEvents.IAB_ERROR_CHECK:
				// An error value of 0 means no error. In that case the task stays unhandled.
				if ((IABService != null) && (IABService.getError() != 0)) {
					if (IABService.isSamsungError()) {
						DialogFragment errorAlert = DlgAlert.newInstance(null, GameConstants.DialogId.SAMSUNG_IAP_ERROR, 1, 1, 0,
								R.string.dlg_samsung_iap_install, 0, R.string.install, R.string.cancel, 0, false);
						errorAlert.show(getSupportFragmentManager(), "dialog");
					} else {
						MsgBox.showInfoMessage(this, IABService.getErrorPayload());
					}
					isHandled = true;
				}
				break;

			case TimedEvents.WELCOME: {
				// The promotion is shown on the first run of a new version, or on later runs only
				// while ads are shown; otherwise the task is left unhandled.
				if (!firstRun && !showAds) {
					break;
				}

				String promoPage;
				if (firstRun) {
					promoPage = "full_promo_message.html";
				} else {
					/* Cycle through the promotion pages */
					String[] urls = getResources().getStringArray(R.array.promo_urls);
					// Starts at index 0 when nothing is stored (-1 + 1) and wraps with the modulo,
					// so the pages are shown in turn. For three urls the stored number goes 0, 1,
					// 2, 0 and so on.
					int urlNumber = (preferences.getInt("promoNumber", -1) + 1) % urls.length;
					preferences.edit().putInt("promoNumber", urlNumber).apply();
					promoPage = urls[urlNumber];
				}

				String url = "file:///android_asset/promo/" + promoPage;
				DialogFragment promoView = DlgWebView.newInstance(null, GameConstants.DialogId.WEB_VIEW, 1, 5, url);
				promoView.show(getSupportFragmentManager(), "dialog");
				isHandled = true;
				break;
			}

			case TimedEvents.INVITE_APP_UPGRADE:
				int latestVersion = (appCatalogue != null) ? appCatalogue.getAppVersionCode() : 0;

				// latestVersion falls back to 0 when there is no catalogue, so no upgrade is
				// offered.
				if (latestVersion > versionCode) {
					DialogFragment alert = DlgAlert.newInstance(null, GameConstants.DialogId.INVITE_UPGRADE, 1, 1, 0, R.string.dlg_upgrade_app, 0,
							R.string.upgrade, R.string.cancel, 0, false);
					alert.show(getSupportFragmentManager(), "dialog");
					isHandled = true;
				}
				break;

			case TimedEvents.INVITE_TO_SHOP:
				// Invites the user to the shop only when there is something to buy and billing is
				// enabled. When ads are off, the last argument is !showAds = true.
				if (appCatalogue.hasUidsToBuy(entitledPrefs) && (IABService != null) && IABService.isEnabled()) {
					DialogFragment shopAlert = DlgAlert.newInstance(null, GameConstants.DialogId.INVITE_TO_SHOP, 1, 1001, 0,
							R.string.dlg_invite_to_shop, 0, R.string.purchase, R.string.not_now, 0, !showAds);
					shopAlert.show(getSupportFragmentManager(), "dialog");
					isHandled = true;
				}
				break;

			case TimedEvents.RATE_US:
				// Only ask when there is a network connection
				if (NetUtils.isNetworkConnected(this)) {
					DialogFragment alert = DlgAlert.newInstance(null, GameConstants.DialogId.RATE_US, 1, 1, 0, R.string.dlg_rate_us, 0,
							R.string.rate_us, R.string.cancel, 0, true);
					alert.show(getSupportFragmentManager(), "dialog");
					isHandled = true;
				}
				break;

			case TimedEvents.XMAS_START:
				if (GameConstants.gameIdentity.isThemed()) {
					Calendar calendar = Calendar.getInstance();

					String themeName = getPrefString("game_theme", "");
					if ((Calendar.DECEMBER == calendar.get(Calendar.MONTH)) && !themeName.equals("XMAS")) {
						DialogFragment promoDialog = DlgPromo.newInstance(null, GameConstants.DialogId.XMAS_START, 1, 1009,
								R.string.theme_on_promo_dialog_title, R.string.theme_on_promo_header,
								R.string.theme_on_promo_body, 0, R.string.theme_accept, R.string.cancel, 0);
						promoDialog.show(getSupportFragmentManager(), "dialog");
					}
					// For themed games this counts as handled even when no dialog was shown.
					isHandled = true;
				}
				break;

			case TimedEvents.XMAS_END:
				if (GameConstants.gameIdentity.isThemed()) {
					Calendar calendar = Calendar.getInstance();

					String themeName = getPrefString("game_theme", "");
					if ((Calendar.DECEMBER != calendar.get(Calendar.MONTH)) && themeName.equals("XMAS")) {
						DialogFragment promoDialog = DlgPromo.newInstance(null, GameConstants.DialogId.XMAS_END, 1, 1009,
								R.string.theme_off_promo_dialog_title, R.string.theme_off_promo_header,
								R.string.theme_off_promo_body, 0, R.string.theme_deny, R.string.cancel, 0);
						promoDialog.show(getSupportFragmentManager(), "dialog");
					}
					isHandled = true;
				}
				break;
		}

		return isHandled;
	}

	/**
	 * Check the refresh timestamp of the catalogue. If it is older than the refresh period then force the loader to
	 * load new content; once the load is finished an audit is run.
	 * 
	 * Note that the loader is only kicked into action if it has already been started.
	 */
	private void refreshCatalogue() {
		if (isLoadFinished) {
			long now = System.currentTimeMillis();
			// The catalogue is reloaded only when more than four hours (14400000 ms) have passed
			// since the last refresh. Clearing the two flags lets the next onLoadFinished run a
			// new audit.
			if (now - AppCatalogue.getLastRefreshTimestamp() > CATALOGUE_REFRESH_PERIOD) {
				isLoadFinished = false;
				isAuditDone = false;

				final Loader<AppCatalogue> loader = getSupportLoaderManager().getLoader(LOADER_CONTENT_LOADER);
				// forceLoad is only requested on a loader that has already been started by
				// initLoader.
				if ((loader != null) && loader.isStarted()) {
					loader.forceLoad();
				}
			}
		}
	}

	@Override
	public Loader<AppCatalogue> onCreateLoader(int id, Bundle args) {
		return new ContentAsyncLoader(this);
	}

	@Override
	public void onLoadFinished(final Loader<AppCatalogue> loader, AppCatalogue data) {
		appCatalogue = data;
		// Recomputed in case a no_ads entitlement was stored while the catalogue was loading.
		showAds = (!GameConstants.FULL_GAME) && (!entitledPrefs.contains("no_ads"));

		ContentAsyncLoader actualLoader = ((ContentAsyncLoader) loader);
		// The loader can deliver its content in steps. Each further step is posted so that it runs
		// after this callback returns, and the load is marked finished only on the last step.
		if (actualLoader.hasMoreToDo()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					loader.forceLoad();
				}
			});
		} else {
			isLoadFinished = true;

			setComponentVisibility();

			runAudit();
		}
	}

	@Override
	public void onLoaderReset(Loader<AppCatalogue> loader) {}

	/**
	 * Listens to the connection state of the IAB service and to successful purchases.
	 */
	private class IABListener implements InAppBilling.IABConnectionListener {
		@Override
		public void onIABConnected() {
			IABConnected = true;
			runAudit();
		}

		@Override
		public void onIABDisconnected() {
			IABConnected = false;
		}

		@Override
		public void onIABConnectionFailure() {
			IABConnected = false;
		}

		@Override
		public void onIABPurchaseSuccessful(String sku, InAppBilling.Transaction transaction) {
			showAds = (!GameConstants.FULL_GAME) && (!entitledPrefs.contains("no_ads"));

			setComponentVisibility();

			/* Fire off analytics */
			Tracker mTracker = getTracker(ApplicationBase.TrackerName.APP_TRACKER);
			if (mTracker != null) {
				HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

				/* The purchase is reported as e-commerce data on a screen view */
				Product product = new Product();
				product.setId(sku).setName(sku).setBrand("Sample Studio").setCategory("N/A").setVariant("N/A")
						.setPrice(transaction.getRevenue()).setQuantity(1).setCouponCode(IABService.getCouponCode());

				/* Dimension 2 holds the price paid, dimension 3 the purchase reference */
				product.setCustomDimension(GameConstants.Analytics.DIMENSION_PRICE, transaction.getPrice());
				product.setCustomDimension(GameConstants.Analytics.DIMENSION_PURCHASE_REFERENCE, IABService.getPurchaseReference());

				builder.addProduct(product);

				ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);
				transaction.populateAnalyticsProductAction(productAction);

				builder.setProductAction(productAction);

				/* Set the currency code only when it is a three-letter code */
				if (transaction.getCurrencyCode().length() == 3) {
					mTracker.set("&cu", transaction.getCurrencyCode());
				}

				// Clear the screen name once the hit has been sent
				mTracker.setScreenName(getAnalyticsScreenName("Market"));
				mTracker.send(builder.build());
				mTracker.setScreenName(null);
			}
		}
	}

	private class FbListener implements FbEventListener {

		@Override
		public void onLoginSuccess(AccessToken loginResult) {

		}

		@Override
		public void onLoginFailed(Exception e) {

		}

		@Override
		public void onAccessTokenChanged(@Nullable AccessToken accessToken) {
			// Keeps the login button text in step with the login state whenever the token changes.
			fbLoginButton.setText((!ActivityOpeningMenu.this.fbIsLoggedIn()) ? R.string.facebook_login
					: R.string.facebook_logout);
		}

		@Override
		public void onProfileChanged(Profile currentProfile) {
			soubriquet = ActivityOpeningMenu.this.fbGetUserName();

			// The name is always stored, but the welcome is shown only while resumed;
			// onWindowFocusChanged covers the other cases.
			if (isResumed) {
				showWelcome(soubriquet);
			}
		}
	}
}
