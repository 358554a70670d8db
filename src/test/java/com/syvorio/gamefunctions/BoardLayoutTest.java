/*
 * Robolectric tests for loading boards and for the play rules. Each test loads an edition's board
 * list through preLoad. The tests then check which boards are registered, offered or sold, and
 * which bad entries are skipped. They check that the default board deals a layout the route
 * planner can clear pair by pair through hints. They also check how free cells change as tiles are
 * removed and put back.
 */
package com.syvorio.gamefunctions;

import com.syvorio.mahjong.R;
import com.syvorio.mahjongcore.GameIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BoardLayoutTest extends EngineTestBase {

	/**
	 * Returns the base names in array order, so assertArrayEquals checks both the set of boards
	 * and their order.
	 */
	private static String[] names(BoardLayout[] boards) {
		List<String> names = new ArrayList<>();
		for (BoardLayout board : boards) {
			names.add(board.getBaseName());
		}
		return names.toArray(new String[0]);
	}

	@Test
	public void eachFamilyRegistersItsBoardsAndTheEditionHasOneToBuy() throws Exception {
		// Parallel arrays: defaults[i] is the default layout string for families[i].
		int[] defaults = {R.string.default_layout_genius, R.string.default_layout_olympics, R.string.default_layout_shisen_sho};
		GameIdentity[] families = {GameIdentity.MAHJONG_GENIUS, GameIdentity.MAHJONG_OLYMPICS, GameIdentity.SHISEN_SHO};
		for (int i = 0; i < families.length; i++) {
			preLoad(families[i]);
			assertTrue(BoardLayout.hasLayout(activity.getString(defaults[i])));
		}

		preLoad(GameIdentity.POCKET_OLYMPICS);
		assertArrayEquals(new String[]{"board_olympics_pairs", "board_olympics_pyramid", "board_olympics_trio"},
				names(BoardLayout.getBoardsArray()));
		assertTrue(BoardLayout.getBaseBoard("board_olympics_pyramid").isLimitedGame());
		assertFalse(BoardLayout.getBaseBoard("board_olympics_pairs").isLimitedGame());
		// The shop counts the boards of class Full; the high scores leave them out until they are bought.
		assertArrayEquals(new String[]{"board_olympics_pyramid"}, names(BoardLayout.getBoardsArray("All", "Full", null)));
		assertArrayEquals(new String[]{"board_olympics_pairs", "board_olympics_trio"},
				names(BoardLayout.getBoardsArray("MAHJONG_OLYMPICS", "", "Full")));
		BoardLayout trio = BoardLayout.getBaseBoard("board_olympics_trio");
		assertEquals("Small / Trio", trio.getLocalisedSize(activity) + " / " + trio.getLocalisedComplexity(activity));
	}

	@Test
	public void preLoadLeavesOutEntriesItCannotUse() throws Exception {
		// Each entry is colon-separated: base name, description, size, complexity, filter class
		// and family; of these, only the pairs entry ends up offered.
		preLoad(GameIdentity.POCKET_OLYMPICS, new String[]{
				"board_missing:Missing:Small:Standard:Free:MAHJONG_OLYMPICS",
				"board_olympics_trio:Trio:Small:Trio:Ignore:MAHJONG_OLYMPICS",
				"board_genius:Genius:Small:Standard:Free:MAHJONG_GENIUS",
				"board_olympics_pairs:Pairs:Odd:Odd:Full:MAHJONG_OLYMPICS"});
		assertArrayEquals(new String[]{"board_olympics_pairs"}, names(BoardLayout.getBoardsArray()));
		// "Ignore" is counted but not offered; a missing file or another family is not counted.
		assertEquals(2, BoardLayout.getFullBoardCount());
		BoardLayout pairs = BoardLayout.getBaseBoard("board_olympics_pairs");
		// Six fields: the board is in every filter class; unknown size and complexity are shown as written.
		assertEquals(1, BoardLayout.getBoardsArray("All", "Full", null).length);
		assertEquals("Odd", pairs.getLocalisedSize(activity));
		assertEquals("Odd", pairs.getLocalisedComplexity(activity));
		assertNull(board("board_genius"));
	}

	@Test
	public void theDefaultBoardLoadsAndItsDealCanBeClearedByHints() throws Exception {
		preLoad(GameIdentity.POCKET_OLYMPICS);
		BoardLayout board = board(activity.getString(R.string.default_layout_olympics));
		assertEquals("Pairs", board.getDescription());
		// Fourteen tiles matched two at a time give seven moves; the board has two layers of four
		// rows by twelve columns to hold them.
		assertEquals(Arrays.asList(14, 2, 2, 4, 12), Arrays.asList(board.getTotalTilesRequired(),
				board.getTilesPerMatch(), board.getNoOfLayers(), board.getNoOfRows(), board.getNoOfColumns()));
		assertTrue(board.getTileSize().getTileWidth() > 0);
		RoutePlanner planner = board.getRoutePlanner();
		assertTrue(planner instanceof MahjongRoutePlanner);

		// A snapshot is taken, so the check after dealing compares against the state before the
		// deal rather than against itself.
		BitSet free = (BitSet) board.getFreeCells().clone();
		byte[] tiles = deal(board, planner);
		assertEquals("solving leaves the board as it was", free, board.getFreeCells());
		// Fourteen tiles in pairs need seven tile values, 0 to 6, with each one dealt exactly
		// twice.
		int[] perValue = new int[7];
		for (int i = 0; i < 14; i++) {
			perValue[tiles[i]]++;
		}
		assertArrayEquals(new int[]{2, 2, 2, 2, 2, 2, 2}, perValue);

		// Primed once with the dealt tiles before the first count, as the planner needs for a
		// fresh board.
		planner.prime(board, tiles);
		for (int move = 0; move < 7; move++) {
			assertTrue(planner.countAvailableRoutes(board, tiles) > 0);
			assertTrue(planner.hintAvailable());
			int route = planner.getCurrentRoute(board);
			// A route packs one cell per byte, with the first cell in the high byte: route 0x0305
			// gives cells 3 and 5.
			int[] cells = {route >> 8 & 0xFF, route & 0xFF};
			assertEquals(tiles[cells[0]], tiles[cells[1]]);
			assertTrue(board.isFreeStanding(cells[0]) && board.isFreeStanding(cells[1]));
			assertTrue(board.cellsAreMatchable(cells[0], cells[1]) && planner.knownRouteExists(board, cells, 2));
			// Clearing both cells frees their neighbours, so the next count sees the new layout.
			board.setCellOccupiedState(cells[0], false);
			board.setCellOccupiedState(cells[1], false);
		}
		// After seven moves every tile is gone, so nothing can be matched and the free set is
		// empty.
		assertEquals(0, planner.countAvailableRoutes(board, tiles));
		assertFalse(planner.hintAvailable());
		assertTrue(board.getFreeCells().isEmpty());
	}

	@Test
	public void aTileIsFreeOnlyWhenUncoveredAndOpenOnOneSide() throws Exception {
		preLoad(GameIdentity.POCKET_OLYMPICS);
		BoardLayout board = board("board_olympics_pairs");
		BitSet free = new BitSet();
		// Coordinates are layer, row and column; the free tiles are the ends of rows 0 and 2 on
		// layer 0 plus the two tiles on layer 1.
		for (int[] c : new int[][]{{0, 0, 0}, {0, 0, 10}, {0, 2, 0}, {0, 2, 10}, {1, 1, 4}, {1, 1, 6}}) {
			free.set(cell(board, c[0], c[1], c[2]));
		}
		assertEquals(free, board.getFreeCells());

		// side is shut in beside the first tile of row 0 until that tile goes; covered stays
		// blocked until the layer 1 tile at row 1, column 4 is removed.
		int side = cell(board, 0, 0, 2);
		int covered = cell(board, 0, 0, 4);
		board.setCellOccupiedState(cell(board, 0, 0, 0), false);
		assertTrue(board.isFreeStanding(side));
		board.setCellOccupiedState(side, false);
		assertFalse("still covered", board.isFreeStanding(covered));
		board.setCellOccupiedState(cell(board, 1, 1, 4), false);
		assertTrue(board.isFreeStanding(covered));
		assertFalse("uncovered but shut in on both sides", board.isFreeStanding(cell(board, 0, 2, 4)));
		board.setCellOccupiedState(side, true);
		assertFalse("an undone move shuts it in again", board.isFreeStanding(covered));

		// reset puts every tile back, restoring the free set found at load.
		board.reset();
		assertEquals(free, board.getFreeCells());
	}
}
