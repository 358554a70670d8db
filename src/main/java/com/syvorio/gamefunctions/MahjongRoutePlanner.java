/*
 * Plans pair matches on a tile board and fades matched tiles out. solveBoard repeatedly rebuilds
 * the free-cell lists, picks a random pair of distinct free cells, clears both, and records the
 * pair packed as two bytes. Afterwards it restores every cleared cell, and it returns the pair
 * list only when all requested pairs were removed. countAvailableRoutes fills the shared routes
 * array with packed pairs of matching free tiles, which knownRouteExists and hintAvailable read
 * afterwards. The inner AnimationManager hides each faded view when its animation ends and keeps
 * the finished animation for reuse.
 */
package com.syvorio.gamefunctions;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

import java.util.BitSet;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

class MahjongRoutePlanner extends RoutePlanner {
	private final String LOG_TAG = "MahjongRoutePlanner";

	private final int[] freeCells = new int[256];
    /**
     * Shares one array with freeCells, so getFreeCellArray and countAvailableRoutes overwrite each
     * other's contents.
     */
    private final int[] leftSideCells = freeCells;
    private final int[] rightSideCells = new int[256];
	/**
	 * Number of valid entries at the front of routes; initialise, solveBoard and
	 * countAvailableRoutes reset it to zero.
	 */
	int routeCount = 0;
	/**
	 * Sized as 64 times the value combinations returns for a set of four tiles matched two at a
	 * time.
	 */
	private final int[] routes = new int[256 / 4 * combinations(TILES_IN_SET, TILES_IN_MATCH)];
	/**
	 * Set by hintAvailable to the first listed route and returned by getCurrentRoute.
	 */
	private int currentRoute;
	private int leftSideCellCount;
	private int rightSideCellCount;
	private static final int TILES_IN_MATCH = 2;
	private static final int TILES_IN_SET = 4;
	private BoardLayout boardLayout;
	private int[] gameSolution;
    private int tilePairsRemaining;
	private Random rnd;
	private AnimationManager animationManager;
	
	MahjongRoutePlanner() {
    	animationManager = new AnimationManager();
	}

	@Override
	public void initialise() {
		routeCount = 0;
		animationManager.initialise();		
	}
	
	@Override
	public void reset() {
		animationManager.reset();
	}

	@Override
	public int[] solveBoard(BoardLayout boardLayout, int tilePairsRemaining) {
		this.boardLayout = boardLayout;
		this.tilePairsRemaining = tilePairsRemaining;
		routeCount = 0;
		gameSolution = new int[tilePairsRemaining];
		int[] currentTilePositions = null;		
		rnd = new Random();
		if (isSolvable()) {
			currentTilePositions = gameSolution;
		}

		// Null when the random removal ran out of free cells before removing every requested pair.
		return currentTilePositions;
	}

	private boolean isSolvable() {
		boolean isSolvable = true;
        int matchSetId;
		// The free lists are rebuilt on each step because clearing two cells changes which cells
		// are free; the loop ends early when getFreeCellArray reports too few cells.
		for (matchSetId = 0; (matchSetId < tilePairsRemaining) && getFreeCellArray(boardLayout); matchSetId++) {
            int cellNumberA = leftSideCells[rnd.nextInt(leftSideCellCount)];
            int cellNumberB;
            do {
                cellNumberB = rightSideCells[rnd.nextInt(rightSideCellCount)];
            } while (cellNumberB == cellNumberA);
            // Remove by clearing the occupied state (tiles are put back afterwards)
            boardLayout.setCellOccupiedState(cellNumberA,false);
            boardLayout.setCellOccupiedState(cellNumberB,false);
            // Cell numbers must fit in 8 bits; for example, cells 12 and 200 pack to (12 << 8) |
            // 200 = 3272, and lines below decode them with >> 8 and & 0xff.
            gameSolution[matchSetId] = (cellNumberA << 8) | cellNumberB;
		}
        // Every cleared cell is set occupied again, so the board is unchanged on return whether or
        // not solving succeeded.
        for (int i = matchSetId; i-- > 0;) {
            boardLayout.setCellOccupiedState(gameSolution[i] >> 8, true);
            boardLayout.setCellOccupiedState(gameSolution[i] & 0xff, true);
        }
        if (matchSetId != tilePairsRemaining) {
			isSolvable = false;
		}

		return isSolvable;
	}

	/**
	 * On a pivot layout at least one cell is needed on each side; otherwise at least two
	 * first-half cells are needed.
	 */
	private boolean getFreeCellArray(BoardLayout boardLayout) {
		// Find free cells and construct a list for faster random selection of
		// cells in solvable puzzle generation.

		boolean status = true;
		// First find all free cells.
		rightSideCellCount = 0;
		leftSideCellCount = 0;
		BitSet freeSlots = boardLayout.getFreeCells();
		for (int cellNumber = freeSlots.nextSetBit(0); cellNumber != -1; cellNumber = freeSlots
				.nextSetBit(cellNumber + 1)) {
			if (boardLayout.isAFirstHalfCell(cellNumber)) {
                leftSideCells[leftSideCellCount++] = cellNumber;
            }
            if (boardLayout.isASecondHalfCell(cellNumber)) {
                rightSideCells[rightSideCellCount++] = cellNumber;
            }
		}
		if (boardLayout.isAPivotLayout()) {
            if (!(leftSideCellCount > 0 && rightSideCellCount > 0)) {
                status = false;
            }
        } else {
            if (leftSideCellCount <= 1) {
                status = false;
            }
        }

		return status;
	}

