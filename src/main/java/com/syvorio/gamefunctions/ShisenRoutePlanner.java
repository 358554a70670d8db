/*
 * Finds whether two cells on one board layer can be joined by a line through empty cells with at
 * most two bends, a line that may run outside the board, and draws such a line as fading images.
 * solveBoard greedily removes connectable pairs of free cells layer by layer, from the highest
 * layer index down, records the pairs and then puts every removed cell back. prime groups cells by
 * tile face and layer so that countAvailableRoutes can test each same-face pair with routeExists
 * and collect the hits in the shared routes list. hintAvailable or knownRouteExists then puts one
 * route into currentRoute with a Step over it, and animateRoute walks that Step point by point to
 * place line images beside the tile views.
 */
package com.syvorio.gamefunctions;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvorio.mahjong.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Search state lives in fields: routeExists sets currentRoute and briefly holds layout, and Step
 * and the animation read currentRoute afterwards, so one search must finish before the next one
 * starts.
 */
public class ShisenRoutePlanner extends RoutePlanner {

    private final String LOG_TAG = ShisenRoutePlanner.class.getSimpleName();

    /**
     * Static, so every instance shares one list; initialise, solveBoard and countAvailableRoutes
     * each clear it before use.
     */
    private final static List<Route> routes = new ArrayList<>();
    /**
     * Ordinals of the free cells on the layer being solved, filled and shuffled by
     * getFreeCellArrayForLayer; it has room for 256 entries.
     */
    private final int[] freeCells = new int[256];
    /**
     * Filled by prime: each entry is a cell ordinal in the low bits plus a top bit that flips at
     * each change of tile face or layer.
     */
    private int[] compareSet = new int[256];
    private BoardLayout boardLayout;
    private Route currentRoute;
    /**
     * Walker over currentRoute; hintAvailable and knownRouteExists replace it whenever they select
     * a route.
     */
    private Step step = null;
    /**
     * One entry per removed pair, packed as (firstCell << 8) | secondCell and sized by the
     * caller's tilePairsRemaining.
     */
    private int[] gameSolution;
    /**
     * isSolvable decrements this before use, so it starts at the layer count and the first layer
     * solved is the highest index.
     */
    private int currentLayer;
    private int freeCellCount;
    /**
     * The current layer's cell flags, indexed [row][column] with cells two positions apart;
     * routeExists sets it and puts null back on return.
     */
    private byte[][] layout;
    private int compareSetCount;
    private AnimationManager animationManager = new AnimationManager();

    /**
     * Direction of one packed cell relative to another, as worked out by orientationTo.
     */
    public enum Orientation {
        NORTH, SOUTH, EAST, WEST, SAME;

        /**
         * Rows are compared before columns, so any row difference decides the result. NORTH means
         * firstCell's row is smaller than currentCell's, and WEST means its column is smaller.
         * Example: firstCell (2 << 8) | 4 and currentCell (6 << 8) | 0 give NORTH even though the
         * column falls.
         */
        public static Orientation orientationTo(int firstCell, int currentCell) {
            // The arithmetic shift keeps a negative row negative: a point packed with row -2 reads
            // back as -2.
            int row1 = firstCell >> 8;
            // The byte cast restores the sign of a column stored in its low 8 bits, so 0xFE reads
            // back as -2 for a point left of the board.
            byte column1 = (byte) (firstCell & 0x00FF);
            int row2 = currentCell >> 8;
            byte column2 = (byte) (currentCell & 0x00FF);
            Orientation result;
            if (row1 < row2)
                result = NORTH;
            else if (row1 > row2)
                result = SOUTH;
            else if (column1 < column2)
                result = WEST;
            else if (column1 > column2)
                result = EAST;
            else
                result = SAME;
            return result;
        }
    }

    /**
     * Image chosen for one point of a route: an END piece for each of the two tiles and a corner
     * piece for each bend. Pairs such as NORTH_EAST_STEP and EAST_NORTH_STEP name the same corner
     * reached from the two directions, so they share images and differ only in where animateLine
     * places them.
     */
    public enum LineSegment {
        NORTH_END_STEP(R.drawable.line_north_end), SOUTH_END_STEP(R.drawable.line_south_end),
        EAST_END_STEP(R.drawable.line_east_end), WEST_END_STEP(R.drawable.line_west_end),
        WEST_NORTH_STEP(R.drawable.line_west_north, R.drawable.line_bottom_west_north, R.drawable.line_right_west_north),
        WEST_SOUTH_STEP(R.drawable.line_west_south, R.drawable.line_top_west_south, R.drawable.line_right_west_south),
        EAST_NORTH_STEP(R.drawable.line_east_north, R.drawable.line_bottom_east_north, R.drawable.line_left_east_north),
        EAST_SOUTH_STEP(R.drawable.line_east_south, R.drawable.line_top_east_south, R.drawable.line_left_east_south),
        NORTH_EAST_STEP(R.drawable.line_east_north, R.drawable.line_bottom_east_north, R.drawable.line_left_east_north),
        NORTH_WEST_STEP(R.drawable.line_west_north, R.drawable.line_bottom_west_north, R.drawable.line_right_west_north),
        SOUTH_EAST_STEP(R.drawable.line_east_south, R.drawable.line_top_east_south, R.drawable.line_left_east_south),
        SOUTH_WEST_STEP(R.drawable.line_west_south, R.drawable.line_top_west_south, R.drawable.line_right_west_south);
        /**
         * Trimmed images used when a corner's row or column lies outside the board; END pieces
         * reuse their main image for both.
         */
        private final int firstAlternativeResourceId;
        private final int secondAlternativeResourceId;
        private final int resourceId;

        LineSegment(int resourceId) {
            this.resourceId = resourceId;
            firstAlternativeResourceId = resourceId;
            secondAlternativeResourceId = resourceId;
        }

        LineSegment(int resourceId, int firstAlternativeResourceId, int secondAlternativeResourceId) {
            this.resourceId = resourceId;
            this.firstAlternativeResourceId = firstAlternativeResourceId;
            this.secondAlternativeResourceId = secondAlternativeResourceId;
        }

        int getResourceId() {
            return resourceId;
        }

        /**
         * offBoardRow selects the first alternative and offBoardColumn the second; offBoardRow
         * wins if both are true. Corners drawn outside the board use these trimmed images.
         */
        int getResourceId(boolean offBoardRow, boolean offBoardColumn) {
            int id;
            if (offBoardRow)
                id = firstAlternativeResourceId;
            else if (offBoardColumn)
                id = secondAlternativeResourceId;
            else
                id = resourceId;
            return id;
        }

    }

    /**
     * Walks the points of one Route in order, working out the LineSegment for each from its
     * neighbours. Call moreSteps before each getNextStep. getNextStep reads cellValues[1], so the
     * route needs at least two points, which every Route built by routeExists has.
     */
    public static class Step {
        private final Route route;
        private int stepCount;
        private LineSegment lineSegment;
        private int currentCell;

