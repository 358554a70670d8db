/*
 * Checks the route planners of the shipped olympics pairs and trio boards and of the default
 * Shisen-Sho board. Each test preloads the board list for one game, gets a reset board and its
 * planner from EngineTestBase, primes the planner with a tile array and then asks for route
 * counts, known routes, hints or a clearing order. Tile arrays are indexed by cell ordinal. A move
 * or route packs one cell ordinal per byte, lowest byte first, so the tests unpack it with & 0xFF
 * and >> 8. Several tests clear cells' occupied state, which is why each one starts from board().
 */
package com.syvorio.gamefunctions;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.syvorio.mahjong.R;
import com.syvorio.mahjongcore.GameIdentity;
import com.syvorio.utils.Cell3d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.BitSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest extends EngineTestBase {

	/** Every tile a value of its own, so that only the tiles given alike values can match. */
	private static byte[] distinctTiles(BoardLayout board) {
		// Sized 256 like the array deal builds, so any byte-sized ordinal taken from a packed
		// route is a valid index.
		byte[] tiles = new byte[256];
		for (int i = 0; i < board.getTotalTilesRequired(); i++) {
			// Cell i gets value i. The byte cast wraps past 127, but values stay distinct for up
			// to 256 tiles, so no two cells match until a test gives them one value.
			tiles[i] = (byte) i;
		}
		return tiles;
	}

	@Test
	public void pairsMatchOnlyWhenAlikeAndBothFree() throws Exception {
		preLoad(GameIdentity.POCKET_OLYMPICS);
		BoardLayout board = board("board_olympics_pairs");
		RoutePlanner planner = board.getRoutePlanner();
		byte[] tiles = distinctTiles(board);
		planner.prime(board, tiles);
		// With every value distinct there is nothing to match, and the planner then offers no hint
		// either.
		assertEquals("no moves", 0, planner.countAvailableRoutes(board, tiles));
		assertFalse(planner.hintAvailable());

		// Three pairs picked by layer, row and column: both cells of alike are free, one cell of
		// oneBlocked is not free, and unlike keeps two different values.
		int[] alike = {cell(board, 0, 0, 0), cell(board, 0, 2, 10)};
		int[] oneBlocked = {cell(board, 0, 0, 10), cell(board, 0, 0, 8)};
		int[] unlike = {cell(board, 1, 1, 4), cell(board, 0, 2, 0)};
		tiles[alike[0]] = tiles[alike[1]] = 50;
		tiles[oneBlocked[0]] = tiles[oneBlocked[1]] = 51;
		// Only alike and oneBlocked share values (50 and 51), and only alike has both tiles free,
		// hence exactly one route. The count takes the changed array directly, without priming
		// again.
		assertEquals(1, planner.countAvailableRoutes(board, tiles));
		assertTrue(planner.knownRouteExists(board, alike, 2));
		// The order of the cells in a route does not matter.
		assertTrue(planner.knownRouteExists(board, new int[]{alike[1], alike[0]}, 2));
		assertFalse(planner.knownRouteExists(board, oneBlocked, 2));
		assertFalse(planner.knownRouteExists(board, unlike, 2));
	}

	@Test
	public void trioBoardMatchesThreeAlikeFreeTiles() throws Exception {
		preLoad(GameIdentity.POCKET_OLYMPICS);
		BoardLayout board = board("board_olympics_trio");
		RoutePlanner planner = board.getRoutePlanner();
		assertTrue(planner instanceof MahjongTrioRoutePlanner);
		assertEquals(3, board.getTilesPerMatch());
		// deal gives each move's cells the move number, so two moves give values 0 and 1.
		// perValue[dealt[i]] would throw on a -1 or a value of 2 or more, so each of the six cells
		// must be dealt and split three and three.
		byte[] dealt = deal(board, planner);
		int[] perValue = new int[2];
		for (int i = 0; i < 6; i++) {
			perValue[dealt[i]]++;
		}
		assertEquals(3, perValue[0]);
		assertEquals(3, perValue[1]);

		// The four end tiles alike: any three of them are a match; the middle ones are shut in.
		byte[] tiles = distinctTiles(board);
		// Four corner cells plus the two middles all get value 7; only the corners are free.
		int[] ends = {cell(board, 0, 0, 0), cell(board, 0, 0, 4), cell(board, 0, 2, 0), cell(board, 0, 2, 4)};
		int[] middles = {cell(board, 0, 0, 2), cell(board, 0, 2, 2)};
		for (int end : ends) {
			tiles[end] = 7;
		}
		tiles[middles[0]] = tiles[middles[1]] = 7;
		planner.prime(board, tiles);
		// Any three of the four free ends make a match, and 4 choose 3 gives 4 routes.
		assertEquals(4, planner.countAvailableRoutes(board, tiles));
		assertTrue(planner.knownRouteExists(board, new int[]{ends[3], ends[0], ends[2]}, 3));
		// A route through a shut-in middle tile is refused even though all three values are 7.
		assertFalse(planner.knownRouteExists(board, new int[]{ends[0], middles[0], ends[1]}, 3));

		assertTrue(planner.hintAvailable());
		// The current route holds three ordinals, one per byte. Each is checked to have value 7
		// and is then taken off the board.
		int route = planner.getCurrentRoute(board);
		for (int i = 0; i < 3; i++, route >>= 8) {
			assertEquals(7, tiles[route & 0xFF]);
			board.setCellOccupiedState(route & 0xFF, false);
		}
		// The ends left open the middles: the last end and both middles now make the only match.
		assertEquals(1, planner.countAvailableRoutes(board, tiles));
	}

	@Test
	public void shisenTilesMatchAlongAtMostThreeLinesAndTheRouteIsDrawn() throws Exception {
		preLoad(GameIdentity.SHISEN_SHO);
		// Preloading for SHISEN_SHO leaves the olympics pairs board out of the list.
		assertFalse(BoardLayout.hasLayout("board_olympics_pairs"));
		BoardLayout board = board(activity.getString(R.string.default_layout_shisen_sho));
		RoutePlanner planner = board.getRoutePlanner();
		assertTrue(board.isAShisenShoLayout() && planner instanceof ShisenRoutePlanner);
		assertEquals("no side rule: every tile is free", 12, board.getFreeCells().cardinality());
		// The deal's values are not used; this only checks that a clearing order turns up within
		// deal's 50 tries.
		deal(board, planner);

		byte[] tiles = distinctTiles(board);
		int[] overTheTop = {cell(board, 0, 0, 0), cell(board, 0, 0, 6)};
		int[] walledIn = {cell(board, 0, 2, 2), cell(board, 0, 2, 6)};
		int[] neighbours = {cell(board, 0, 4, 2), cell(board, 0, 4, 4)};
		for (int[] pair : new int[][]{overTheTop, walledIn, neighbours}) {
			// Each pair gets 40 plus its first ordinal; for example, a pair starting at ordinal 3
			// gets 43. With 12 cells, ordinals 0 to 11, these values never equal another cell's
			// own value.
			tiles[pair[0]] = tiles[pair[1]] = (byte) (40 + pair[0]);
		}
		planner.prime(board, tiles);
		// overTheTop and neighbours have routes; walledIn does not.
		assertEquals(2, planner.countAvailableRoutes(board, tiles));
		// walledIn passes cellsAreMatchable, so its refusal comes from the path between the tiles
		// and not from their values.
		assertTrue(board.cellsAreMatchable(walledIn[0], walledIn[1]));
		assertFalse(planner.knownRouteExists(board, walledIn, 2));
		assertTrue(planner.knownRouteExists(board, neighbours, 2));
		assertTrue(planner.knownRouteExists(board, overTheTop, 2));

		// makeMove animates the route over the tile views that layoutBoard made, one a cell.
		FrameLayout parent = new FrameLayout(activity);
		View[] views = new View[12];
		// Walks the board's cells in layout order and makes one ImageButton per cell, with the
		// cell id as the view id. The views array is indexed by ordinal; assertNull checks that no
		// two cells map to one ordinal.
		BoardLayout.LayoutProvider layout = board.new LayoutProvider(false, false);
		while (layout.hasNext()) {
			Cell3d cell = layout.next();
			View view = new ImageButton(activity);
			view.setId(cell.getId());
			parent.addView(view);
			assertNull(views[board.getCellOrdinal(cell.getId())]);
			views[board.getCellOrdinal(cell.getId())] = view;
		}
		assertEquals(12, parent.getChildCount());
		// animateRoute adds its route pieces as new children of the tiles' parent.
		planner.animateRoute(board, views, overTheTop, 2);
		// Over the top edge: two end pieces, two corners and one stretched piece between the corners.
		assertEquals(12 + 5, parent.getChildCount());
		// Apart from the tile buttons, every child is an ImageView that has been given a drawable.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			assertTrue(child instanceof ImageButton || ((ImageView) child).getDrawable() != null);
		}

		assertTrue(planner.hintAvailable());
		int route = planner.getCurrentRoute(board);
		// The shift binds tighter than the mask, so this reads the second-lowest byte; the hinted
		// pair shares one value.
		assertEquals(tiles[route >> 8 & 0xFF], tiles[route & 0xFF]);
	}

	@Test
	public void shuffleFindsAnOrderForTheTilesLeftOrNone() throws Exception {
		preLoad(GameIdentity.POCKET_OLYMPICS);
		BoardLayout board = board("board_olympics_pairs");
		RoutePlanner planner = board.getRoutePlanner();
		// Two top-layer tiles and two ground tiles are removed, leaving 10 of the 14 cells.
		int[] removed = {cell(board, 1, 1, 4), cell(board, 1, 1, 6), cell(board, 0, 0, 0), cell(board, 0, 0, 2)};
		for (int cell : removed) {
			board.setCellOccupiedState(cell, false);
		}
		// The free set is copied before solving so that the next asserts can show solveBoard
		// leaves the board's free cells as it found them.
		BitSet free = (BitSet) board.getFreeCells().clone();
		int[] order = null;
		for (int tries = 10; order == null && tries > 0; tries--) {
			// 10 tiles left make 5 pairs.
			order = planner.solveBoard(board, 5);
		}
		assertNotNull(order);
		assertEquals(free, board.getFreeCells());
		BitSet covered = new BitSet();
		for (int move : order) {
			covered.set(move >> 8);
			covered.set(move & 0xFF);
		}
		for (int cell : removed) {
			covered.set(cell);
		}
		// The order's 10 cells plus the 4 removed make 14 distinct cells, so the order covers
		// every tile left and no removed one.
		assertEquals(14, covered.cardinality());

		// Left: one top tile and the tile under it. Only one tile is free, so there is no order.
		int top = cell(board, 1, 1, 4);
		int under = cell(board, 0, 0, 4);
		// reset puts all 14 cells back before all but the top tile and the tile under it are
		// cleared.
		board.reset();
		for (int cell = 0; cell < 14; cell++) {
			if (cell != top && cell != under) {
				board.setCellOccupiedState(cell, false);
			}
		}
		for (int tries = 10; tries > 0; tries--) {
			// Null is required on each of ten tries, where the first search needed only one
			// success in ten.
			assertNull(planner.solveBoard(board, 1));
		}
	}
}