	/**
	 * Packs only cells[0] and cells[1] with the larger cell number in the upper byte, as
	 * countAvailableRoutes does; for example, cells 5 and 40 give (40 << 8) | 5 = 10245.
	 */
	@Override
	public boolean knownRouteExists(BoardLayout boardLayout, int[] cells, int cellCount) {
        int match;
        if (cells[0] > cells[1]) {
            match = (cells[0] << 8) | cells[1];
        } else {
            match = (cells[1] << 8) | cells[0];
        }
        boolean status = false;
		for (int i = routeCount; i-- > 0 && !status;) {
            status = (match == routes[i]);
		}
		return status;
	}
	
	/**
	 * Picks routes[0], the first pair found by the last countAvailableRoutes call.
	 */
	public boolean hintAvailable() {
		boolean status = routeCount > 0;
		if (status) {
			currentRoute = routes[0];
		}
		return status;
	}
	
	@Override
	public int countAvailableRoutes(BoardLayout boardLayout, byte[] board) {

        routeCount = 0;
        // Locate all Routes. Each Route packs two 8 bit cell numbers: the current cell in the
		// upper byte and the earlier matching free cell in the lower byte.

		int nextAvailableCell = 0;
		// This local BitSet shadows the freeCells field, so the field is reached through this.
		BitSet freeCells = boardLayout.getFreeCells();
		for (int cell = freeCells.nextSetBit(0); cell != -1;
				cell = freeCells.nextSetBit(cell + 1)) {
			byte tileReference = board[cell];
            // Each free cell is compared with every earlier free cell; because nextSetBit ascends,
            // the current cell is always the larger number. For example, with free cells 3, 7 and
            // 9 where 3 and 9 hold the same tile on different sides, the route is (9 << 8) | 3.
            for (int index = nextAvailableCell; index-- > 0; ) {
                if ((tileReference == board[this.freeCells[index]])
                    && (boardLayout.cellsOnDifferentSides(cell, this.freeCells[index]))) {
                    // Matching tiles on different sides form a Route.
                    routes[routeCount++] = (cell << 8) | this.freeCells[index];
                }

            }
            // Appended after the scan so a cell is never paired with itself.
            this.freeCells[nextAvailableCell++] = cell;
		}

		return routeCount;
	}

	@Override
	public int getRouteCount() {
		return routeCount;	}

	@Override
	public int getCurrentRoute(BoardLayout boardLayout) {
		return currentRoute;
	}

	@Override
	public void animateRoute(BoardLayout boardLayout, View[] boardViews, int[] cells, int cellCount) {
		// Always passes false, so fades use the short 200 ms timing.
		animationManager.animateLine(boardLayout, boardViews, cells, cellCount, false);
	}

	@Override
	public void cancelAnimations() {
		animationManager.cancelAnimations();
	}


	/**
	 * Maps each running fade to its view by the animation's hashCode; when a fade ends, the view
	 * is hidden and the animation is stacked for reuse.
	 */
	public class AnimationManager implements Animation.AnimationListener {
		private static final String LOG_TAG = "AnimationManager";

		private final Map<Integer, View> animationMap = new ConcurrentHashMap<>();
		private final Stack<Animation> animationStack = new Stack<>();
		private final Interpolator interpolator = new AccelerateInterpolator();

        private boolean showAHint;


        public void initialise() {
			animationMap.clear();
			animationStack.clear();
		}

		public void reset() {
		}

		private void setFadeAnimation(View view, Boolean isShown) {
			// Construct animation, reusing a finished one when available
			Animation fadeAnimation;
            if (animationStack.isEmpty()) {
                fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeAnimation.setInterpolator(interpolator);
            } else {
                fadeAnimation = animationStack.pop();
                // A recycled animation is set to restart on its next first frame.
                fadeAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            }
            if (showAHint) {
				fadeAnimation.setDuration(1100);
				fadeAnimation.setStartOffset(250);
			} else {
				fadeAnimation.setDuration(200);
				fadeAnimation.setStartOffset(50);
			}
			fadeAnimation.setFillAfter(false);
			fadeAnimation.setFillEnabled(false);
			fadeAnimation.setAnimationListener(this);

			// Start the animation running
			view.startAnimation(fadeAnimation);
			animationMap.put(fadeAnimation.hashCode(),	view);
		}


		void animateLine(BoardLayout boardLayout, View[] boardViews, int[] cells, int cellCount,
                         boolean showAHint) {
			// When showAHint is true, this only records the flag and starts no animation.
			this.showAHint = showAHint;
			if (!showAHint) {
				for (int index = 0; index < cellCount; ++index) {
					View view = boardViews[cells[index]];
					setFadeAnimation(view, true);
				}
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// remove returns null when the animation is not registered, so a view is hidden and
			// its animation recycled at most once per start.
			View view = animationMap.remove(animation.hashCode());
			if( view != null) { // Check for concurrency
				view.setVisibility(View.INVISIBLE);
				view.clearAnimation();
				animationStack.push(animation);
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) { }		
		@Override
		public void onAnimationStart(Animation animation) { }

        /**
         * Counts started fades whose end has not yet been handled.
         */
        public int activeCount() {
			return animationMap.size();
		}

		public void cancelAnimations() {
			// Clear the animation from every view that is still animating.
			for( View view : animationMap.values()) {
				view.clearAnimation();				
			}			
		}

	}

}