        public Step(Route route) {
            this.route = route;
            this.stepCount = 0;
        }

        public Step getFirstStep() {
            return null;
        }

        /**
         * For the first and last point the END piece depends on the side its only neighbour lies
         * on. For an inner point the side of the previous point gives the first half of the corner
         * name and the side of the next point the second half. Example: previous (2,4), current
         * (2,8) and next (6,8) give WEST, then SOUTH, so WEST_SOUTH_STEP.
         */
        public boolean getNextStep() {
            currentCell = route.cellValues[stepCount];
            if (stepCount == 0) {
                int nextCell = route.cellValues[1];
                Orientation orientation = Orientation.orientationTo(nextCell, currentCell);
                switch (orientation) {
                    case NORTH:
                        lineSegment = LineSegment.NORTH_END_STEP;
                        break;
                    case SOUTH:
                        lineSegment = LineSegment.SOUTH_END_STEP;
                        break;
                    case WEST:
                        lineSegment = LineSegment.WEST_END_STEP;
                        break;
                    case EAST:
                        lineSegment = LineSegment.EAST_END_STEP;
                        break;
                }
            } else if (stepCount == route.cellValues.length - 1) {
                int nextCell = route.cellValues[route.cellValues.length - 2];
                Orientation orientation = Orientation.orientationTo(nextCell, currentCell);
                switch (orientation) {
                    case NORTH:
                        lineSegment = LineSegment.NORTH_END_STEP;
                        break;
                    case SOUTH:
                        lineSegment = LineSegment.SOUTH_END_STEP;
                        break;
                    case WEST:
                        lineSegment = LineSegment.WEST_END_STEP;
                        break;
                    case EAST:
                        lineSegment = LineSegment.EAST_END_STEP;
                        break;
                }
            } else {
                int last = route.cellValues[stepCount - 1];
                // Combinations that are not a turn, and SAME, match no case, so lineSegment keeps
                // the value from the previous point.
                Orientation orientation = Orientation.orientationTo(last, currentCell);
                switch (orientation) {
                    case NORTH:
                        int next = route.cellValues[stepCount + 1];
                        orientation = Orientation.orientationTo(next, currentCell);
                        switch (orientation) {
                            case WEST:
                                lineSegment = LineSegment.NORTH_WEST_STEP;
                                break;
                            case EAST:
                                lineSegment = LineSegment.NORTH_EAST_STEP;
                                break;
                            case NORTH:
                            case SOUTH:
                            case SAME:
                                break;
                        }
                        break;
                    case SOUTH:
                        next = route.cellValues[stepCount + 1];
                        orientation = Orientation.orientationTo(next, currentCell);
                        switch (orientation) {
                            case WEST:
                                lineSegment = LineSegment.SOUTH_WEST_STEP;
                                break;
                            case EAST:
                                lineSegment = LineSegment.SOUTH_EAST_STEP;
                                break;
                            case NORTH:
                            case SOUTH:
                            case SAME:
                                break;
                        }
                        break;
                    case EAST:
                        next = route.cellValues[stepCount + 1];
                        orientation = Orientation.orientationTo(next, currentCell);
                        switch (orientation) {
                            case SOUTH:
                                lineSegment = LineSegment.EAST_SOUTH_STEP;
                                break;
                            case NORTH:
                                lineSegment = LineSegment.EAST_NORTH_STEP;
                                break;
                            case EAST:
                            case WEST:
                            case SAME:
                                break;
                        }
                        break;
                    case WEST:
                        next = route.cellValues[stepCount + 1];
                        orientation = Orientation.orientationTo(next, currentCell);
                        switch (orientation) {
                            case SOUTH:
                                lineSegment = LineSegment.WEST_SOUTH_STEP;
                                break;
                            case NORTH:
                                lineSegment = LineSegment.WEST_NORTH_STEP;
                                break;
                            case EAST:
                            case WEST:
                            case SAME:
                                break;
                        }
                        break;
                    case SAME:
                        break;
                }
            }
            // Advancing after the work means getCurrentCell and getSegment describe the point that
            // was just processed.
            stepCount++;
            return true;
        }

        public boolean moreSteps() {
            return stepCount < route.cellValues.length;
        }

        public LineSegment getSegment() {
            return lineSegment;
        }

        public int getCurrentCell() {
            return currentCell;
        }
    }

    @Override
    public void initialise() {
        // Clears the shared route list as well as the animation bookkeeping, including the pool of
        // reusable animations.
        routes.clear();
        animationManager.initialise();
    }

    @Override
    public void reset() {
        // Only sets the line image level back to 0; the routes and any running fades are left as
        // they are.
        animationManager.reset();
    }

    /**
     * Returns the removal order as packed pairs of cell ordinals, or null when the greedy pass
     * gets stuck. The board is occupied as it was on entry when this returns, because isSolvable
     * re-occupies every cell it removed. Pairs are chosen by connection alone; tile faces are not
     * read here.
     */
    @Override
    public int[] solveBoard(BoardLayout boardLayout, int tilePairsRemaining) {
        this.boardLayout = boardLayout;
        routes.clear();
        gameSolution = new int[tilePairsRemaining];
        int[] result = null;
        currentLayer = boardLayout.getNoOfLayers();
        freeCellCount = 0;
        if (isSolvable())
            result = gameSolution;
        // Drops the references to the caller's board once the pass is done.
        layout = null;
        this.boardLayout = null;
        return result;
    }

