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

class MahjongTrioRoutePlanner extends RoutePlanner {
	private final String LOG_TAG = "MahjongTrioRoutePlanner";

	private final int[] freeCells = new int[256];
	int routeCount= 0;
	private final int[] routes
			= new int[256 / 6
				* combinations(TILES_IN_SET,TILES_IN_MATCH)];
	private int currentRoute;
	private int freeCellCount;
	private static final int TILES_IN_MATCH = 3;
	private static final int TILES_IN_SET = 6;
	private BoardLayout boardLayout;
	private int[] gameSolution;
    private int tileTriosRemaining;
	private Random rnd;
	private AnimationManager animationManager;

	MahjongTrioRoutePlanner() {
    	animationManager = new AnimationManager();
	}

	@Override
	public void initialise() {
		routeCount= 0;
		animationManager.initialise();
	}
	
	@Override
	public void reset() {
		animationManager.reset();
	}

	@Override
	public int[] solveBoard(BoardLayout boardLayout, int tileTriosRemaining) {
		this.boardLayout = boardLayout;
		this.tileTriosRemaining = tileTriosRemaining;
		routeCount= 0;
		gameSolution = new int[tileTriosRemaining];
		int[] currentTilePositions = null;		
		rnd = new Random();
		if (isSolvable()) {
			currentTilePositions = gameSolution;
		}

		return currentTilePositions;
	}

	private boolean isSolvable() {
		boolean isSolvable = true;
        int freeCellIndex;
        int tripletIndex;
		// The free list is rebuilt on every pass because the previous triplet was cleared from the
		// board.
		for (tripletIndex = 0; (tripletIndex < tileTriosRemaining)
                && getFreeCellArray(boardLayout); ++tripletIndex) {
            // Each picked cell is replaced by the last free cell and the count is reduced,
            // so it cannot be picked again in this pass.
            freeCellIndex = rnd.nextInt(freeCellCount);
            int tileCellA = freeCells[freeCellIndex];
            // Swap-remove: the last free cell fills the picked slot. This keeps the list dense in
            // O(1) and leaves at least one cell for the next draw, since getFreeCellArray made
            // sure there were three or more.
            freeCells[freeCellIndex] = freeCells[--freeCellCount];

            freeCellIndex = rnd.nextInt(freeCellCount);
            int tileCellB = freeCells[freeCellIndex];
            freeCells[freeCellIndex] = freeCells[--freeCellCount];

            freeCellIndex = rnd.nextInt(freeCellCount);
            // The third cell is not taken out of the list because there is no further draw in this
            // pass.
            int tileCellC = freeCells[freeCellIndex];
            // Remove from board for solving operation, we place back later.
            boardLayout.setCellOccupiedState(tileCellA,false);
            boardLayout.setCellOccupiedState(tileCellB,false);
            boardLayout.setCellOccupiedState(tileCellC,false);
            // Packs A into bits 16-23, B into bits 8-15 and C into bits 0-7. For example, 3, 10
            // and 20 give 0x030A14 = 199188.
            gameSolution[tripletIndex] = (tileCellA << 16) | (tileCellB << 8) | tileCellC;
		}
        // Restores every cleared triplet in reverse order, so the board's occupied state is
        // unchanged when this returns.
        for (int i = tripletIndex; i-- > 0;) {
            int triplet = gameSolution[i];
            boardLayout.setCellOccupiedState(triplet >> 16, true);
            boardLayout.setCellOccupiedState((triplet >> 8) & 0xff, true);
            boardLayout.setCellOccupiedState(triplet & 0xff, true);
        }
        if (tripletIndex != tileTriosRemaining) {
			isSolvable = false;
		}

		return isSolvable;
	}

	private boolean getFreeCellArray(BoardLayout boardLayout) {
		// Find free cells and construct a list for faster random selection of cells in solvable
		// puzzle generation.

		boolean status = false;
		// First find all free cells.
		freeCellCount =0;
		BitSet freeSlots = boardLayout.getFreeCells();
		for (int cellNumber = freeSlots.nextSetBit(0); cellNumber != -1; cellNumber = freeSlots
				.nextSetBit(cellNumber + 1)) {
            freeCells[freeCellCount++] = cellNumber;
		}

		/* If more than 2 free cells exist, return true. */
		if (freeCellCount > 2) {
			status = true;
		}
	
		return status;
	}

