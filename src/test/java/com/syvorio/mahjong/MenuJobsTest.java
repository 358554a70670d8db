/*
 * These Robolectric tests follow the app from its launcher through the splash screen to the
 * opening menu, its timed prompts, store links, Christmas theme, catalogue loading and billing
 * toast. Before each test, setUp clears the catalogue singleton, makes every media source play for
 * an hour, sets every timed menu task to wait, and writes a fresh catalogue file. A test can then
 * make chosen tasks due with due() or rewrite the catalogue with downloaded() before launching
 * through AppHost. The helpers dialog(), tapIn() and shown() read the fragment tagged "dialog" and
 * view visibility on the started activity. tearDown restores the default time zone that december()
 * may move.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvorio.gamefunctions.BoardLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Jobs 1-3, 18-20 and 24: the start, the splash screen, the opening menu, its store links, timed prompts and catalogue, the toast. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	/**
	 * Ids of the menu's timed tasks, each stored in the cron preferences under "tsk" plus the id;
	 * due() resets every one of these before making its arguments due.
	 */
	private static final int[] TASKS = { 1000, 1001, 1002, 1003, 1005, 1006, 1007 };
	/**
	 * JUnit builds a new instance for each test, so this holds the default zone from before the
	 * test ran; december() may change it and tearDown puts it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Clearing the static instance makes the catalogue load again from this test's file
		// instead of keeping whatever an earlier test loaded.
		ReflectionHelpers.setStaticField(AppCatalogue.class, "instance", null);
		// Each media source reports a duration of 3600000 ms and no preparation delay, so the
		// menu's player can prepare and keep playing without a real audio file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// Called with no ids, so every timed task waits and no prompt opens unless a test asks for
		// one.
		due();
		// A fresh copy of the bundled catalogue: the loader then has no refresh to try, so nothing is fetched
		downloaded("\"google\":{\"version\":46,\"availableUids\":[\"no_ads\",\"full_content\"]}");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Makes only the menu's timed tasks with these ids due; the others wait. */
	private void due(int... ids) {
		// Long.MAX_VALUE is a time never reached and 0 is already past. The due ids are written
		// after the waits, so an id in both loops ends at 0. commit() writes synchronously, so an
		// activity launched next reads these values.
		SharedPreferences.Editor edit = app.getSharedPreferences("ActivityOpeningMenu.cron", 0).edit();
		for (int id : TASKS) {
			edit.putLong("tsk" + id, Long.MAX_VALUE);
		}
		for (int id : ids) {
			edit.putLong("tsk" + id, 0L);
		}
		edit.commit();
	}

	/** A catalogue downloaded a moment ago (so no refresh is due) with these app details. */
	private void downloaded(String details) throws Exception {
		// try-with-resources closes the writer before any launch reads the file. For example,
		// details "\"google\":{\"version\":47}" produce
		// {"appDetails":{"PocketOlympicsFree":{"google":{"version":47}}}}.
		try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "catalogue.json"))) {
			out.write("{\"appDetails\":{\"PocketOlympicsFree\":{" + details + "}}}");
		}
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static Fragment dialog(Activity a) {
		// Returns null when no fragment carries the tag, which tests use to assert that no prompt
		// appeared.
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static void tapIn(Activity a, int id) {
		// Throws NullPointerException if no dialog is shown. Idling afterwards runs the work the
		// click posted, such as starting the store activity.
		dialog(a).getView().findViewById(id).performClick();
		AppHost.idle();
	}

	/**
	 * Returns View.VISIBLE, INVISIBLE or GONE.
	 */
	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** Moves the calendar the code reads (default zone) up to 24 days so that it is, or is not, December. */
	private static boolean december(boolean wanted) {
		// Tries offsets in the order 0, +1 day, −1 day, and so on up to ±24 days, and keeps the
		// first zone whose current month matches. At 10 January 12:00 UTC, wanting December, the
		// first match is −10 days, which gives 31 December 12:00. The result is false when no
		// offset works, for example wanting December in mid-June.
		for (int day = 0; day <= 24; day++) {
			for (int sign : new int[] { 1, -1 }) {
				TimeZone shifted = new SimpleTimeZone(sign * day * 86400000, "shifted");
				if ((Calendar.getInstance(shifted).get(Calendar.MONTH) == Calendar.DECEMBER) == wanted) {
					TimeZone.setDefault(shifted);
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void launcherAppliesDefaultsAndOpensSplashOrMenu() throws Exception {
		// Marks the app as not running so the launcher treats this as a fresh start. The launcher
		// sets it running again and finishes itself.
		GameConstants.AppStatus.setRunning(false);
		Activity launcher = AppHost.start(AppHost.launcherIntent());
		assertEquals("tiles_olympics", prefs().getString("tile_set", null));
		assertTrue(GameConstants.AppStatus.isRunning() && launcher.isFinishing());
		assertEquals(ActivitySplashScreen.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		// With the splash turned off, the launcher goes straight to the menu.
		prefs().edit().putBoolean("show_splash", false).commit();
		launcher = AppHost.start(AppHost.launcherIntent());
		assertEquals(ActivityOpeningMenu.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		// A link opens the menu only when the app is not running
		Activity link = AppHost.start(new Intent(app, ActivityLinkLaunch.class));
		// The app is still marked running from the launches above, so the link starts nothing.
		assertNull(shadowOf(link).getNextStartedActivity());
		GameConstants.AppStatus.setRunning(false);
		link = AppHost.start(new Intent(app, ActivityLinkLaunch.class));
		Intent menu = shadowOf(link).getNextStartedActivity();
		assertEquals(ActivityOpeningMenu.class.getName(), menu.getComponent().getClassName());
		assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && GameConstants.AppStatus.isRunning());
	}

	@Test
	public void splashShowsLogoAndTitleThenMenu() throws Exception {
		Activity splash = AppHost.start(new Intent(app, ActivitySplashScreen.class));
		assertNotNull(((ImageView) splash.findViewById(R.id.ivTaDahAppsLogo)).getDrawable());
		// A new TextView carries the default typeface, so inequality shows that the splash title
		// uses its own typeface.
		assertNotEquals(new TextView(splash).getTypeface(), ((TextView) splash.findViewById(R.id.splashText)).getTypeface());
		Intent next = AppHost.follow(splash);
		assertEquals(ActivityOpeningMenu.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void menuShowsEditionButtonsAndResumeGame() throws Exception {
		AppHost.bindStore();
		Activity menu = AppHost.launch();
		assertTrue(menu instanceof ActivityOpeningMenu);
		assertNotNull(((ImageView) menu.findViewById(R.id.openingBackground)).getDrawable());
		assertEquals(menu.getString(R.string.app_title), ((TextView) menu.findViewById(R.id.menuTitle)).getText().toString());
		assertEquals("5.5", ((TextView) menu.findViewById(R.id.version)).getText().toString());
		assertEquals(menu.getString(R.string.play_game), ((TextView) menu.findViewById(R.id.playGame)).getText().toString());
		// Free build with things to buy: the shop, not the upgrade; one board selector for the family
		assertEquals(View.VISIBLE, shown(menu, R.id.addFeatures));
		assertEquals(View.GONE, shown(menu, R.id.upgrade));
		assertEquals(View.VISIBLE, shown(menu, R.id.freeLegend));
		assertEquals(View.VISIBLE, shown(menu, R.id.menuSelectBoard));
		assertEquals(View.GONE, shown(menu, R.id.selectShisenSho));
		assertEquals(View.GONE, shown(menu, R.id.gameCircle));

		// A game left on the family's last board is offered for resuming
		prefs().edit().putString("game_type", "MAHJONG_OLYMPICS").commit();
		// The saved game is keyed by the uid of the base board of the family's last-played board,
		// in the family's saved-state preferences.
		String board = BoardLayout.getBaseBoard(ActivityMahjong.GameType.MAHJONG_OLYMPICS.getLastPlayed(menu)).getUid();
		app.getSharedPreferences("MAHJONG_OLYMPICS_STANDARD_SAVED_STATE", 0).edit().putString(board, "{}").commit();
		menu = AppHost.start(new Intent(app, ActivityOpeningMenu.class));
		assertEquals(menu.getString(R.string.resume_game), ((TextView) menu.findViewById(R.id.playGame)).getText().toString());
	}

	@Test
	public void storeLinksStartTheStore() throws Exception {
		// A newer version in the catalogue and nothing to buy: the upgrade button and the upgrade invite
		downloaded("\"google\":{\"version\":47}");
		// Task 1000 opens the upgrade invite. Its yes button and the upgrade button both open this
		// app's store page.
		due(1000);
		Activity menu = AppHost.launch();
		assertEquals(View.VISIBLE, shown(menu, R.id.upgrade));
		assertEquals(View.GONE, shown(menu, R.id.addFeatures));
		String thisApp = "market://details?id=com.syvorio.mahjong";
		tapIn(menu, R.id.AlertDialogYesButton);
		assertEquals(thisApp, shadowOf(menu).getNextStartedActivity().getDataString());
		AppHost.tap(menu, "upgrade");
		Intent store = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(thisApp, store.getDataString());
		AppHost.tap(menu, "taDahAppsLink");
		assertEquals("market://search?q=pub:TaDah%20Apps", shadowOf(menu).getNextStartedActivity().getDataString());
	}

	@Test
	public void welcomePromoShowsFirstRunPageThenCycles() throws Exception {
		// The first due run of the promo loads the first-run page, and a second due run loads the
		// first page of the cycle.
		due(1002);
		Activity menu = AppHost.launch();
		WebView page = dialog(menu).getView().findViewById(R.id.webViewBody);
		assertEquals("file:///android_asset/promo/full_promo_message.html", shadowOf(page).getLastLoadedUrl());

		due(1002);
		menu = AppHost.start(new Intent(app, ActivityOpeningMenu.class));
		page = dialog(menu).getView().findViewById(R.id.webViewBody);
		assertEquals("file:///android_asset/promo/promo_1.html", shadowOf(page).getLastLoadedUrl());

		// No ads: no promotion after the first run
		app.getSharedPreferences("EntitlementPreferences", 0).edit().putInt("no_ads", 2).commit();
		due(1002);
		menu = AppHost.start(new Intent(app, ActivityOpeningMenu.class));
		assertNull(dialog(menu));
	}

	@Test
	public void rateUsAfterPlayingLongEnoughOpensTheReview() throws Exception {
		due(1001);
		ActivityController<ActivityOpeningMenu> controller = Robolectric.buildActivity(ActivityOpeningMenu.class).setup();
		ActivityOpeningMenu menu = controller.get();
		AppHost.tap(menu, "playGame");
		// Consumes the game's start intent so the next check sees only what the resume led to.
		shadowOf(menu).getNextStartedActivity();
		controller.pause().resume();
		AppHost.idle();
		assertNull("asked before five minutes of play", dialog(menu));

		AppHost.tap(menu, "playGame");
		shadowOf(menu).getNextStartedActivity();
		long started = ReflectionHelpers.getField(menu, "timeStartedPlaying");
		// Moves the start of play back six minutes, so the resume that follows counts more than
		// five minutes of play.
		ReflectionHelpers.setField(menu, "timeStartedPlaying", started - 6 * FutureTasks.MINUTE);
		controller.pause().resume();
		AppHost.idle();
		tapIn(menu, R.id.AlertDialogYesButton);
		assertEquals("market://details?id=com.syvorio.mahjong", shadowOf(menu).getNextStartedActivity().getDataString());
		// After the review opens, the task is set to a time never reached, so it is not asked
		// again.
		assertEquals(Long.MAX_VALUE, app.getSharedPreferences("ActivityOpeningMenu.cron", 0).getLong("tsk1001", 0));
	}

	@Test
	public void inviteToShopOpensTheShopAndAsksAgainLater() throws Exception {
		AppHost.bindStore();
		due(1007);
		// Taken before launch so the rescheduled time can be compared against a lower bound of now
		// plus six hours.
		long now = System.currentTimeMillis();
		Activity menu = AppHost.launch();
		// With ads on, the invite can't be silenced
		assertEquals(View.INVISIBLE, dialog(menu).getView().findViewById(R.id.AlerDialogDontAsk).getVisibility());
		tapIn(menu, R.id.AlertDialogYesButton);
		assertTrue(dialog(menu) instanceof DlgShop);
		assertTrue(app.getSharedPreferences("ActivityOpeningMenu.cron", 0).getLong("tsk1007", 0) >= now + 6 * FutureTasks.HOUR);
	}

	@Test
	public void christmasThemeOnInDecemberOffAfterIt() throws Exception {
		ShadowChoreographer.setPaused(true); // snow keeps falling: frames must not move the clock on by themselves
		ViewGroup frame;
		int plain = 0;
		// Runs only when a zone shift within 24 days can reach December. Accepting the prompt sets
		// the Christmas theme and tiles, adds snow views to the frame, and starts the music.
		if (december(true)) {
			due(1005);
			Activity menu = AppHost.launch();
			frame = menu.findViewById(R.id.openingFrame);
			plain = frame.getChildCount();
			tapIn(menu, R.id.PromoDialogYesButton);
			menu.onWindowFocusChanged(true);
			assertEquals("XMAS", prefs().getString("game_theme", null));
			assertEquals("tiles_christmas", prefs().getString("tile_set", null));
			assertTrue(frame.getChildCount() > plain);
			assertTrue(((MediaPlayer) ReflectionHelpers.getField(menu, "mediaPlayer")).isPlaying());
		} else {
			// Outside the reach of the zone shift, the theme is on as Options sets it
			prefs().edit().putString("game_theme", "XMAS").commit();
		}
		// Every December day is at most 16 days from November or January, so leaving December
		// always succeeds within the 24-day reach.
		assertTrue(december(false));
		due(1006);
		Activity menu = AppHost.start(new Intent(app, ActivityOpeningMenu.class));
		AppHost.follow(menu);
		menu.onWindowFocusChanged(true);
		frame = menu.findViewById(R.id.openingFrame);
		int snowing = frame.getChildCount();
		// Accepting the turn-off prompt restores the "All" theme and the default tiles, removes
		// snow views, and clears the media player.
		tapIn(menu, R.id.PromoDialogYesButton);
		assertEquals("All", prefs().getString("game_theme", null));
		assertEquals("tiles_olympics", prefs().getString("tile_set", null));
		assertTrue(frame.getChildCount() < snowing);
		assertNull(ReflectionHelpers.getField(menu, "mediaPlayer"));
	}

	@Test
	public void catalogueLoadDeliversEntitlementsToTheMenu() throws Exception {
		// This catalogue marks no_ads as owned and still lists full_content as available.
		downloaded("\"entitlement\":[\"no_ads\"],\"google\":{\"availableUids\":[\"no_ads\",\"full_content\"]}");
		Activity menu = AppHost.launch();
		SharedPreferences owned = app.getSharedPreferences("EntitlementPreferences", 0);
		// Polls for up to 200 × 10 ms, idling the main looper each time, until the free legend
		// hides. This gives the catalogue loader time to deliver the entitlement.
		for (int i = 0; i < 200 && shown(menu, R.id.freeLegend) == View.VISIBLE; i++) {
			Thread.sleep(10);
			AppHost.idle();
		}
		assertEquals(2, owned.getInt("no_ads", 0));
		assertEquals(View.INVISIBLE, shown(menu, R.id.freeLegend));
		assertEquals(View.VISIBLE, shown(menu, R.id.addFeatures));
	}

	@Test
	public void billingDownShowsTheCustomToast() throws Exception {
		// No store is bound here, so the shop's purchase ends in the billing-down toast. The toast
		// uses the app's own text view, size, gravity and long duration.
		Activity menu = AppHost.launch();
		AppHost.tap(menu, "addFeatures");
		tapIn(menu, R.id.ShopDialogPurchaseButton);
		Toast toast = ShadowToast.getLatestToast();
		TextView text = toast.getView().findViewById(R.id.toastText);
		assertEquals(menu.getString(R.string.in_app_billing_is_down), text.getText().toString());
		assertEquals(menu.getResources().getDimension(R.dimen.msgNormalFontSize), text.getTextSize(), 0.1f);
		assertEquals(Gravity.BOTTOM, toast.getGravity());
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
	}
}