    /**
     * Greedy pass: it pops a random free cell, looks for another free cell on the same layer that
     * it connects to, removes both and repeats until the layer is empty, then moves one layer
     * down. A popped cell with no partner ends the whole search with false. Example: free cells
     * shuffled to [C, A, D, B] pop B first, and D, A and C are then tried in that order.
     */
    private boolean isSolvable() {
        int solutionCount = 0;
        int firstCell, firstX, firstY, secondCell, secondXcell, secondYcell;
        int id, pos;
        boolean moreRemoveCalculations = true;
        // The post-decrement test ends the loop after layer 0, and a stuck cell (false) ends it
        // before the next layer.
        while (moreRemoveCalculations && currentLayer-- > 0) {
            getFreeCellArrayForLayer(boardLayout, currentLayer);
            while (moreRemoveCalculations && freeCellCount > 0) {
                // Taking the last entry of the shuffled array gives a random first cell and also
                // removes it from the candidates.
                firstCell = freeCells[--freeCellCount];
                secondCell = 0;
                id = boardLayout.getCellId(firstCell);
                // Bits 8-15 of the cell id are the row index into the layer array and bits 0-7 the
                // column; bits 16-23 hold the layer.
                firstX = (id & 0x0000FF00) >> 8;
                firstY = (id & 0x000000FF);

                // check each cell in turn
                layout = boardLayout.getLayout()[currentLayer];

                // layout is reloaded just above because routeExists sets it to null on return. An
                // enclosed cell has all four neighbours occupied, so only a direct neighbour can
                // pair with it, and routeExists is skipped for it.
                boolean firstEnclosed = isEnclosed(firstX, firstY);

                // pos stays -1 until a direct neighbour is seen; false here lets the candidate
                // scan run until a partner turns it true.
                pos = -1;
                moreRemoveCalculations = false;

                // The candidates are the cells still left below the popped one, scanned from the
                // end.
                int index = freeCellCount;
                while (!moreRemoveCalculations && index > 0) {
                    secondCell = freeCells[--index];
                    id = boardLayout.getCellId(secondCell);
                    secondXcell = (id & 0x0000FF00) >> 8;
                    secondYcell = (id & 0x000000FF);

                    // try routing paths
                    if ((firstX == secondXcell && 2 == Math.abs(firstY - secondYcell))
                            || (firstY == secondYcell && 2 == Math.abs(firstX - secondXcell))) {
                        // neighbouring cells always connect; kept as a fallback if no other route is found
                        moreRemoveCalculations = firstEnclosed;
                        // Records the neighbour's index. When firstEnclosed is true, the
                        // assignment above has already ended the scan on this cell.
                        pos = index;
                    } else if (!firstEnclosed) {
                        // A true result stops the scan with secondCell and index on the partner
                        // that routeExists just joined.
                        moreRemoveCalculations = routeExists(boardLayout, currentLayer, firstX, firstY, secondXcell, secondYcell);
                    }
                }
                // No routed partner but a neighbour was seen: index and secondCell are moved back
                // to that neighbour, because the scan has gone past it.
                if (!moreRemoveCalculations && pos != -1) {
                    index = pos;
                    secondCell = freeCells[index];
                    moreRemoveCalculations = true;
                }
                if (moreRemoveCalculations) {
                    boardLayout.setCellOccupiedState(firstCell, false);      // remove board tiles
                    boardLayout.setCellOccupiedState(secondCell, false);     // remove board tiles
                    // firstCell was already popped, so copying the current last entry into the
                    // partner's slot drops the partner without leaving a gap.
                    freeCells[index] = freeCells[--freeCellCount];
                    // Example: cells 12 and 7 are stored as (12 << 8) | 7 = 3079. The unpacking
                    // below takes the second cell with & 0xff, so ordinals must stay below 256.
                    gameSolution[solutionCount++] = (firstCell << 8) | secondCell;
                }
            }
        }
        // Undoes every removal in reverse order, so the board is back as it was on entry whatever
        // the outcome.
        while (solutionCount > 0) {
            int i = gameSolution[--solutionCount];
            boardLayout.setCellOccupiedState(i >> 8, true);
            boardLayout.setCellOccupiedState(i & 0xff, true);
        }
        // true when every layer paired off completely, and also when there were no free cells to
        // pair.
        return moreRemoveCalculations;
    }

    /**
     * Shuffles array[startAt, limit) in place from the top down. j is drawn from startAt to i - 1,
     * so each position swaps with one strictly below it. Example: startAt 0 and limit 3: i = 2
     * swaps with 0 or 1, then i = 1 swaps with 0. A range of fewer than two elements is left
     * untouched.
     */
    public void shuffle(int[] array, int startAt, int limit) {
        Random rnd = new Random();
        for (int i = limit; --i > startAt; ) {
            int j = startAt + rnd.nextInt(i - startAt);
            int temp = array[i];
            array[i] = array[j];
            array[j] = temp;
        }
    }

    /**
     * Collects the ordinals of the free cells on one layer into freeCells, shuffled, and returns
     * how many there are. The ordinals of a layer run from its first cell up to, but not
     * including, the first cell of the next layer, so only the set bits of the free-cell BitSet
     * inside that range are taken.
     */
    private int getFreeCellArrayForLayer(BoardLayout boardLayout, int currentLayer) {
        freeCellCount = 0;
        int arrayElement = boardLayout.getFirstCellForLayer(currentLayer);
        int endPos = boardLayout.getFirstCellForLayer(currentLayer + 1);
        BitSet free = boardLayout.getFreeCells();
        // nextSetBit returns -1 once no set bit is left, which also ends the loop.
        arrayElement = free.nextSetBit(arrayElement);
        while (arrayElement != -1 && arrayElement < endPos) {
            freeCells[freeCellCount++] = arrayElement;
            arrayElement = free.nextSetBit(arrayElement + 1);
        }
        shuffle(freeCells, 0, freeCellCount);        // randomize the free cell array
        return freeCellCount;
    }

    /**
     * Looks, from the end of the list, for a route found by countAvailableRoutes between the two
     * given cells in either order. Cutting the cell ids to their low 16 bits gives (row << 8) |
     * column, the packing Route uses for its end points. On success currentRoute is that route and
     * a new Step is ready for animateRoute; on failure step is left as it was.
     */
    @Override
    public boolean knownRouteExists(BoardLayout boardLayout, int[] cellIds, int cellCount) {
        int tile1 = boardLayout.getCellId(cellIds[0]) & 0x0000FFFF;
        int tile2 = boardLayout.getCellId(cellIds[1]) & 0x0000FFFF;
        boolean available = false;
        int index = routes.size();
        while (!available && index > 0) {
            index--;
            currentRoute = routes.get(index);
            int firstCell = currentRoute.getFirstCell();
            int secondCell = currentRoute.getSecondCell();
            if ((firstCell == tile1 && secondCell == tile2)
                    || (firstCell == tile2 && secondCell == tile1)) {
                available = true;
            } else {
                available = false;
            }
        }
        if (available)
            step = new Step(currentRoute);
        return available;
    }

    @Override
    public boolean hintAvailable() {
        // Offers the first collected route as the hint and prepares a Step over it; with no routes
        // nothing is changed.
        boolean hintAvailable = routes.size() > 0;
        if (hintAvailable) {
            currentRoute = routes.get(0);
            step = new Step(currentRoute);
        }
        return hintAvailable;
    }