	@Override
	public boolean knownRouteExists(BoardLayout boardLayout, int[] cells, int cellCount) {

		// Sort cells into descending order
		for (int k = cellCount; k-- > 1;) {
			for (int j = 0; j < k; ++j) {
				if (cells[j + 1] > cells[j]) {
					int temp = cells[j];
					cells[j] = cells[j + 1];
					cells[j + 1] = temp;
				}
			}
		}

        // Descending order matches countAvailableRoutes, where the current cell is highest and
        // freeCells[index] lies above freeCells[i]. For example, cells {5, 40, 12} sort to 40, 12,
        // 5 and give (40 << 16) | (12 << 8) | 5.
        int match = (cells[0] << 16) | (cells[1] << 8) | cells[2];
        boolean routeMatchedToList = false;
		for (int i = routeCount; i-- > 0 && !routeMatchedToList;) {
			routeMatchedToList = ( match == routes[i] );
		}
		return routeMatchedToList;
	}
	
	public boolean hintAvailable() {
		boolean hintAvailable = routeCount> 0;
		if (hintAvailable) {
			currentRoute = routes[0];
		}
		return hintAvailable;
	}
	
	@Override
	public int countAvailableRoutes(BoardLayout trioBoardLayout, byte[] board) {
		routeCount= 0;
		
		// Locate all Routes. 
		// Each Route packs three 8 bit cell numbers: the current cell, then two earlier
		// free cells holding the same tile.

		int freeCellPointer = 0;
        int index;
		BitSet freeSlots= trioBoardLayout.getFreeCells();
		for (int linearPosition = freeSlots.nextSetBit(0); linearPosition != -1;
				linearPosition = freeSlots.nextSetBit(linearPosition+1)) {
			byte tileReference = board[linearPosition];
			index = freeCellPointer;
            // Scan the earlier free cells from the far end.
            while (--index > 0) {
                if (tileReference == board[freeCells[index]]) {
                    // A second matching tile; look below it for a third one.
                    int matchCount = 0;

                    int nextIndex = 0;
                    // Every earlier matching cell below index becomes its own route. For one tile
                    // value with free cells at positions p0 < p1 < p2, the current cell adds
                    // routes (p2, p1) and (p2, p0).
                    for (int i = 0; i < index; ++i) {
                        if (tileReference == board[freeCells[i]]) {
                            // Every matching third cell gives a Route.
                            matchCount++;
                            nextIndex = i + 1;
                            routes[routeCount++] = (linearPosition << 16)
                                    | (freeCells[index] << 8) | freeCells[i];
                        }
                    }
                    // With more than one third cell, continue just above the last one found;
                    // otherwise stop scanning.
                    index = (matchCount > 1) ? nextIndex : 0;
                }
            }
            // Add the current cell to the scanned free cells.
			freeCells[freeCellPointer++] = linearPosition;	
		}

        return routeCount;
	}

	@Override
	public int getRouteCount() {
		return routeCount;	}

	@Override
	public int getCurrentRoute(BoardLayout trioBoardLayout) {
		return currentRoute;
	}

	@Override
	public void animateRoute(BoardLayout trioBoardLayout, View[] boardViews, int[] cells, int cellCount) {
		animationManager.animateLine(trioBoardLayout,boardViews,cells ,cellCount, false);
	}

	@Override
	public void cancelAnimations() {
		animationManager.cancelAnimations();
	}

	
	public class AnimationManager implements Animation.AnimationListener {
		private static final String LOG_TAG = "MahjongTrioRoutePlanner:AnimationManager";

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
                fadeAnimation.setStartTime(Animation.START_ON_FIRST_FRAME);
            }
            // The long timing applies only when showAHint is true, and the short timing otherwise.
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
            // Map the animation to its view so the view can be found when it ends

			animationMap.put(fadeAnimation.hashCode(),view);
		}

		void animateLine(BoardLayout trioBoardLayout, View[] boardViews, int[] cells, int cellCount, boolean showAHint) {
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
			// A null result means this animation has no entry. The view is then not hidden again
			// and the animation is not pooled twice.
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
