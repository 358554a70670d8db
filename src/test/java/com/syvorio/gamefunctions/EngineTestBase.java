package com.syvorio.gamefunctions;

import android.app.Activity;
import android.app.Application;

import com.syvorio.mahjong.R;
import com.syvorio.mahjongcore.GameIdentity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;

/**
 * Loads boards from the shipped resources the way ActivityMahjong does: preLoad of the board list, the
 * default tile set, then getBoard and the board's own route planner.
 */
@Config(application = Application.class)
public abstract class EngineTestBase {
	protected Activity activity;

	@Before
	public void createActivity() {
		// setup() takes the activity through create, start and resume, so its resources are ready
		// for the loads below.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** BoardLayout keeps its board list for the whole process; each test loads the list anew. */
	protected void preLoad(GameIdentity gameIdentity) throws Exception {
		preLoad(gameIdentity, activity.getResources().getStringArray(R.array.board_layouts));
	}

	protected void preLoad(GameIdentity gameIdentity, String[] layouts) throws Exception {
		// The flag is named as a string, so renaming it in BoardLayout fails here at run time, not
		// at compile time.
		Field done = BoardLayout.class.getDeclaredField("preLoadComplete");
		done.setAccessible(true);
		done.setBoolean(null, false);
		BoardLayout.preLoad(activity, gameIdentity, layouts);
	}

	protected BoardLayout board(String name) {
		TileSet tileSet = TileSet.load(activity, activity.getString(R.string.default_tileset));
		BoardLayout.initialise(320, 400);
		BoardLayout board = BoardLayout.getBoard(activity, tileSet, name, false);
		// getBoard may give null for a name it lacks; that null is passed back without a reset.
		if (board != null) {
			board.reset();
		}
		return board;
	}

	/** The ordinal of the tile anchored at (layer, row, column); it must be a tile. */
	protected static int cell(BoardLayout board, int layer, int row, int column) {
		int ordinal = board.getCellOrdinal(layer, row, column);
		if (ordinal < 0) {
			throw new IllegalArgumentException("no tile at " + layer + "," + row + "," + column);
		}
		return ordinal;
	}

	/**
	 * Deals as buildNewBoard does: asks the planner for a clearing order until it finds one and gives the
	 * cells of each of its moves one tile value (here the number of the move).
	 */
	protected static byte[] deal(BoardLayout board, RoutePlanner planner) {
		int matches = board.getTotalTilesRequired() / board.getTilesPerMatch();
		int[] solution = null;
		// A null answer means no order was found on that try; it is retried up to 50 times before
		// the test fails.
		for (int tries = 0; solution == null && tries < 50; tries++) {
			solution = planner.solveBoard(board, matches);
		}
		assertNotNull("no clearing order for " + board.getBaseName(), solution);
		// Cell ordinals fit in one byte, hence 256 slots; -1 marks cells that no move covers.
		byte[] tiles = new byte[256];
		java.util.Arrays.fill(tiles, (byte) -1);
		for (int x = 0; x < matches; x++) {
			// Each move packs its cells one byte each, the first in the low byte: a pair of cells
			// 3 and 9 is 9 << 8 | 3.
			int move = solution[x];
			for (int y = 0; y < board.getTilesPerMatch(); y++) {
				tiles[move & 0xFF] = (byte) x;
				move >>= 8;
			}
		}
		return tiles;
	}
}