    /**
     * Rebuilds routes with each connectable pair of free-standing cells that share a tile face and
     * a layer, using the groups that prime laid out in compareSet, so prime must run for the
     * current tiles first. Each entry x is tested against every earlier entry of its own group, so
     * each pair is tried once. Example: groups [1, 3 | 0, 2] test 3 with 1, then 2 with 0.
     */
    @Override
    public int countAvailableRoutes(BoardLayout boardLayout, byte[] boardTiles) {

        routes.clear();
        int current = 0, i, id, secondXcell, secondYcell;
        for (int x = 1; x < compareSetCount; x++) {
            // Neighbouring groups carry opposite top bits, so a differing bit marks x as the start
            // of a new group.
            if (((compareSet[current] ^ compareSet[x]) & 0x80000000) != 0) {
                current = x;
            } else {
                // Masking off the group bit leaves the cell ordinal.
                i = compareSet[x] & 0x00007FFF;
                boolean firstFreeStanding = boardLayout.isFreeStanding(i);
                if (firstFreeStanding) {
                    id = boardLayout.getCellId(i);
                    // prime also splits groups by layer, so the first cell's layer applies to the
                    // whole pair.
                    int currentLayer = (id & 0x00FF0000) >> 16;
                    int firstX = (id & 0x0000FF00) >> 8;
                    int firstY = (id & 0x000000FF);
                    for (int y = current; y < x; y++) {
                        i = compareSet[y] & 0x00007FFF;
                        boolean secondFreeStanding = boardLayout.isFreeStanding(i);
                        if (secondFreeStanding) {
                            id = boardLayout.getCellId(i);
                            secondXcell = (id & 0x0000FF00) >> 8;
                            secondYcell = (id & 0x000000FF);
                            // On true, currentRoute is the route routeExists just built for this
                            // pair, and that object is added.
                            if (routeExists(boardLayout, currentLayer, firstX, firstY, secondXcell, secondYcell))
                                routes.add(currentRoute);
                        }
                    }
                }
            }
        }
        return routes.size();
    }

    /**
     * Sorts the cell ordinals by tile face, then by ordinal, and marks each run of equal face and
     * layer with a top bit opposite to the run before. Because a layer's ordinals form one
     * contiguous range, cells of one face and one layer end up next to each other. Example: faces
     * [5, 3, 5, 3] on one layer sort to ordinals 1, 3, 0, 2 and become 1, 3, 0x80000000|0,
     * 0x80000000|2.
     */
    @Override
    public void prime(BoardLayout boardLayout, byte[] boardTiles) {
        compareSetCount = boardLayout.getTotalTilesRequired();
        int i;
        for (i = 0; i < compareSetCount; i++) {
            // Face in the high half and ordinal in the low half, so a plain integer sort orders by
            // face first; the tile count must fit the 256 entries of compareSet.
            compareSet[i] = (boardTiles[i] << 16) | i;
        }
        Arrays.sort(compareSet, 0, compareSetCount);
        int tile = compareSet[0] >> 16;
        int nextTile;
        // The layer is kept as the masked bits 16-23 of the cell id and compared without shifting.
        int layer = boardLayout.getCellId(compareSet[0] & 0x0000FFFF) & 0x00FF0000;
        int nextLayer;
        int flipCount = 0;
        for (i = 0; i < compareSetCount; i++) {
            nextTile = compareSet[i] >> 16;
            nextLayer = boardLayout.getCellId(compareSet[i] & 0x0000FFFF) & 0x00FF0000;
            if (nextTile != tile || nextLayer != layer) {
                tile = nextTile;
                layer = nextLayer;
                // XOR toggles between 0 and the sign bit, giving each run the opposite bit to the
                // run before it.
                flipCount ^= 0x80000000;
            }
            // Keeps the ordinal and replaces the face with the group bit, since only the grouping
            // is needed from here on.
            compareSet[i] = compareSet[i] & 0x0000FFFF | flipCount;
        }
    }

    /**
     * True when the cell has an occupied cell two positions away on all four sides. Cells within
     * two positions of the low edge, or past length - 4 on the high edge, count as open, which
     * also keeps the four reads inside the array.
     */
    private boolean isEnclosed(int rowPos, int columnPos) {
        return rowPos >= 2 && columnPos >= 2
                && rowPos <= layout.length - 4 && columnPos <= layout[0].length - 4          // row, col
                && (layout[rowPos - 2][columnPos] & BoardLayout.OCCUPIED) != 0					// north
                && (layout[rowPos + 2][columnPos] & BoardLayout.OCCUPIED) != 0					// south
                && (layout[rowPos][columnPos - 2] & BoardLayout.OCCUPIED) != 0					// west
                && (layout[rowPos][columnPos + 2] & BoardLayout.OCCUPIED) != 0;					// east
    }

    /**
     * Walks a row from colX towards colEnd in steps of 2 and reports whether the cell where it
     * stops is empty: that is either the first occupied cell (false) or colEnd itself. Both end
     * cells are tested, so callers clear the tile cells first. The two columns must differ by an
     * even number. Example: colX 4 and colEnd 10 test columns 4, 6, 8 and 10.
     */
    private boolean checkRowIsClear(int colX, int colEnd, int row) {
        int incX;
        if (colX < colEnd)
            incX = 2;
        else incX = -2;
        int x = colX;
        byte[] layoutRow = layout[row];
        while (x != colEnd && (layoutRow[x] & BoardLayout.OCCUPIED) == 0) {
            x += incX;
        }
        return (layoutRow[x] & BoardLayout.OCCUPIED) == 0;
    }

    /**
     * The same walk down a column, from row rowX to row rowEnd.
     */
    private boolean checkColumnIsClear(int rowX, int rowEnd, int col) {
        int incX;
        if (rowX < rowEnd)
            incX = 2;
        else incX = -2;
        int x = rowX;
        while (x != rowEnd && (layout[x][col] & BoardLayout.OCCUPIED) == 0) {
            x += incX;
        }
        return (layout[x][col] & BoardLayout.OCCUPIED) == 0;
    }

