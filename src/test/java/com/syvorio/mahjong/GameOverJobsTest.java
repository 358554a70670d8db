package com.syvorio.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvorio.gamefunctions.BoardLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * Jobs 8, 9, 10, 12 and 13 followed from the app's start: game modes chosen in Options, game over,
 * the high scores dialog, save and resume, and Back during a game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameOverJobsTest {

	/**
	 * Holds whichever activity the launcher chain ended on. play, leave and menuOptions drive its
	 * lifecycle by hand, so it must be set by launch before they run.
	 */
	private ActivityController<? extends Activity> menu;
	/**
	 * Replaced by each call to play; chooseMode, leave and the recreate in the resume test act on
	 * the latest game.
	 */
	private ActivityController<ActivityMahjong> game;

	@Test
	public void lastMatchOpensHighScoreEntryWithItsSound() throws Exception {
		ActivityMahjong a = play(launch());
		clearSounds();
		// Seven matches clear this deal: a restart below comes back with 7 remaining, so matches 0
		// to 6 end the game.
		match(a, 0, 7);
		DialogFragment over = dialog(a);
		assertTrue(over instanceof DlgGameOverHighScore);
		assertEquals("COMPLETED", get(a, "gameFsm").toString());
		long time = get(a, "elapsedMillis");
		assertEquals(a.getString(R.string.dlg_title_game_complete, SimpleTimer.getAsText(time)), text(over, R.id.DialogTitle));
		assertTrue(played(R.raw.game_won_olympics));
		// The time is entered as the board's first high score, the one highlighted in the list.
		ListView scores = over.getDialog().findViewById(R.id.GameOverHighScoreList);
		assertEquals(1, scores.getAdapter().getCount());
		assertEquals(0, (int) get(a, "hiScorePosition"));
		// The score is kept in whole seconds, truncated: 12345 ms is stored as "12".
		assertEquals(String.valueOf(time / 1000), prefs().getString("Pairs_HIGH_SCORES", ""));

		// Starting a new game from the dialog clears it and deals again with all 7 matches to
		// play.
		tap(over, R.id.GameOverHighScoreNew);
		assertNull(dialog(a));
		assertEquals(7, (int) get(a, "tileMatchesRemaining"));
		assertEquals("STARTING", get(a, "gameFsm").toString());
	}

	@Test
	public void modesChosenInOptions() throws Exception {
		ActivityMahjong a = play(launch());
		BoardLayout board = get(a, "boardLayout");

		// Race: the clock counts down from the board's slowest high score; time-out loses the game.
		chooseMode(1);
		assertEquals("RACE", get(a, "gameMode").toString());
		long raceTime = get(a, "raceTimeSeconds");
		assertEquals(board.getSlowestHighScore(), raceTime);
		assertEquals(SimpleTimer.getAsText(raceTime * 1000), text(a, R.id.gameTimer));
		// A copy, so that later changes to the game's array cannot change the deal kept for
		// comparing.
		byte[] tiles = ((byte[]) get(a, "board")).clone();
		clearSounds();
		// Two seconds past the countdown, so the time-out and the dialog it opens have both run.
		run((int) raceTime + 2);
		DialogFragment lost = dialog(a);
		assertTrue(lost instanceof DlgPopup);
		assertEquals(a.getString(R.string.dlg_title_game_lost), text(lost, R.id.PopupDialogHeader));
		assertEquals("COMPLETED_GAME_LOST", get(a, "gameFsm").toString());
		assertTrue(played(R.raw.game_lost_olympics));
		// A lost game offers a restart of the same deal with the clock set back.
		tap(lost, R.id.PopupDialogNoButton);
		assertArrayEquals(tiles, (byte[]) get(a, "board"));
		assertEquals(raceTime, (long) get(a, "raceTimeSeconds"));
		assertEquals("STARTING", get(a, "gameFsm").toString());

		// Chase: after the first match the chaser takes moves back.
		chooseMode(2);
		match(a, 0, 1);
		assertEquals(6, (int) get(a, "tileMatchesRemaining"));
		// Thirteen seconds give the chaser time to take one move back, so the count goes from 6
		// back to 7.
		run(13);
		assertEquals(7, (int) get(a, "tileMatchesRemaining"));

		// Memory: free tiles are hidden; the last match opens the plain game-over dialog.
		chooseMode(3);
		ImageView[] views = get(a, "boardViews");
		// The low byte of a solution entry is the first tile of that match; & 0xFF keeps the index
		// in 0 to 255.
		assertEquals(0, views[((int[]) get(a, "gameSolution"))[0] & 0xFF].getImageAlpha());
		match(a, 0, 7);
		assertTrue(dialog(a) instanceof DlgGameOver);
		tap(dialog(a), R.id.GameOverRestart);
		assertEquals(7, (int) get(a, "tileMatchesRemaining"));
	}

	@Test
	public void highScoresPerBoardClearAndRestore() throws Exception {
		ActivityMahjong a = play(launch());
		match(a, 0, 7);
		tap(dialog(a), R.id.GameOverHighScoreNew);
		menu(a, "menuHiScore");
		DialogFragment scores = dialog(a);
		assertTrue(scores instanceof DlgHighScores);
		ListView boards = scores.getDialog().findViewById(R.id.HighScoreGroupList);
		ListView list = scores.getDialog().findViewById(R.id.HighScoreChildList);
		Button clear = scores.getDialog().findViewById(R.id.HighScoreClear);
		// The boards of the family that are free to play: Pairs (played) and Trio.
		assertEquals(2, boards.getAdapter().getCount());
		// The adapter's order is not assumed, so the Pairs row is looked up by name.
		int pairs = ((BoardLayout) boards.getAdapter().getItem(0)).getBaseName().equals("board_olympics_pairs") ? 0 : 1;

		// With exactly two rows, 1 - pairs is the other board's row.
		boards.performItemClick(null, 1 - pairs, 0);
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(clear.isEnabled());
		tap(scores, R.id.HighScoreBack);

		boards.performItemClick(null, pairs, 0);
		assertEquals("Pairs", text(scores, R.id.HighScore2Header));
		int count = list.getAdapter().getCount();
		assertTrue(count > 0 && clear.isEnabled());
		String saved = prefs().getString("Pairs_HIGH_SCORES", "");
		tap(scores, R.id.HighScoreClear);
		assertEquals(0, list.getAdapter().getCount());
		// A null default, so a removed key fails here rather than matching the empty string.
		assertEquals("", prefs().getString("Pairs_HIGH_SCORES", null));
		assertEquals(a.getString(R.string.restore), clear.getText().toString());
		// After a clear the button reads Restore, and a second tap writes back the scores that
		// were saved.
		tap(scores, R.id.HighScoreClear);
		assertEquals(count, list.getAdapter().getCount());
		assertEquals(saved, prefs().getString("Pairs_HIGH_SCORES", null));
		assertEquals(a.getString(R.string.clear), clear.getText().toString());
		tap(scores, R.id.HighScoreDone2);
		assertNull(dialog(a));
	}

	@Test
	public void leavingSavesAndResumeRestores() throws Exception {
		Activity menu = launch();
		ActivityMahjong a = play(menu);
		match(a, 0, 2);
		// Only the first 14 bytes are compared; the rest of the array is not held to survive the
		// save.
		byte[] tiles = Arrays.copyOf((byte[]) get(a, "board"), 14);
		int[] solution = get(a, "gameSolution");
		leave(a);
		assertEquals(a.getString(R.string.resume_game), text(menu, R.id.playGame));
		// Saved games are kept per mode: a Race game has none to resume.
		menuOptions(1);
		assertEquals(a.getString(R.string.play_game), text(menu, R.id.playGame));
		menuOptions(0);

		a = play(menu);
		assertArrayEquals(tiles, Arrays.copyOf((byte[]) get(a, "board"), 14));
		assertArrayEquals(solution, (int[]) get(a, "gameSolution"));
		// Two matches made, so two moves in the history and 5 of the 7 matches left.
		assertEquals(2, (int) get(a, "gameHistoryCount"));
		assertEquals(5, (int) get(a, "tileMatchesRemaining"));
		// So does a game the system ends and builds again.
		game.recreate();
		a = game.get();
		run(3);
		assertArrayEquals(tiles, Arrays.copyOf((byte[]) get(a, "board"), 14));
		View[] views = get(a, "boardViews");
		// The first tile of the first match was removed before leaving and stays hidden after
		// restoring.
		assertEquals(View.INVISIBLE, views[solution[0] & 0xFF].getVisibility());
		match(a, 2, 5);
		assertTrue(dialog(a) instanceof DlgGameOverHighScore);

		// A finished game, or one left with no move made, leaves nothing to resume.
		tap(dialog(a), R.id.GameOverHighScoreNew);
		// The game is finished, so leaving saves nothing and the menu offers Play again.
		leave(a);
		assertEquals(a.getString(R.string.play_game), text(menu, R.id.playGame));
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		ActivityMahjong a = play(launch());
		back(a);
		DialogFragment confirm = dialog(a);
		assertEquals(a.getString(R.string.dlg_title_confirm_exit), text(confirm, R.id.PopupDialogHeader));
		assertEquals("PAUSED", get(a, "gameFsm").toString());
		tap(confirm, R.id.PopupDialogNoButton);
		assertFalse(a.isFinishing());
		// The game stays paused, tiles hidden, until a tap.
		assertEquals("PAUSED", get(a, "gameFsm").toString());
		AppHost.tap(a, "gameArea");
		assertEquals("RUNNING", get(a, "gameFsm").toString());

		// With the menu open, Back closes the menu first.
		((ViewGroup) a.findViewById(R.id.abActionItems)).getChildAt(0).performClick();
		back(a);
		assertNull(dialog(a));
		assertFalse(a.findViewById(R.id.abMenuScroller).isShown());

		back(a);
		tap(dialog(a), R.id.PopupDialogYesButton);
		assertTrue(a.isFinishing());
	}

	/* Helpers: the host's part of the game's start and of a user's taps. */

	/** Starts the app from its launcher up to the opening menu, whose lifecycle the test then runs. */
	private Activity launch() throws Exception {
		AppHost.newProcess();
		AppHost.bindStore();
		// Each activity may forward to another; the loop ends when follow returns null, leaving
		// menu on the last one.
		for (Intent next = AppHost.launcherIntent(); next != null; next = AppHost.follow(menu.get())) {
			menu = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		}
		return menu.get();
	}

	/** Taps Play (or Resume) on the menu and lets the game's own start run until it waits for the user. */
	private ActivityMahjong play(Activity menu) throws Exception {
		AppHost.tap(menu, "playGame");
		Intent intent = AppHost.follow(menu);
		// The menu is paused and stopped as Android would when the game covers it; leave and
		// menuOptions restart it.
		this.menu.pause().stop();
		game = Robolectric.buildActivity(ActivityMahjong.class, intent).setup();
		// Eleven seconds let the game's own start run through before the test taps tiles.
		run(11);
		return game.get();
	}

	/** Back, Exit on the confirmation, and the game's end as Android runs it; back on the menu. */
	private void leave(ActivityMahjong a) {
		back(a);
		tap(dialog(a), R.id.PopupDialogYesButton);
		assertTrue(a.isFinishing());
		game.pause().stop().destroy();
		// Restarting the menu refreshes its Play or Resume label from the state the game left
		// behind.
		menu.restart().resume();
		AppHost.idle();
	}

	/** Chooses a game mode on the Options screen the game's menu opens, then returns to the game. */
	private void chooseMode(int index) throws Exception {
		menu(game.get(), "menuGameOptions");
		ShadowActivity.IntentForResult request = shadowOf(game.get()).getNextStartedActivityForResult();
		game.pause().stop();
		options(request.intent, index);
		// Options are closed with RESULT_CANCELED; the mode checks after it show the new mode is
		// read even so.
		shadowOf(game.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		game.restart().resume();
		run(3);
	}

	/** The same from the opening menu's Options button. */
	private void menuOptions(int index) throws Exception {
		AppHost.tap(menu.get(), "gameOptions");
		Intent intent = AppHost.follow(menu.get());
		menu.pause().stop();
		options(intent, index);
		menu.restart().resume();
		AppHost.idle();
	}

	/** On the Options screen, picks the game mode of that index, as its list's dialog does, and closes it. */
	private static void options(Intent intent, int index) throws Exception {
		PreferenceActivity options = (PreferenceActivity) AppHost.start(intent);
		((ListPreference) options.findPreference("game_mode")).setValueIndex(index);
		options.finish();
	}

	private static void back(Activity a) {
		// Both halves of the press are sent, as a real key press reaches the activity.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
	}

	/** Opens the game's menu and taps the item with that id name. */
	private static void menu(Activity a, String item) {
		((ViewGroup) a.findViewById(R.id.abActionItems)).getChildAt(0).performClick();
		ViewGroup spinner = a.findViewById(R.id.abMenuSpinner);
		// The id is found by its resource name, so callers pass names such as "menuHiScore".
		int id = a.getResources().getIdentifier(item, "id", a.getPackageName());
		for (int i = 0; i < spinner.getChildCount(); i++) {
			if (((MenuItem) spinner.getChildAt(i).getTag()).getItemId() == id) {
				spinner.getChildAt(i).performClick();
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Taps the tiles of the dealt solution's matches, as a player following the hints would. */
	private static void match(ActivityMahjong a, int from, int count) throws Exception {
		int[] solution = get(a, "gameSolution");
		View[] tiles = get(a, "boardViews");
		int perMatch = ((BoardLayout) get(a, "boardLayout")).getTilesPerMatch();
		for (int m = from; m < from + count; m++) {
			int move = solution[m];
			// An entry packs one tile index per byte, low byte first, so perMatch must be at most
			// 4; 0x0503 taps tile 3 and then tile 5.
			for (int i = 0; i < perMatch; i++, move >>= 8) {
				tiles[move & 0xFF].performClick();
			}
			AppHost.idle();
		}
		// One more second so each removal posted after the last match has finished.
		run(1);
	}

	private static void run(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static DialogFragment dialog(Activity a) {
		// Every dialog uses the tag "dialog", so this finds the one on screen, or null when none
		// is open.
		return (DialogFragment) ((ActivityBase) a).getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static void tap(DialogFragment d, int id) {
		d.getDialog().findViewById(id).performClick();
		AppHost.idle();
	}

	private static String text(DialogFragment d, int id) {
		return ((TextView) d.getDialog().findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
	}

	private static void clearSounds() throws Exception {
		shadowOf((SoundPool) get(SoundManager.class, "sounds")).clearPlayed();
	}

	private static boolean played(int rawId) throws Exception {
		return shadowOf((SoundPool) get(SoundManager.class, "sounds")).wasResourcePlayed(rawId);
	}

	/** The game's state as the screen shows it, read where the game keeps it. */
	@SuppressWarnings("unchecked")
	private static <T> T get(Object o, String name) throws Exception {
		// Given a Class, a static field of that class is read; f.get ignores its argument for
		// static fields. Only fields declared on the object's own class are found.
		Field f = ((o instanceof Class) ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
