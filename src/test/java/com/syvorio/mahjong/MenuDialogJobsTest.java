/*
 * Drives the app under Robolectric the way a user would: before each test AppHost starts a new
 * process and launches the opening menu, then the tests tap buttons, action-bar menu items, dialog
 * rows and preference entries. Results are checked on the dialog fragment tagged "dialog", on the
 * intent a tap starts, on visible tile views, or on game fields read by reflection. Each tap is
 * followed by AppHost.idle() or a timed run of the main looper, so posted work has run before
 * anything is asserted. The static helpers keep no state; only playGame uses the menu field.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.syvorio.gamefunctions.BoardLayout;
import com.syvorio.gamefunctions.TileSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 5, 11, 14, 15 and 16: the board selector, the in-game menu, the tutorial, the options and
 * the help/about dialog, each reached from the app's start by taps.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuDialogJobsTest {

	/**
	 * The opening menu activity, replaced before every test; playGame taps Play on it.
	 */
	private Activity menu;

	/**
	 * Runs before every test, so each one begins from AppHost's launch sequence and not from a
	 * screen an earlier test left behind.
	 */
	@Before
	public void start() throws Exception {
		AppHost.newProcess();
		AppHost.bindStore();
		menu = AppHost.launch();
	}

	@Test
	public void boardSelectorFromOpeningMenu() throws Exception {
		AppHost.tap(menu, "menuSelectBoard");
		DlgSelector selector = (DlgSelector) dialog(menu);
		// Expects exactly these board descriptions in this order.
		assertEquals(Arrays.asList("Pairs", "Pyramid", "Trio"), boardNames(selector));

		// Cancel completes nothing: no game starts.
		find(selector.getView(), Button.class).performClick();
		// Lets the dismissal run before isAdded is checked.
		AppHost.idle();
		assertFalse(selector.isAdded());
		// A null here means the menu gave no intent to follow, so no game was started.
		assertNull(AppHost.follow(menu));

		// A board that must be bought leads to the shop, and is not recorded as played.
		AppHost.tap(menu, "menuSelectBoard");
		choose(menu, "Pyramid");
		assertTrue(dialog(menu) instanceof DlgShop);
		assertNull(AppHost.follow(menu));
		// The key is absent, so choosing a board that must be bought writes no last-played record.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(menu).contains("MAHJONG_OLYMPICS_LAST_PLAYED"));
		((DialogFragment) dialog(menu)).dismiss();

		AppHost.tap(menu, "menuSelectBoard");
		choose(menu, "Trio");
		// Choosing a free board yields an intent that, once started, shows that board.
		Activity game = AppHost.start(AppHost.follow(menu));
		assertEquals("board_olympics_trio", board(game));
	}

	@Test
	public void inGameMenuItemsDoWhatTheySay() throws Exception {
		Activity game = playGame();
		((ViewGroup) game.findViewById(R.id.abActionItems)).getChildAt(0).performClick();
		AppHost.idle();
		// Collects the titles of the dropdown's Button children in their shown order; any added,
		// removed or reordered item fails the exact list check.
		List<String> titles = new ArrayList<String>();
		ViewGroup dropdown = (ViewGroup) game.findViewById(R.id.abMenuSpinner);
		for (int i = 0; i < dropdown.getChildCount(); i++) {
			titles.add(((Button) dropdown.getChildAt(i)).getText().toString());
		}
		assertEquals(Arrays.asList("New Game", "Restart", "Select Board", "High Scores", "Tutorial", "Options",
				"Set Defaults", "Add Features", "Review App", "Help / About"), titles);

		// Parallel arrays: the item id at each index must open the dialog class at the same index.
		// Dismissing and idling after each one keeps the "dialog" tag free for the next.
		int[] dialogItems = { R.id.menuHiScore, R.id.menuTutorial, R.id.menuAddFeatures, R.id.menuHelp };
		Class<?>[] dialogs = { DlgHighScores.class, DlgTutorial.class, DlgShop.class, DlgHelpAbout.class };
		for (int i = 0; i < dialogItems.length; i++) {
			menuItem(game, dialogItems[i]);
			assertEquals(dialogs[i], dialog(game).getClass());
			((DialogFragment) dialog(game)).dismiss();
			AppHost.idle();
		}
		menuItem(game, R.id.menuGameOptions);
		// Options and Review App start activities instead of dialogs, so their intents are checked
		// instead.
		assertEquals(Preferences.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		menuItem(game, R.id.menuReviewApp);
		assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());

		// A non-default background is stored first, so Set Defaults has something to reset to
		// "RANDOM".
		PreferenceManager.getDefaultSharedPreferences(game).edit().putString("background", "background_sky").apply();
		menuItem(game, R.id.menuSetDefaults);
		assertEquals("RANDOM", PreferenceManager.getDefaultSharedPreferences(game).getString("background", null));

		// After one pair is removed, both Restart and New Game must bring back the full count of
		// visible tiles.
		int tiles = tiles(game);
		matchOne(game);
		menuItem(game, R.id.menuRestartGame);
		assertEquals(tiles, tiles(game));
		matchOne(game);
		menuItem(game, R.id.menuNewGame);
		assertEquals(tiles, tiles(game));

		menuItem(game, R.id.menuSelectBoard);
		choose(game, "Trio");
		assertEquals("board_olympics_trio", board(game));
		menuItem(game, R.id.menuSelectBoard);
		// Pyramid must be bought, so the shop opens and the board stays Trio.
		choose(game, "Pyramid");
		assertTrue(dialog(game) instanceof DlgShop);
		assertEquals("board_olympics_trio", board(game));
	}

	@Test
	public void tutorialPagesFlip() throws Exception {
		AppHost.tap(menu, "menuTutorial");
		DlgTutorial tutorial = (DlgTutorial) dialog(menu);
		View view = tutorial.getView();
		assertPage(view, "1 / 14", "Welcome");
		view.findViewById(R.id.TutorialNext).performClick();
		assertPage(view, "2 / 14", "The aim");
		view.findViewById(R.id.TutorialBack).performClick();
		assertPage(view, "1 / 14", "Welcome");
		// Paging wraps around: Back from page 1 goes to 14, and Next from 14 goes to 1, so two
		// Nexts from 14 reach page 2.
		view.findViewById(R.id.TutorialBack).performClick();
		assertPage(view, "14 / 14", "Ready to play");
		view.findViewById(R.id.TutorialNext).performClick();
		view.findViewById(R.id.TutorialNext).performClick();
		assertPage(view, "2 / 14", "The aim");
		view.findViewById(R.id.TutorialDone).performClick();
		AppHost.idle();
		assertFalse(tutorial.isAdded());
	}

	@Test
	public void optionsAreAppliedOnReturn() throws Exception {
		Activity game = playGame();
		menuItem(game, R.id.menuGameOptions);
		Intent options = shadowOf(game).getNextStartedActivity();
		PreferenceActivity preferences = (PreferenceActivity) AppHost.start(options);
		// music_required is enabled only once the Christmas theme is picked; choosing Memory
		// disables training_mode.
		assertFalse(preferences.findPreference("music_required").isEnabled());
		pick(preferences, "game_theme", "Christmas");
		assertTrue(preferences.findPreference("music_required").isEnabled());
		pick(preferences, "background", "Blue sky");
		pick(preferences, "game_mode", "Memory");
		assertFalse(preferences.findPreference("training_mode").isEnabled());
		preferences.finish();
		// Pause, result, then resume, as Android orders a return from the options screen; the game
		// is expected to apply the new preferences then.
		new Instrumentation().callActivityOnPause(game);
		shadowOf(game).receiveResult(options, Activity.RESULT_OK, null);
		new Instrumentation().callActivityOnResume(game);
		settle();
		assertEquals("tiles_christmas", ((TileSet) field(game, "tileSet")).getTileSetName());
		assertEquals("background_sky", field(game, "pictureBackground"));
		assertEquals("MEMORY", field(game, "gameMode").toString());

		// In Memory mode the options open with training mode off.
		menuItem(game, R.id.menuGameOptions);
		preferences = (PreferenceActivity) AppHost.start(shadowOf(game).getNextStartedActivity());
		assertFalse(preferences.findPreference("training_mode").isEnabled());
	}

	@Test
	public void helpAboutShowsVersionAndPages() throws Exception {
		Activity game = playGame();
		menuItem(game, R.id.menuHelp);
		View view = ((DialogFragment) dialog(game)).getView();
		String version = ((TextView) view.findViewById(R.id.HelpAbout1BuildInfo)).getText().toString();
		// Passing the text as the message shows the actual version string when the check fails.
		assertTrue(version, version.startsWith("Version 5.5 (") && version.endsWith("Free edition"));
		ViewAnimator pages = (ViewAnimator) view.findViewById(R.id.HelpAboutFlipper);
		ViewFlipper credits = (ViewFlipper) view.findViewById(R.id.HelpAbout2Body);
		assertTrue(credits.getChildCount() > 0);
		// Credits moves the outer animator to page 1 and starts the credits flipping; Back returns
		// to page 0 and stops it.
		view.findViewById(R.id.HelpAbout1Credits).performClick();
		assertEquals(1, pages.getDisplayedChild());
		assertTrue(credits.isFlipping());
		view.findViewById(R.id.HelpAbout2Back).performClick();
		assertEquals(0, pages.getDisplayedChild());
		assertFalse(credits.isFlipping());
		view.findViewById(R.id.HelpAbout1Done).performClick();
		AppHost.idle();
		assertNull(dialog(game));
	}

	private Activity playGame() throws Exception {
		AppHost.tap(menu, "playGame");
		return AppHost.start(AppHost.follow(menu));
	}

	private static DialogFragment dialog(Activity activity) {
		return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/**
	 * Depth-first, pre-order search that returns the first view of that type, the given view
	 * included, or null if none matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof test comes before the cast, so a leaf view ends the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<String> boardNames(DlgSelector selector) {
		ListView list = find(selector.getView(), ListView.class);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row holds a BoardLayout, and its description is the name the tests look for,
			// such as "Trio".
			names.add(((BoardLayout) list.getItemAtPosition(i)).getDescription());
		}
		return names;
	}

	/** Taps the selector's row for that board. */
	private static void choose(Activity activity, String description) {
		DlgSelector selector = (DlgSelector) dialog(activity);
		int row = boardNames(selector).indexOf(description);
		ListView list = find(selector.getView(), ListView.class);
		// Builds the row's view from the adapter so the click listener gets a real view; position
		// and id are both the row index.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AppHost.idle();
	}

	/** Opens the game's menu from its action bar and taps the item with that id. */
	private static void menuItem(Activity game, int id) {
		((ViewGroup) game.findViewById(R.id.abActionItems)).getChildAt(0).performClick();
		AppHost.idle();
		ViewGroup dropdown = (ViewGroup) game.findViewById(R.id.abMenuSpinner);
		for (int i = 0; i < dropdown.getChildCount(); i++) {
			// Each dropdown child carries its MenuItem as the tag, which is how an id is matched
			// to a row.
			if (((MenuItem) dropdown.getChildAt(i).getTag()).getItemId() == id) {
				dropdown.getChildAt(i).performClick();
				AppHost.idle();
				return;
			}
		}
		// The error names the id by its resource entry.
		throw new AssertionError("no menu item " + game.getResources().getResourceEntryName(id));
	}

	private static List<View> tileViews(Activity game) {
		ViewGroup area = (ViewGroup) game.findViewById(R.id.gameArea);
		List<View> tiles = new ArrayList<View>();
		for (int i = 0; i < area.getChildCount(); i++) {
			// Only visible ImageButton children are counted; other children and hidden buttons are
			// skipped.
			if (area.getChildAt(i) instanceof ImageButton && area.getChildAt(i).getVisibility() == View.VISIBLE) {
				tiles.add(area.getChildAt(i));
			}
		}
		return tiles;
	}

	private static int tiles(Activity game) {
		// Settles first so tiles removed by posted work are no longer counted.
		settle();
		return tileViews(game).size();
	}

	/** Taps pairs of tiles until one pair is removed. */
	private static void matchOne(Activity game) {
		// The game area is tapped before the first try and after each pair that fails, so every
		// pair is tapped from the same starting point.
		game.findViewById(R.id.gameArea).performClick();
		int before = tiles(game);
		List<View> tiles = tileViews(game);
		// Tries every pair i < j of the snapshot in order; with 4 tiles that is at most 6 tries.
		// Success is seen as the settled count dropping below the count taken before.
		for (int i = 0; i < tiles.size(); i++) {
			for (int j = i + 1; j < tiles.size(); j++) {
				tiles.get(i).performClick();
				tiles.get(j).performClick();
				if (tiles(game) < before) {
					return;
				}
				game.findViewById(R.id.gameArea).performClick();
			}
		}
		throw new AssertionError("no pair matched");
	}

	private static void settle() {
		// Advances the main looper clock by two seconds and runs everything due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static String board(Activity game) throws Exception {
		return ((BoardLayout) field(game, "boardLayout")).getBaseName();
	}

	private static Object field(Object object, String name) throws Exception {
		// Only fields declared on the object's own class are found; an inherited field throws
		// NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static void assertPage(View tutorial, String number, String heading) {
		assertEquals(number, ((TextView) tutorial.findViewById(R.id.TutorialNoOf)).getText().toString());
		// The heading is read from whichever page the flipper currently shows.
		View page = ((ViewAnimator) tutorial.findViewById(R.id.TutorialFlipper)).getCurrentView();
		assertEquals(heading, ((TextView) page.findViewById(R.id.TutorialOrientalText)).getText().toString());
	}

	/** Taps the preference with that key in the options list, then the entry with that title. */
	private static void pick(PreferenceActivity preferences, String key, String entry) {
		// Idles first so the preference list is filled before it is searched.
		AppHost.idle();
		ListView list = preferences.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity with the Preference itself; the click opens that list
			// preference's dialog.
			if (list.getAdapter().getItem(i) == preferences.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		// The latest alert dialog is the one the click above opened; clicking a matching entry
		// stores its value.
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				entries.performItemClick(null, i, i);
			}
		}
		// The list posts its dismissal to a window Robolectric never lays out: dismiss as it would.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		AppHost.idle();
	}
}