    /**
     * Decides whether two cells of one layer connect through empty cells with at most two bends,
     * and on success stores the points in currentRoute. It tries, in order, a straight line, one
     * bend, two bends between the cells' rows or columns, and two bends reaching past one of the
     * cells, possibly off the board. A false result leaves currentRoute unchanged.
     */
    boolean routeExists(BoardLayout boardLayout, int currentLayer, int firstX, int firstY, int secondX, int secondY) {
        boolean available = false;
        // (1) if X,Y values are same, check if row or column is clear between the two tiles
        layout = boardLayout.getLayout()[currentLayer];
        // Without clearing both tiles, every line walk would stop on the tiles themselves; both
        // are marked occupied again on return, so they are expected to be occupied on entry.
        layout[firstX][firstY] &= ~BoardLayout.OCCUPIED;         // indicate a cleared cell
        layout[secondX][secondY] &= ~BoardLayout.OCCUPIED;         // indicate a cleared cell
        if (firstX == secondX) {
            available = checkRowIsClear(firstY, secondY, firstX);
        } else if (firstY == secondY) {
            available = checkColumnIsClear(firstX, secondX, firstY);
        }
        // A straight line needs only the two end points. Bent routes are tried only when neither
        // cell is enclosed, because a bend needs an open side next to the tile.
        if (available) {
            currentRoute = new Route(currentLayer,
                    (firstX << 8) | (firstY & 0x000000ff),
                    (secondX << 8) | (secondY & 0x000000ff));
        } else if (!isEnclosed(firstX, firstY) && !isEnclosed(secondX, secondY)) {
            // (2) if X or Y values are not the same,
            // then if row and column matches OR column and row matches ONE route is available
            if (firstY != secondY) {
                if (firstX != secondX) {
                    // Bend at (firstX, secondY): along firstX's row to column secondY, then along
                    // that column to secondX; the bend cell is tested by both walks. Example:
                    // (2,4) and (6,8) test row 2 at columns 4 to 8, then column 8 at rows 2 to 6.
                    available = checkRowIsClear(firstY, secondY, firstX) && checkColumnIsClear(firstX, secondX, secondY);
                    if (available) {
                        currentRoute = new Route(currentLayer,
                                (firstX << 8) | (firstY & 0x000000ff),
                                (firstX << 8) | (secondY & 0x000000ff),
                                (secondX << 8) | (secondY & 0x000000ff));
                    } else {
                        // Otherwise the bend at (secondX, firstY) is tried.
                        available = checkRowIsClear(firstY, secondY, secondX) && checkColumnIsClear(firstX, secondX, firstY);
                        if (available) {
                            currentRoute = new Route(currentLayer,
                                    (firstX << 8) | (firstY & 0x000000ff),
                                    (secondX << 8) | (firstY & 0x000000ff),
                                    (secondX << 8) | (secondY & 0x000000ff));
                        }
                    }
                }
            }
            if (!available) {
                // (3) convergent line segments
                int firstEmptyRow = firstX;
                // Each cell slides along its own column towards the other cell's row as far as
                // empty cells allow; the rows both slides reach are where a joining horizontal run
                // could lie.
                int secondEmptyRow = secondX;
                int incX;
                if (firstX < secondX) {
                    incX = 2;
                } else incX = -2;
                // Stops on reaching secondX's row or just before the first occupied cell.
                while (firstEmptyRow != secondX && (layout[firstEmptyRow + incX][firstY] & BoardLayout.OCCUPIED) == 0) // move from firstX to the next row below if clear
                {
                    firstEmptyRow += incX;
                }
                while (secondEmptyRow != firstX && (layout[secondEmptyRow - incX][secondY] & BoardLayout.OCCUPIED) == 0) // move from secondX to the next row above if clear
                {
                    secondEmptyRow -= incX;
                }
                // topRow..bottomRow is that overlap, in ascending order in both branches; when the
                // slides do not meet, topRow exceeds bottomRow and no row is tried. Example: (2,4)
                // slides down to row 6, while (6,8) slides up to row 4 because row 2 of column 8
                // is occupied, so rows 4 and 6 are tested.
                int topRow, bottomRow;
                if (firstX < secondX) {
                    topRow = secondEmptyRow;
                    bottomRow = firstEmptyRow;
                } else {
                    topRow = firstEmptyRow;
                    bottomRow = secondEmptyRow;
                }
                // move from topRow to bottomRow and check the intervening rows in turn for matching tiles
                for (int x = topRow; x <= bottomRow && !available; x += 2) {
                    // Example continued: if row 4 is clear from column 4 to 8, the route is (2,4),
                    // (4,4), (4,8), (6,8).
                    available = checkRowIsClear(firstY, secondY, x);
                    if (available) {
                        currentRoute = new Route(currentLayer,
                                (firstX << 8) | (firstY & 0x000000ff),
                                (x << 8) | (firstY & 0x000000ff),
                                (x << 8) | (secondY & 0x000000ff),
                                (secondX << 8) | (secondY & 0x000000ff));
                        break;
                    }
                }
                // Also read by the outward searches below, which only run when the column pass has
                // set these.
                int firstEmptyColumn = 0;
                int secondEmptyColumn = 0;
                if (!available) {
                    // (3) try again!
                    if (firstY < secondY) incX = 2;
                    else incX = -2;
                    // The same idea turned sideways: each cell slides along its own row towards
                    // the other cell's column, and the columns both reach are tested for a clear
                    // vertical run.
                    firstEmptyColumn = firstY;
                    secondEmptyColumn = secondY;
                    byte[] layoutRow = layout[firstX];
                    while (firstEmptyColumn != secondY && (layoutRow[firstEmptyColumn + incX] & BoardLayout.OCCUPIED) == 0) // move from firstY to the next column to the right/left if clear
                    {
                        firstEmptyColumn += incX;
                    }
                    layoutRow = layout[secondX];
                    while (secondEmptyColumn != firstY && (layoutRow[secondEmptyColumn - incX] & BoardLayout.OCCUPIED) == 0) // move from secondY to the next column to the left/right if clear
                    {
                        secondEmptyColumn -= incX;
                    }
                    int leftColumn, rightColumn;
                    if (firstY < secondY) {
                        leftColumn = secondEmptyColumn;
                        rightColumn = firstEmptyColumn;
                    } else {
                        leftColumn = firstEmptyColumn;
                        rightColumn = secondEmptyColumn;
                    }
                    // move from leftColumn to rightColumn and check the intervening columns in turn for matching tiles
                    for (int y = leftColumn; y <= rightColumn && !available; y += 2) {
                        available = checkColumnIsClear(firstX, secondX, y);
                        if (available) {
                            currentRoute = new Route(currentLayer,
                                    (firstX << 8) | (firstY & 0x000000ff),
                                    (firstX << 8) | (y & 0x000000ff),
                                    (secondX << 8) | (y & 0x000000ff),
                                    (secondX << 8) | (secondY & 0x000000ff));
                            break;
                        }
                    }
                }
                if (!available) {
                    // (4) matching rows
                    int rowEvenOdd = firstX & 1;
                    // Parity of the first cell's row and column. The outward searches stop at
                    // layout.length - rowEvenOdd going up and at rowEvenOdd - 2 going down, so -2
                    // for an even row.
                    int columnEvenOdd = firstY & 1;
                    // firstEmptyRow equals secondX only if the first cell's column is clear all
                    // the way to the second cell's row, so the line can pass the second cell and
                    // bend beyond it. The search goes on in the same direction one row at a time
                    // while both columns stay empty, and takes the first row that is clear between
                    // the two columns.
                    if (firstEmptyRow == secondX) {
                        int row;
                        int endRow;
                        if (firstX <= secondX) {
                            row = firstEmptyRow;
                            incX = 2;
                            endRow = layout.length - rowEvenOdd;
                        } else {
                            row = firstEmptyRow;
                            incX = -2;
                            endRow = rowEvenOdd - 2;
                        }
                        while (!available) {
                            row += incX;
                            // endRow is checked first, so no row past the array is read; reaching
                            // it means both columns are empty out to the edge.
                            if (row == endRow || (layout[row][firstY] & BoardLayout.OCCUPIED) != 0 || (layout[row][secondY] & BoardLayout.OCCUPIED) != 0)
                                break;
                            available = checkRowIsClear(firstY, secondY, row);
                        }
                        // A row at endRow lies outside the board and is taken without a row check.
                        // Example: with layout.length 20 and an even row, both columns empty below
                        // row 10 and rows 12 to 18 blocked between them, row reaches 20 and the
                        // line bends at row 20.
                        available = available || row == endRow;
                        if (available) {
                            currentRoute = new Route(currentLayer,
                                    (firstX << 8) | (firstY & 0x000000ff),
                                    (row << 8) | (firstY & 0x000000ff),
                                    (row << 8) | (secondY & 0x000000ff),
                                    (secondX << 8) | (secondY & 0x000000ff));
                        }
                    }
                    // The mirror case: the second cell's column is clear to the first cell's row,
                    // and the search goes on past the first cell. For two cells on one row both
                    // conditions hold, so rows on both sides are tried.
                    if (!available && secondEmptyRow == firstX) {
                        int row;
                        int endRow;
                        if (firstX > secondX) {
                            row = secondEmptyRow;
                            incX = 2;
                            endRow = layout.length - rowEvenOdd;
                        } else {
                            row = secondEmptyRow;
                            incX = -2;
                            endRow = rowEvenOdd - 2;
                        }
                        while (!available) {
                            row += incX;
                            if (row == endRow || (layout[row][firstY] & BoardLayout.OCCUPIED) != 0 || (layout[row][secondY] & BoardLayout.OCCUPIED) != 0)
                                break;
                            available = checkRowIsClear(firstY, secondY, row);
                        }
                        available = available || row == endRow;
                        if (available) {
                            currentRoute = new Route(currentLayer,
                                    (firstX << 8) | (firstY & 0x000000ff),
                                    (row << 8) | (firstY & 0x000000ff),
                                    (row << 8) | (secondY & 0x000000ff),
                                    (secondX << 8) | (secondY & 0x000000ff));
                        }
                    }
                    // The same two outward searches with rows and columns swapped, starting from
                    // firstEmptyColumn and secondEmptyColumn.
                    if (!available && firstEmptyColumn == secondY) {
                        int column;
                        int endColumn;
                        if (firstY <= secondY) {
                            column = firstEmptyColumn;
                            incX = 2;
                            endColumn = layout[0].length - columnEvenOdd;
                        } else {
                            column = firstEmptyColumn;
                            incX = -2;
                            endColumn = columnEvenOdd - 2;
                        }
                        while (!available) {
                            column += incX;
                            if (column == endColumn || (layout[firstX][column] & BoardLayout.OCCUPIED) != 0 || (layout[secondX][column] & BoardLayout.OCCUPIED) != 0)
                                break;
                            available = checkColumnIsClear(firstX, secondX, column);
                        }
                        available = available || column == endColumn;
                        if (available) {
                            currentRoute = new Route(currentLayer,
                                    (firstX << 8) | (firstY & 0x000000ff),
                                    (firstX << 8) | (column & 0x000000ff),
                                    (secondX << 8) | (column & 0x000000ff),
                                    (secondX << 8) | (secondY & 0x000000ff));
                        }
                    }
                    if (!available && secondEmptyColumn == firstY) {
                        int column;
                        int endColumn;
                        if (firstY > secondY) {
                            column = secondEmptyColumn;
                            incX = 2;
                            endColumn = layout[0].length - columnEvenOdd;
                        } else {
                            column = secondEmptyColumn;
                            incX = -2;
                            endColumn = columnEvenOdd - 2;
                        }
                        while (!available) {
                            column += incX;
                            if (column == endColumn || (layout[firstX][column] & BoardLayout.OCCUPIED) != 0 || (layout[secondX][column] & BoardLayout.OCCUPIED) != 0)
                                break;
                            available = checkColumnIsClear(firstX, secondX, column);
                        }
                        available = available || column == endColumn;
                        if (available) {
                            currentRoute = new Route(currentLayer,
                                    (firstX << 8) | (firstY & 0x000000ff),
                                    (firstX << 8) | (column & 0x000000ff),
                                    (secondX << 8) | (column & 0x000000ff),
                                    (secondX << 8) | (secondY & 0x000000ff));
                        }
                    }
                }
            }
        }
        // Both tiles are marked occupied again whatever the result, and layout is set to null, so
        // callers must reload it before their next read, as isSolvable does.
        layout[firstX][firstY] |= BoardLayout.OCCUPIED;     // indicate a filled cell
        layout[secondX][secondY] |= BoardLayout.OCCUPIED;     // indicate a filled cell
        layout = null;

        return available;
    }

