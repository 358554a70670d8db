/*
 * Runs the main tile-matching game screen. It measures the play area, loads a tile set and a sized
 * board layout, and builds one view per tile cell. It deals tiles along a solution found by the
 * route planner, then turns taps into selections and matched moves. The nested GameFsm state
 * machine decides what taps, pauses and resumes mean in each phase and which controls are visible,
 * while one Handler carries delayed work such as staged initialisation, hints, idle pause, chase
 * undo and memory flashes. Game state lives in parallel 256-entry arrays and is saved as JSON to
 * per-type-and-mode preferences on pause and to the instance Bundle.
 */
package com.syvorio.mahjong;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.syvorio.gamefunctions.BoardLayout;
import com.syvorio.gamefunctions.RoutePlanner;
import com.syvorio.gamefunctions.TileSet;
import com.syvorio.mahjongcore.Entitlement;
import com.syvorio.mahjongcore.GameIdentity;
import com.syvorio.mahjongcore.MarketInterface;
import com.syvorio.mahjongcore.MsgBox;
import com.syvorio.menu.AbMenu;
import com.syvorio.menu.AbMenuItem;
import com.syvorio.transitions.AnimationControllerEveryWhere;
import com.syvorio.transitions.AnimationControllerNative;
import com.syvorio.utils.Cell3d;
import com.syvorio.utils.DeviceMetrics;
import com.syvorio.utils.FourSide;
import com.syvorio.utils.GraphicUtils;
import com.syvorio.utils.JSONPlus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Random;

import org.json.JSONException;

/**
 * Acts as the listener for its own buttons and tiles, the view factory for the layout-info
 * TextSwitcher, and the callback for its Handler, timer, timed tasks, dialogs and the GameCircle
 * client, so every game event ends up changing the fields of this one instance.
 */
