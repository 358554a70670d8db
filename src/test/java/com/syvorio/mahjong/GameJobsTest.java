/*
 * Drives ActivityMahjong the way a user would, through AppHost: it launches the app, writes
 * preferences as Options would, taps Play, and then taps tile views and control buttons. The test
 * reads the activity's private fields by reflection to check values, occupancy, selection, history
 * and game state, so renaming those fields breaks these tests. The pairs board has 14 cells, so
 * the helpers loop over ordinals 0 to 13, and moves and hints pack one cell ordinal per byte.
 * later() advances main-looper time past the legend overlay, hint and route-drawing delays.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvorio.gamefunctions.BoardLayout;
import com.syvorio.gamefunctions.TileSet;
import com.syvorio.mahjongcore.GameIdentity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 4, 6 and 7: the game screen reached from the opening menu's Play button, played by taps on
 * its tile views and control buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

	/**
	 * Set by play or directly by a test; every reflection helper reads from it, so it must be set
	 * before they are called.
	 */
	private ActivityMahjong game;

	/** The board list is kept for the whole process: each test loads it afresh, and leaves it to be loaded again. */
	@Before
	@After
	public void forgetBoards() throws Exception {
		AppHost.newProcess();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Launches the app, sets the given preferences (key, value, ...) as Options would and taps Play on the menu. */
	private ActivityMahjong play(String... settings) throws Exception {
		// The preferences are written after the menu is up but before Play is tapped, so the game
		// started by the tap reads them.
		Activity menu = AppHost.launch();
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < settings.length; i += 2) {
			editor.putString(settings[i], settings[i + 1]);
		}
		editor.commit();
		AppHost.tap(menu, "playGame");
		// The intent the Play tap started is built into the game activity and its posted work is
		// run.
		game = (ActivityMahjong) AppHost.start(shadowOf(menu).getNextStartedActivity());
		AppHost.idle();
		return game;
	}

	/**
	 * Field names are ActivityMahjong's own; a missing name throws NoSuchFieldException.
	 */
	private Object get(String name) throws Exception {
		Field field = ActivityMahjong.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	private BoardLayout layout() throws Exception {
		return (BoardLayout) get("boardLayout");
	}

	private ImageButton tile(int cell) throws Exception {
		return ((ImageButton[]) get("boardViews"))[cell];
	}

	private byte value(int cell) throws Exception {
		return ((byte[]) get("board"))[cell];
	}

	private boolean onBoard(int cell) throws Exception {
		return ((boolean[]) get("boardState"))[cell];
	}

	private void tap(int... cells) throws Exception {
		for (int cell : cells) {
			tile(cell).performClick();
			AppHost.idle();
		}
	}

	private void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private String status() {
		return ((TextView) game.findViewById(R.id.statusDisplay)).getText().toString();
	}

	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
	}

	/**
	 * Compares by identity: a tile counts as selected only while its background is the very
	 * drawable held in blankTileSelected.
	 */
	private boolean selected(int cell) throws Exception {
		return tile(cell).getBackground() == get("blankTileSelected");
	}

	/** Pairs of free tiles of one value still on the board. */
	private List<int[]> pairs() throws Exception {
		BoardLayout layout = layout();
		List<int[]> found = new ArrayList<>();
		// With b above a, each pair is listed once; both tiles must be on the board, free and of
		// one value.
		for (int a = 0; a < 14; a++) {
			for (int b = a + 1; b < 14; b++) {
				if (onBoard(a) && onBoard(b) && layout.isFreeStanding(a) && layout.isFreeStanding(b) && value(a) == value(b)) {
					found.add(new int[]{a, b});
				}
			}
		}
		return found;
	}

	@Test
	public void playDealsTheDefaultBoardWithTheChosenTilesAndBackgroundAndTheLegendOnTheFirstGames() throws Exception {
		// Both tile-set keys are set to the Christmas set.
		play("tile_set", "tiles_christmas", "preferred_tile_set", "tiles_christmas", "background", "background_sky");
		assertEquals("board_olympics_pairs", layout().getBaseName());
		assertEquals("tiles_christmas", ((TileSet) get("tileSet")).getTileSetName());
		BitmapDrawable backdrop = (BitmapDrawable) ((ImageView) game.findViewById(R.id.gameBackground)).getDrawable();
		assertEquals(R.drawable.background_sky, shadowOf(backdrop.getBitmap()).getCreatedFromResId());
		// 128 slots cover every non-negative byte value; each value must turn up an even number of
		// times so that all tiles can pair.
		int[] perValue = new int[128];
		for (int cell = 0; cell < 14; cell++) {
			assertTrue(tile(cell).isShown() && tile(cell).getDrawable() != null);
			perValue[value(cell)]++;
		}
		for (int count : perValue) {
			assertEquals(0, count % 2);
		}
		android.support.v4.app.Fragment legend = game.getSupportFragmentManager().findFragmentByTag("HelpOverlay");
		// The game waits in STARTING while the legend is up, and a tap on it moves play to
		// RUNNING.
		assertEquals("STARTING", get("gameFsm").toString());
		legend.getView().findViewById(R.id.legend).performClick();
		AppHost.idle();
		assertNull("a tap on the legend starts play", game.getSupportFragmentManager().findFragmentByTag("HelpOverlay"));
		assertEquals("RUNNING", get("gameFsm").toString());

		// The deal is solvable: its own clearing order, tapped, empties the board.
		for (int move : (int[]) get("gameSolution")) {
			// Each packed move is tapped second byte first, then the lowest byte.
			tap(move >> 8 & 0xFF, move & 0xFF);
		}
		for (int cell = 0; cell < 14; cell++) {
			assertFalse(onBoard(cell));
		}
		assertEquals("COMPLETED", get("gameFsm").toString());
	}

	@Test
	public void theLegendStopsAfterTheFirstGames() throws Exception {
		// With the counter at 1, only the first game shows the legend; after that the counter is
		// 0.
		prefs().edit().putInt("legendOverlayCounter", 1).commit();
		Activity menu = AppHost.launch();
		for (int game = 0; game < 2; game++) {
			AppHost.tap(menu, "playGame");
			this.game = (ActivityMahjong) AppHost.start(shadowOf(menu).getNextStartedActivity());
			AppHost.idle();
			assertEquals(game == 0, this.game.getSupportFragmentManager().findFragmentByTag("HelpOverlay") != null);
			// Without any tap, 11 seconds is enough for the legend to go and play to run.
			later(11);
			assertNull(this.game.getSupportFragmentManager().findFragmentByTag("HelpOverlay"));
			assertEquals("RUNNING", get("gameFsm").toString());
		}
		assertEquals(0, prefs().getInt("legendOverlayCounter", -1));
	}

	@Test
	public void matchingRemovesFreePairsAndRefusesBlockedAndUnmatchedTaps() throws Exception {
		play();
		later(11);
		BoardLayout layout = layout();
		int[] pair = pairs().get(0);
		int blocked = 0;
		int other = 0;
		// blocked is the first cell that is not free; other is the first free cell whose value
		// differs from pair[0]'s.
		while (layout.isFreeStanding(blocked)) {
			blocked++;
		}
		while (!layout.isFreeStanding(other) || value(other) == value(pair[0])) {
			other++;
		}
		tap(pair[0]);
		assertTrue(selected(pair[0]));
		tap(blocked);
		// The refused tap also drops the selection of pair[0].
		assertFalse("a blocked tap is refused", selected(blocked) || selected(pair[0]));
		tap(pair[0], other);
		assertTrue("an unmatched tap starts again from that tile", selected(other) && !selected(pair[0]));
		assertTrue(onBoard(pair[0]) && onBoard(other));
		// Tapping a selected tile again deselects it.
		tap(other);
		assertFalse(selected(other));

		tap(pair[0], pair[1]);
		assertFalse(onBoard(pair[0]) || onBoard(pair[1]));
		assertEquals(1, get("gameHistoryCount"));
		// The status text ends with the number of free pairs left.
		assertTrue(status().endsWith(String.valueOf(pairs().size())));
		// Removed tiles are hidden a second after the match.
		later(1);
		assertFalse(tile(pair[0]).isShown() || tile(pair[1]).isShown());
	}

	@Test
	public void aMatchThatLeavesNoMoveBringsTheNotice() throws Exception {
		// A saved game whose only match is the two top tiles; the ends below hold four other values.
		String deal = "[1,3,5,6,4,2,3,1,5,6,2,4,0,0]";
		String state = "{boardState:[" + String.join(",", java.util.Collections.nCopies(14, "true")) + "],board:" + deal
				+ ",boardResources:" + deal + ",boardCopy:" + deal + ",boardResourcesCopy:" + deal
				+ ",gameSolution:[],gameHistory:[],raceTimeSeconds:0,elapsedMillis:0,tileMatches:7,tileMatchesRemaining:7,gameHistoryCount:0}";
		RuntimeEnvironment.getApplication().getSharedPreferences("MAHJONG_OLYMPICS_STANDARD_SAVED_STATE", 0).edit()
				.putString(Integer.toHexString("board_olympics_pairs".hashCode()), state).commit();
		play();
		later(11);
		// The status shows the move count: one before the match and none after it.
		assertEquals("#1", status());
		tap(12, 13);
		assertFalse(onBoard(12) || onBoard(13));
		assertEquals("#0", status());
		assertEquals(game.getString(R.string.zero_moves_available), toast());
	}

	@Test
	public void aTrioBoardTakesThreeMatchingTilesAndItsDealClears() throws Exception {
		// The last-played preference picks the trio board.
		play("MAHJONG_OLYMPICS_LAST_PLAYED", "board_olympics_trio");
		later(11);
		assertEquals(3, layout().getTilesPerMatch());
		int[] solution = (int[]) get("gameSolution");
		// The first move's three ordinals are unpacked from the third, second and lowest bytes.
		int[] trio = {solution[0] >> 16 & 0xFF, solution[0] >> 8 & 0xFF, solution[0] & 0xFF};
		tap(trio[0], trio[1]);
		// After two of the three taps both tiles stay on the board and only the latest is shown
		// selected.
		assertTrue("two of three stay", onBoard(trio[0]) && onBoard(trio[1]) && selected(trio[1]));
		tap(trio[2]);
		assertFalse(onBoard(trio[0]) || onBoard(trio[1]) || onBoard(trio[2]));
		assertEquals("#1", status());
		tap(solution[1] >> 16 & 0xFF, solution[1] >> 8 & 0xFF, solution[1] & 0xFF);
		assertEquals("COMPLETED", get("gameFsm").toString());
	}

	@Test
	public void aShisenBoardMatchesAlongADrawnRouteOnly() throws Exception {
		prefs().edit().putString("game_type", "SHISEN_SHO").commit();
		Activity menu = AppHost.launch();
		forgetBoards();
		// The launch has already loaded the board list; it is cleared and loaded again for
		// Shisen-Sho before Play is tapped.
		BoardLayout.preLoad(menu, GameIdentity.SHISEN_SHO, menu.getResources().getStringArray(R.array.board_layouts));
		AppHost.tap(menu, "playGame");
		game = (ActivityMahjong) AppHost.start(shadowOf(menu).getNextStartedActivity());
		later(11);
		BoardLayout layout = layout();
		assertTrue(layout.isAShisenShoLayout());

		// A middle tile of the middle row is shut in on all four sides: only a neighbour can reach it.
		int shut = -1;
		int twin = -1;
		// Reshuffles up to 30 times until a middle-row tile at column 2 or 4 has a same-valued
		// twin that is not its neighbour. The cell id holds the row in its second byte and the
		// column in its low byte. Cells sit two steps apart, so a neighbour is at distance 2; for
		// example, row 2, column 4 against row 2, column 2 gives |0| + |2| = 2.
		for (int deal = 0; twin < 0 && deal < 30; deal++) {
			if (deal > 0) {
				AppHost.tap(game, "shuffle");
			}
			for (int column = 2; twin < 0 && column <= 4; column += 2) {
				shut = layout.getCellOrdinal(0, 2, column);
				for (int cell = 0; cell < 12; cell++) {
					int id = layout.getCellId(cell);
					int row = id >> 8 & 0xFF;
					int col = id & 0xFF;
					boolean neighbour = Math.abs(row - 2) + Math.abs(col - column) == 2;
					if (cell != shut && value(cell) == value(shut) && !neighbour) {
						twin = cell;
					}
				}
			}
		}
		tap(shut, twin);
		// With no route the twin stays selected alone, as after any unmatched tap; the second tap
		// on it clears that.
		assertTrue("no route, no match", onBoard(shut) && onBoard(twin) && selected(twin) && !selected(shut));
		tap(twin);

		AppHost.tap(game, "ffwd");
		// ffwd stores the hinted pair in hintMove.
		int hint = (Integer) get("hintMove");
		ViewGroup area = (ViewGroup) game.findViewById(R.id.gameArea);
		int views = area.getChildCount();
		tap(hint >> 8, hint & 0xFF);
		assertFalse(onBoard(hint >> 8) || onBoard(hint & 0xFF));
		// The route pieces are added to the game area on the match and gone two seconds later.
		assertTrue("the route is drawn", area.getChildCount() > views);
		later(2);
		assertEquals("the route goes", views, area.getChildCount());
	}

	private int left(int cell) throws Exception {
		// The left margin stands for a tile's horizontal position.
		return ((ViewGroup.MarginLayoutParams) tile(cell).getLayoutParams()).leftMargin;
	}

	private String turned() throws Exception {
		return get("orientationFlipped") + "/" + get("orientationInverted");
	}

	@Test
	public void theControlsHintUndoShuffleTurnAndPauseTheBoard() throws Exception {
		play();
		later(11);
		AppHost.tap(game, "ffwd");
		int hint = (Integer) get("hintMove");
		int[] pair = {hint >> 8, hint & 0xFF};
		// The hint selects both tiles of a match and drops the selection within three seconds.
		assertTrue("the hint shows a match", selected(pair[0]) && selected(pair[1]) && value(pair[0]) == value(pair[1]));
		later(3);
		assertFalse(selected(pair[0]) || selected(pair[1]));

		tap(pair);
		// rew undoes the match: both tiles are shown again, the history is empty and rew is
		// disabled.
		AppHost.tap(game, "rew");
		assertTrue("undone", onBoard(pair[0]) && tile(pair[0]).isShown() && tile(pair[1]).isShown());
		assertEquals(0, get("gameHistoryCount"));
		assertFalse(game.findViewById(R.id.rew).isEnabled());

		byte[] values = Arrays.copyOf((byte[]) get("board"), 14);
		AppHost.tap(game, "shuffle");
		byte[] shuffled = Arrays.copyOf((byte[]) get("board"), 14);
		// Sorting both copies shows that the shuffle only moved values between cells. It costs a
		// time penalty of at least 10 seconds, announced by a toast.
		Arrays.sort(values);
		Arrays.sort(shuffled);
		assertArrayEquals("the same tiles", values, shuffled);
		assertEquals(game.getString(R.string.time_penalty), toast());
		assertTrue((Long) get("elapsedMillis") >= 10000L);

		// Flip turns the tiles' sides (the top layer leans the other way), invert mirrors the board.
		tap(pair[0]);
		// Measured between top-layer cell 12 and cell 2, the lean changes sign on flip.
		int lean = left(12) - left(2);
		AppHost.tap(game, "flip");
		assertEquals(-lean, left(12) - left(2));
		assertTrue("the selection stays", selected(pair[0]));
		// Cell 0 lies left of cell 5 until invert mirrors the board.
		assertTrue(left(0) < left(5));
		AppHost.tap(game, "invert");
		assertTrue(left(0) > left(5));
		assertEquals("true/true", turned());
		String turns = "";
		// Each rotate steps through the four flip/invert combinations, so four taps end back at
		// true/true.
		for (int i = 0; i < 4; i++) {
			AppHost.tap(game, "rotate");
			turns += turned() + " ";
		}
		assertEquals("false/true false/false true/false true/true ", turns);

		AppHost.tap(game, "pause");
		assertEquals("PAUSED", get("gameFsm").toString());
		assertEquals(game.getString(R.string.confirm_paused), toast());
		String clock = ((TextView) game.findViewById(R.id.gameTimer)).getText().toString();
		later(5);
		// While paused the clock stands still and every tile's face is removed.
		assertEquals(clock, ((TextView) game.findViewById(R.id.gameTimer)).getText().toString());
		for (int cell = 0; cell < 14; cell++) {
			assertNull("tiles hidden", tile(cell).getDrawable());
		}
		tap(0);
		assertEquals("RUNNING", get("gameFsm").toString());
		// The first tap after a pause only resumes play; it neither selects the tile nor leaves
		// its face hidden.
		assertFalse("the tap only resumes", selected(0));
		assertNotNull(tile(0).getDrawable());
	}

	@Test
	public void inMemoryModeTheHintShowsTheFreeTilesForAWhile() throws Exception {
		play("game_mode", "MEMORY");
		later(11);
		BoardLayout layout = layout();
		int free = 0;
		while (!layout.isFreeStanding(free)) {
			free++;
		}
		// In memory mode free tiles' faces are fully transparent. The hint shows them within a
		// second and hides them again within ten, without leaving RUNNING.
		assertEquals("faces hidden", 0, tile(free).getImageAlpha());
		AppHost.tap(game, "ffwd");
		later(1);
		assertEquals(255, tile(free).getImageAlpha());
		later(9);
		assertEquals(0, tile(free).getImageAlpha());
		assertEquals("RUNNING", get("gameFsm").toString());
	}
}