    @Override
    public int getRouteCount() {
        return routes.size();
    }

    @Override
    public int getCurrentRoute(BoardLayout boardLayout) {
        // Converts currentRoute's two end points back to cell ordinals on its layer and packs them
        // as (first << 8) | second; currentRoute must already be set by a search or a selection.
        int firstCell = currentRoute.getFirstCell();
        int secondCell = currentRoute.getSecondCell();
        int layer = currentRoute.getLayer();
        int cell1 = boardLayout.getCellOrdinal(layer, (firstCell >> 8) & 0x000000FF, (firstCell & 0x000000FF));
        int cell2 = boardLayout.getCellOrdinal(layer, (secondCell >> 8) & 0x000000FF, (secondCell & 0x000000FF));
        return (cell1 << 8) | cell2;
    }

    public Step getStepObject() {
        return step;
    }

    @Override
    public void animateRoute(BoardLayout boardLayout, View[] tiles, int[] cellValues, int cellCount) {
        // Always animated as a removal: false here fades the tiles too and uses the short timings.
        // cellValues holds indexes into tiles, and currentRoute must be the route between those
        // tiles, as knownRouteExists leaves it.
        animationManager.animateLine(boardLayout, tiles, cellValues, cellCount, false);
    }

    @Override
    public void cancelAnimations() {
        animationManager.cancelAnimations();
    }

    /**
     * Fades a route's tile views and draws its line as ImageViews added to the tiles' FrameLayout,
     * each one faded out and then hidden or removed. Finished animations go on a stack for reuse,
     * and animationMap ties each running animation, by hash code, to its view so onAnimationEnd
     * knows what to hide.
     */
    public class AnimationManager implements Animation.AnimationListener {

        private static final String LOG_TAG = "AnimationManager";
        /**
         * Line images cycle through image levels 0, 1 and 2, with one level per drawn route.
         */
        private final int numberOfLineLevels = 3;
        /**
         * Filled by setFadeAnimation and emptied by onAnimationEnd, so its size is the number of
         * fades still running.
         */
        private final Map<Integer, View> animationMap = new ConcurrentHashMap<>();
        private final Stack<Animation> animationStack = new Stack<>();
        private final Interpolator interpolator = new AccelerateInterpolator();
        private int lineLevel = 0;
        /**
         * Set by each animateLine call and read by setFadeAnimation to pick the durations.
         */
        private boolean showAHint;

        public AnimationManager() {
        }

        public void initialise() {
            lineLevel = 0;
            animationMap.clear();
            animationStack.clear();
        }