@SuppressLint({"StringFormatMatches"})
public final class ActivityMahjong extends ActivityBase implements AmazonGamesCallback,
        DlgRoot.DialogFragmentListener, View.OnClickListener, ViewSwitcher.ViewFactory, Handler.Callback,
        FutureTasks.Callback, SimpleTimer.Callback {

    // Fallback gap between repeated interstitials, 5 × 60 × 1000 = 300000 ms, used when the market
    // feature cannot be parsed as a whole number of minutes.
    private static final int INTERSTITIAL_REPEAT_FREQUENCY = 5 * 60 * 1000;

    // Lower bound on the repeat gap: a configured value of 0 minutes gives 0 ms and is raised to
    // 60000 ms.
    private static final int INTERSTITIAL_MINIMUM_REPEAT_FREQUENCY = 60 * 1000;
    // Request code for the preferences screen; onActivityResult matches it to re-apply settings
    // once that screen closes.
    private static final int USER_PREFERENCES = 10001;
    // Fragment tag shared by showLegend, which adds the overlay, and hideLegend, which finds it
    // again to dismiss it.
    private static final String HELP_OVERLAY_DIALOG = "HelpOverlay";
    // 181000 ms (three minutes and one second) without a click before the IDLE_TIMER message
    // pauses the game.
    private static final long IDLE_TIMEOUT = 181000L;
    // Delay before KICK_START_GAME moves the game out of STARTING while the legend overlay is
    // showing; the short delay below is used otherwise and after a resume.
    private static final long KICK_START_LONG_DELAY = 10000L;
    private static final long KICK_START_SHORT_DELAY = 2000L;
    private final String LOG_TAG = "ActivityMahjong";
    // Tile backgrounds for the upright orientation: index 0 is the plain blank, index 1 the same
    // bitmap tinted with the tile set's alternative colour; boardTileSelector picks one per cell.
    private BitmapDrawable[] blankTileStandard = new BitmapDrawable[2];
    // Wall pieces indexed by a layout cell's flag minus one; buildScaledTileSet fills unused slots
    // with the first piece so any flag from 1 to 3 resolves.
    private final BitmapDrawable[] wallTileStandard = new BitmapDrawable[3];
    // Horizontally flipped counterparts of the blank tile pair, used while orientationFlipped is
    // set.
    private final BitmapDrawable[] blankTileFlipped = new BitmapDrawable[2];
    private BitmapDrawable[] wallTileFlipped = new BitmapDrawable[3];
    private BitmapDrawable blankTileStandardSelected;
    private BitmapDrawable blankTileFlippedSelected;
    // Set by layoutBoard to either the standard or the flipped drawables, so the drawing code
    // never checks the orientation itself.
    private BitmapDrawable[] blankTile;
    private BitmapDrawable blankTileSelected;
    private BitmapDrawable[] wallTile;
    // Tile values to deal, one per match; loadWorkingTileSet fills the first tileMatches entries
    // and buildNewBoard shuffles just those. FLOWER_FLAG and SEASON_FLAG entries stand for a whole
    // group of faces.
    private byte[] workingTileSet = new byte[128];
    private TileSet tileSet;
    private String defaultTileset;
    // Playable cells in the layout; ordinals 0 to totalTilesInLayout - 1 index boardViews and all
    // the board arrays.
    private int totalTilesInLayout;
    // Matches needed to clear the board, the tile total divided by tiles per match; for example
    // 144 tiles in pairs gives 72.
    private int tileMatches;
    // Matches still on the board; reaching 0 completes the game, and saveGameState stores nothing
    // at 0.
    private int tileMatchesRemaining;
    // Moves available now according to the route planner; shown in the status line and used to
    // enable the hint button.
    private int countOfRoutes;
    private Bitmap[] tileBitmaps;
    private boolean orientationFlipped = false;
    private boolean orientationInverted = false;
    private GameType gameType;
    private GameMode gameMode;

    private String[] backgroundImageNames = null;
    private String applicationTitle;

    // Moves made so far, oldest first, each packed one cell ordinal per byte with the
    // last-selected cell in the low byte; gameHistoryCount is the stack depth used by undo and
    // replay.
    private int[] gameHistory = new int[128];
    private int gameHistoryCount = 0;
    // One packed move per match from the route planner, in the same packing as gameHistory;
    // buildNewBoard deals along it and testRun plays it back.
    private int gameSolution[];

    // Tile value per cell ordinal; two cells match when these values are equal.
    private byte[] board = new byte[256];
    // Face bitmap index per cell; equal to the tile value except for flowers and seasons, where
    // each cell gets its own face while sharing one value.
    private byte[] boardResources = new byte[256];
    // Snapshots of board and boardResources as dealt, so a restart or test run returns to the
    // starting position without a new deal.
    private byte[] boardCopy = new byte[256];
    private byte[] boardResourcesCopy = new byte[256];
    // Colour set per cell, 0 or 1, used as the index into blankTile.
    private byte[] boardTileSelector = new byte[256];
    // Tile views by cell ordinal; every layoutBoard call rebuilds them, so references must not be
    // held across a relayout.
    private ImageButton[] boardViews = new ImageButton[256];
    // True while the tile at that ordinal is still on the board; drives visibility, clickability
    // and which tiles a shuffle collects.
    private boolean[] boardState = new boolean[256];
    // Non-playable wall pieces added by layoutBoard; drawTiles makes them visible again after
    // requestNewGame hides every child.
    private ArrayList<View> wallViews = new ArrayList<View>(64);
    // Free cells as last highlighted; highlightFreeCells XORs this with the new set so only cells
    // whose freedom changed are redrawn.
    private BitSet freeCells = new BitSet(256);

    // Alpha for playable tiles; the dimmed alpha below is used for the others in training and
    // memory modes.
    private int alphaHighlight = 255;
    private int alphaLowlight = 100;


    private BoardLayout boardLayout = null;

    // Current state; only UNINITIALISED is ever set by plain assignment, every other change goes
    // through GameFsm.changeState so the exit and enter hooks run.
    private GameFsm gameFsm = GameFsm.UNINITIALISED;
    // State read from saved JSON, applied once at the end of initialise; stays UNINITIALISED when
    // nothing was restored from the Bundle.
    private GameFsm restoredGameFsm = GameFsm.UNINITIALISED;


    // Pixel size of the game area measured in initialise, swapped if needed to match the fixed
    // orientation; 0 means not yet measured.
    private int boardWidth = 0;
    private int boardHeight = 0;
    // Space kept clear around the board: side padding, the status or ad band at the top, and the
    // game controls at the bottom.
    private int gameBoardLeftMargin = 0;
    private int gameBoardTopMargin = 0;
    private int gameBoardRightMargin = 0;
    private int gameBoardBottomMargin = 0;
    // Cell ordinals of the current selection, filled from index 0; only the first focusCellCount
    // entries are valid.
    private int[] focusCells = new int[3];
    private int focusCellCount = 0;
    // While true a late-loading interstitial is not shown; initialise sets it false only when no
    // interstitial was loaded at a normal start, and any dialog sets it back to true.
    private boolean interstitialShown = true;
    // Market policy: reload and show interstitials again at intervals rather than once per start.
    private boolean interstitialWillRepeat = false;
    private int interstitialRepeatFrequency = 0;
    // Wall-clock time of the last interstitial close, or of ad setup, measured against
    // interstitialRepeatFrequency.
    private long lastInterstitialCloseTime = 0;
    // False in the full build, on markets without ads, or once the no-ads entitlement is stored;
    // gates banners, interstitials and the top margin, and decides whether the layout-info line is
    // shown.
    private volatile boolean showAds = true;
    // Rank returned by addToHiScore after a win; 0 selects the top-score wording when sharing.
    private int hiScorePosition = 1;

    private DisplayMetrics displayMetrics = new DisplayMetrics();
    // Set to 1 in onCreate and to -1 when initialise finishes; initialise does nothing for any
    // other value, so its stage runs once per activity instance.
    private int initialiseStage = 0;

    // Countdown length for RACE mode in seconds, taken from the layout's slowest high score at
    // each new start or restart.
    private long raceTimeSeconds;

    // True when the screen is rebuilt from a saved Bundle; it suppresses the start interstitial
    // and the legend.
    private boolean isRestarting = false;
    // isResumed and isLayoutCompleted are the two readiness flags that startInitialisation checks
    // together with the UNINITIALISED state.
    private boolean isResumed = false;
    private boolean isLayoutCompleted = false;
    private boolean trainingModeOn = true;
    // Request from the launching Intent to show the board legend overlay; cleared as soon as the
    // overlay is shown.
    private boolean showLegend = false;
    private boolean isActionBarShowing = false;
    // Play time in milliseconds, captured whenever the clock stops; the clock restarts from this
    // value.
    private long elapsedMillis;

    // String resource to toast once when play begins; 0 means nothing pending.
    private int infoMessageResourceId = 0;
    private int textColour = Color.WHITE;

    // End-of-game sounds loaded last, so loadGameSounds reloads only when the layout or game type
    // changes them.
    private int lastWonSound = 0;
    private int lastLostSound = 0;
    private boolean trainingAchievementRecorded = false;

    private Handler handler;

    private FutureTasks futureTasks;

    // Packed move currently highlighted as a hint; 0 when no hint is showing.
    private int hintMove = 0;
    // Plain colour used when no background bitmap can be loaded, and as the backdrop of the shared
    // miniature in that case.
    private Drawable backgroundFailsafe = new ColorDrawable(0xFF2A5E0C);
    private GameCircle gameCircle = null;
    private boolean gameCircleSentInitialFeed = false;
    // Theme last applied by applyThemeSettings; it starts as a marker so the first call normally
    // applies the stored theme.
    private String setThemeName = "N/A";

    private AdManager adManager;
    private SharedPreferences gameStatePreferences;
    private SharedPreferences entitledPrefs;

    private AppCatalogue appCatalogue;

    private FrameLayout parentView;

    // Action Bar
    private ViewGroup actionBar;

    private TextView abSubTitle;
    private ViewGroup abTitleBlock;
    private LinearLayout abActionItems;
    private ScrollView abMenuScroller;
    private LinearLayout abMenuSpinner;
    private View abSpinnerCatchall;

    private float abSpinnerTextSize;
    private int abItemDrawablePadding;
    private int abItemLeftMargin;
    private int abItemMinHeight;

    // Screen Widgets
    private FrameLayout adViewHolder;
    private ViewGroup upperStatusLine;
    private ViewGroup gameControls;
    private ViewGroup lowerStatusLine;
    private TextView statusField;
    private TextView gameTimer;
    private SimpleTimer simpleTimer;
    private ImageButton pauseBtn;
    private ImageButton ffwdBtn;
    private ImageButton rewBtn;
    private ImageButton shuffleBtn;
    private ImageButton flipBtn;
    private ImageButton invertBtn;
    private ImageButton rotateBtn;
    private TextSwitcher layoutInfo;
    private ImageView gameBackground;
    private RoutePlanner routePlanner;
    private Resources resources;
    private String packageName;
    private boolean isNarrowScreen;
    private boolean isVeryNarrowScreen;
    private String pictureBackground;

    private InAppBilling iabService;
    private String boardUid;

    // Ids of the scheduled events handled in onActionFutureEvent.
    private static class TimedEvents {
        static final int INVITE_TO_SHOP = 1000;
        static final int START_INTERSTITIALS = 1002;
    }


    public ActivityMahjong() {
        super();
    }
    
    // Sets up everything that does not need view sizes: screen-width classes, sounds, widgets and
    // menu, ad and billing eligibility, game type and mode from preferences, and the saved-game
    // store. Building the board waits for initialise, which needs a laid-out game area and a
    // resumed activity.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mahjong);

        getWindow().setBackgroundDrawableResource(R.color.transparent);

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // A non-null Bundle means the system is recreating this screen, so state is restored below
        // instead of starting fresh.
        isRestarting = (savedInstanceState != null);

        // Widths are compared in dp: 1280 px at density 2.0 is 640 dp, which counts as narrow
        // (under 800) but not very narrow (under 600).
        isNarrowScreen = (displayMetrics.widthPixels / displayMetrics.density) < 800;
        isVeryNarrowScreen = (displayMetrics.widthPixels / displayMetrics.density) < 600;

        handler = new Handler(this);
        packageName = this.getPackageName();
        resources = getResources();

        entitledPrefs = getSharedPreferences("EntitlementPreferences", MODE_PRIVATE);

        SoundManager.Initialise(this);
        SoundManager.setSoundOn(preferences.getBoolean("sound_required", true));
        SoundManager.loadNewGameSound(this, R.raw.game_intro);

        appCatalogue = AppCatalogue.getInstance(this, true);

        loadWidgetReferences();
        loadActionBar();

        // Ads only in the free build, on a market that supports them, and while no "no_ads"
        // entitlement key is stored; the purchase callback repeats this same test.
        showAds = !GameConstants.FULL_GAME
                && GameConstants.fromMarket.isAdsSupported()
                && !entitledPrefs.contains("no_ads");

        if (GameConstants.USE_GAMECIRCLE) {
            gameCircle = GameCircle.getInstance(this, this);
        }

        applicationTitle = getString(R.string.app_title);
        defaultTileset = getString(R.string.default_tileset);
        loadBoardDefinitions();

        gameType = GameType.valueOf(
                getPrefString("game_type", "MAHJONG_GENIUS"));

        gameMode = GameMode.valueOf(
                getPrefString("game_mode", "STANDARD"));

        // The base board is enough to learn the uid that keys the saved game; the sized board is
        // built later in initialise once the area is measured.
        boardLayout = BoardLayout.getBaseBoard(gameType.getLastPlayed(this));
        boardUid = boardLayout.getUid();

        // Saved games live in one preferences file per game type and mode, keyed by board uid.
        gameStatePreferences = gameType.getStatePreferences(this, gameMode);

        if (isRestarting) {
            restoreState(savedInstanceState);
        }

        // The legend is only requested on a fresh start; after recreation showLegend stays false.
        if (!isRestarting) {
            Intent intent = getIntent();
            showLegend = intent.getBooleanExtra(packageName + ".showLegend", false);
        }

        // Registers the two timed events that onActionFutureEvent handles: allowing interstitials
        // and the shop invitation.
        futureTasks = new FutureTasks(this, this, false);
        futureTasks.addTask(TimedEvents.START_INTERSTITIALS, FutureTasks.TOMORROW, FutureTasks.ONE_TIME);
        futureTasks.addTask(TimedEvents.INVITE_TO_SHOP, FutureTasks.DAY, 6L * FutureTasks.HOUR);

        // The ad manager is created even with ads off, because the lifecycle methods call it
        // unconditionally.
        adManager = AdManagerFactory.newInstance(this, appCatalogue.getMarketFeatures(), new MyAdListener());
        if (showAds) {
            initialiseAds();
        }

        // Billing is created only outside the demo build and when something is left to buy;
        // iabService stays null otherwise and each use checks for that.
        if (!GameConstants.DEMO_GAME && appCatalogue.hasUidsToBuy(entitledPrefs)) {
            initialiseInAppBilling();
        }

        // Screen-view hit tagged with game type and layout; the screen name is cleared afterwards
        // so later hits from the same tracker do not carry it.
        Tracker tracker = getTracker(ApplicationBase.TrackerName.APP_TRACKER);
        if (tracker != null) {
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

            builder.setCustomDimension(GameConstants.Analytics.DIMENSION_GAME_MODE, gameType.name());
            builder.setCustomDimension(GameConstants.Analytics.DIMENSION_LAYOUT_NAME, boardLayout.getName());
            tracker.setScreenName(getAnalyticsScreenName("GameScreen"));
            tracker.send(builder.build());
            tracker.setScreenName(null);

            trackGamePlayEvent("Starting");
        }

        // The post runs after the first layout pass, when the game area normally has a size;
        // initialise still polls in case heights are zero.
        initialiseStage = 1;
        parentView.post(new Runnable() {
            public void run() {
                isLayoutCompleted = true;
                startInitialisation();
            }
        });

    }

    // Sends a GamePlay event with the given action, labelled with the layout name and tagged with
    // the game type and layout dimensions.
    private void trackGamePlayEvent(String action) {

        Tracker tracker = getTracker(ApplicationBase.TrackerName.APP_TRACKER);
        if (tracker != null) {

            tracker.setScreenName(getAnalyticsScreenName("GameScreen"));
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory("GamePlay")
                    .setAction(action)
                    .setLabel(boardLayout.getName())
                    .setCustomDimension(GameConstants.Analytics.DIMENSION_GAME_MODE, gameType.name())
                    .setCustomDimension(GameConstants.Analytics.DIMENSION_LAYOUT_NAME, boardLayout.getName());
            tracker.send(builder.build());
        }
    }

    // Reads the interstitial repeat policy and interval from market features, moves the upper
    // status line below a portrait banner on very narrow screens, and preloads an interstitial
    // when allowed.
    private void initialiseAds() {
        interstitialWillRepeat = appCatalogue
                .getMarketFeature("interstitialRepeatPolicy", "")
                .equalsIgnoreCase("repeat");
        try {
            String repeatFrequencyMinutes = appCatalogue
                    .getMarketFeature("interstitialRepeatFrequency", "");
            // Minutes to milliseconds: "3" gives 180000; an empty or non-numeric value throws and
            // falls back to the default.
            this.interstitialRepeatFrequency =
                    Integer.parseInt(repeatFrequencyMinutes) * 60 * 1000;
        } catch (NumberFormatException e) {
            interstitialRepeatFrequency = INTERSTITIAL_REPEAT_FREQUENCY;
        }
        if (interstitialRepeatFrequency < INTERSTITIAL_MINIMUM_REPEAT_FREQUENCY) {
            interstitialRepeatFrequency = INTERSTITIAL_MINIMUM_REPEAT_FREQUENCY;
        }
        lastInterstitialCloseTime = System.currentTimeMillis();

        // On very narrow portrait screens the banner would overlap the upper status line, so the
        // line is pushed down by the banner height.
        if (GameConstants.PORTRAIT && isVeryNarrowScreen) {
            int adsOffset = resources.getDimensionPixelOffset(R.dimen.adBannerHeight);
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) upperStatusLine.getLayoutParams();
            layoutParams.setMargins(0, adsOffset, 0, 0);
        }

        // allowInterstitial only becomes true when the START_INTERSTITIALS event fires; from then
        // on a repeating policy loads on every start, otherwise only on a fresh start without the
        // legend.
        if (preferences.getBoolean("allowInterstitial", false)
                && (interstitialWillRepeat || (!isRestarting && !showLegend))) {
            adManager.loadInterstitial();
        }
    }

    // Binds the custom action bar: home finishes the activity, the full-screen catch-all closes an
    // open dropdown, and createOptionsMenu fills the action items.
    private void loadActionBar() {
        actionBar = (ViewGroup) findViewById(R.id.ab);
        abTitleBlock = (ViewGroup) actionBar.findViewById(R.id.abTitleBlock);
        abSubTitle = (TextView) actionBar.findViewById(R.id.abSubTitle);
        abActionItems = (LinearLayout) actionBar.findViewById(R.id.abActionItems);

        actionBar.findViewById(R.id.abHome).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        abMenuScroller = (ScrollView) findViewById(R.id.abMenuScroller);
        abMenuSpinner = (LinearLayout) findViewById(R.id.abMenuSpinner);

        abSpinnerCatchall = findViewById(R.id.abSpinnerCatchall);
        abSpinnerCatchall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        setActionBarTitleVisibility();

        boolean isSmallScreen = DeviceMetrics.isSmallOrNormal(resources);

        createOptionsMenu(abMenuSpinner,
                isSmallScreen ? R.menu.narrow_screen_menu : R.menu.wide_screen_menu,
                actionBar, null);
    }

    // Hides the title block on narrow or portrait screens; on wider landscape screens keeps the
    // title but drops the subtitle once the game is full or anything has been bought.
    private void setActionBarTitleVisibility() {
        if (isNarrowScreen || GameConstants.PORTRAIT) {
            abTitleBlock.setVisibility(View.INVISIBLE);
        } else {
            if (GameConstants.FULL_GAME || appCatalogue.hasPurchasedItems(entitledPrefs)) {
                abSubTitle.setVisibility(View.GONE);
            }
        }
    }

    // Caches widget references and routes every game-control button to onClick, which goes through
    // the state machine. Both status lines start invisible until setGameComponentVisibility shows
    // them.
    private void loadWidgetReferences() {
        parentView = (FrameLayout) findViewById(R.id.gameArea);

        upperStatusLine = (ViewGroup) findViewById(R.id.upperStatusLine);
        upperStatusLine.setVisibility(View.INVISIBLE);

        lowerStatusLine = (ViewGroup) findViewById(R.id.lowerStatusLine);
        lowerStatusLine.setVisibility(View.INVISIBLE);
        statusField = (TextView) findViewById(R.id.statusDisplay);
        gameTimer = (TextView) findViewById(R.id.gameTimer);
        // The base is now, meaning zero elapsed; startClock and setClock move the base back to
        // represent saved time.
        simpleTimer = new SimpleTimer(this);
        simpleTimer.setBase(SystemClock.elapsedRealtime());

        layoutInfo = (TextSwitcher) findViewById(R.id.layoutInfo);

        gameControls = (ViewGroup) findViewById(R.id.gameControls);

        pauseBtn = (ImageButton) gameControls.findViewById(R.id.pause);
        pauseBtn.setOnClickListener(this);

        ffwdBtn = (ImageButton) gameControls.findViewById(R.id.ffwd);
        ffwdBtn.setOnClickListener(this);

        rewBtn = (ImageButton) gameControls.findViewById(R.id.rew);
        rewBtn.setOnClickListener(this);

        shuffleBtn = (ImageButton) gameControls.findViewById(R.id.shuffle);
        shuffleBtn.setOnClickListener(this);

        flipBtn = (ImageButton) gameControls.findViewById(R.id.flip);
        flipBtn.setOnClickListener(this);

        invertBtn = (ImageButton) gameControls.findViewById(R.id.invert);
        invertBtn.setOnClickListener(this);

        rotateBtn = (ImageButton) gameControls.findViewById(R.id.rotate);
        rotateBtn.setOnClickListener(this);

        gameBackground = (ImageView) findViewById(R.id.gameBackground);
        adViewHolder = (FrameLayout) findViewById(R.id.adViewHolder);
    }

    // Creates the billing service; only a successful purchase needs handling here, the connection
    // callbacks do nothing.
    private void initialiseInAppBilling() {

        iabService = InAppBillingFactory.newInstance(this, appCatalogue.getMarketFeatures(),
                new InAppBilling.IABConnectionListener() {
                    @Override
                    public void onIABConnected() {
                    }

                    @Override
                    public void onIABDisconnected() {
                    }

                    @Override
                    public void onIABConnectionFailure() {
                    }

                    @Override
                    public void onIABPurchaseSuccessful(String uid,
                                                        InAppBilling.Transaction transaction) {
                        // A purchase can change both the subtitle and ad eligibility, so both are
                        // recomputed from the entitlement preferences.
                        setActionBarTitleVisibility();

                        boolean newShowAds = !GameConstants.FULL_GAME
                                && GameConstants.fromMarket.isAdsSupported()
                                && !entitledPrefs.contains("no_ads");
                        // The XOR is true only when the value changes; ads are stopped only on a
                        // change from on to off.
                        if (showAds ^ newShowAds) {
                            showAds = newShowAds;
                            if (!showAds) {
                                adManager.stopBannerAd();
                                adManager.stopInterstitial();
                            }
                        }

                        Tracker tracker = getTracker(ApplicationBase.TrackerName.APP_TRACKER);
                        if (tracker != null) {
                            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

                            // Product and purchase action for an e-commerce hit; the revenue sets
                            // the price and the quantity is one.
                            Product product = new Product();
                            product.setId(uid)
                                    .setName(uid)
                                    .setBrand("Sample Studio")
                                    .setCategory("N/A")
                                    .setPrice(transaction.getRevenue())
                                    .setQuantity(1);
                            product.setCustomDimension(GameConstants.Analytics.DIMENSION_PRICE, transaction.getPrice());
                            product.setCustomDimension(GameConstants.Analytics.DIMENSION_PURCHASE_REFERENCE, iabService.getPurchaseReference());

                            builder.addProduct(product);
                            ProductAction productAction = new ProductAction("purchase");
                            transaction.populateAnalyticsProductAction(productAction);

                            builder.setProductAction(productAction);
                            builder.setCustomDimension(GameConstants.Analytics.DIMENSION_PLAYER_TYPE, (showAds ? "Has Ads" : "No Ads"));
                            // The currency is set only when the code has three letters, the length
                            // of an ISO 4217 code.
                            if (transaction.getCurrencyCode().length() == 3) {
                                tracker.set("&cu", transaction.getCurrencyCode());
                            }

                            tracker.setScreenName(getAnalyticsScreenName("Market"));
                            tracker.send(builder.build());
                            tracker.setScreenName(null);
                        }
                    }
                });
    }

    // Requests a 32-bit RGBA format for the window once it is attached.
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Resumes the services, applies any theme change to the tile-set preference before the board
    // is built, tells the current state it has resumed, and starts initialisation if the layout
    // pass has already completed.
    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;

        if (iabService != null) {
            iabService.onResume();
        }
        adManager.onResume();
        futureTasks.resume();

        applyThemeSettings();

        if (GameConstants.USE_GAMECIRCLE) {
            gameCircle.initialise(this);
        }

        // For example a game parked in RUNNING_CLOCK_STOPPED returns to RUNNING here and its clock
        // restarts.
        gameFsm.onResume(this);
        startInitialisation();
    }

    // Pending handler messages are dropped before the state hook runs; the hook then stops the
    // clock, and only after that is the game saved, so the stored elapsed time is current.
    @Override
    public void onPause() {
        isResumed = false;

        if (iabService != null) {
            iabService.onPause();
        }
        adManager.onPause();
        futureTasks.pause();

        closeMenu();

        flushMessageQueue();

        if (GameConstants.USE_GAMECIRCLE) {
            gameCircle.release();
        }

        // RUNNING and RUNNING_MEMORY_HINT move to RUNNING_CLOCK_STOPPED, which records
        // elapsedMillis; nothing is saved if initialisation never completed.
        gameFsm.onPause(this);
        if (gameFsm != GameFsm.UNINITIALISED) {
            saveGameState();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Releases services and empties the handler queue before freeing views and tile bitmaps, so no
    // delayed message runs against released views.
    @Override
    public void onDestroy() {

        if (iabService != null) {
            iabService.onDestroy();
        }

        adManager.onDestroy();
        futureTasks.destroy();

        if (GameConstants.USE_GAMECIRCLE) {
            gameCircle.removeCallback(this);
        }

        flushMessageQueue();

        releaseLayoutResources();
        releaseTileSetResources();

        if (tileSet != null) {
            tileSet.recycle();
        }
        tileSet = null;

        if (gameBackground != null) {
            gameBackground.setImageBitmap(null);
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // Billing gets the first chance to consume a result. Returning from preferences re-reads every
    // setting through invalidate, posted to the game area's queue rather than run inside this
    // callback.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (iabService != null) {
            if (iabService.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }

        switch (requestCode) {
            case USER_PREFERENCES:
                parentView.post(new Runnable() {
                    public void run() {
                        invalidate(false);
                    }
                });
                break;
        }
    }

    /**
     * Shows the board legend overlay once, if it was requested.
     *
     * @return <code>true</code> if the legend was shown.
     */
    private boolean showLegend() {
        // Called from STARTING.onEnter, whose kick-start delay depends on the result; the flag is
        // cleared first so the overlay appears at most once per request, positioned below the
        // upper status line.
        boolean haveShown = showLegend;
        if (haveShown) {
            showLegend = false;
            int bottomOfUpperStatus = upperStatusLine.getBottom();

            DialogFragment dialog = DlgHelpOverlay
                    .newInstance(null,
                            GameConstants.DialogId.HELP_OVERLAY, 2, 2, bottomOfUpperStatus);
            dialog.show(getSupportFragmentManager(), HELP_OVERLAY_DIALOG);
        }
        return haveShown;
    }

    // Dismisses the overlay if it is still showing; called whenever the game leaves STARTING.
    private void hideLegend() {
        DialogFragment legendFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(HELP_OVERLAY_DIALOG);
        if (legendFragment != null) {
            legendFragment.dismiss();
        }
    }

    // Asks the platform to rebuild the options menu, only on Honeycomb or later where that call
    // exists.
    private void resetMenu() {
        if (GameConstants.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
            VersionHelper.refreshActionBarMenu(this);
        }
    }
    
    /* **********************************************************************************************
     * Menu Support
     * ********************************************************************************************* */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // The menu key during an automatic test run stops it by completing the game; AUTO_PLAY's
        // exit hook then shows the new-or-restart dialog.
        boolean canHandle = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (gameFsm == GameFsm.AUTO_PLAY) {
                    GameFsm.changeState(this, gameFsm, GameFsm.COMPLETED);
                } else {
                    canHandle = super.onKeyUp(keyCode, event);
                }
                break;
            default:
                canHandle = super.onKeyUp(keyCode, event);
                break;
        }

        return canHandle;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // Handles items from the custom action bar and its dropdown. Items that open dialogs, the
    // shop, the store page or the preferences screen pause first, so the board is hidden and the
    // clock stopped behind them.
    public boolean onMenuItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuSelectBoard:
                pauseGame();
                selectBoard(getGameType());
                break;
            case R.id.menuSelectGenius:
                pauseGame();
                selectBoard(GameType.MAHJONG_GENIUS);
                break;
            case R.id.menuTutorial:
                pauseGame();
                DialogFragment tutorialFragment = DlgTutorial.newInstance(null, GameConstants.DialogId.TUTORIAL, 1, 15);
                tutorialFragment.show(getSupportFragmentManager(), "dialog");
                break;
            case R.id.menuNewGame:
                requestNewGame();
                break;
            case R.id.menuRestartGame:
                restartGame();
                break;
            case R.id.menuSelectSports:
                pauseGame();
                selectBoard(GameType.MAHJONG_OLYMPICS);
                break;
            case R.id.menuSelectShisen:
                pauseGame();
                selectBoard(GameType.SHISEN_SHO);
                break;

            case R.id.menuHiScore:
                pauseGame();
                DialogFragment hiScoreFragment = DlgHighScores.newInstance(null, GameConstants.DialogId.HI_SCORE_GAME, 1, 5);
                hiScoreFragment.show(getSupportFragmentManager(), "dialog");
                break;
            case R.id.menuGameOptions:
                pauseGame();

                Intent preferenceActivity = new Intent(this, Preferences.class);
                // Tells the preferences screen to offer the training option in every mode except
                // memory.
                preferenceActivity.putExtra(packageName + ".enableTrainingMode", getGameMode() != GameMode.MEMORY);

                startActivityForResult(preferenceActivity, USER_PREFERENCES);
                break;
            case R.id.menuAddFeatures:
                pauseGame();
                showShopDialog();
                break;
            case R.id.menuSetDefaults:
                // Removes the listed preferences, re-reads the XML defaults with readAgain set so
                // the removed keys get their defaults back, then applies the result through
                // invalidate.
                SharedPreferences.Editor editor = preferences.edit();
                for (String prefName : GameConstants.GamePrefs.DEFAULT_SET) {
                    editor.remove(prefName);
                }
                editor.apply();

                PreferenceManager.setDefaultValues(this,
                        R.xml.preference, true);
                invalidate(false);
                MsgBox.showInfoMessage(this, R.string.set_default_popup);
                break;

            case R.id.menuReviewApp:
                if (GameConstants.USE_GAMECIRCLE) {
                    gameCircle.updateAchievement("rate_us_completed", 100.0f);
                }
                pauseGame();
                MarketInterface.showThisApp(this, GameConstants.fromMarket);
                break;

            case R.id.menuHelp:
                pauseGame();
                DialogFragment dialog = DlgHelpAbout.newInstance(null, GameConstants.DialogId.HELP_ABOUT, 1, 1008);
                dialog.show(getSupportFragmentManager(), "dialog");
                break;
            default:
                handled = false;
                break;
        }

        return handled;

    }
    
    /* **********************************************************************************************
     * Action Bar
     * ********************************************************************************************* */

    void showActionBar() {
        // The flag mirrors the bar's visibility so setGameComponentVisibility can compare states
        // without asking the view.
        if (!isActionBarShowing) {
            actionBar.setVisibility(View.VISIBLE);
            isActionBarShowing = true;
        }
    }

    void hideActionBar() {
        if (isActionBarShowing) {
            actionBar.setVisibility(View.INVISIBLE);
            isActionBarShowing = false;
        }
    }

    // Used as the board's top margin in landscape when no banner is shown; only meaningful after
    // layout.
    private int getActionBarHeight() {
        return actionBar.getHeight();
    }

    // Back first closes an open dropdown; otherwise the state may consume it, and since no GameFsm
    // constant overrides onBackPressed, the game then pauses and an exit confirmation is shown.
    @Override
    public void onBackPressed() {

        if (!closeMenu()) {
            if (!gameFsm.onBackPressed(this)) {
                pauseGame();

                DialogFragment dialog = DlgPopup.newInstance(null, GameConstants.DialogId.CONFIRM_EXIT,
                        1, 1006, R.string.dlg_title_confirm_exit, 0,
                        R.string.confirm_exit, R.string.exit, R.string.cancel, 0);
                dialog.show(getSupportFragmentManager(), "dialog");
            }
        }
    }

    // Applies the game_theme preference only when it differs from the last applied theme: "XMAS"
    // rewrites the tile-set preference to the seasonal set, anything else restores the player's
    // own choice. The tile set itself is loaded later from that preference.
    private void applyThemeSettings() {
        String themeName = getPrefString("game_theme", "");

        if (!themeName.equals(setThemeName)) {
            setThemeName = themeName;
            if (themeName.equals("XMAS")) {
                changeTileSet("christmas");
            } else {
                resetTileSet();
            }
        }
    }

    // Restores tile_set from the remembered preferred_tile_set, or from the default tile set if
    // none was remembered.
    private void resetTileSet() {
        String preferredTileSet = getPrefString("preferred_tile_set",
                getString(R.string.default_tileset));
        preferences.edit()
                .putString("tile_set", preferredTileSet)
                .apply();
    }

    // Remembers the player's tile set once under preferred_tile_set, then swaps the first
    // "oriental" or "olympics" in its name for the theme name; "oriental_large" with "christmas"
    // becomes "christmas_large". A name containing neither is stored unchanged.
    private void changeTileSet(String themeSet) {
        String tileSet = getPrefString("tile_set",
                getString(R.string.default_tileset));
        SharedPreferences.Editor edit = preferences.edit();
        if (!preferences.contains("preferred_tile_set")) {
            edit.putString("preferred_tile_set", tileSet);
        }

        String newTileSet = tileSet.replaceFirst("oriental|olympics", themeSet);
        edit.putString("tile_set", newTileSet);
        edit.apply();
    }

    /* **********************************************************************************************
     * Initialisation
     * ********************************************************************************************* */

    private void startInitialisation(){
        // Both the post-layout runnable from onCreate and onResume call this; initialise runs only
        // after both have happened and while the state machine is still UNINITIALISED.
        if( (gameFsm == GameFsm.UNINITIALISED) && isResumed && isLayoutCompleted) {
            initialise();
        }
    }

    // Builds the playable board once the game area has a size: margins, tile set, sized layout,
    // background, views and tile values, then restores or deals a game and enters the matching
    // state, and finally starts ads and timed events. Re-entered through the INITIALISE message
    // while waiting for layout.
    public void initialise() {

        // A pending retry is dropped so a direct call and a queued retry cannot both run the
        // stage.
        handler.removeMessages(Tasks.INITIALISE);

        switch (initialiseStage) {
            case 1:
                /* ***************************************************************
                 * Stage 1 : Calculate dimensions of the display area,
                 * load from preferences saved game type and board layout, initialise tiles and
                 * background.
                 * ***************************************************************  */

                // Wait until the parent view and the game controls have been laid out
                if ((boardHeight == 0) &&
                        ((parentView.getHeight() == 0) || (gameControls.getHeight() == 0))) {
                    // Retries every 10 ms until both the game area and the controls report a
                    // height, unless a size was already measured.
                    handler.sendEmptyMessageDelayed(Tasks.INITIALISE, 10);
                    break;
                }

                // 8 dp side margins, for example 16 px at density 2.0.
                gameBoardLeftMargin = gameBoardRightMargin = (int) (8 * displayMetrics.density);
                if (boardHeight == 0) {
                    boardWidth = parentView.getWidth();
                    boardHeight = parentView.getHeight();

                    // XOR swap of width and height when the measured view does not match the fixed
                    // orientation: a landscape game measured as 720 × 1280 becomes 1280 × 720.
                    if ((GameConstants.LANDSCAPE && (boardWidth < boardHeight)) ||
                            (GameConstants.PORTRAIT && (boardWidth > boardHeight))) {
                        boardHeight ^= boardWidth;
                        boardWidth ^= boardHeight;
                        boardHeight ^= boardWidth;
                    }

                    final int adBannerHeight = resources.getDimensionPixelSize(R.dimen.adBannerHeight);
                    final int topMarginAdjustment = (int) (8 * displayMetrics.density);

                    if (GameConstants.PORTRAIT) {
                        // Portrait: the board starts 8 dp below whichever ends lower, the banner
                        // or the upper status line; without ads, 8 dp below the status line.
                        gameBoardTopMargin = (showAds ? Math.max(adBannerHeight, upperStatusLine.getBottom()) : upperStatusLine.getBottom()) + topMarginAdjustment;
                    } else {
                        // Landscape: 8 dp below the banner when ads show, otherwise directly below
                        // the action bar.
                        gameBoardTopMargin = showAds ? adBannerHeight + topMarginAdjustment : getActionBarHeight();
                    }

                    gameBoardBottomMargin = gameControls.getHeight();
                }

                tileSet = TileSet.load(this,
                        getPrefString("tile_set", defaultTileset));

                // Tile geometry is fitted to the area left after the margins; getBoard then sizes
                // the layout within it.
                BoardLayout.initialise((boardWidth - (gameBoardLeftMargin + gameBoardRightMargin)),
                        (boardHeight - (gameBoardTopMargin + gameBoardBottomMargin)));

                boardLayout = BoardLayout.getBoard(this, tileSet,
                        gameType.getLastPlayed(this), false);

                pictureBackground = getPrefString("background", "RANDOM");
                trainingModeOn = preferences.getBoolean("training_mode", true);

                SoundManager.loadSoundEffects(this, boardLayout.getSoundResources());

                routePlanner = boardLayout.getRoutePlanner();
                setLayoutBackdrop();
                layoutBoard();
                loadWorkingTileSet(tileMatches);

                parentView.setVisibility(View.VISIBLE);
                gameBackground.setVisibility(View.VISIBLE);

                // Captured before showLegend() consumes the flag, so a legend start also skips the
                // start interstitial.
                boolean isNormalStart = !isRestarting && !showLegend;

                // States that depend on a running clock or a pending hint sequence are resumed as
                // plain RUNNING.
                if (restoredGameFsm == GameFsm.RUNNING_MEMORY_HINT || restoredGameFsm == GameFsm.RUNNING_CLOCK_STOPPED) {
                    restoredGameFsm = GameFsm.RUNNING;
                }
                // UNINITIALISED means nothing came from the Bundle: resume the game stored for
                // this board if there is one, else deal a new one. Any restored state replays the
                // history into the layout, redraws, sets the clock without starting it, and enters
                // that state.
                switch (restoredGameFsm) {
                    case UNINITIALISED:
                        infoMessageResourceId = boardLayout.getInfoMessage();
                        if (restoreSavedState()) {
                            resumeSavedGame();
                        } else {
                            newGame();
                        }
                        break;
                    case STARTING:
                        // STARTING falls through to the default branch after queuing the layout's
                        // info message.
                        infoMessageResourceId = boardLayout.getInfoMessage();
                    default:
                        replayGameHistory();
                        draw();
                        setClock(elapsedMillis);
                        GameFsm.changeState(this, gameFsm, restoredGameFsm);
                        break;
                }

                // Sound loading is posted so it runs after initialise has returned and the board
                // is drawn.
                handler.post(new Runnable() {
                    public void run() {
                        SoundManager.releaseIntroSound();
                        loadGameSounds();
                    }
                });

                if (showAds) {
                    adManager.loadAdView();
                    adManager.startAdView();
                }

                futureTasks.start();

                // The start interstitial is shown only on a fresh, non-legend start, and not when
                // a waiting timed task is actioned at this point.
                if (isNormalStart &&
                        (!futureTasks.hasTaskWaiting() || !futureTasks.actionWaitingTask())) {
                    // If the ad has not loaded yet, interstitialShown stays false and MyAdListener
                    // shows it once it arrives.
                    interstitialShown = adManager.isInterstitialLoaded();
                    if (interstitialShown) {
                        adManager.showInterstitial();
                    }
                }

                // -1 marks initialisation as done; any later INITIALISE message finds no matching
                // stage.
                initialiseStage = -1;
                break;
        }
    }

    // Shows another interstitial after a new game or restart when repeats are on and the interval
    // has passed; with a 300000 ms interval and the last close 400000 ms ago, a loaded ad is
    // shown.
    private void showInterstitialRepeatIfDue() {
        if (showAds && interstitialWillRepeat) {
            long delta = System.currentTimeMillis() - lastInterstitialCloseTime;
            if (delta > interstitialRepeatFrequency && adManager.isInterstitialLoaded()) {
                handler.post(new Runnable() {
                    public void run() {
                        adManager.showInterstitial();
                    }
                });
            }
        }
    }

    // Takes the won and lost sounds from the layout, falling back to the game type's defaults, and
    // reloads them only when either differs from the last load.
    private void loadGameSounds() {
        int wonSound = boardLayout.getGameWonSound(gameType.getGameWonResId());
        int lostSound = boardLayout.getGameLostSound(gameType.getGameLostResId());

        if ((wonSound != lastWonSound) || (lostSound != lastLostSound)) {
            SoundManager.releaseEndOfGameSounds();
            SoundManager.loadEndOfGameSounds(this, wonSound, lostSound, gameType.getTimerResId());

            lastWonSound = wonSound;
            lastLostSound = lostSound;
        }
    }

    // Rebuilds the layout's occupancy from gameHistory by marking every recorded cell empty; board
    // and boardState come from the saved arrays. With two tiles per match, move 0x050A clears cell
    // 10 and then cell 5.
    private void replayGameHistory() {
        boardLayout.reset();
        int tilesPerMatch = boardLayout.getTilesPerMatch();
        for (int i = 0; i < gameHistoryCount; i++) {
            int move = gameHistory[i];
            for (int j = 0; j < tilesPerMatch; j++) {
                int cell = move & 0xFF;
                boardLayout.setCellOccupiedState(cell, false);
                move >>= 8;
            }
        }
    }

    public void playSoundEffect(SoundManager.Effect sound) {
        SoundManager.PlaySound(sound);
    }

    // A non-zero delay goes through a PLAY_SOUND message, so flushMessageQueue also cancels the
    // sound.
    public void playSoundEffect(SoundManager.Effect sound, long delayMillis) {

        if (0 == delayMillis) {
            playSoundEffect(sound);
        } else {
            Message msg = handler.obtainMessage(Tasks.PLAY_SOUND, sound);
            handler.sendMessageDelayed(msg, delayMillis);
        }
    }

    public void showAutoSolveDialog() {
        DialogFragment dialog = DlgPopup.newInstance(null, GameConstants.DialogId.TEST_RUN_ABORTED, 1,
                1006, R.string.dlg_title_test_aborted, 0,
                R.string.new_or_restart, R.string.new_game, R.string.restart, 0);
        dialog.show(getSupportFragmentManager(), "dialog");
    }


    // Training highlights apply only when enabled and never on Shisen-Sho layouts.
    private boolean inTrainingMode() {
        return (trainingModeOn && !boardLayout.isAShisenShoLayout());
    }

    // Preloads the layouts named in the board_layouts array; it runs before any board is looked up
    // in onCreate.
    private void loadBoardDefinitions() {
        BoardLayout.preLoad(this, GameConstants.gameIdentity, resources.getStringArray(R.array.board_layouts));
    }

    // Shows the pending info toast once and clears it, so later kick starts show nothing.
    private void displayInfoMessage() {
        if (infoMessageResourceId != 0) {
            MsgBox.showInfoMessage(this, infoMessageResourceId,
                    Gravity.CENTER, Toast.LENGTH_LONG);
            infoMessageResourceId = 0;
        }
    }

    /* **********************************************************************************************
     * Clock and Tickers (Chaser, Timers, etc)
     * ********************************************************************************************* */

    private void stopClock(boolean reset) {
        // The timer measures from its base; stopping either captures the elapsed time into
        // elapsedMillis or resets both to zero.
        simpleTimer.stop();
        if (reset) {
            elapsedMillis = 0L;
            simpleTimer.setBase(SystemClock.elapsedRealtime());
        } else {
            elapsedMillis = simpleTimer.getElapsed();
        }
    }

    // Adds a time penalty by stopping, adding and restarting from the new total: 45000 ms plus 10
    // s restarts at 55000 ms.
    private void adjustClock(long penaltySeconds) {
        stopClock(false);
        elapsedMillis += (1000L * penaltySeconds);
        startClock(elapsedMillis);
    }

    // Putting the base elapsedMillis in the past makes the timer continue from that amount.
    private void startClock(long elapsedMillis) {
        simpleTimer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);
        simpleTimer.start();
    }

    // Positions the timer at a given elapsed time but leaves it stopped; STARTING uses this so the
    // display shows the saved time until play begins.
    private void setClock(long elapsedMillis) {
        this.elapsedMillis = elapsedMillis;

        // Set the timer to their current values.
        simpleTimer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);
        simpleTimer.stop();
    }

    private void pauseClock() {
        stopClock(false);
    }

    private void resumeClock() {
        startClock(this.elapsedMillis);
    }

    // In RACE mode counts down from raceTimeSeconds and loses the game at zero; other modes show
    // elapsed time. With raceTimeSeconds 300 and 295400 ms elapsed, 295 whole seconds have passed
    // and 5 remain.
    public void onTimerUpdate(long elapsed) {

        if (gameMode == GameMode.RACE) {

            final long seconds = elapsed / 1000;
            if (seconds >= raceTimeSeconds) {
                // The lost state stops the clock and removes the saved game before the timeout
                // dialog appears.
                GameFsm.changeState(this, gameFsm, GameFsm.COMPLETED_GAME_LOST);

                // Update clock
                updateRaceTimer(0);

                DialogFragment dialog = DlgPopup.newInstance(null, GameConstants.DialogId.GAME_TIMEOUT,
                        1, 1006, R.string.dlg_title_game_lost, 0,
                        R.string.new_or_restart, R.string.new_game, R.string.restart, 0);
                dialog.show(getSupportFragmentManager(), "dialog");

                // The lost sound plays 200 ms later through a PLAY_SOUND message.
                playSoundEffect(SoundManager.Effect.GAME_LOST, 200);
            } else {
                updateRaceTimer(raceTimeSeconds - seconds);
            }
        } else {
            gameTimer.setText(SimpleTimer.getAsText(elapsed));
        }
    }

    /**
     * Update the timer for RACE mode games.
     *
     * @param time - Remaining time to race
     */
    private void updateRaceTimer(long time) {
        // In the last ten seconds a tick plays on each update and the time alternates orange on
        // even seconds and the normal colour on odd ones, both italic; at zero the tick still
        // plays but the style returns to normal.
        if (time <= 10) {
            SoundManager.PlaySound(SoundManager.Effect.TICK_TOCK);
        }
        if ((time <= 10) && (time != 0)) {
            if ((1 & time) == 0) {
                gameTimer.setTextColor(resources.getColor(R.color.orange));
                gameTimer.setTypeface(null, Typeface.ITALIC);
            } else {
                gameTimer.setTextColor(textColour);
                gameTimer.setTypeface(null, Typeface.ITALIC);
            }
        } else {
            gameTimer.setTextColor(textColour);
            gameTimer.setTypeface(null, Typeface.NORMAL);
        }

        gameTimer.setText(SimpleTimer.getAsText(time * 1000));
    }

    // Schedules the next automatic undo in CHASE mode; the delay shrinks as fewer matches remain.
    // With 72 remaining, 72 × 100 / 130 = 55, slot 5, so 9000 ms. Nothing is scheduled before the
    // first move.
    private void sendChaserMessage() {
        final int[] waitTime = {
                6000, 7000, 8000, 8500, 8750, 9000, 9250, 9500, 10000, 11000, 12000
        };
        handler.removeMessages(Tasks.CHASER);
        if (gameHistoryCount != 0) {
            int percentageLeft = (tileMatchesRemaining * 100) / 130;
            handler.sendEmptyMessageDelayed(Tasks.CHASER, waitTime[percentageLeft / 10]);
        }
    }

    // Re-arms the chaser before undoing; reverseMove removes it again once the history is empty.
    private void actionChaserMessage() {
        if (gameHistoryCount != 0) {
            sendChaserMessage();
            reverseMove(true);
        }
    }

    // Runs when play begins from STARTING: cancels a pending kick start, refreshes the controls
    // and shows the layout's info message.
    private void kickStart() {
        handler.removeMessages(Tasks.KICK_START_GAME);
        displayStatusLine();
        displayInfoMessage();
    }

    /* **********************************************************************************************
     * Game Functions
     * ********************************************************************************************* */

    /**
     * Reset the board to the default start positions.
     * Restores all tiles to their original positions and resources.
     */
    private void resetCurrentGame() {
        // Used by the automatic test run: restores the dealt board and redraws at once, without
        // touching the clock, the saved game or the state machine.
        Arrays.fill(boardState, true);
        System.arraycopy(boardCopy, 0, board, 0, 256);
        System.arraycopy(boardResourcesCopy, 0, boardResources, 0, 256);

        boardLayout.reset();
        tileMatchesRemaining = tileMatches;
        gameHistoryCount = 0;

        // The route planner is primed with the restored tile values before any route is counted or
        // played.
        routePlanner.prime(boardLayout, board);

        if (orientationFlipped || orientationInverted) {
            orientationInverted = orientationFlipped = false;
            layoutBoard();
        }

        if (gameMode == GameMode.RACE) {
            raceTimeSeconds = boardLayout.getSlowestHighScore();
        }
        draw();
    }


    // Common tail of new, restarted and resumed games: resets orientation, draws, primes the
    // planner, counts moves and enters STARTING. The stored game is removed here and saved again
    // on pause once a move has been made.
    private void setGameToStart() {
        if (orientationFlipped || orientationInverted) {
            orientationInverted = orientationFlipped = false;
            layoutBoard();
        }

        drawTiles();

        routePlanner.reset();
        SoundManager.reset();
        routePlanner.prime(boardLayout, board);
        focusCellCount = 0;
        countOfRoutes = routePlanner.countAvailableRoutes(boardLayout, board);

        gameTimer.setTextColor(textColour);
        gameTimer.setTypeface(null, Typeface.NORMAL);

        removeSavedGameState();

        // STARTING's entry sets the clock from elapsedMillis, lights free tiles and queues the
        // kick start.
        GameFsm.changeState(this, gameFsm, GameFsm.STARTING);
    }

    /**
     * Takes a random new board layout (using the prepared solution algorithm) and
     * sets all the tiles into their default positions and colour sets for the
     * current layout.
     */
    private void newGame() {

        // Deals a board along a fresh route-planner solution and starts it from zero time.
        buildNewBoard();

        if (gameMode == GameMode.RACE) {
            raceTimeSeconds = boardLayout.getSlowestHighScore();
        }

        tileMatchesRemaining = tileMatches;
        gameHistoryCount = 0;
        elapsedMillis = 0L;

        setGameToStart();
        showInterstitialRepeatIfDue();
    }


    /**
     * Hides the current tiles and starts a new game.
     */
    private void requestNewGame() {
        // Every child of the game area is hidden so the layout animation reveals the new deal as
        // drawTiles makes views visible.
        for (int i = 0; i < parentView.getChildCount(); i++) {
            parentView.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        startLayoutAnimation();

        newGame();

        trackGamePlayEvent("Starting");
    }

    /**
     * Resets the board to the starting point of the current game.
     */
    private void restartGame() {
        // Same reset as resetCurrentGame, but the clock goes to zero and the game re-enters
        // STARTING through setGameToStart.
        Arrays.fill(boardState, true);
        System.arraycopy(boardCopy, 0, board, 0, 256);
        System.arraycopy(boardResourcesCopy, 0, boardResources, 0, 256);

        boardLayout.reset();
        if (gameMode == GameMode.RACE) {
            raceTimeSeconds = boardLayout.getSlowestHighScore();
        }

        tileMatchesRemaining = tileMatches;
        gameHistoryCount = 0;
        elapsedMillis = 0;

        startLayoutAnimation();

        setGameToStart();
        showInterstitialRepeatIfDue();
    }

    // Starts a game read from preferences: replays its moves into the layout, then draws and
    // enters STARTING with the saved elapsed time.
    private void resumeSavedGame() {
        replayGameHistory();
        setGameToStart();
    }

    // Route animations are cancelled first so no tile is left mid-animation while PAUSED hides the
    // faces.
    private void pauseGame() {
        if (routePlanner != null) {
            routePlanner.cancelAnimations();
        }
        closeMenu();

        GameFsm.changeState(this, gameFsm, GameFsm.PAUSED);
    }

    // Drops every pending handler message and runnable: chaser, hints, kick start, idle timer,
    // delayed sounds and initialisation retries.
    private void flushMessageQueue() {
        handler.removeCallbacksAndMessages(null);
    }

    private void loadWorkingTileSet(int tileMatches) {

        // Base sequence of 72 tile values: each face value from 0 to 33 twice and each flag value
        // twice, so a full pass holds every value an even number of times.
        byte[] tileSequence = {
                0, 1, 2, 3, 4, 5, 6, 7, 8, 127, 126, 9, 10, 11, 12, 13, 14, 15,
                16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
                32, 33, 33, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21,
                20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 126, 127, 8,
                7, 6, 5, 4, 3, 2, 1, 0
        };

        int idx = 0;
        int n;

        // With small tiles and at most 63 matches, the first pass starts at index 9 and skips the
        // first nine values once; the 63 limit keeps that copy inside the 72-entry array.
        if ((boardLayout.getTileSize().getTileHeight() <= 60) &&
                tileMatches <= (tileSequence.length - 9)) {
            idx = 9;
        }

        int pnt = 0;
        int remaining = tileMatches;

        // Copies passes of the sequence until tileMatches values are filled, later passes starting
        // at index 0. For example 144 matches take two full passes, while 36 small-tile matches
        // take entries 9 to 44.
        do {
            n = (remaining < tileSequence.length) ? remaining : tileSequence.length;
            System.arraycopy(tileSequence, idx, workingTileSet, pnt, n);
            pnt += n;
            remaining -= n;
            idx = 0;
        } while (remaining > 0);
    }

    // Asks the tile set for bitmaps at the layout's tile size and wraps them in drawables for both
    // orientations; must run after the tile size is known and before layoutBoard assigns
    // backgrounds.
    private void buildScaledTileSet() {
        releaseTileSetResources();

        BoardLayout.TileSize tileSize = boardLayout.getTileSize();
        tileSet.createScaledSet(
                tileSize.getTileWidth(), tileSize.getTileHeight(),
                tileSize.getTileFaceWidth(), tileSize.getTileFaceHeight());

        tileBitmaps = tileSet.getTileBitmaps();

        // Two drawables over the same bitmap, so the colour filter set on index 1 does not tint
        // index 0.
        blankTileStandard[0] = new BitmapDrawable(resources, tileSet.getBlankTileStandard());
        blankTileStandard[1] =  new BitmapDrawable(resources, tileSet.getBlankTileStandard());
        blankTileFlipped[0] = new BitmapDrawable(resources, tileSet.getBlankTileFlipped());
        blankTileFlipped[1] = new BitmapDrawable(resources, tileSet.getBlankTileFlipped());

        ColorFilter filter = new LightingColorFilter(tileSet.getBlankTileAltColour(), 1);

        blankTileStandard[1].setColorFilter(filter);
        blankTileFlipped[1].setColorFilter(filter);

        blankTileStandardSelected = new BitmapDrawable(resources, tileSet.getSelectedTileStandard());
        blankTileFlippedSelected = new BitmapDrawable(resources, tileSet.getSelectedTileFlipped());

        Bitmap wall[] = tileSet.getWallTileStandard();
        Bitmap flippedWall[] = tileSet.getWallTileFlipped();

        int pnt;
        for (pnt = 0; pnt < wall.length; pnt++) {
            wallTileStandard[pnt] = new BitmapDrawable(resources, wall[pnt]);
            wallTileFlipped[pnt] = new BitmapDrawable(resources, flippedWall[pnt]);
        }
        // When the tile set has fewer than three wall pieces, the remaining slots reuse the first
        // one.
        for (; pnt < wallTileStandard.length; pnt++) {
            wallTileStandard[pnt] = wallTileStandard[0];
            wallTileFlipped[pnt] = wallTileFlipped[0];
        }

    }

    // Face bitmaps are replaced with the inverted set or the upright one.
    private void setTileSetOrientation(boolean flipped) {
        tileBitmaps = null;
        tileBitmaps = tileSet.setInvert(flipped);
    }

    // Drops drawable references only; the bitmaps belong to the tile set and are recycled through
    // tileSet.recycle.
    void releaseTileSetResources() {

        tileBitmaps = null;
        blankTileStandard[1] = blankTileStandard[0] = null;
        blankTileFlipped[1] = blankTileFlipped[0] = null;
        blankTileStandardSelected = null;
        blankTileFlippedSelected = null;

        for (int i = 0; i < wallTileStandard.length; i++) {
            wallTileStandard[i] = wallTileFlipped[i] = null;
        }

        blankTile = null;
        blankTileSelected = null;
        wallTile = null;
    }

    // RANDOM picks the layout's background, else the tile set's, else one from the built-in list,
    // scaled to fill the board. If that fails, or a named background is chosen, the baize or named
    // drawable is tried, and the plain colour is the last resort.
    private void setLayoutBackdrop() {

        int resourceId;

        gameBackground.setImageDrawable(null);
        Bitmap bitmap = null;

        if (pictureBackground.equals("RANDOM")) {
            resourceId = boardLayout.getBackgroundResourceId();
            if (resourceId == 0) {
                resourceId = tileSet.getBackgroundResourceId();
            }
            if (resourceId == 0) {
                resourceId = getDefaultBackgroundResourceId();
            }
            bitmap = GraphicUtils.getBitmapScaledToFill(this, resourceId, boardWidth, boardHeight, Bitmap.Config.RGB_565);
            if (bitmap != null) {
                gameBackground.setScaleType(ImageView.ScaleType.CENTER);
                gameBackground.setImageBitmap(bitmap);
            }
        }

        if (!pictureBackground.equals("RANDOM") || (bitmap == null)) {
            if (pictureBackground.equals("RANDOM")) {
                resourceId = R.drawable.background_baize;
            } else {
                resourceId = resources.getIdentifier(pictureBackground, "drawable", packageName);
            }

            bitmap = GraphicUtils.getBitmapScaledToFill(this, resourceId, boardWidth, boardHeight, Bitmap.Config.RGB_565);
            if (bitmap != null) {
                gameBackground.setScaleType(ImageView.ScaleType.CENTER);
                gameBackground.setImageBitmap(bitmap);
            } else {
                gameBackground.setImageDrawable(backgroundFailsafe);
            }
        }
    }

    // Chooses a built-in background by the current time in seconds: with 5 names at 1003 s, name 3
    // is tried first; a name with no drawable moves on to the next index.
    private int getDefaultBackgroundResourceId() {
        int resourceId = 0;

        if (backgroundImageNames == null) {
            backgroundImageNames = resources
                    .getStringArray(R.array.background_images);
        }

        if (backgroundImageNames != null) {
            int num = (int) (System.currentTimeMillis() / 1000);
            int idx = num;

            do {
                resourceId = resources.getIdentifier(
                        backgroundImageNames[num % backgroundImageNames.length],
                        "drawable", packageName);
                num++;
            } while ((resourceId == 0) && (num != idx));
        }

        return resourceId;
    }

    // Only with the ANIMATE_TRANSITION option on: Lollipop and later use the native animation;
    // older devices from Ice Cream Sandwich use the alternative controller unless the option asks
    // for native only. The new-game sound follows 200 ms later.
    private void startLayoutAnimation() {
        if (GameConstants.RuntimeConfig.ANIMATE_TRANSITION.isTrue(preferences)) {

            if (GameConstants.SDK_VERSION >= Build.VERSION_CODES.LOLLIPOP) {
                AnimationControllerNative.startLayoutAnimation(parentView);
                playSoundEffect(SoundManager.Effect.NEW_GAME, 200);

            } else if (!GameConstants.RuntimeConfig.ANIMATE_TRANSITION.matches(preferences, "native")) {
                if (GameConstants.SDK_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    AnimationControllerEveryWhere.startLayoutAnimation(parentView);
                    playSoundEffect(SoundManager.Effect.NEW_GAME, 200);
                }
            }
        }

    }

    // Recreates one view per layout cell in the game area. Cells sit on a half-tile grid, so x is
    // column × columnWidth / 2 plus the left border plus layer × horizontal layer offset, and y
    // likewise; inversion mirrors row and column, flipping negates the horizontal offset and swaps
    // left and right padding.
    private void layoutBoard() {

        releaseLayoutResources();
        buildScaledTileSet();
        setTileSetOrientation(orientationInverted);

        parentView.setOnClickListener(this);
        totalTilesInLayout = boardLayout.getTotalTilesRequired();
        tileMatches = totalTilesInLayout / boardLayout.getTilesPerMatch();

        // Height of the playable band only; the field of the same name holds the whole area.
        int boardHeight = this.boardHeight - gameBoardTopMargin - gameBoardBottomMargin;

        final int highestRowNumber = boardLayout.getNoOfRows() - 2;
        final int highestColumnNumber = boardLayout.getNoOfColumns() - 2;

        BoardLayout.TileSize tileSize = boardLayout.getTileSize();

        int rowHeight = tileSize.getRowHeight();
        int columnWidth = tileSize.getColumnWidth();
        int tileHeight = tileSize.getTileHeight();
        int tileWidth = tileSize.getTileWidth();

        FourSide boardMetrics = tileSize.getBoardMetrics(orientationFlipped, orientationInverted);
        int totalWidth = boardMetrics.getWidth();
        int totalHeight = boardMetrics.getHeight();
        // Centres the board: a 1280 px area with a 1000 px board leaves a 140 px left border; the
        // metrics' left and top are then subtracted so the drawn content, not its bounding origin,
        // lands at the border.
        int leftBorder = (this.boardWidth - totalWidth) / 2;
        int topBorder = (boardHeight - totalHeight) / 2;
        int bottomBorder = boardHeight - totalHeight - topBorder;

        topBorder += gameBoardTopMargin;
        bottomBorder += gameBoardBottomMargin;

        leftBorder -= boardMetrics.getLeft();
        topBorder -= boardMetrics.getTop();

        int horizontalLayerOffset, verticalLayerOffset;
        int leftPadding, rightPadding, topPadding, bottomPadding;

        FourSide padding = tileSize.getPadding();
        topPadding = padding.top;
        bottomPadding = padding.bottom;

        if (orientationFlipped) {
            leftPadding = padding.right;
            rightPadding = padding.left;
            blankTile = blankTileFlipped;
            blankTileSelected = blankTileFlippedSelected;
            wallTile = wallTileFlipped;
            verticalLayerOffset = tileSize.getVerticalLayerOffset();
            horizontalLayerOffset = -tileSize.getHorizontalLayerOffset();
        } else {
            leftPadding = padding.left;
            rightPadding = padding.right;
            blankTile = blankTileStandard;
            blankTileSelected = blankTileStandardSelected;
            wallTile = wallTileStandard;
            verticalLayerOffset = tileSize.getVerticalLayerOffset();
            horizontalLayerOffset = tileSize.getHorizontalLayerOffset();
        }

        startLayoutAnimation();

        FrameLayout.LayoutParams lp;
        BoardLayout.LayoutProvider layout =
                boardLayout.new LayoutProvider(orientationFlipped, orientationInverted);

        boolean isShisen = boardLayout.isAShisenShoLayout();

        // On Shisen-Sho layouts odd layers get colour set 1, giving alternating tile colours;
        // other layouts always use set 0.
        int colourMask = isShisen ? 1 : 0;

        wallViews.clear();
        while (layout.hasNext()) {

            Cell3d cell = layout.next();
            int x, y;
            if (orientationInverted) {
                x = ((highestColumnNumber - cell.getColumn()) * columnWidth / 2) +
                        leftBorder + (cell.getLayer() * horizontalLayerOffset);
                y = ((highestRowNumber - cell.getRow()) * rowHeight / 2) +
                        topBorder + (cell.getLayer() * verticalLayerOffset);
            } else {
                // Example: column 4, columnWidth 60, layer 2, layer offset 5 and left border 100
                // give x = 120 + 100 + 10 = 230.
                x = ((cell.getColumn() * columnWidth) / 2) + leftBorder +
                        (cell.getLayer() * horizontalLayerOffset);
                y = ((cell.getRow() * rowHeight) / 2) + topBorder +
                        (cell.getLayer() * verticalLayerOffset);
            }
            lp = new FrameLayout.LayoutParams(tileWidth, tileHeight, Gravity.TOP);
            lp.setMargins(x, y, 0, 0);

            int viewId = cell.getId();
            // Flag 0 marks a playable tile; any other flag is a wall piece drawn with
            // wallTile[flag - 1] and never clickable.
            if (cell.getFlag() == 0) {
                ImageButton view;
                view = new ImageButton(this);
                view.setSoundEffectsEnabled(false);
                view.setSaveEnabled(false);
                view.setVisibility(View.VISIBLE);
                view.setId(viewId);
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
                view.setOnClickListener(this);
                parentView.addView(view, lp);

                // Views are stored by cell ordinal, the index shared with board, boardState and
                // the other arrays, while the view id keeps the layout's cell id so clicks can be
                // mapped back.
                int viewReference = boardLayout.getCellOrdinal(viewId);
                int colourSet = cell.getLayer() & colourMask;

                boardViews[viewReference] = view;
                boardTileSelector[viewReference] = (byte) colourSet;
            } else {
                View view = new View(this);

                view.setSaveEnabled(false);
                view.setVisibility(View.VISIBLE);
                view.setId(viewId);
                view.setBackgroundDrawable(wallTile[cell.getFlag() - 1]);
                view.setClickable(false);
                parentView.addView(view, lp);
                wallViews.add(view);
            }
        }
    }

    // Removes every child of the game area, tiles and walls alike, and clears the kept references.
    private void releaseLayoutResources() {

        if (parentView != null) {
            parentView.removeAllViews();
        }

        wallViews.clear();
        Arrays.fill(boardViews, null);
    }

    private void releaseBackdropResources() {
        gameBackground.setImageBitmap(null);
    }

    private void releaseResources() {
        releaseLayoutResources();
        releaseTileSetResources();
        releaseBackdropResources();
    }

    // In-place shuffle of the first size entries: walking down from the end, each position n swaps
    // with a random position m where 0 ≤ m < n.
    private byte[] shuffle(byte[] array, int size) {
        Random rnd = new Random();
        byte tmp;
        int n = size;
        int m;

        while (n > 1) {
            m = rnd.nextInt(--n);
            tmp = array[n];
            array[n] = array[m];
            array[m] = tmp;
        }
        return array;
    }

    // The same shuffle over a whole int array, used to randomise the order of solution moves.
    private int[] shuffle(int[] array) {
        Random rnd = new Random();
        int tmp;
        int n = array.length;
        int m;

        while (n > 1) {
            m = rnd.nextInt(--n);
            tmp = array[n];
            array[n] = array[m];
            array[m] = tmp;
        }

        return array;
    }

    // Face indices for the two groups; reshuffled in place for each new board, and static, so the
    // current order is shared by every instance in the process.
    private static byte[] seasonSetBitmap = {34, 35, 36, 37};
    private static byte[] flowerSetBitmap = {38, 39, 40, 41};
    // Tile values marking a flower or season match: the board stores the flag so any two of a
    // group match, while each cell gets a different face.
    private final static byte FLOWER_FLAG = 126;
    private final static byte SEASON_FLAG = 127;

    // Deals a board that can be cleared: asks the route planner for a full solution, retrying
    // until one is returned, then gives the x-th shuffled tile value to every cell of the x-th
    // move. A flower pair gets consecutive faces from flowerSetBitmap, wrapping after four.
    private void buildNewBoard() {

        boolean buildOK = false;
        int move;
        byte tile;
        byte tileResourceId;
        int flowerIndex;
        int seasonIndex;
        int tilesPerMatch;
        int cell;

        boardLayout.reset();
        Arrays.fill(boardState, true);
        shuffle(seasonSetBitmap, seasonSetBitmap.length);
        shuffle(flowerSetBitmap, flowerSetBitmap.length);

        while (!buildOK) {
            gameSolution = routePlanner.solveBoard(boardLayout, tileMatches);
            if (gameSolution != null) {
                buildOK = true;
                shuffle(workingTileSet, tileMatches);
                flowerIndex = seasonIndex = 0;
                tilesPerMatch = boardLayout.getTilesPerMatch();

                for (int x = 0; x < tileMatches; x++) {
                    tile = workingTileSet[x];
                    move = gameSolution[x];
                    for (int y = 0; y < tilesPerMatch; y++) {
                        cell = move & 0xFF;

                        // Flowers and seasons match any tile of their set, each showing its own face
                        switch (tile){
                            case FLOWER_FLAG:
                                tileResourceId = flowerSetBitmap[flowerIndex++];
                                flowerIndex %= flowerSetBitmap.length;
                                break;
                            case SEASON_FLAG:
                                tileResourceId = seasonSetBitmap[seasonIndex++];
                                seasonIndex %= seasonSetBitmap.length;
                                break;
                            default:
                                tileResourceId = tile;
                                break;
                        }

                        boardResources[cell] = tileResourceId;
                        board[cell] = tile;
                        move >>= 8;
                    }
                }
            }
        }

        // The dealt position is kept for restart, the test run and saving.
        System.arraycopy(board, 0, boardCopy, 0, 256);
        System.arraycopy(boardResources, 0, boardResourcesCopy, 0, 256);
    }

    private void drawStatusAndControls() {
        // Controls & Status Bar Details
        displayStatusLine();
    }

    // Sets background, face, alpha, clickability and visibility of every tile from the arrays; in
    // training or memory mode tiles are dimmed here and highlightFreeCells raises the free ones.
    private void drawTiles() {

        final int tileAlpha = (!inTrainingMode() && (gameMode != GameMode.MEMORY)) ? alphaHighlight : alphaLowlight;

        for (View v : wallViews) {
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
        }

        for (int i = 0; i < totalTilesInLayout; i++) {

            ImageButton view = boardViews[i];
            view.setBackgroundDrawable(blankTile[boardTileSelector[i]]);
            view.setImageBitmap(tileBitmaps[boardResources[i]]);
            view.setAlpha(tileAlpha);
            view.setClickable(boardState[i]);
            view.setVisibility(boardState[i] ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // Full redraw: tiles, a forced free-cell pass, selection reset and a fresh route count for the
    // status line.
    private void draw() {
        drawTiles();
        highlightFreeCells(true);
        focusCellCount = 0;
        countOfRoutes = routePlanner.countAvailableRoutes(boardLayout, board);
        displayStatusLine();
    }

    // Updates alpha only for cells whose freedom changed: freeCells holds the last set and XOR
    // with the new set yields the changes. Last {3, 7} and new {7, 9} give {3, 9}, so 3 is dimmed
    // and 9 highlighted. force clears the last set so every free cell is redrawn.
    private void highlightFreeCells(boolean force) {

        if (force) {
            freeCells.clear();
        }

        if (inTrainingMode() || (gameMode == GameMode.MEMORY)) {

            // In memory mode free tiles are invisible except during STARTING, when the player can
            // still see the faces.
            final int tileAlpha = (gameMode != GameMode.MEMORY || gameFsm == GameFsm.STARTING) ? alphaHighlight : 0;

            BitSet newFreeCells = boardLayout.getFreeCells();
            freeCells.xor(newFreeCells);
            for (int i = freeCells.nextSetBit(0); i != -1; i = freeCells.nextSetBit(i + 1)) {
                boardViews[i].setAlpha(newFreeCells.get(i) ? tileAlpha : alphaLowlight);
            }

            freeCells.clear();
            freeCells.or(newFreeCells);
        }
    }


    // Re-deals only the tiles still on the board along a new solution for the remaining matches,
    // trying up to ten times, and adds a ten-second penalty on success.
    private void shuffleTiles() {
        int[] shuffledSolution = null;
        int i;
        int n;
        final int tilesPerMatch;

        /**
         * You can't shuffle when there are no tile matches left.
         */
        if (tileMatchesRemaining <= 0) {
            return;
        }

        tilesPerMatch = boardLayout.getTilesPerMatch();

        /**
         * Try to find a shuffleable solution. If one isn't found within 10 attempts,
         * give up.
         */
        for (i = 10; i > 0; i--) {
            shuffledSolution = routePlanner.solveBoard(boardLayout, tileMatchesRemaining);
            if (shuffledSolution != null) {
                break;
            }
        }

        /**
         * If shuffledSolution is still unassigned, then there are no more solutions, and we
         * should notify the user that the board now has no more solutions available.
         */
        if (shuffledSolution == null) {
            MsgBox.showInfoMessage(this, R.string.unsolvable);
        } else {

           /* ****
            * Construct an array containing the remaining tiles and shuffle their positions using
            * the new set of solution routes found above. The tile value and its resource id are
            * packed into a single integer.
            */

            int[] shuffledTiles = new int[tileMatchesRemaining * tilesPerMatch];
            for (i = 0, n = 0; i < totalTilesInLayout; i++) {
                if (boardState[i]) {
                    // Packs the value into the high 16 bits and the face into the low 16, so
                    // sorting groups equal values while each face travels with its value.
                    shuffledTiles[n++] = (board[i] << 16) | boardResources[i];
                }
            }
            // After sorting, taking tilesPerMatch entries at a time from the end gives every move
            // tiles of a single value, because matches only ever remove equal-value groups. For
            // example [5, 5, 9, 9] puts 9 and 9 on the first move.
            Arrays.sort(shuffledTiles);
            shuffle(shuffledSolution);

            for (int move : shuffledSolution) {

                int j = tilesPerMatch;
                while (j-- > 0) {
                    int cell = move & 0xFF;

                    n--;
                    board[cell] = (byte) (shuffledTiles[n] >>> 16);
                    boardResources[cell] = (byte) (shuffledTiles[n] & 0xFFFF);
                    move >>= 8;
                }
            }
            routePlanner.prime(boardLayout, board);
            draw();

            // A successful shuffle costs ten seconds of play time.
            adjustClock(10L);
            MsgBox.showInfoMessage(this, R.string.time_penalty, Toast.LENGTH_SHORT);
        }
    }

    // Toggles the horizontal flip and rebuilds the views; draw clears the selection count, so it
    // is kept beforehand and the selected tiles are re-highlighted on the new views.
    private void flipBoard() {

        final int tmpFocusCellCount = focusCellCount;

        orientationFlipped = !orientationFlipped;
        layoutBoard();
        draw();

        focusCellCount = tmpFocusCellCount;

        for (int i = 0; i < focusCellCount; i++) {
            setTileSelected(focusCells[i], true);
        }
    }
    // The same as flipBoard for the inverted orientation.
    private void invertBoard() {

        final int tmpFocusCellCount = focusCellCount;

        orientationInverted = !orientationInverted;
        layoutBoard();
        draw();

        focusCellCount = tmpFocusCellCount;

        for (int i = 0; i < focusCellCount; i++) {
            setTileSelected(focusCells[i], true);
        }
    }

    // Steps through four orientations in turn: upright, flipped, flipped and inverted, inverted
    // only, then upright again.
    private void rotateBoard() {

        if (!orientationInverted && !orientationFlipped) {
            flipBoard();
        } else if (!orientationInverted) {
            invertBoard();
        } else if (orientationFlipped) {
            flipBoard();
        } else {
            invertBoard();
        }

    }


    // Clears the faces while paused; drawTiles puts them back when PAUSED is left.
    private void hideTiles() {
        for (int i = 0; i < totalTilesInLayout; i++) {
            boardViews[i].setImageDrawable(null);
        }
    }

    // Re-reads settings and rebuilds only what changed. A new layout, tile set or background
    // rebuilds views and sounds; any change, or newGame from the layout selector, restarts play.
    // With newGame a stored game for the chosen board is resumed when one exists; otherwise a
    // fresh deal starts.
    private void invalidate(boolean newGame) {
        boolean newLayout = false;

        SoundManager.setSoundOn(
                preferences.getBoolean("sound_required", true));

        gameType = GameType.valueOf(
                getPrefString("game_type", "MAHJONG_GENIUS"));

        // Local value compared with the field before the field is replaced.
        GameMode gameMode = GameMode.valueOf(
                getPrefString("game_mode", "STANDARD"));

        gameStatePreferences = gameType.getStatePreferences(this, gameMode);

        String boardLayoutName = gameType.getLastPlayed(this);
        String tileSetName = getPrefString("tile_set", defaultTileset);
        String pictureBackground = getPrefString("background", "RANDOM");

        final boolean trainingModeOn = preferences.getBoolean("training_mode", true);
        final boolean backgroundOptionChanged = !pictureBackground.equals(this.pictureBackground);
        final boolean trainingModeChanged = (trainingModeOn != this.trainingModeOn);
        // The layout changes when a new game is requested or the last-played name differs from the
        // current board.
        final boolean geometryChanged = newGame || !boardLayout.getBaseName().equalsIgnoreCase(boardLayoutName);
        final boolean modeChanged = !this.gameMode.equals(gameMode);
        final boolean tileSetChanged = !tileSet.getTileSetName().equalsIgnoreCase(tileSetName);

        this.gameMode = gameMode;

        this.trainingModeOn = trainingModeOn;

        if (geometryChanged || tileSetChanged || backgroundOptionChanged) {
            releaseLayoutResources();
            releaseTileSetResources();

            if (tileSetChanged) {
                tileSet.recycle();

                tileSet = TileSet.load(this, tileSetName);

                // Tile geometry is refitted only when the tile set changes, as the area and
                // margins are unchanged.
                BoardLayout.initialise(boardWidth - (gameBoardLeftMargin + gameBoardRightMargin),
                        boardHeight - (gameBoardTopMargin + gameBoardBottomMargin));
            }

            boardLayout = BoardLayout.getBoard(this, tileSet, boardLayoutName, false);
            boardUid = boardLayout.getUid();

            SoundManager.loadSoundEffects(this, boardLayout.getSoundResources());
            loadGameSounds();

            routePlanner = boardLayout.getRoutePlanner();

            this.pictureBackground = pictureBackground;
            setLayoutBackdrop();

            // A rebuilt layout always starts upright.
            orientationInverted = orientationFlipped = false;

            newLayout = true;
            layoutBoard();
            loadWorkingTileSet(tileMatches);
        }

        if (newGame || geometryChanged || modeChanged || tileSetChanged || backgroundOptionChanged
                || trainingModeChanged) {

            if (!newLayout) {
                startLayoutAnimation();
            }

            // Without newGame every changed setting deals afresh; with it, the saved game for the
            // chosen board is resumed if one exists.
            if (!newGame || !restoreSavedState()) {
                newGame();
                trackGamePlayEvent("Starting");
            } else {
                resumeSavedGame();
            }

            parentView.setVisibility(View.VISIBLE);

            if (geometryChanged) {
                infoMessageResourceId = boardLayout.getInfoMessage();
            }

        }
    }

    // Linear search of the current selection.
    private boolean isFocusedCell(int cell) {
        boolean focused = false;
        for (int i = 0; (!focused && (i < focusCellCount)); i++) {
            if (cell == focusCells[i]) {
                focused = true;
            } else {
                focused = false;
            }
        }
        return focused;
    }

    // Deselects the given cell and compacts the rest of the selection to the front, keeping their
    // order.
    private void removeFocusedCell(int cell) {
        final int tmpFocusCellCount = focusCellCount;
        focusCellCount = 0;
        for (int i = 0; i < tmpFocusCellCount; i++) {
            if (focusCells[i] == cell) {
                setTileSelected(cell, false);
            } else {
                focusCells[focusCellCount++] = focusCells[i];
            }
        }
    }

    private void clearFocusedCells() {
        while (focusCellCount > 0) {
            setTileSelected(focusCells[--focusCellCount], false);
        }
    }

    // Undoes the last move: returns its cells to the board, restores background and clickability,
    // and shows them on the next frame. A chase undo keeps selected cells that are still free, a
    // manual undo clears the selection, and the chase timer stops once nothing is left to undo.
    private void reverseMove(boolean autoReverse) {
        if (gameHistoryCount != 0) {
            tileMatchesRemaining++;
            int move = gameHistory[--gameHistoryCount];
            for (int i = 0; i < boardLayout.getTilesPerMatch(); i++) {
                int cell = move & 0xFF;
                move >>= 8;
                boardState[cell] = true;
                boardLayout.setCellOccupiedState(cell, true);
                final ImageButton tile = boardViews[cell];
                tile.clearAnimation();
                tile.setBackgroundDrawable(blankTile[boardTileSelector[cell]]);
                tile.setClickable(true);

                // Visibility is deferred to the tile's queue after its animation is cleared; in
                // memory mode the tile comes back with its face hidden.
                tile.post(new Runnable() {
                    public void run() {
                        tile.setVisibility(View.VISIBLE);
                        if (gameMode == GameMode.MEMORY) {
                            tile.setAlpha(0);
                        }
                    }
                });
            }

            if (autoReverse) {
                final int tmpFocusCellCount = focusCellCount;
                focusCellCount = 0;
                for (int i = 0; i < tmpFocusCellCount; i++) {
                    if (!boardLayout.isFreeStanding(focusCells[i])) {
                        setTileSelected(focusCells[i], false);
                    } else {
                        focusCells[focusCellCount++] = focusCells[i];
                    }
                }
            } else {
                clearFocusedCells();
            }

            if (gameMode == GameMode.CHASE) {
                if (gameHistoryCount == 0) {
                    handler.removeMessages(Tasks.CHASER);
                }
            }

            countOfRoutes = routePlanner.countAvailableRoutes(boardLayout, board);
            highlightFreeCells(false);
            displayStatusLine();
        }
    }

    // Removes the selected cells, pushes the packed move and animates it. The first-selected cell
    // ends up in the high byte: cells 5 then 10 give 0x050A, which undo reads from the low byte.
    // Each removed cell leaves freeCells so highlightFreeCells does not touch the departing views.
    private void makeMove(int[] cells, int cellCount) {
        int history = 0;
        for (int i = 0; i < cellCount; i++) {
            int cell = cells[i];
            boardState[cell] = false;
            boardLayout.setCellOccupiedState(cell, false);
            boardViews[cell].setClickable(false);
            history = (history << 8) | cell;
            freeCells.clear(cell);
        }
        tileMatchesRemaining--;
        gameHistory[gameHistoryCount++] = history;

        routePlanner.animateRoute(boardLayout, boardViews, cells, cellCount);
        countOfRoutes = routePlanner.countAvailableRoutes(boardLayout, board);
        highlightFreeCells(false);

        // The move sound plays only while the game can continue.
        if ((tileMatchesRemaining > 0) && (countOfRoutes > 0)) {
            SoundManager.playNextEffect();
        }

        if (gameMode == GameMode.CHASE) {
            // The chaser starts with the first move of a CHASE game.
            if (1 == gameHistoryCount) {
                sendChaserMessage();
            }
        }

    }

    // A selected tile gets the selected background at full alpha; deselecting restores its
    // colour-set background and, in memory mode, hides the face again.
    private void setTileSelected(int tileReference, boolean turnOn) {

        ImageView tileView = boardViews[tileReference];

        if (turnOn) {
            tileView.setBackgroundDrawable(blankTileSelected);
            tileView.setAlpha(alphaHighlight);
        } else {
            tileView.setBackgroundDrawable(blankTile[boardTileSelector[tileReference]]);
            if (gameMode == GameMode.MEMORY) {
                tileView.setAlpha(0);
            }
        }
    }

    // Every click restarts the idle timer and closes the menu, then the state decides what the
    // click means; PAUSED, for example, resumes on any click.
    @Override
    public void onClick(View view) {
        handler.removeMessages(Tasks.IDLE_TIMER);
        handler.sendEmptyMessageDelayed(Tasks.IDLE_TIMER, IDLE_TIMEOUT);
        closeMenu();
        gameFsm.onClick(this, view);
    }

    // Applies a click in a playable state after removing any visible hint: a game-area click
    // deselects, control buttons act, and any other view is treated as a tile.
    private void actionOnClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            setHintOff();

            switch (viewId) {
                case R.id.abHome:
                    finish();
                    break;
                case R.id.gameArea:
                    clearFocusedCells();
                    break;

                case R.id.rotate:
                    routePlanner.cancelAnimations();
                    rotateBoard();
                    break;
                case R.id.flip:
                    routePlanner.cancelAnimations();
                    flipBoard();
                    break;
                case R.id.invert:
                    routePlanner.cancelAnimations();
                    invertBoard();
                    break;
                case R.id.shuffle:
                    shuffleTiles();
                    break;
                case R.id.rew:
                    reverseMove(false);
                    break;
                case R.id.pause:
                    pauseGame();
                    MsgBox.showInfoMessage(this, R.string.confirm_paused);

                    break;
                case R.id.ffwd:
                    clearFocusedCells();
                    if (gameMode == GameMode.MEMORY) {
                        GameFsm.changeState(this, gameFsm, GameFsm.RUNNING_MEMORY_HINT);
                    } else {
                        // Highlights the planner's current route for two seconds; HINT_OFF or the
                        // next click removes it.
                        if (routePlanner.hintAvailable()) {
                            hintMove = routePlanner.getCurrentRoute(boardLayout);
                            int move = hintMove;

                            for (int i = 0; i < boardLayout.getTilesPerMatch(); i++) {
                                int cell = move & 0xFF;
                                move >>= 8;
                                setTileSelected(cell, true);
                            }

                            handler.sendEmptyMessageDelayed(Tasks.HINT_OFF, 2000);
                        }

                    }
                    break;

                default:
                    tileClickHandler(view);
                    break;
            }
        }
    }

    // Selection rules: a blocked tile clears the selection; a selected tile is deselected; the
    // first tile is selected; a tile equal to the first and matchable is added, and a full set is
    // played when the planner knows its route; any other free tile starts a new selection.
    private void tileClickHandler(View view) {
        int clickedCell;

        clickedCell = boardLayout.getCellOrdinal(view.getId());
        if (!boardLayout.isFreeStanding(clickedCell)) {
            clearFocusedCells();
        } else if (isFocusedCell(clickedCell)) {
            // Clicked a tile that is already focused, so remove focus
            removeFocusedCell(clickedCell);
        } else if (focusCellCount == 0) {
            // No focused cells currently, so select this one
            focusCells[focusCellCount++] = clickedCell;
            setTileSelected(clickedCell, true);
        } else {
            // Already have a focused cell, so see if this one matches it
            if (board[clickedCell] == board[focusCells[0]] && cellsAreMatcheable(clickedCell)) {
                focusCells[focusCellCount++] = clickedCell;
                setTileSelected(clickedCell, true);

                // A full selection is played only when the planner confirms the route; otherwise
                // the cells stay selected.
                if (focusCellCount == boardLayout.getTilesPerMatch()) {

                    // Only make the move if the selected tiles form a known route.
                    if (routePlanner.knownRouteExists(boardLayout, focusCells, focusCellCount)) {
                        makeMove(focusCells, focusCellCount);
                        focusCellCount = 0;
                        setMediaButtonStatus(rewBtn, gameHistoryCount > 0);

                        if (tileMatchesRemaining == 0) {
                            GameFsm.changeState(this, gameFsm, GameFsm.COMPLETED);
                            flushMessageQueue();

                            if (gameMode.hasHighScore()) {
                                // The overall stats count is compared before and after recording
                                // the score, and a change triggers an achievement-set update.
                                int allCount = BoardLayout.getStatsFor("All");
                                hiScorePosition = boardLayout.addToHiScore(this, elapsedMillis / 1000);
                                if (allCount != BoardLayout.getStatsFor("All")) {
                                    updateGameCircleAchievementSet();
                                }
                            }

                            if (!gameMode.isAchievementRecorded()) {
                                gameMode.recordAchieved();
                                updateGameCircleAchievement(gameMode.getAchievement());
                            }

                            if (!trainingModeOn && !trainingAchievementRecorded) {
                                trainingAchievementRecorded = true;
                                updateGameCircleAchievement("training_completed");
                            }

                            DialogFragment dialog;
                            if (gameMode.hasHighScore()) {

                                dialog = DlgGameOverHighScore.newInstance(
                                        null, GameConstants.DialogId.GAME_COMPLETED,
                                        1, 5, fbCanPost(),
                                        boardLayout.getDescription(), getGameTime(), getHiScorePosition());
                            } else {
                                dialog = DlgGameOver.newInstance(
                                        null, GameConstants.DialogId.GAME_COMPLETED,
                                        1, 1009, fbCanPost(),
                                        boardLayout.getDescription(), getGameTime());
                            }

                            dialog.show(getSupportFragmentManager(), "dialog");
                            playSoundEffect(SoundManager.Effect.GAME_WON, 200);

                            statusField.setText("Huzzah!");
                        } else {
                            displayStatusLine();

                            if (countOfRoutes == 0) {
                                MsgBox.showInfoMessage(this, R.string.zero_moves_available, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }
            } else {
                clearFocusedCells();
                focusCells[focusCellCount++] = clickedCell;
                setTileSelected(clickedCell, true);
            }
        }
    }

    // Checks layout matchability; for Shisen-Sho it also writes the candidate into the next
    // selection slot, without counting it, so the planner can test the two-cell path.
    private boolean cellsAreMatcheable(int clickedCell) {
        boolean matcheable = boardLayout.cellsAreMatchable(focusCells[0], clickedCell);
        if (matcheable && boardLayout.isAShisenShoLayout()) {
            focusCells[focusCellCount] = clickedCell;
            matcheable = routePlanner.knownRouteExists(boardLayout, focusCells, 2);
        }

        return matcheable;
    }

    // Refreshes the move count and enables hint only when a move exists, undo only after a move,
    // and shuffle only when more than one match remains.
    private void displayStatusLine() {
        displayMoveCount();
        setMediaButtonStatus(ffwdBtn, countOfRoutes > 0);
        setMediaButtonStatus(rewBtn, gameHistoryCount > 0);
        setMediaButtonStatus(shuffleBtn, tileMatchesRemaining > 1);
    }

    // Disabled buttons are drawn at alpha 90 out of 255.
    private void setMediaButtonStatus(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 255 : 90);
    }

    // Very narrow screens show only "#" and the count.
    private void displayMoveCount() {

        if (isVeryNarrowScreen) {
            statusField.setText("#" + countOfRoutes);
        } else {
            statusField.setText(resources.getText(R.string.moves_count) + " " + countOfRoutes);
        }
    }

    private void setHintOff() {
        if (hintMove != 0) {
            int move = hintMove;
            for (int i = 0; i < boardLayout.getTilesPerMatch(); i++) {
                int cell = move & 0xFF;
                setTileSelected(cell, false);
                move >>= 8;
            }
            hintMove = 0;
        }
    }

    // Walks the board one tile per message, 10 ms apart: from tileReference it finds the next tile
    // that is present and free, shows or hides its face, and queues the search from the following
    // cell. When the hiding walk runs off the end the game returns to RUNNING.
    private void memoryHintOnOff(int tileReference, boolean turnOn) {

        while ((tileReference < totalTilesInLayout) &&
                (!boardState[tileReference] || !boardLayout.isFreeStanding(tileReference))) {
            tileReference++;
        }
        boolean cellFound = (tileReference < totalTilesInLayout);

        if (cellFound) {
            boardViews[tileReference].setAlpha(turnOn ? alphaHighlight : 0);
            Message msg = handler.obtainMessage(turnOn ? Tasks.MEMORY_HINT_ON : Tasks.MEMORY_HINT_OFF);
            msg.arg1 = tileReference + 1;
            handler.sendMessageDelayed(msg, 10);
        } else {
            if (!turnOn) {
                GameFsm.changeState(this, gameFsm, GameFsm.RUNNING);
            }
        }

    }

    // Prepares an automatic play-through of the stored solution from the dealt position, starting
    // three seconds after a notice.
    private void startTestRun() {
        resetMenu();
        flushMessageQueue();
        resetCurrentGame();

        gameHistoryCount = 0;
        Message msg = handler.obtainMessage(Tasks.TEST_RUN, 0, 0);
        handler.sendMessageDelayed(msg, 3000);
        MsgBox.showInfoMessage(this, R.string.confirm_auto_start, Toast.LENGTH_SHORT);
    }

    // Plays solution move i by selecting its cells and removing them through makeMove, then queues
    // move i + 1 700 ms later; once no matches remain it completes the game and offers a new game
    // or restart.
    private void testRun(int i) {

        if (tileMatchesRemaining == 0) {
            GameFsm.changeState(this, gameFsm, GameFsm.COMPLETED);

            DialogFragment dialog = DlgPopup.newInstance(null, GameConstants.DialogId.GAME_IS_SOLVABLE, 1,
                    1006, R.string.dlg_title_test_success, 0,
                    R.string.new_or_restart, R.string.new_game, R.string.restart, 0);
            dialog.show(getSupportFragmentManager(), "dialog");
            SoundManager.PlaySound(SoundManager.Effect.GAME_WON);
        } else {
            focusCellCount = 0;
            int move = gameSolution[i];
            for (int j = 0; j < boardLayout.getTilesPerMatch(); j++) {
                int cell = move & 0xFF;
                move >>= 8;
                setTileSelected(cell, true);
                focusCells[focusCellCount++] = cell;
            }

            routePlanner.knownRouteExists(boardLayout, focusCells, focusCellCount);
            makeMove(focusCells, focusCellCount);

            Message msg = handler.obtainMessage(Tasks.TEST_RUN, i + 1, 0);
            handler.sendMessageDelayed(msg, 700);
        }
    }


    /* **********************************************************************************************
     * Accessors
     * ********************************************************************************************* */
    private BoardLayout getBoardLayout() {
        return boardLayout;
    }

    private String getGameTime() {
        return SimpleTimer.getAsText(elapsedMillis);
    }

    private int getHiScorePosition() {
        return hiScorePosition;
    }

    private GameType getGameType() {
        return gameType;
    }

    private GameMode getGameMode() {
        return gameMode;
    }

    /* **********************************************************************************************
     * Info Line View Factory
     * ********************************************************************************************* */
    public View makeView() {
        // Called by the TextSwitcher to create each of its child text views with the status font
        // and colour.
        TextView t = new TextView(this);
        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        t.setTextColor(textColour);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.statusLineFontSize));
        return t;
    }

    /* **********************************************************************************************
     * Game State Machine Support
     * ********************************************************************************************* */

    // Test if a flag is contained in a state.
    final boolean isFlagSet(int state, int flag) {
        // True when every bit of flag is present: state 11 with flag 2 masks to 2, so true.
        return flag == (state & flag);
    }

    // Matches controls, status lines and action bar to the state. Current visibility is read into
    // bit flags, compared by XOR with the desired flags, and only changed parts are touched.
    // PAUSED wants 8 while 11 is showing: the change 3 hides controls and status lines and leaves
    // the bar.
    private void setGameComponentVisibility() {
        final int GAME_CONTROLS = 2;
        final int LOWER_STATUS_AREA = 1;
        final int ACTIONBAR_VISIBLE = 8;


        int currentState = 0;
        if (gameControls.isShown()) {
            currentState |= GAME_CONTROLS;
        }
        if (lowerStatusLine.isShown()) {
            currentState |= LOWER_STATUS_AREA;
        }
        if (isActionBarShowing) {
            currentState |= ACTIONBAR_VISIBLE;
        }


        int desiredState;
        switch (gameFsm) {
            case STARTING:
            case RUNNING:
                desiredState = GAME_CONTROLS | LOWER_STATUS_AREA | ACTIONBAR_VISIBLE;
                break;
            case RUNNING_CLOCK_STOPPED:
                desiredState = ACTIONBAR_VISIBLE;
                break;
            case RUNNING_MEMORY_HINT:
                desiredState = GAME_CONTROLS | LOWER_STATUS_AREA;
                break;
            case PAUSED:
                desiredState = ACTIONBAR_VISIBLE;
                break;
            default:
                desiredState = 0;
                break;
        }

        final int changeState = desiredState ^ currentState;
        if (changeState != 0) {
            if (isFlagSet(changeState, GAME_CONTROLS)) {
                gameControls.setVisibility(isFlagSet(desiredState, GAME_CONTROLS) ? View.VISIBLE : View.INVISIBLE);
            }

            if (isFlagSet(changeState, LOWER_STATUS_AREA)) {
                if (isFlagSet(desiredState, LOWER_STATUS_AREA)) {
                    showStatusLine();
                } else {
                    hideStatusLine();
                }
            }

            if (isFlagSet(changeState, ACTIONBAR_VISIBLE)) {
                if (isFlagSet(desiredState, ACTIONBAR_VISIBLE)) {
                    showActionBar();
                } else {
                    hideActionBar();
                }
            }
        }
        drawStatusAndControls();
    }

    private void showStatusLine() {

        handler.removeMessages(Tasks.INFO_UPDATE);
        lowerStatusLine.setVisibility(View.VISIBLE);
        upperStatusLine.setVisibility(View.VISIBLE);

        if (!showAds) {
            layoutInfo.setVisibility(View.VISIBLE);
            layoutInfo.setCurrentText(boardLayout.getDescription());

            for (int i = layoutInfo.getChildCount(); i-- > 0; ) {
                TextView child = (TextView) layoutInfo.getChildAt(i);
                child.setTextColor(textColour);
            }

            if (!showAds && preferences.getBoolean("animated_title", true)) {
                Message msg = handler.obtainMessage(Tasks.INFO_UPDATE, 1, 0);
                handler.sendMessageDelayed(msg, 6000L);
            }
        } else {
            layoutInfo.setVisibility(View.INVISIBLE);
        }
    }

    // Also stops the layout-info cycle.
    private void hideStatusLine() {
        lowerStatusLine.setVisibility(View.INVISIBLE);
        upperStatusLine.setVisibility(View.INVISIBLE);
        handler.removeMessages(Tasks.INFO_UPDATE);
    }

    private void updateLayoutInfo(int lineNo) {
        StringBuilder text = new StringBuilder(40);
        long nextDelay = 7000L;

        handler.removeMessages(Tasks.INFO_UPDATE);

        if ((3 == lineNo) && !boardLayout.isThereAHighScore()) {
            lineNo = (lineNo + 2) % 6;
        }

        if ((5 == lineNo) && (!GameConstants.gameIdentity.isProGame() && GameConstants.LANDSCAPE && !isNarrowScreen)) {
            lineNo = (lineNo + 2) % 6;
        }

        switch (lineNo) {
            case 0:
            case 2:
            case 4:
                text.append(boardLayout.getDescription());
                break;
            case 3:
                text.append(resources.getString(R.string.info_high_score, boardLayout.getTopScoreAsText()));
                nextDelay = 4000L;
                break;
            case 1:
                text.append(boardLayout.getLocalisedSize(this)).append(" / ")
                        .append(boardLayout.getLocalisedComplexity(this));
                nextDelay = 4000L;
                break;
            case 5:
                text.append(gameType.getTitle(this));
                nextDelay = 4000L;
                break;
            default:
                break;
        }

        layoutInfo.setText(text);
        Message msg = handler.obtainMessage(Tasks.INFO_UPDATE, (lineNo + 1) % 6, 0);
        handler.sendMessageDelayed(msg, nextDelay);
    }

    /* **********************************************************************************************
     * Game State Machine Functions - Save/Restore State Functions
     * ********************************************************************************************* */

    private JSONPlus saveStateToJson() throws JSONException {
        // Only the used part of each array is written: totalTilesInLayout cells, tileMatches
        // solution moves and gameHistoryCount history entries.
        JSONPlus jsGameState = new JSONPlus();

        jsGameState.put("gameFsm", gameFsm.name());
        jsGameState.putBooleanArray("boardState", boardState, totalTilesInLayout);
        jsGameState.putByteArray("board", board, totalTilesInLayout);
        jsGameState.putByteArray("boardResources", boardResources, totalTilesInLayout);
        jsGameState.putByteArray("boardCopy", boardCopy, totalTilesInLayout);
        jsGameState.putByteArray("boardResourcesCopy", boardResourcesCopy, totalTilesInLayout);

        jsGameState.putIntArray("gameSolution", gameSolution, tileMatches);
        jsGameState.putIntArray("gameHistory", gameHistory, gameHistoryCount);

        jsGameState.put("raceTimeSeconds", raceTimeSeconds);
        jsGameState.put("elapsedMillis", elapsedMillis);
        jsGameState.put("tileMatches", tileMatches);
        jsGameState.put("tileMatchesRemaining", tileMatchesRemaining);
        jsGameState.put("gameHistoryCount", gameHistoryCount);

        return jsGameState;
    }

    // Restores the fields written by saveStateToJson; a null string changes nothing. Arrays are
    // read into the existing fixed buffers, except the solution, which is resized to the restored
    // match count.
    private void restoreStateFromJson(String jsGameStateStr) throws JSONException {

        if (jsGameStateStr != null) {
            JSONPlus jsGameState = new JSONPlus(jsGameStateStr);

            // A missing state name restores as UNINITIALISED, which initialise treats as nothing
            // restored.
            restoredGameFsm = GameFsm.valueOf(jsGameState.optString("gameFsm", "UNINITIALISED"));

            raceTimeSeconds = jsGameState.getLong("raceTimeSeconds");
            elapsedMillis = jsGameState.getLong("elapsedMillis");
            tileMatches = jsGameState.getInt("tileMatches");
            tileMatchesRemaining = jsGameState.getInt("tileMatchesRemaining");
            gameHistoryCount = jsGameState.getInt("gameHistoryCount");

            gameSolution = new int[tileMatches];

            jsGameState.getIntArray("gameSolution", gameSolution);
            jsGameState.getIntArray("gameHistory", gameHistory);

            jsGameState.getBooleanArray("boardState", boardState);
            jsGameState.getByteArray("board", board);
            jsGameState.getByteArray("boardResources", boardResources);
            jsGameState.getByteArray("boardCopy", boardCopy);
            jsGameState.getByteArray("boardResourcesCopy", boardResourcesCopy);
        }
    }

    // Keeps a game only while it is under way, with at least one move made and matches still
    // remaining; otherwise any stored game for the board is removed.
    private void saveGameState() {
        if (gameHistoryCount != 0 && tileMatchesRemaining != 0) {
            try {
                JSONPlus jsGameState = saveStateToJson();
                gameStatePreferences.edit()
                        .putString(boardUid, jsGameState.toString())
                        .apply();
            } catch (JSONException jse) {
                Log.e(LOG_TAG, "saveGameState: Error saving game state JSON file");
            }
        } else {
            removeSavedGameState();
        }
    }

    // True only when a stored game exists for this board and parses; the game fields are then
    // overwritten with it.
    private boolean restoreSavedState() {

        boolean loadOk = false;
        try {
            String jsState = gameStatePreferences.getString(boardUid, null);
            if (jsState != null) {
                restoreStateFromJson(jsState);
                loadOk = true;
            }
        } catch (JSONException jse) {
            Log.e(LOG_TAG, "restoreGameState: Error reading game state JSON file");
        }

        return loadOk;
    }

    private void removeSavedGameState() {
        gameStatePreferences.edit()
                .remove(boardUid)
                .apply();
    }

    /* **********************************************************************************************
     * Bundle State Functions for Activity Destruction
     * ********************************************************************************************* */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only once initialised: the game as JSON, the board name with the layout's own state, and
        // the orientation, all read back by restoreState in onCreate.
        if( gameFsm != GameFsm.UNINITIALISED) {
            try {
                JSONPlus jsGameState = saveStateToJson();
                outState.putString("gameState", jsGameState.toString());
            } catch (JSONException e) {
                // Just discard - we cannot recover at this point, and will just restart the current game
            }

            if (boardLayout != null) {
                outState.putString("boardName", boardLayout.getBaseName());
                boardLayout.onSaveInstanceState(outState);
            }

            outState.putBoolean("orientationFlipped", orientationFlipped);
            outState.putBoolean("orientationInverted", orientationInverted);
        }
    }

    // Restores the JSON game and orientation, and the layout's own state when the stored board
    // name matches the base board loaded in onCreate; the result says whether it matched.
    private boolean restoreState(Bundle inState) {
        boolean restore = false;

        if (inState != null) {
            try {
                String jsGameStateStr = inState.getString("gameState");
                restoreStateFromJson(jsGameStateStr);

            } catch (JSONException e) {
                // Just discard - we cannot recover at this point, and will just restart the current game
            }

            orientationInverted = inState.getBoolean("orientationInverted");
            orientationFlipped = inState.getBoolean("orientationFlipped");

            String layoutName = inState.getString("boardName");
            if (layoutName != null && layoutName.equals(boardLayout.getBaseName())) {
                if (boardLayout != null) {
                    boardLayout.restoreState(inState);
                }
                restore = true;
            }
        }
        return restore;
    }

    /* **********************************************************************************************
     * Facebook Support
     * ********************************************************************************************* */
    private Bitmap drawMiniature() {
        // Draws a shareable picture: the game background cropped to fit, then the layout's outline
        // with every cell filled and random faces, not the current position. squareStory makes it
        // square from the smaller side, so 1200 × 630 would become 630 × 630.
        final boolean isSquareRequired = GameConstants.RuntimeConfig.FB_SHARE.matches(preferences, "squareStory");

        final int definedWidth = resources.getDimensionPixelOffset(
                GameConstants.LANDSCAPE ? R.dimen.facebookImageWidth : R.dimen.facebookImageHeight);
        final int definedHeight = resources.getDimensionPixelOffset(
                GameConstants.LANDSCAPE ? R.dimen.facebookImageHeight : R.dimen.facebookImageWidth);

        final int width = isSquareRequired ? Math.min(definedWidth, definedHeight) : definedWidth;
        final int height = isSquareRequired ? Math.min(definedWidth, definedHeight) : definedHeight;

        Bitmap layoutBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        layoutBitmap.setDensity(Bitmap.DENSITY_NONE);

        Canvas canvas = new Canvas(layoutBitmap);

        Drawable background = gameBackground.getDrawable();
        if (background instanceof BitmapDrawable) {

            Bitmap image = ((BitmapDrawable) background).getBitmap();

            int requiredWidth = isSquareRequired ? Math.min(image.getWidth(), image.getHeight()) : image.getWidth();
            int requiredHeight = isSquareRequired ? Math.min(image.getWidth(), image.getHeight()) : image.getHeight();

            // Centred crop for square output: a 1280 × 720 image needs 720 × 720, so the source
            // runs from x 280 to x 1000.
            final int xOffset = (image.getWidth() - requiredWidth) / 2;
            final int yOffset = (image.getHeight() - requiredHeight) / 2;

            Rect srcRect = new Rect(xOffset, yOffset, (image.getWidth() - xOffset), (image.getHeight() - yOffset));
            Rect dstRect = new Rect(0, 0, width, height);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            canvas.drawBitmap(image, srcRect, dstRect, paint);

        } else if (background instanceof ColorDrawable) {
            background.draw(canvas);
        } else {
            backgroundFailsafe.draw(canvas);
        }


        // resetAfterOutline runs in the finally block even if building the geometry or drawing
        // throws.
        try {
            boardLayout.prepareForOutline(this);
            int margin = (int) (6 * displayMetrics.density);    // Margin is 6dp
            int lw = width - (margin + margin);
            int lh = height - (margin + margin);
            BoardLayout.TileSize tileSize = boardLayout.calculateBoardGeometry(tileSet, lw, lh);

            int rowHeight = tileSize.getRowHeight();
            int columnWidth = tileSize.getColumnWidth();
            int tileHeight = tileSize.getTileHeight();
            int tileWidth = tileSize.getTileWidth();

            FourSide boardMetrics = tileSize.getBoardMetrics();
            FourSide padding = tileSize.getPadding();

            Bitmap tileBitmap = tileSet.getScaledBlankTile(tileWidth, tileHeight);
            Bitmap wallBitmap[] = tileSet.getScaledWallTile(tileWidth, tileHeight);

            Bitmap tileFaces[] = tileSet.getScaledTileSet(tileSize.getTileFaceWidth(), tileSize.getTileFaceHeight());

            int totalWidth = boardMetrics.getWidth();
            int totalHeight = boardMetrics.getHeight();

            int leftBorder = (width - totalWidth) / 2;
            int topBorder = (height - totalHeight) / 2;

            leftBorder -= boardMetrics.getLeft();
            topBorder -= boardMetrics.getTop();

            int horizontalLayerOffset = tileSize.getHorizontalLayerOffset();
            int verticalLayerOffset = tileSize.getVerticalLayerOffset();

            BoardLayout.LayoutProvider layout =
                    boardLayout.new LayoutProvider(false, false);

            Paint paintEven = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint paintOdd = new Paint(Paint.ANTI_ALIAS_FLAG);

            paintEven.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            paintOdd.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));


            if (boardLayout.isAShisenShoLayout()) {
                ColorFilter filter = new LightingColorFilter(tileSet.getBlankTileAltColour(), 1);
                paintOdd.setColorFilter(filter);
            }

            Random rnd = new Random();

            while (layout.hasNext()) {
                Cell3d cell = layout.next();
                int x = (cell.getColumn() * columnWidth / 2) + leftBorder +
                        (cell.getLayer() * horizontalLayerOffset);
                int y = (cell.getRow() * rowHeight / 2) + topBorder +
                        (cell.getLayer() * verticalLayerOffset);

                // Odd layers use the second paint, which carries the tint only on Shisen-Sho
                // layouts.
                boolean odd = (cell.getLayer() & 1) != 0;

                Bitmap tile = (cell.getFlag() == 0) ? tileBitmap : wallBitmap[cell.getFlag() - 1];
                canvas.drawBitmap(tile, x, y, odd ? paintOdd : paintEven);
                canvas.drawBitmap(tileFaces[rnd.nextInt(tileFaces.length)], padding.left + x, padding.top + y, paintEven);

            }

        } finally {
            boardLayout.resetAfterOutline();
        }

        return layoutBitmap;
    }

    // Builds the share title and caption, with top-score wording at position 0, and posts the
    // miniature as a photo or as a feed story depending on the FB_SHARE option; returns false when
    // sharing is off.
    public boolean setupFacebookPost() {

        boolean shared = false;

        if (GameConstants.RuntimeConfig.FB_SHARE.isTrue(preferences)) {

            String appTitle = getAppTitle();
            String gameTitle = getGameType().getTitle(this);

            String name = resources.getString(
                    (GameConstants.gameIdentity.isProGame()) ?
                            R.string.facebook_feed_qualified_name : R.string.facebook_feed_name,
                    appTitle, gameTitle);

            String caption = resources.getString(
                    (getHiScorePosition() == 0) ?
                            R.string.facebook_feed_top_score : R.string.facebook_feed_high_score,
                    getBoardLayout().getDescription(), getGameTime(), getGameMode().getTitle());

            Bitmap image = drawMiniature();
            if (GameConstants.RuntimeConfig.FB_SHARE.matches(preferences, "photo")) {
                shared = fbSharePhoto(image, name, caption);

            } else {
                shared = fbShare(image, name, caption);
            }
        }

        return shared;
    }

    /* **********************************************************************************************
     * GameCircle Support
     * ********************************************************************************************* */

    public void onServiceNotReady(AmazonGamesStatus reason) {
    }

    // Acts only on the first ready callback: unregisters itself and queues an achievement-set
    // update 10 ms later.
    public void onServiceReady(AmazonGamesClient agcClient) {
        if (!gameCircleSentInitialFeed) {
            gameCircleSentInitialFeed = true;
            gameCircle.removeCallback(this);
            handler.sendEmptyMessageDelayed(Tasks.GC_UPDATE_ACHIEVEMENT_SET, 10);
        }
    }

    private String getAppTitle() {
        return applicationTitle;
    }

    // Posts a completed achievement; null ids, such as STANDARD mode's, are skipped.
    private void updateGameCircleAchievement(String id) {
        if (GameConstants.USE_GAMECIRCLE) {
            if ((id != null) && (gameCircle != null)) {
                gameCircle.updateAchievement(id, 100.0f);
            }
        }
    }

    private void updateGameCircleAchievementSet() {
        if (GameConstants.USE_GAMECIRCLE) {
            if (gameCircle != null) {
                gameCircle.updateSet();
            }
        }
    }

    /* **********************************************************************************************
     * Dialog/Fragment Support
     * ********************************************************************************************* */
    private void selectBoard(GameType gameType) {

        DialogFragment fragment = DlgSelector.newInstance(null, GameConstants.DialogId.LAYOUT_SELECTOR, 1, 15,
                gameType.name());
        fragment.show(getSupportFragmentManager(), "dialog");
    }

    // An item counts as owned when its uid or any dot-separated part is entitled: for "pack.extra"
    // the whole uid is checked, then "pack" and "extra".
    private boolean havePurchased(String uid) {
        boolean purchased = true;
        if (!Entitlement.isPurchased(entitledPrefs.getInt(uid, 0))) {
            purchased = false;
            if (uid.indexOf('.') != -1) {
                String[] subUids = uid.split("\\.");
                for (String subUid : subUids) {
                    if (Entitlement.isPurchased(entitledPrefs.getInt(subUid, 0))) {
                        purchased = true;
                        break;
                    }
                }
            }
        }
        return purchased;
    }

    // Starts a purchase only when billing is enabled and the item is not already owned, using the
    // market's extended uid.
    public void requestPurchase(String uid, String purchaseRef) {
        if (iabService == null || !iabService.isEnabled()) {
            MsgBox.showInfoMessage(this, R.string.in_app_billing_is_down);
        } else {
            if (!havePurchased(uid)) {
                iabService.requestPurchase(appCatalogue.getExtendedUid(uid), purchaseRef, "");
            } else {
                MsgBox.showInfoMessage(this, R.string.already_owned);
            }
        }
    }

    private void showShopDialog() {
        DialogFragment shopFragment = DlgShop.newInstance(null, GameConstants.DialogId.SHOP, 1, 1008);
        shopFragment.show(getSupportFragmentManager(), "dialog");
    }

    // Every dialog except the help overlay resumes the state first; the overlay instead acts as a
    // click, which moves STARTING into play. Results are then routed by dialog id and payload
    // keys.
    @Override
    public void onDialogComplete(int dialogId, Bundle payload) {

        // Dialog 15 (overlays) manages the game state through its own click handling
        if (dialogId != GameConstants.DialogId.HELP_OVERLAY) {
            gameFsm.onResume(this);
        }

        switch (dialogId) {
            case GameConstants.DialogId.CONFIRM_EXIT: // Exit confirmation
                if (payload.containsKey("yes")) {
                    finish();
                }
                break;

            case GameConstants.DialogId.HELP_OVERLAY:
                gameFsm.onClick(this, null);
                break;

            case GameConstants.DialogId.SHOP: // Shop
                if (payload.containsKey("purchase")) {
                    String uid = payload.getString("uid");
                    if (uid != null) {
                        requestPurchase(uid, "Dialog");
                    }
                }
                break;

            case GameConstants.DialogId.GAME_COMPLETED: // Game over
                if (payload.getBoolean("newGame", false)) {
                    requestNewGame();
                } else if (payload.getBoolean("restartGame", false)) {
                    restartGame();
                }
                break;

            case GameConstants.DialogId.GAME_TIMEOUT: // Game lost
            case GameConstants.DialogId.GAME_IS_SOLVABLE: // Test run succeeded
            case GameConstants.DialogId.TEST_RUN_ABORTED: // Test run aborted
                if (payload.getBoolean("yes", false)) {
                    requestNewGame();
                } else if (payload.getBoolean("no", false)) {
                    restartGame();
                }
                break;
            case GameConstants.DialogId.LAYOUT_SELECTOR: // Board selector
                if (payload.getBoolean("purchase", false)) {
                    showShopDialog();
                } else {
                    invalidate(true);
                }
                break;
            case GameConstants.DialogId.INVITE_TO_SHOP: // Invitation to shop
                if (payload.getBoolean("dontAsk", false)) {
                    futureTasks.suppressTask(TimedEvents.INVITE_TO_SHOP);
                }
                if (payload.containsKey("yes")) {
                    showShopDialog();
                }
                break;
            default:
                break;
        }
    }

    // Cancelling resumes the state like completion but carries no result; a cancelled overlay
    // still starts play.
    @Override
    public void onDialogCancel(int dialogId) {

        if (dialogId != GameConstants.DialogId.HELP_OVERLAY) {
            gameFsm.onResume(this);
        }

        switch (dialogId) {
            case GameConstants.DialogId.HELP_OVERLAY:
                gameFsm.onClick(this, null);
                break;
            default:
                break;
        }

    }

    @Override
    public void onDialogError(int dialogId, Exception e) {
        if (dialogId != GameConstants.DialogId.HELP_OVERLAY) {
            gameFsm.onResume(this);
        }
    }

    // A dialog pauses the state, stopping a running clock, closes the menu, and marks an
    // interstitial as shown so a late-loading one does not appear over it.
    @Override
    public void onDialogDisplayed(int dialogId) {
        if (dialogId != GameConstants.DialogId.HELP_OVERLAY) {
            gameFsm.onPause(this);
        }
        closeMenu();
        interstitialShown = true;
    }

    // Returns true when the event was acted on. The shop invitation appears only when something is
    // left to buy and billing is enabled; START_INTERSTITIALS permanently allows interstitials,
    // taking effect the next time ads are set up.
    @Override
    public boolean onActionFutureEvent(FutureTasks.Task task) {
        boolean consumed = false;

        switch (task.getId()) {

            case TimedEvents.INVITE_TO_SHOP:
                if (appCatalogue.hasUidsToBuy(entitledPrefs) && iabService != null && iabService.isEnabled()) {
                    DialogFragment fragment = DlgAlert.newInstance(
                            null, GameConstants.DialogId.INVITE_TO_SHOP, 1, 1001,
                            0, R.string.dlg_invite_to_shop, 0,
                            R.string.purchase, R.string.not_now, 0, !showAds);
                    fragment.show(getSupportFragmentManager(), "dialog");
                    consumed = true;
                }
                break;

            case TimedEvents.START_INTERSTITIALS:
                preferences.edit().putBoolean("allowInterstitial", true).apply();
                consumed = true;
                break;

            default:
                break;
        }
        return consumed;
    }

    /* **********************************************************************************************
     * Tasks and Messages
     * ********************************************************************************************* */

    public boolean handleMessage(Message msg) {

        // Dispatches delayed work by message code; unknown codes return false, and SHOW_STATUS is
        // accepted without action.
        boolean consumed = true;

        switch (msg.what) {

            case Tasks.IDLE_TIMER:
                pauseGame();
                break;

            case Tasks.INITIALISE:
                initialise();
                break;

            case Tasks.GC_UPDATE_ACHIEVEMENT_SET:
                updateGameCircleAchievementSet();
                break;

            case Tasks.GC_UPDATE_ACHIEVEMENT:
                updateGameCircleAchievement((String) msg.obj);
                break;

            case Tasks.TEST_RUN:
                testRun(msg.arg1);
                break;

            case Tasks.HINT_OFF:
                setHintOff();
                break;

            case Tasks.CHASER:
                actionChaserMessage();
                break;

            case Tasks.SHOW_STATUS:
                break;

            case Tasks.MEMORY_HINT_ON:
                memoryHintOnOff(msg.arg1, true);
                break;

            case Tasks.MEMORY_HINT_OFF:
                memoryHintOnOff(msg.arg1, false);
                break;

            case Tasks.INFO_UPDATE:
                updateLayoutInfo(msg.arg1);
                break;

            case Tasks.KICK_START_GAME:
                gameFsm.onClick(this, null);
                break;

            case Tasks.PLAY_SOUND:
                playSoundEffect((SoundManager.Effect) msg.obj);
                break;

            default:
                consumed = false;
        }

        return consumed;
    }

    /* **********************************************************************************************
     * Action Bar
     * ********************************************************************************************* */

    private void createOptionsMenu(LinearLayout spinner, int menuId, ViewGroup actionBar, View.OnClickListener clickListener) {

        // Builds the action-bar items from a menu resource chosen by screen size and orientation,
        // removing entries that do not apply to this game family, market or platform; each visible
        // item with an action view is added to the bar and dispatched through menuClickListener.
        abSpinnerTextSize = resources.getDimension(R.dimen.spinnerButtonSmall);
        abItemDrawablePadding = resources.getDimensionPixelOffset(R.dimen.ab_dropdownitem_text_padding_left);
        abItemLeftMargin = resources.getDimensionPixelOffset(R.dimen.ab_dropdownitem_margin_left);
        abItemMinHeight = resources.getDimensionPixelOffset(R.dimen.ab_dropdownitem_min_height);

        boolean isSmallScreen = DeviceMetrics.isSmallOrNormal(resources);

        MenuInflater inflater = getMenuInflater();
        Menu menu;
        SubMenu shortcutMenu = null;
        SubMenu overflowMenu;

        // In portrait the menu sorts in descending order.
        AbMenu.setDescendingSortOrder(GameConstants.PORTRAIT);
        menu = new AbMenu(this);

        if (isSmallScreen || GameConstants.PORTRAIT) {

            inflater.inflate(R.menu.narrow_screen_menu, menu);
            overflowMenu = menu.findItem(R.id.overflow).getSubMenu();
            // Pro games drop the board selector from the overflow menu; others drop the pro
            // selector.
            if (GameConstants.gameIdentity.getGameFamily() == GameIdentity.MAHJONG_PRO) {
                overflowMenu.removeItem(R.id.menuSelectBoard);
            } else {
                overflowMenu.removeItem(R.id.menuSelectPro);
            }

        } else {

            inflater.inflate(R.menu.wide_screen_menu, menu);
            shortcutMenu = menu.findItem(R.id.shortcutMenu).getSubMenu();
            overflowMenu = menu.findItem(R.id.overflow).getSubMenu();

            if (GameConstants.gameIdentity.getGameFamily() == GameIdentity.MAHJONG_PRO) {
                shortcutMenu.removeItem(R.id.menuSelectBoard);
            } else {
                shortcutMenu.removeItem(R.id.menuSelectGenius);
                shortcutMenu.removeItem(R.id.menuSelectSports);
                shortcutMenu.removeItem(R.id.menuSelectShisen);
            }

        }

        // Before Honeycomb the shortcut and overflow items are forced into the bar.
        if (GameConstants.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
            ((AbMenuItem) overflowMenu.getItem()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shortcutMenu != null) {
                ((AbMenuItem) shortcutMenu.getItem()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        if (!GameConstants.USE_EXTERNAL_LINKS) {
            overflowMenu.removeItem(R.id.menuReviewApp);
        }

        abActionItems.removeAllViews();

        for (int i = 0; i < menu.size(); i++) {
            AbMenuItem item = (AbMenuItem) menu.getItem(i);
            if (item.isVisible()) {
                View view = item.getActionView();
                if (view != null) {

                    view.setTag(item);
                    abActionItems.addView(view);
                    view.setOnClickListener(menuClickListener);
                }
            }
        }
    }

    // Opens a submenu as a column of buttons over the screen, without the shop item when nothing
    // is left to buy; the catch-all view behind it closes the dropdown on any outside tap.
    private void showMenuDropdown(LinearLayout spinner, Menu menu) {

        if (GameConstants.FULL_GAME || !appCatalogue.hasUidsToBuy(entitledPrefs)) {
            menu.removeItem(R.id.menuAddFeatures);
        }

        spinner.removeAllViews();

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                spinner.addView(newSpinnerButton(item, menuClickListener));
            }
        }

        abSpinnerCatchall.setVisibility(View.VISIBLE);
        abMenuScroller.setVisibility(View.VISIBLE);
    }

    // A left-aligned button with the item's icon and title, tagged with the item for
    // menuClickListener.
    private Button newSpinnerButton(MenuItem item, View.OnClickListener clickListener) {
        Button button = new Button(this, null, R.style.DialogButton_Small_Spinner);
        button.setBackgroundResource(R.drawable.btn_custom);
        button.setOnClickListener(clickListener);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, abSpinnerTextSize);
        button.setTextColor(resources.getColor(R.color.white));

        button.setText(item.getTitle());
        button.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        button.setCompoundDrawablePadding(abItemDrawablePadding);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setMinHeight(abItemMinHeight);
        button.setTag(item);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(abItemLeftMargin, 0, 0, 0);
        button.setLayoutParams(params);

        return button;
    }

    // Items with a submenu open the dropdown; other items close it and go to onMenuItemSelected.
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof MenuItem) {
                MenuItem item = (MenuItem) view.getTag();
                if (item.hasSubMenu()) {
                    showMenuDropdown(abMenuSpinner, item.getSubMenu());
                } else {
                    closeMenu();
                    onMenuItemSelected(item);
                }
            }
        }
    };

    // Returns whether the dropdown was showing, so back can be consumed by closing it.
    protected boolean closeMenu() {
        boolean isShowing = abMenuSpinner.isShown();
        abMenuSpinner.removeAllViews();
        abMenuScroller.setVisibility(View.INVISIBLE);
        abSpinnerCatchall.setVisibility(View.INVISIBLE);
        return isShowing;
    }

    /* **********************************************************************************************
     * Adverts
     * ********************************************************************************************* */

    private class MyAdListener implements AdManager.AdManagerListener {
        /**
         * Shows an interstitial as soon as it loads, unless one was already shown or a dialog has
         * appeared since start.
         */
        public void onInterstitialAdLoaded() {
            if (!interstitialShown) {
                interstitialShown = true;
                adManager.showInterstitial();
            }
        }

        /**
         * Replaces whatever the holder contained with the new provider's banner view.
         */
        public void onNewAdProvider(View adView) {
            if (adViewHolder != null) {
                adViewHolder.removeAllViews();
                adViewHolder.addView(adView);
            }
        }

        /**
         * Records the close time for the repeat interval and reloads only under a repeating
         * policy.
         */
        public void onInterstitialAdClosed() {
            lastInterstitialCloseTime = System.currentTimeMillis();
            if (interstitialWillRepeat) {
                adManager.reloadInterstitial();
            } else {
                adManager.stopInterstitial();
            }
        }

        public void onBannerAdOpened() {
        }

        public void onFailedAdProvider() {
        }
    }

    /* **********************************************************************************************
     * Static Classes
     * ********************************************************************************************* */
    enum GameMode {

        /**
         * Each mode carries a display title and an achievement id; STANDARD has none, so winning
         * it posts nothing.
         */
        STANDARD("Standard Mode", null),
        RACE("Race Mode", "race_completed"),
        CHASE("Chase Mode", "chase_completed"),
        MEMORY("Memory Mode", "memory_completed");

        /**
         * Held per constant for the whole process, so each mode's achievement is posted at most
         * once per process.
         */
        boolean achieved = false;

        final String title;
        final String achievement;

        GameMode(String title, String achievement) {
            this.title = title;
            this.achievement = achievement;
        }

        /**
         * Only STANDARD and RACE record times and use the high-score dialog.
         */
        public boolean hasHighScore() {
            return (this == GameMode.STANDARD || this == GameMode.RACE);
        }

        public boolean isStandardOrRace() {
            return (this == GameMode.STANDARD || this == GameMode.RACE);
        }

        public String getTitle() {
            return title;
        }

        public String getAchievement() {
            return achievement;
        }

        public boolean isAchievementRecorded() {
            return achieved;
        }

        public void recordAchieved() {
            this.achieved = true;
        }
    }

    enum GameType {
        /**
         * Each type names its title, default layout, and end-of-game and timer sounds.
         */
        SHISEN_SHO(R.string.shisensho, R.string.default_layout_shisen_sho,
                R.raw.game_won, R.raw.game_lost, R.raw.game_ticktock_1sec),
        MAHJONG_GENIUS(R.string.mahjong_genius, R.string.default_layout_genius,
                R.raw.game_won, R.raw.game_lost, R.raw.game_ticktock_1sec),
        MAHJONG_OLYMPICS(R.string.mahjong_olympics, R.string.default_layout_olympics,
                R.raw.game_won_olympics, R.raw.game_lost_olympics, R.raw.game_ticktock_1sec);

        private final int title;
        private final int defaultLayout;
        private final int gameWonResId;
        private final int gameLostResId;
        private final int timerResId;

        GameType(int title, int defaultLayout, int gameWonResId, int gameLostResId, int timerResId) {
            this.title = title;
            this.defaultLayout = defaultLayout;
            this.gameWonResId = gameWonResId;
            this.gameLostResId = gameLostResId;
            this.timerResId = timerResId;
        }

        public String getTitle(Activity activity) {
            return (String) activity.getResources().getText(title);
        }

        /**
         * Last board played for this type, stored under "<TYPE>_LAST_PLAYED"; falls back to the
         * default layout when the stored name is not a known layout.
         */
        public String getLastPlayed(Activity activity) {
            final String key = this.name() + "_LAST_PLAYED";

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            String boardName = sp.getString(key, activity.getResources().getString(defaultLayout));
            if (!BoardLayout.hasLayout(boardName)) {
                boardName = activity.getResources().getString(defaultLayout);
            }
            return boardName;
        }

        public void setLastPlayed(Activity activity, String boardName) {
            final String key = this.name() + "_LAST_PLAYED";

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            sp.edit().putString(key, boardName).apply();
        }

        public int getGameWonResId() {
            return gameWonResId;
        }

        public int getGameLostResId() {
            return gameLostResId;
        }

        public int getTimerResId() {
            return timerResId;
        }

        /**
         * One preferences file per type and mode, such as "MAHJONG_GENIUS_RACE_SAVED_STATE", so
         * each combination keeps its own saved games.
         */
        public SharedPreferences getStatePreferences(Activity activity, GameMode gameMode) {
            return activity.getSharedPreferences(this.name() + "_" + gameMode.name() + "_SAVED_STATE", MODE_PRIVATE);
        }
    }

    // Game phases. Each constant overrides only the hooks it needs; changeState runs the old
    // state's onExit, stores the new state, then runs its onEnter, whose base version syncs the
    // visible controls, so overrides call super.
    private enum GameFsm {

        UNINITIALISED,

        /**
         * Board dealt and waiting: the first click, or KICK_START_GAME's null click, moves to
         * RUNNING and passes a real click on as a game action.
         */
        STARTING {
            @Override
            void onClick(ActivityMahjong context, View v) {
                context.gameFsm = changeState(context, this, RUNNING);
                if (v != null) {
                    context.actionOnClick(v);
                }
            }

            // Shows the saved time without running the clock, lights free tiles, and queues the
            // kick start.
            void onEnter(ActivityMahjong context, GameFsm previousState) {
                super.onEnter(context, previousState);

                context.setClock(context.elapsedMillis);
                context.highlightFreeCells(true);

                // Waits ten seconds while the legend is showing, two otherwise.
                long delay = (context.showLegend() ? KICK_START_LONG_DELAY : KICK_START_SHORT_DELAY);
                context.handler.sendEmptyMessageDelayed(Tasks.KICK_START_GAME, delay);

            }

            void onExit(ActivityMahjong context, GameFsm nextState) {
                context.handler.removeMessages(Tasks.KICK_START_GAME);
                context.hideLegend();
                super.onExit(context, nextState);
            }

            @Override
            void onPause(ActivityMahjong context) {
                // The kick start is cancelled on pause and queued again with the short delay on
                // resume.
                context.handler.removeMessages(Tasks.KICK_START_GAME);
                super.onPause(context);
            }

            @Override
            void onResume(ActivityMahjong context) {
                super.onResume(context);
                context.handler.sendEmptyMessageDelayed(Tasks.KICK_START_GAME, KICK_START_SHORT_DELAY);
            }
        },

        /**
         * Normal play: clicks are game actions, the clock runs and the idle timer is armed.
         */
        RUNNING {
            @Override
            void onClick(ActivityMahjong context, View v) {
                context.actionOnClick(v);
            }

            void onEnter(ActivityMahjong context, GameFsm previousState) {

                super.onEnter(context, previousState);
                context.resumeClock();

                // The info message and controls refresh only when play has just begun from
                // STARTING.
                if (STARTING == previousState) {
                    context.kickStart();
                }
                context.highlightFreeCells(true);

                if (context.gameMode == GameMode.CHASE) {
                    context.sendChaserMessage();
                }

                context.handler.removeMessages(Tasks.IDLE_TIMER);
                context.handler.sendEmptyMessageDelayed(Tasks.IDLE_TIMER, IDLE_TIMEOUT);
            }

            void onExit(ActivityMahjong context, GameFsm nextState) {
                context.handler.removeMessages(Tasks.IDLE_TIMER);
                super.onExit(context, nextState);
            }

            @Override
            void onPause(ActivityMahjong context) {
                // Pausing the activity parks the game in RUNNING_CLOCK_STOPPED, which resumes to
                // RUNNING.
                changeState(context, this, RUNNING_CLOCK_STOPPED);
                super.onPause(context);
            }
        },

        /**
         * Memory-mode hint: reveals each free tile in turn, hides them again after eight seconds
         * and returns to RUNNING; a click ends it early.
         */
        RUNNING_MEMORY_HINT {
            @Override
            void onClick(ActivityMahjong context, View v) {
                context.gameFsm = changeState(context, this, RUNNING);
            }

            void onEnter(ActivityMahjong context, GameFsm previousState) {
                super.onEnter(context, previousState);

                // The reveal walk starts at once from cell 0 and the hiding walk from cell 0 eight
                // seconds later.
                Message msg = context.handler.obtainMessage(Tasks.MEMORY_HINT_ON, 0, 0);
                context.handler.sendMessage(msg);

                msg = context.handler.obtainMessage(Tasks.MEMORY_HINT_OFF, 0, 0);
                context.handler.sendMessageDelayed(msg, 8000);
            }

            void onExit(ActivityMahjong context, GameFsm nextState) {
                context.handler.removeMessages(Tasks.MEMORY_HINT_OFF);
                context.handler.removeMessages(Tasks.MEMORY_HINT_ON);

                super.onExit(context, nextState);
            }

            @Override
            void onPause(ActivityMahjong context) {
                changeState(context, this, RUNNING_CLOCK_STOPPED);
                super.onPause(context);
            }
        },

        /**
         * Clock stopped while the activity or a dialog is away; clicks do nothing and resuming
         * returns to RUNNING.
         */
        RUNNING_CLOCK_STOPPED {

            void onEnter(ActivityMahjong context, GameFsm previousState) {
                super.onEnter(context, previousState);
                context.pauseClock();
            }

            void onExit(ActivityMahjong context, GameFsm nextState) {
                super.onExit(context, nextState);
            }

            @Override
            void onResume(ActivityMahjong context) {
                super.onResume(context);
                changeState(context, this, RUNNING);
            }
        },

        /**
         * Player pause: clock stopped, selection and hint cleared, faces hidden; any click
         * resumes.
         */
        PAUSED {
            @Override
            void onClick(ActivityMahjong context, View v) {
                context.gameFsm = changeState(context, this, RUNNING);
            }

            void onEnter(ActivityMahjong context, GameFsm previousState) {
                super.onEnter(context, previousState);
                context.flushMessageQueue();
                context.stopClock(false);
                context.setHintOff();
                context.clearFocusedCells();
                context.hideTiles();
            }

            void onExit(ActivityMahjong context, GameFsm nextState) {
                context.drawTiles();
                super.onExit(context, nextState);
            }
        },

        /**
         * Won: the clock stops and the saved game is removed; clicks do nothing.
         */
        COMPLETED {
            void onEnter(ActivityMahjong context, GameFsm previousState) {
                super.onEnter(context, previousState);
                context.stopClock(false);
                context.removeSavedGameState();
            }

            void onExit(ActivityMahjong context, GameFsm nextState) {
                super.onExit(context, nextState);
            }
        },

        /**
         * Lost on time in RACE mode, with the same clean-up as COMPLETED.
         */
        COMPLETED_GAME_LOST {
            void onEnter(ActivityMahjong context, GameFsm previousState) {
                super.onEnter(context, previousState);
                context.stopClock(false);
                context.removeSavedGameState();
            }

            void onExit(ActivityMahjong context, GameFsm nextState) {
                super.onExit(context, nextState);
            }
        },

        /**
         * Automatic run of the stored solution; a click or the menu key ends it, and leaving it
         * cancels pending steps and offers a new game or restart.
         */
        AUTO_PLAY {
            @Override
            void onClick(ActivityMahjong context, View v) {
                context.gameFsm = changeState(context, this, COMPLETED);
            }

            void onEnter(ActivityMahjong context, GameFsm previousState) {
                super.onEnter(context, previousState);
                context.stopClock(false);
                context.startTestRun();
            }

            void onExit(ActivityMahjong context, GameFsm nextState) {
                context.flushMessageQueue();
                context.showAutoSolveDialog();
                super.onExit(context, nextState);
            }

        };

        /**
         * Runs the transition and also stores the new state in context.gameFsm, so callers that
         * assign the returned value repeat the same store. UNINITIALISED is rejected because only
         * plain assignment may set it.
         */
        static GameFsm changeState(ActivityMahjong context, GameFsm currentState, GameFsm newState) {
            if (newState == null) {
                throw new NullPointerException("New State cannot be null.");
            }

            if (UNINITIALISED == newState) {
                throw new IllegalArgumentException("Cannot transition to UNINITIALISED state, use assignment.");
            }

            if (currentState != null) {
                currentState.onExit(context, newState);
            }
            context.gameFsm = newState;
            newState.onEnter(context, currentState);

            return newState;
        }

        /**
         * Default hooks: entering syncs visibility, the others do nothing and back is not
         * consumed.
         */
        void onEnter(ActivityMahjong context, GameFsm previousState) {
            context.setGameComponentVisibility();
        }

        void onExit(ActivityMahjong context, GameFsm nextState) {
        }

        void onClick(ActivityMahjong context, View v) {
        }

        boolean onBackPressed(ActivityMahjong context) {
            return false;
        }

        void onPause(ActivityMahjong context) {
        }

        void onResume(ActivityMahjong context) {
        }

    }

    // Handler message codes for handleMessage; each must be distinct because removeMessages and
    // dispatch match on them.
    public static class Tasks {
        public static final int INITIALISE = 1;
        public static final int TEST_RUN = 8;
        public static final int HINT_OFF = 13;
        public static final int CHASER = 10;
        public static final int SHOW_STATUS = 2;
        public static final int MEMORY_HINT_ON = 3;
        public static final int MEMORY_HINT_OFF = 4;
        public static final int INFO_UPDATE = 15;
        public static final int IDLE_TIMER = 16;
        public static final int KICK_START_GAME = 5;
        public static final int PLAY_SOUND = 17;
        public static final int GC_UPDATE_ACHIEVEMENT_SET = 18;
        public static final int GC_UPDATE_ACHIEVEMENT = 19;

    }

    // Holds the Honeycomb-only invalidateOptionsMenu call, reached only through the version check
    // in resetMenu.
    static class VersionHelper {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        static void refreshActionBarMenu(Activity activity) {

            // Forces the options menu to be rebuilt.
            activity.invalidateOptionsMenu();
        }
    }

}
