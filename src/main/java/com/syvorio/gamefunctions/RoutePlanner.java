package com.syvorio.gamefunctions;

import android.view.View;

/**
 * Finds the matches ("routes") on a board for one kind of game: Mahjong pairs, Mahjong trios or
 * Shisen-Sho. A route holds the cells of one match, packed 8 bits a cell.
 */
public abstract class RoutePlanner {

	/**
	 * @return the number of ways to choose k items from n (the binomial coefficient)
	 */
	protected static int combinations(int n, int k) {
		// Multiplying before dividing keeps every step whole: after step i the result is the
		// binomial of (n - k + i) and i, so the division by i is exact. For n = 5 and k = 2 it
		// goes 1 * 4 / 1 = 4, then 4 * 5 / 2 = 10. k = 0 gives 1. The product is an int and
		// overflows for large n.
		int result = 1;
		for (int i = 1; i <= k; i++) {
			result = result * (n - k + i) / i;
		}
		return result;
	}

	/**
	 * Clears the routes and the animations.
	 */
	public abstract void initialise();

	/**
	 * Stops the animations of the last game.
	 */
	public abstract void reset();

	/**
	 * @return one packed route a match, in an order that clears the board, or <code>null</code> if
	 *         the board cannot be solved; the board is left as it was
	 */
	public abstract int[] solveBoard(BoardLayout boardLayout, int tileMatchesRemaining);

	/**
	 * Prepares a planner for a new board before its routes are counted. Only planners that keep
	 * their own view of the board need it.
	 */
	public void prime(BoardLayout boardLayout, byte[] board) {
	}

	/**
	 * @return the number of matches on the board, found anew
	 */
	public abstract int countAvailableRoutes(BoardLayout boardLayout, byte[] board);

	/**
	 * @return <code>true</code> if the cells form one of the routes last counted
	 */
	public abstract boolean knownRouteExists(BoardLayout boardLayout, int[] cells, int cellCount);

	/**
	 * @return <code>true</code> if a route exists, which becomes the current route
	 */
	public abstract boolean hintAvailable();

	/**
	 * @return the cells of the current route, packed 8 bits a cell
	 */
	public abstract int getCurrentRoute(BoardLayout boardLayout);

	public abstract int getRouteCount();

	/**
	 * Shows the matched tiles leaving the board.
	 */
	public abstract void animateRoute(BoardLayout boardLayout, View[] views, int[] cells, int cellCount);

	public abstract void cancelAnimations();
}