        public void reset() {
            lineLevel = 0;
        }

        /**
         * Recycles finished AlphaAnimations from the stack. START_ON_FIRST_FRAME makes a reused
         * animation start afresh. The view's tag records whether it is a tile, which is hidden, or
         * a line piece, which is removed when the fade ends.
         */
        private void setFadeAnimation(View view, Boolean tile) {
            Animation animation;
            if (animationStack.isEmpty()) {
                animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setInterpolator(interpolator);
            } else {
                animation = animationStack.pop();
                animation.setStartTime(Animation.START_ON_FIRST_FRAME);
            }
            if (showAHint) {
                animation.setDuration(1100);        // 1.1s duration = 1100
                animation.setStartOffset(250);
            } else {
                // A removal fade runs 425 ms after a 50 ms delay, far shorter than a hint fade.
                animation.setDuration(425);
                animation.setStartOffset(50);
            }
            // With fill off, the view returns to full opacity when the fade ends, so
            // onAnimationEnd hides it at once.
            animation.setFillAfter(false);
            animation.setFillEnabled(false);
            animation.setAnimationListener(this);

            // Tiles get Boolean.TRUE as their tag and line images get null; onAnimationEnd reads
            // this.
            view.setTag(!tile ? null : tile);
            view.startAnimation(animation);
            // A pooled animation goes back on the stack only in onAnimationEnd, after its entry
            // here has been removed.
            animationMap.put(animation.hashCode(), view);
        }

        /**
         * Lays a chain of line images along the points of the Step from getStepObject: one image
         * on each point, plus a stretched straight image over any gap of more than one cell
         * between points. lastViewRect holds the bounds of the image just placed, and the next
         * image is positioned against it. At the end it advances the image level for the next
         * route.
         */
        private void animateLine(BoardLayout boardLayout, View[] tiles, int[] cellValues, int cellCount, boolean showAHint) {
            Rect lastViewRect = new Rect();
            this.showAHint = showAHint;
            // The line images go into the parent of the first tile view, which must be a
            // FrameLayout.
            ViewGroup layout = (FrameLayout) tiles[cellValues[0]].getParent();
            Context context = layout.getContext();
            // Compares the view id's low 16 bits with the route's first point, (row << 8) |
            // column, to decide which tile the line starts from.
            int tile1 = tiles[cellValues[0]].getId() & 0x0000FFFF;
            View firstView, lastView;
            if (currentRoute.getFirstCell() == tile1) {
                firstView = tiles[cellValues[0]];
                lastView = tiles[cellValues[1]];
            } else {
                firstView = tiles[cellValues[1]];
                lastView = tiles[cellValues[0]];
            }

            int j;
            int index = 0;
            // The insert position is one above the highest child index of the route's tiles, so
            // the line images come after them in drawing order.
            for (int i = 0; i < cellCount; i++) {
                j = layout.indexOfChild(tiles[cellValues[i]]);
                if (j > index)
                    index = j;
            }
            index++;

            int lastViewId = -1;
            int boardWidth = boardLayout.getNoOfColumns();
            int boardHeight = boardLayout.getNoOfRows();

            BoardLayout.TileSize tileSize = boardLayout.getTileSize();
            int tileWidth = tileSize.getColumnWidth();
            int tileHeight = tileSize.getRowHeight();

            // Size of an image drawn outside the board: for example tileWidth 156 gives 156 * 42 /
            // 78 = 84, and tileHeight 248 gives 248 * 42 / 124 = 84.
            int tileHalfWidth = (tileWidth * 42 / 78);
            int tileHalfHeight = (tileHeight * 42 / 124);
            // When flipped, vertical images line up with the left edge of the previous image
            // instead of its right edge.
            boolean eastWestFlipped = tileSize.isFlipped();

            // Tiles fade only for a removal; a hint leaves them in place.
            if (!showAHint) {
                for (int i = 0; i < cellCount; i++) {
                    setFadeAnimation(tiles[cellValues[i]], true);
                }
            }

            Step step = getStepObject();
            while (step != null && step.moreSteps()) {
                step.getNextStep();
                int v = step.getCurrentCell();
                // cellY is the point's row and cellX its column; the shift and the byte cast keep
                // off-board points negative.
                int cellY = (v >> 8);
                byte cellX = (byte) (v & 0x000000FF);
                ImageView imageView;
                if (lastViewId != -1) {
                    int lastCellY = lastViewId >> 8;
                    byte lastCellX = (byte) (lastViewId & 0x000000FF);
                    // Points are two positions apart per cell, so the gap in cells is half of the
                    // row plus column difference. Example: from (2,4) to (2,10) is 3 cells, so a
                    // straight image 2 tiles long fills the space between the two point images.
                    int cellsTraversed = (Math.abs(lastCellY - cellY) + Math.abs(lastCellX - cellX)) / 2;
                    if (cellsTraversed > 1) {
                        --cellsTraversed;
                        imageView = new ImageView(context);
                        imageView.setImageLevel(lineLevel);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setPadding(0, 0, 0, 0);
                        FrameLayout.LayoutParams rp = null;
                        // The direction from the previous point decides the side of lastViewRect
                        // for the straight image: SOUTH below it, NORTH above it, WEST to its
                        // left, EAST to its right.
                        Orientation orientation = Orientation.orientationTo(v, lastViewId);
                        switch (orientation) {
                            case NORTH:
                            case SOUTH:
                                int segmentHeight = tileHeight * cellsTraversed;
                                int newViewX;
                                int id;
                                // A vertical run in a column outside the board uses the narrower,
                                // trimmed image.
                                if (lastCellX < 0) {
                                    newViewX = tileHalfWidth;
                                    id = R.drawable.line_left_north_south;
                                } else if (lastCellX >= boardWidth) {
                                    newViewX = tileHalfWidth;
                                    id = R.drawable.line_right_north_south;
                                } else {
                                    newViewX = tileWidth;
                                    id = R.drawable.line_north_south;
                                }
                                rp = new FrameLayout.LayoutParams(newViewX, segmentHeight, Gravity.TOP);
                                rp.setMargins(eastWestFlipped ? lastViewRect.left : lastViewRect.right - newViewX,
                                        orientation == Orientation.SOUTH ? lastViewRect.bottom : lastViewRect.top - segmentHeight, 0, 0);
                                imageView.setImageResource(id);
                                break;
                            case EAST:
                            case WEST:
                                // segmentHeight holds the run's width in this case.
                                segmentHeight = tileWidth * cellsTraversed;
                                int newViewY;
                                int resourceId;
                                // A horizontal run in a row outside the board uses the shorter,
                                // trimmed image.
                                if (lastCellY < 0) {
                                    newViewY = tileHalfHeight;
                                    resourceId = R.drawable.line_top_east_west;
                                } else if (lastCellY >= boardHeight) {
                                    newViewY = tileHalfHeight;
                                    resourceId = R.drawable.line_bottom_east_west;
                                } else {
                                    newViewY = tileHeight;
                                    resourceId = R.drawable.line_east_west;
                                }
                                rp = new FrameLayout.LayoutParams(segmentHeight, newViewY, Gravity.TOP);
                                rp.setMargins(orientation == Orientation.WEST ? lastViewRect.left - segmentHeight : lastViewRect.right,
                                        lastViewRect.top, 0, 0);
                                imageView.setImageResource(resourceId);
                                break;
                            default:
                                break;
                        }
                        // The straight image becomes the reference for the point image placed
                        // next.
                        lastViewRect.set(rp.leftMargin, rp.topMargin, rp.leftMargin + rp.width, rp.topMargin + rp.height);
                        layout.addView(imageView, index, rp);
                        setFadeAnimation(imageView, false);
                    }
                }
                // This point becomes the previous point for the next gap.
                lastViewId = v;

                imageView = new ImageView(context);
                imageView.setImageLevel(lineLevel);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setPadding(0, 0, 0, 0);
                // A point image is a full tile on the board, and the trimmed size along any axis
                // where the point lies outside it.
                int theY = (cellY >= 0 && cellY < boardHeight) ?
                        tileHeight : tileHalfHeight;
                int theX = (cellX >= 0 && cellX < boardWidth) ?
                        tileWidth : tileHalfWidth;
                FrameLayout.LayoutParams rp;
                rp = new FrameLayout.LayoutParams(theX, theY, Gravity.TOP);
                LineSegment segment = step.getSegment();
                switch (segment) {
                    case NORTH_END_STEP:
                    case SOUTH_END_STEP:
                    case EAST_END_STEP:
                    case WEST_END_STEP:
                        imageView.setImageResource(segment.getResourceId());
                        // End images sit on a tile view: the first end goes on firstView, which
                        // then switches to lastView so that the route's final point lands on the
                        // other tile.
                        rp.setMargins(eastWestFlipped ? firstView.getLeft() : firstView.getRight() - theX, firstView.getTop(),
                                0, 0);
                        firstView = lastView;
                        break;
                    case NORTH_EAST_STEP:
                        // Corners go against the previous image on the side the line came from:
                        // NORTH_ corners come from a smaller row and sit below it. The two
                        // booleans pick a trimmed image when the corner's row or column lies off
                        // the board.
                        imageView.setImageResource(segment.getResourceId(cellY >= boardHeight, cellX < 0));
                        rp.setMargins(eastWestFlipped ? lastViewRect.left : lastViewRect.right - theX, lastViewRect.bottom,
                                0, 0);
                        break;
                    case EAST_NORTH_STEP:
                        imageView.setImageResource(segment.getResourceId(cellY >= boardHeight, cellX < 0));
                        // EAST_ corners come from a larger column and sit to the left of the
                        // previous image; WEST_ corners sit to its right.
                        rp.setMargins(lastViewRect.left - theX, lastViewRect.top, 0, 0);
                        break;
                    case NORTH_WEST_STEP:
                        imageView.setImageResource(segment.getResourceId(cellY >= boardHeight, cellX >= boardWidth));
                        rp.setMargins(eastWestFlipped ? lastViewRect.left : lastViewRect.right - theX, lastViewRect.bottom,
                                0, 0);
                        break;
                    case WEST_NORTH_STEP:
                        imageView.setImageResource(segment.getResourceId(cellY >= boardHeight, cellX >= boardWidth));
                        rp.setMargins(lastViewRect.right, lastViewRect.top, 0, 0);
                        break;
                    case SOUTH_EAST_STEP:
                        imageView.setImageResource(segment.getResourceId(cellY < 0, cellX < 0));
                        // SOUTH_ corners come from a larger row and sit one image height above the
                        // previous image.
                        rp.setMargins(eastWestFlipped ? lastViewRect.left : lastViewRect.right - theX, lastViewRect.top - theY,
                                0, 0);
                        break;
                    case EAST_SOUTH_STEP:
                        imageView.setImageResource(segment.getResourceId(cellY < 0, cellX < 0));
                        rp.setMargins(lastViewRect.left - theX, lastViewRect.top, 0, 0);
                        break;
                    case SOUTH_WEST_STEP:
                        imageView.setImageResource(segment.getResourceId(cellY < 0, cellX >= boardWidth));
                        rp.setMargins(eastWestFlipped ? lastViewRect.left : lastViewRect.right - theX, lastViewRect.top - theY,
                                0, 0);
                        break;
                    case WEST_SOUTH_STEP:
                        imageView.setImageResource(segment.getResourceId(cellY < 0, cellX >= boardWidth));
                        rp.setMargins(lastViewRect.right, lastViewRect.top, 0, 0);
                        break;
                    default:
                        break;
                }
                lastViewRect.set(rp.leftMargin, rp.topMargin, rp.leftMargin + rp.width, rp.topMargin + rp.height);
                layout.addView(imageView, index, rp);
                setFadeAnimation(imageView, false);
            }
            // Pre-increment, then modulo: level 2 becomes 0 for the next route.
            lineLevel = ++lineLevel % numberOfLineLevels;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Only animations started by setFadeAnimation are in the map; any other animation is
            // ignored.
            View view = animationMap.remove(animation.hashCode());
            if (view != null) {
                // The animation returns to the pool. A tile is made INVISIBLE and keeps its place
                // in the layout, while a line image is set GONE and then removed from its parent.
                animationStack.push(animation);
                Boolean tile = (Boolean) view.getTag();
                if (tile != null && tile) {
                    view.setVisibility(View.INVISIBLE);
                    view.clearAnimation();
                } else {
                    view.setVisibility(View.GONE);
                    view.clearAnimation();
                    // The removal is posted to run after this callback returns instead of changing
                    // the parent's children from inside it; the null check covers a view that is
                    // already detached.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup layout = (ViewGroup) view.getParent();
                            if (layout != null) {
                                layout.removeView(view);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        /**
         * Fades that have started and not yet ended.
         */
        public int activeCount() {
            return animationMap.size();
        }

        public void cancelAnimations() {
            // Clears the animation on each view still in the map; this method does not remove any
            // map entries.
            for (View v : animationMap.values())
                v.clearAnimation();
        }

    }


    /**
     * The points of one connection on one layer, each packed as (row << 8) | column: the two tile
     * cells first and last, with zero, one or two bend points between them, so two to four points
     * in all.
     */
    private static class Route {

        private final int layer;
        int[] cellValues;

        private Route(int layer, int... cellValues) {
            this.layer = layer;
            this.cellValues = cellValues;
        }

        public int getFirstCell() {
            return cellValues[0];
        }

        public int getSecondCell() {
            return cellValues[cellValues.length - 1];
        }

        public int getLayer() {
            return layer;
        }

    }

}
