/*
 * Registers the board layouts listed at start-up, parses each one's XML definition on demand into
 * a sorted array of packed run descriptors, and expands that array into a shared static cell grid
 * with an ordinal-to-cell map that the game logic uses. preLoad creates one instance per listed
 * layout and reads its saved high scores. getBoard then calls load when needed, rebuilds the grid
 * with buildLayoutFromDescriptor and sizes tiles through TileSize. reset and setCellOccupiedState
 * keep each board's free-standing set in step with the grid as tiles are removed or replaced. The
 * grid, ordinal map and layer index are static, so they describe only the board built most
 * recently; prepareForOutline and resetAfterOutline save and restore that state around building
 * another board.
 */
package com.syvorio.gamefunctions;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.syvorio.mahjong.R;
import com.syvorio.mahjongcore.GameIdentity;
import com.syvorio.utils.Cell3d;
import com.syvorio.utils.FourSide;
import com.syvorio.utils.XmlHelper;

import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores details of available board layouts. Each layout is held long-term as a packed descriptor and is built into
 * the shared layout array only as required.
 * <p>
 * The layout holds several redundant types of data to speed common calculations and avoid repetition. This is achieved
 * by remembering the last board built rather than using a single returned Layout.<br/>
 * ordinalMap is used for mapping and reverse mapping of Cell3d IDs to a compressed ordinal value, for assessment of
 * matchability and free standing state.
 */
public class BoardLayout {
    private static final String LOG_TAG = BoardLayout.class.getSimpleName();

    /**
     * Upper bound on the layers attribute, checked in load; it also sizes perLayerTileCount and,
     * with one extra slot, layerFirstCells.
     */
    private static final int MAX_LAYERS_IN_A_LAYOUT = 30;
    /**
     * Upper bounds for the rows and columns attributes, which count half-tile cells: a tile
     * occupies two rows and two columns of the grid.
     */
    private static final int MAX_ROWS_IN_A_LAYOUT = 0x32;
    private static final int MAX_COLUMNS_IN_A_LAYOUT = 0x32;

    /**
     * Largest tile total that load accepts; it also sizes ordinalMap, its holder and the per-board
     * BitSets, so ordinals run from 0 to this value minus one.
     */
    public static final int MAX_TILES_IN_A_LAYOUT = 0x100;

    /**
     * Cell byte for a wall anchor, indexed by the descriptor's wall type 1-3. Each entry combines
     * IS_A_WALL with the type in the bits WALL_TYPE_MASK selects, so LayoutProvider.next recovers
     * 1-3 by masking and shifting right four. Index 0 is not read, because runs with wall type 0
     * are built as ordinary tiles.
     */
    private static final byte[] wallType = {0, (byte) 0x14, (byte) 0x24, (byte) 0x34};
    /**
     * Set on the top-left (anchor) cell of a tile; only anchor cells own an ordinal and are
     * assessed for free-standing state.
     */
    private static final byte IS_A_CELL = (byte) 1;

    /**
     * Set on the other three cells of a tile's or wall's 2x2 block, so they count as covered space
     * without being treated as separate tiles.
     */
    private static final byte IS_A_CELL_FILLER = (byte) 2;

    private static final byte IS_A_WALL = (byte) 4;

    /**
     * Bits LayoutProvider looks for when choosing which cells to return: anchors of tiles and of
     * walls, never fillers.
     */
    private static final byte IS_A_CELL_OR_WALL = IS_A_CELL | IS_A_WALL;

    /**
     * Any part of a tile or wall; reset uses it to decide whether space is physically taken,
     * whatever the OCCUPIED bit says.
     */
    private static final byte IS_A_CELL_COMPONENT = IS_A_CELL | IS_A_CELL_FILLER | IS_A_WALL;

    // The 0x30 bits hold the wall type: 0 for a normal cell, 1-3 for walls.
    private static final byte WALL_TYPE_MASK = (byte) 0x30;
    private static final byte WALL_TYPE_1 = (byte) 0x10;
    private static final byte WALL_TYPE_2 = (byte) 0x20;
    private static final byte WALL_TYPE_3 = (byte) 0x30;

    /**
     * Marks a cell as currently holding a tile or wall. setCellOccupiedState clears it when a tile
     * is removed, and setFreeStandingState tests it, so removed tiles stop blocking their
     * neighbours.
     */
    static final byte OCCUPIED = (byte) 8;

    // Working layout descriptor, only used during the load process.
    private static int wrkLayoutDescriptor[] = new int[512];
    /**
     * Flat store for the descriptors of every Shape in the file being loaded; shapes records each
     * name's start and length in it. Both are rebuilt on each load call.
     */
    private static int shapeLayoutDescriptors[] = new int[512];

    /**
     * Count of non-wall tiles per layer for the file being loaded, used only for the Shisen
     * per-layer multiple check.
     */
    private static int perLayerTileCount[] = new int[MAX_LAYERS_IN_A_LAYOUT];

    /**
     * Shape name mapped to (start << 16) | length within shapeLayoutDescriptors; cleared at the
     * start and end of each load.
     */
    private static final Map<String, Integer> shapes = new HashMap<String, Integer>();

    // Layout stored as [layer][row][column] cell flags; each tile covers a 2x2 block of cells.

    // Holders for the current layout and its associated data, saved while an outline is drawn during the active
    // game and restored afterwards.
    private static byte[][][] layoutHolder;

    /**
     * Copies of ordinalMap and layerFirstCells taken by save and copied back by restore.
     */
    private static int[] ordinalMapHolder = new int[MAX_TILES_IN_A_LAYOUT];
    private static int[] layerFirstCellsHolder = new int[MAX_LAYERS_IN_A_LAYOUT + 1];

    /**
     * {row, column} offsets of the anchors on the same layer that sit beside a tile: two columns
     * to the left or right, with rows from one above to one below to cover half-row offsets.
     * setCellOccupiedState re-assesses these when a tile changes.
     */
    private static int[][] thisLevelMatrix =
            new int[][]{{-1, -2}, {0, -2}, {1, -2}, {-1, 2}, {0, 2}, {1, 2}};
    /**
     * {row, column} offsets, from a tile's anchor, of every anchor on the layer below whose 2x2
     * block can overlap it; these are the tiles the changed tile may cover or uncover.
     */
    private static int[][] lowerLevelMatrix =
            new int[][]{{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {0, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};


    /**
     * Ordinal to cell id of each tile of the last built board. binarySearch in getCellOrdinal
     * relies on this array being ascending: the sorted descriptors supply tiles in layer, row,
     * column order, and the Integer.MAX_VALUE tail stays above every id.
     */
    private static int[] ordinalMap = new int[MAX_TILES_IN_A_LAYOUT];
    /**
     * [layer][row][column] cell bytes for the last built board, replaced by a fresh array on each
     * build.
     */
    private static byte[][][] layout = null;
    /**
     * First ordinal on each layer; entries from noOfLayers to the end hold the tile total, so
     * layerFirstCells[layer + 1] bounds the last layer's ordinals.
     */
    private static int[] layerFirstCells = new int[MAX_LAYERS_IN_A_LAYOUT + 1];

    /**
     * OR of the filter bits of the boards chosen by primeFilterClassMask, narrowed by
     * excludeFilterClass and read by hasFilterGotMembers.
     */
    private static int combinedFilterClass;
    private static boolean preLoadComplete = false;
    /**
     * Every registered board keyed by its resource base name; being a TreeMap, it makes
     * getBoardsArray, getNext and getPrevious follow base-name order.
     */
    private static Map<String, BoardLayout> availableBoards = new TreeMap<String, BoardLayout>();
    /**
     * Filter name mapped to a single bit, built once from a string array; "All" maps to -1, i.e.
     * every bit.
     */
    private static Map<String, Integer> filterMap = new TreeMap<String, Integer>();
    /**
     * Per filter name, a count raised when a board carrying that filter's bit has or gains a saved
     * score and lowered when it loses it; clamped at zero.
     */
    private static Map<String, Integer> gameStatistics = new TreeMap<String, Integer>();
    private static int availableBoardWidth;
    private static int availableBoardHeight;
    /**
     * hiScores keeps ten times in slots 0-9; slot 10 is a sentinel left at Long.MAX_VALUE, so
     * insertion and scans have a bound.
     */
    private static final int DUMMY_SCORE_POSITION = 10;

    private static int[] defaultSounds = {R.raw.default_effect_1, R.raw.default_effect_2, R.raw.default_effect_3};

    /**
     * Seconds since boot, used to pick a variant of a random layout; load copies it into the
     * board's lastUsedRandomiser and then refreshes it from the clock.
     */
    private static long randomiser = SystemClock.elapsedRealtime() / 1000;
    /**
     * Listed layouts for this game whose XML resource exists, as counted by preLoad, including
     * entries marked Ignore.
     */
    private static int fullBoardCount = 0;
    public float xSkewFactor;
    public float ySkewFactor;
    /**
     * Copy of firstHalfCells kept by save for restore.
     */
    private BitSet firstHalfCellsHolder = new BitSet(MAX_TILES_IN_A_LAYOUT);
    /**
     * Ordinals of tiles that are currently free standing: not covered from above and, unless
     * Shisen rules apply, open on the left or right.
     */
    private BitSet freeCells = new BitSet(MAX_TILES_IN_A_LAYOUT);
    /**
     * Ordinals of tiles whose anchor row (portrait) or column (landscape) is at or before
     * pivotPoint; this splits a pivot layout into two halves for matching.
     */
    private BitSet firstHalfCells = new BitSet(MAX_TILES_IN_A_LAYOUT);
    /**
     * Cached geometry, built lazily by getBoard and cleared by initialise when the available area
     * changes.
     */
    private TileSize tileSize = null;
    private final String baseName;

    /*
     * MAIN BOARD DATA
     */
    private final String uid;
    private String description;
    private final String boardName;
    private String longName;
    /**
     * Best times in ascending order in slots 0-9, with empty slots at Long.MAX_VALUE.
     * hiScoresBackup holds the list as it was before clearHighScores; Long.MAX_VALUE in its slot 0
     * means there is nothing to restore.
     */
    private long[] hiScores = new long[DUMMY_SCORE_POSITION + 1];
    private long[] hiScoresBackup = new long[DUMMY_SCORE_POSITION + 1];
    /**
     * Set once initialiseLayout or copyLayout succeeds; getBoard and prepareForOutline load only
     * while it is false.
     */
    private boolean isLoadedFlag = false;
    private final String highScoreId;
    private int infoMessageResourceId;
    private int backgroundResourceId = 0;
    private int gameWonSoundResourceId;
    private int gameLostSoundResourceId;
    private int[] soundResources;
    /**
     * Value whose remainder by randomSets chose the variant currently loaded; saved and restored
     * with the instance state.
     */
    private long lastUsedRandomiser = randomiser;
    /**
     * Row or column, depending on orientation, that splits a pivot layout; pivotLayout is true
     * only when this is below the larger of noOfRows and noOfColumns.
     */
    private int pivotPoint;
    private boolean pivotLayout;

    /*
     * LAYOUT DESCRIPTOR
     */
    private int[] layoutDescriptor;
    /**
     * Number of non-wall tiles, which is also the count of valid ordinals.
     */
    private int totalTilesRequired;

    private int noOfLayers;
    private int noOfColumns;
    private int noOfRows;
    /**
     * Tiles removed per match; load forces 2 under Shisen rules, and the tile total must be a
     * multiple of it.
     */
    private int tilesPerMatch;
    private boolean shisenRules;
    /**
     * Number of alternative offset sets in a random layout, zero for fixed layouts. A board with
     * random sets is reloaded for every game outside outline mode and cannot be cross-referenced.
     */
    private int randomSets;
    private final int localeComplexityDescriptor;
    private final int localeSizeDescriptor;
    private final String sizeDescriptor;
    private final String complexity;
    private final String gameType;
    private final boolean limitedGame;
    /**
     * Fallback for getSlowestHighScore when no time is saved: five per match, e.g. 144 tiles in
     * pairs give 72 * 5 = 360.
     */
    private long starterHighScore;
    /**
     * Bits from filterMap for this board, including the Unsolved bit while no score is saved.
     */
    private int filterClass;

    /**
     * Tile dimensions scaled to fit the board, together with the extent of the board in each orientation.
     */
    public class TileSize {
        private final int tileWidth;
        private final int tileHeight;
        /**
         * Horizontal and vertical step between adjacent tile positions; a grid cell is half of
         * each, since positions are in half-tile units.
         */
        private final int columnWidth;
        private final int rowHeight;
        private final int tileFaceWidth;
        private final int tileFaceHeight;
        /**
         * Tileset edge margins scaled to this size and then by the board's skew factors; their
         * top-bottom and left-right differences give the per-layer offset.
         */
        private final FourSide edges;
        private final FourSide padding;

        /**
         * Extent needed to fit the board in any of the four orientations, plus a two-thirds-step
         * margin for Shisen layouts.
         */
        private int usedBoardWidth;
        private int usedBoardHeight;

        /**
         * Bounds of all runs for normal, flipped, inverted and inverted-flipped drawing, filled by
         * measureBoard.
         */
        private FourSide boardMetrics;
        private FourSide flippedBoardMetrics;
        private FourSide invertedBoardMetrics;
        private FourSide invertedFlippedBoardMetrics;
        /**
         * Last orientation requested through getBoardMetrics(boolean, boolean).
         */
        private boolean flipped;
        private boolean inverted;

        /**
         * Scales the tileset so that one tile minus its edges fills one step: with an 80-pixel
         * column width and a tileset 60 wide with 20 of edges, the multiplier is 80 / 40 = 2, so
         * the scaled tile is 120 wide. The face is the tile minus the padding. measureBoard must
         * run before the used extents are read from its metrics.
         */
        public TileSize(TileSet tileSet, int width, int height) {
            columnWidth = width;
            rowHeight = height;
            float xMultiplier = ((float) columnWidth / (tileSet.getTileWidth() - tileSet.getEdges().horizontalTotal()));
            float yMultiplier = ((float) rowHeight / (tileSet.getTileHeight() - tileSet.getEdges().verticalTotal()));
            tileWidth = (int) (tileSet.getTileWidth() * xMultiplier);
            tileHeight = (int) (tileSet.getTileHeight() * yMultiplier);
            edges = tileSet.getEdges().buildScaledCopy(xMultiplier, yMultiplier).buildScaledCopy(xSkewFactor, ySkewFactor);
            padding = tileSet.getPadding().buildScaledCopy(xMultiplier, yMultiplier);

            tileFaceWidth = tileWidth - padding.horizontalTotal();
            tileFaceHeight = tileHeight - padding.verticalTotal();

            measureBoard();

            // The used width is taken from the widest of the four orientation bounds.
            usedBoardWidth = boardMetrics.widest(flippedBoardMetrics).widest(invertedBoardMetrics).widest(invertedFlippedBoardMetrics).getWidth();
            usedBoardHeight = boardMetrics.highest(invertedBoardMetrics).highest(invertedBoardMetrics).highest(invertedFlippedBoardMetrics).getHeight();

            // Shisen layouts get an extra two-thirds of a step in each direction, e.g. 40 * 2 / 3
            // = 26 pixels horizontally for a 40-pixel column width.
            if (shisenRules) {
                usedBoardWidth += columnWidth * 2 / 3;
                usedBoardHeight += rowHeight * 2 / 3;
            }
        }

        /**
         * Walks every run, wall runs included, and widens four sets of bounds. A run's position
         * comes from its anchor in half-tile units: at row 4, column 6, with two tiles, rowHeight
         * 60 and columnWidth 40, topBase is 60 * 4 / 2 = 120 and leftBase is 120; the last tile's
         * anchor is column 8, so rightBase is 160. Each layer shifts the block by the edge
         * differences, and flipped reverses the horizontal shift. With no runs, the starting
         * values remain.
         */
        private void measureBoard() {
            int maxTop = Integer.MAX_VALUE;
            int maxBottom = 0;
            int maxLeft = Integer.MAX_VALUE;
            int maxRight = 0;

            int maxTopFlipped = Integer.MAX_VALUE;
            int maxBottomFlipped = 0;
            int maxLeftFlipped = Integer.MAX_VALUE;
            int maxRightFlipped = 0;

            int maxTopInverted = Integer.MAX_VALUE;
            int maxBottomInverted = 0;
            int maxLeftInverted = Integer.MAX_VALUE;
            int maxRightInverted = 0;

            int maxTopInvertedFlipped = Integer.MAX_VALUE;
            int maxBottomInvertedFlipped = 0;
            int maxLeftInvertedFlipped = Integer.MAX_VALUE;
            int maxRightInvertedFlipped = 0;

            // Last anchor row and column; inverted drawing mirrors positions about these, so an
            // anchor at lastRealRow maps to 0.
            int lastRealRow = noOfRows - 2;
            int lastRealColumn = noOfColumns - 2;

            for (int tileSubSet : layoutDescriptor) {
                int layer = tileSubSet >>> 24;
                int row = (tileSubSet >> 16) & 0xff;
                int column = (tileSubSet >> 8) & 0xff;
                int noOfColumns = ((tileSubSet >> 2) & 0x3f);
                // Anchor column of the run's last tile, two columns before its end: a three-tile
                // run from column 2 has its last anchor at 6.
                int lastColumn = column + (noOfColumns * 2) - 2;
                int topBase = rowHeight * row / 2;
                int leftBase = columnWidth * column / 2;
                int rightBase = columnWidth * lastColumn / 2;

                int top = topBase + (edges.top - edges.bottom) * layer;
                int bottom = top + tileHeight;
                if (top < maxTop) {
                    maxTop = top;
                }
                if (bottom > maxBottom) {
                    maxBottom = bottom;
                }

                int left = leftBase + (edges.left - edges.right) * layer;
                int right = rightBase + (edges.left - edges.right) * layer + tileWidth;
                if (left < maxLeft) {
                    maxLeft = left;
                }
                if (right > maxRight) {
                    maxRight = right;
                }

                top = topBase + (edges.top - edges.bottom) * layer;
                bottom = top + tileHeight;
                if (top < maxTopFlipped) {
                    maxTopFlipped = top;
                }
                if (bottom > maxBottomFlipped) {
                    maxBottomFlipped = bottom;
                }

                left = leftBase + (edges.right - edges.left) * layer;
                right = rightBase + (edges.right - edges.left) * layer + tileWidth;
                if (left < maxLeftFlipped) {
                    maxLeftFlipped = left;
                }
                if (right > maxRightFlipped) {
                    maxRightFlipped = right;
                }

                // Inverted bounds mirror rows and columns, so the mirrored run starts at its
                // original last tile; leftBase therefore comes from lastColumn and rightBase from
                // column.
                topBase = (lastRealRow - row) * rowHeight / 2;
                rightBase = (lastRealColumn - column) * columnWidth / 2;
                leftBase = (lastRealColumn - lastColumn) * columnWidth / 2;

                top = topBase + (edges.top - edges.bottom) * layer;
                bottom = top + tileHeight;
                if (top < maxTopInverted) {
                    maxTopInverted = top;
                }
                if (bottom > maxBottomInverted) {
                    maxBottomInverted = bottom;
                }

                left = leftBase + (edges.left - edges.right) * layer;
                right = rightBase + (edges.left - edges.right) * layer + tileWidth;
                if (left < maxLeftInverted) {
                    maxLeftInverted = left;
                }
                if (right > maxRightInverted) {
                    maxRightInverted = right;
                }

                top = topBase + (edges.top - edges.bottom) * layer;
                bottom = top + tileHeight;
                if (top < maxTopInvertedFlipped) {
                    maxTopInvertedFlipped = top;
                }
                if (bottom > maxBottomInvertedFlipped) {
                    maxBottomInvertedFlipped = bottom;
                }

                left = leftBase + (edges.right - edges.left) * layer;
                right = rightBase + (edges.right - edges.left) * layer + tileWidth;
                if (left < maxLeftInvertedFlipped) {
                    maxLeftInvertedFlipped = left;
                }
                if (right > maxRightInvertedFlipped) {
                    maxRightInvertedFlipped = right;
                }
            }

            boardMetrics = new FourSide(maxLeft, maxTop, maxRight, maxBottom);
            flippedBoardMetrics = new FourSide(maxLeftFlipped, maxTopFlipped, maxRightFlipped, maxBottomFlipped);
            invertedBoardMetrics = new FourSide(maxLeftInverted, maxTopInverted, maxRightInverted, maxBottomInverted);
            invertedFlippedBoardMetrics = new FourSide(maxLeftInvertedFlipped, maxTopInvertedFlipped, maxRightInvertedFlipped, maxBottomInvertedFlipped);
        }

        public int getTileWidth() {
            return tileWidth;
        }

        public int getTileHeight() {
            return tileHeight;
        }

        public FourSide getEdges() {
            return edges;
        }

        public FourSide getPadding() {
            return padding;
        }

        public int getColumnWidth() {
            return columnWidth;
        }

        public int getRowHeight() {
            return rowHeight;
        }

        public int getTileFaceWidth() {
            return tileFaceWidth;
        }

        public int getTileFaceHeight() {
            return tileFaceHeight;
        }

        /**
         * Tile height divided by ydpi; with ydpi in pixels per inch, the result is in inches.
         */
        public float getPhysicalHeight(float ydpi) {
            return tileHeight / ydpi;
        }

        @Override
        public String toString() {
            return "Tile size (" + tileWidth + "x" + tileHeight + ")";
        }

        public int getUsedBoardHeight() {
            return usedBoardHeight;
        }

        public int getUsedBoardWidth() {
            return usedBoardWidth;
        }

        /**
         * Vertical pixel shift applied per layer, the same term measureBoard multiplies by the
         * layer number.
         */
        public int getVerticalLayerOffset() {
            return edges.top - edges.bottom;
        }

        public int getHorizontalLayerOffset() {
            return edges.left - edges.right;
        }

        public int getLeftAdjustment() {
            return boardMetrics.left;
        }

        public int getTopAdjustment() {
            return boardMetrics.top;
        }

        public FourSide getBoardMetrics() {
            return boardMetrics;
        }

        /**
         * Returns the bounds for the requested orientation and records the choice, so isFlipped
         * and isInverted reflect the latest call.
         */
        public FourSide getBoardMetrics(boolean flipped, boolean inverted) {
            this.flipped = flipped;
            this.inverted = inverted;

            return (flipped && inverted ? invertedFlippedBoardMetrics :
                    inverted ? invertedBoardMetrics :
                            flipped ? flippedBoardMetrics :
                                    boardMetrics);
        }

        public int getLeftEdge() {
            return edges.left;
        }

        public boolean isFlipped() {
            return flipped;
        }

        public boolean isInverted() {
            return inverted;
        }
    }

    /**
     * ORs the bits of each '|'-separated filter name; "All" and unknown names add nothing. If
     * nothing matched, defaultMask is returned. In the callers, "All" or null as an include filter
     * therefore gives -1 (no restriction), and as an exclude filter gives 0 (nothing excluded).
     */
    private static int getCompoundMask(String filterSet, int defaultMask) {
        int mask = 0;
        if (filterSet != null) {
            String[] filters = filterSet.split("\\|");
            for (String filter : filters) {
                if (!filter.equals("All") && filterMap.containsKey(filter)) {
                    mask |= filterMap.get(filter);
                }
            }
        }

        return (mask != 0 ? mask : defaultMask);
    }

    /**
     * Records the area boards must fit and drops every cached TileSize, so getBoard recomputes
     * geometry for the new area.
     */
    public static void initialise(int availableBoardWidth, int availableBoardHeight) {
        BoardLayout.availableBoardWidth = availableBoardWidth;
        BoardLayout.availableBoardHeight = availableBoardHeight;

        for (BoardLayout board : availableBoards.values()) {
            board.tileSize = null;
        }
    }

    /**
     * Creates and registers a board from its list entry; the layout itself stays unloaded until
     * load runs. The first construction builds filterMap from the theme selector array, so later
     * boards share the same bit assignments. A board with a saved score counts towards the
     * statistics for its filters; one without gets the Unsolved bit.
     */
    private BoardLayout(Activity context, String baseName, String boardName, String size, String complexity,
                        String fullFreeOrTrial, String gameType, String filterList) {
        this.baseName = baseName;
        this.uid = Integer.toHexString(baseName.hashCode());
        this.boardName = boardName;
        this.description = boardName;
        this.sizeDescriptor = size;
        this.complexity = complexity;
        this.gameType = gameType;
        // Any availability text that does not end in "Free" marks a limited game.
        this.limitedGame = !fullFreeOrTrial.endsWith("Free");

        // Whitespace becomes underscores to form the preferences key for this board's scores, e.g.
        // "Big Square" gives "Big_Square_HIGH_SCORES".
        this.longName = boardName.replaceAll("\\s", "_");
        this.highScoreId = this.longName + "_HIGH_SCORES";

        // Unrecognised complexity or size text leaves a zero resource id; the localised getters
        // then fall back to the raw text.
        if (complexity.equalsIgnoreCase("Standard")) {
            localeComplexityDescriptor = R.string.standard;
        } else if (complexity.equalsIgnoreCase("Trio")) {
            localeComplexityDescriptor = R.string.trio;
        } else if (complexity.equalsIgnoreCase("Halves")) {
            localeComplexityDescriptor = R.string.halves;
        } else if (complexity.equalsIgnoreCase("Layered")) {
            localeComplexityDescriptor = R.string.layered;
        } else {
            localeComplexityDescriptor = 0;
        }

        if (sizeDescriptor.equalsIgnoreCase("Small")) {
            localeSizeDescriptor = R.string.small;
        } else if (sizeDescriptor.equalsIgnoreCase("Medium")) {
            localeSizeDescriptor = R.string.medium;
        } else if (sizeDescriptor.equalsIgnoreCase("Large")) {
            localeSizeDescriptor = R.string.large;
        } else {
            localeSizeDescriptor = 0;
        }

        // Element 0 of the array gets no bit of its own; elements 1 onward get 1, 2, 4 and so on
        // in order, while "All" maps to -1.
        if (filterMap.isEmpty()) {
            String[] filterArray = context.getResources().getStringArray(R.array.theme_selector_values_all);
            filterMap.put("All", -1);
            Integer bitNumber = 1;
            for (int i = 1; i < filterArray.length; i++) {
                filterMap.put(filterArray[i], bitNumber);
                bitNumber <<= 1;
            }
        }

        // The theme array must contain "Unsolved"; otherwise get returns null and the unboxing
        // here throws.
        int unsolvedFlag = filterMap.get("Unsolved");
        this.filterClass = 0;

        // Names are comma-separated and unknown ones are ignored. "All", which preLoad passes for
        // six-part entries, sets every bit, Unsolved included.
        String[] filters = filterList.split(",");
        for (String filter : filters) {
            Integer filterBit = filterMap.get(filter);
            if (filterBit != null) {
                this.filterClass |= filterBit;
            }
        }

        // Statistics are counted with the bits from the filter list before Unsolved can be added.
        if (loadHighScores(context)) {
            updateStatistics(1);
        } else {
            filterClass |= unsolvedFlag;
        }

        // A new board starts with nothing to restore, so canRestoreScores is false.
        clearHighScoreBackup();

        // The board registers itself; preLoad keeps no other reference, so this map holds every
        // instance.
        availableBoards.put(baseName, this);
    }

    /**
     * Adds value to the count of every filter whose bit this board carries, clamping at zero.
     * Because "All" maps to -1, it is counted for any board with at least one bit: a board
     * carrying two filter bits raises those two counts and the All count by one each.
     */
    private void updateStatistics(int value) {
        for (String key : filterMap.keySet()) {
            Integer filterBit = filterMap.get(key);
            if (filterBit != null && (filterClass & filterBit) != 0) {
                Integer count = gameStatistics.get(key);
                if (count == null) {
                    count = value;
                } else {
                    count += value;
                }
                count = Math.max(count, 0);
                gameStatistics.put(key, count);
            }
        }
    }

    /**
     * Stores a parsed definition and derives pivotLayout and starterHighScore; a null sound list
     * falls back to the three default effects. Setting isLoadedFlag last marks the board ready for
     * building.
     */
    private void initialiseLayout(String description, int infoMessageResourceId, int backgroundResourceId,
                                  int[] layoutDescriptor, int noOfLayers, int noOfRows, int noOfColumns,
                                  int tilesPerMatch,
                                  int totalTilesRequired, float xSkewFactor, float ySkewFactor, int pivotPoint,
                                  int gameWonSoundResourceId, int gameLostSoundResourceId,
                                  int[] soundResources, boolean shisenRules, int randomSets) {
        this.description = description;
        this.infoMessageResourceId = infoMessageResourceId;
        this.backgroundResourceId = backgroundResourceId;
        this.gameWonSoundResourceId = gameWonSoundResourceId;
        this.gameLostSoundResourceId = gameLostSoundResourceId;

        this.soundResources = (soundResources == null ? defaultSounds : soundResources);

        this.layoutDescriptor = layoutDescriptor;
        this.noOfLayers = noOfLayers;
        this.noOfColumns = noOfColumns;
        this.noOfRows = noOfRows;
        this.tilesPerMatch = tilesPerMatch;
        this.xSkewFactor = xSkewFactor;
        this.ySkewFactor = ySkewFactor;
        this.pivotPoint = pivotPoint;
        this.shisenRules = shisenRules;
        this.randomSets = randomSets;
        this.totalTilesRequired = totalTilesRequired;
        // load defaults pivotPoint to max(rows, columns), which makes this false; only an explicit
        // smaller pivot creates a two-sided layout.
        this.pivotLayout = pivotPoint < Math.max(noOfRows, noOfColumns);
        this.starterHighScore = totalTilesRequired / tilesPerMatch * 5;

        isLoadedFlag = true;
    }

    /**
     * Takes over another loaded board's layout and settings. The descriptor array reference is
     * shared, and builds only read it. A source with random sets is refused with an exception,
     * which load's handler catches.
     */
    private void copyLayout(BoardLayout other) throws Exception {
        if (other.randomSets > 0) {
            throw new Exception("Cannot cross reference a random layout " + this.baseName);
        }

        this.description = other.description;
        this.infoMessageResourceId = other.infoMessageResourceId;
        this.backgroundResourceId = other.backgroundResourceId;
        this.gameWonSoundResourceId = other.gameWonSoundResourceId;
        this.gameLostSoundResourceId = other.gameLostSoundResourceId;
        this.soundResources = other.soundResources;

        this.layoutDescriptor = other.layoutDescriptor;
        this.noOfLayers = other.noOfLayers;
        this.noOfColumns = other.noOfColumns;
        this.noOfRows = other.noOfRows;
        this.tilesPerMatch = other.tilesPerMatch;
        this.xSkewFactor = other.xSkewFactor;
        this.ySkewFactor = other.ySkewFactor;
        this.pivotPoint = other.pivotPoint;
        this.pivotLayout = other.pivotLayout;
        this.shisenRules = other.shisenRules;
        this.randomSets = other.randomSets;
        this.totalTilesRequired = other.totalTilesRequired;
        this.starterHighScore = other.starterHighScore;

        isLoadedFlag = true;
    }


    /**
     * Finds the largest tile whose board fits inside the given area, keeping a 3:2 height-to-width
     * step. A first guess uses the grid size alone: 900 high over 16 rows gives 112, cut to a
     * multiple of 3, 111; 600 wide over 30 columns gives 40. Since 40 * 1.5 = 60 < 111, the height
     * becomes 60 and the width 40. That guess is scaled by how much of the area its measured board
     * uses, capped, then reduced in steps of 3 until both extents fall strictly inside the area.
     */
    public TileSize calculateBoardGeometry(TileSet tileSet, int availableBoardWidth, int availableBoardHeight) {
        int maxTileHeight = tileSet.getTileHeight() * 2;
        int testHeight = (int) (availableBoardHeight / (noOfRows / 2f));
        testHeight -= (testHeight % 3);
        int testWidth = (int) (availableBoardWidth / (noOfColumns / 2f));
        testWidth -= (testWidth % 2);

        if (testWidth * 1.5f < testHeight) {
            testHeight = (int) (testWidth * 1.5f);
        }

        testWidth = (int) (testHeight / 1.5f);

        boolean done = false;
        TileSize tileSize = new TileSize(tileSet, testWidth, testHeight);
        testHeight *= (float) availableBoardHeight / tileSize.getUsedBoardHeight();
        testWidth *= (float) availableBoardWidth / tileSize.getUsedBoardWidth();

        if (testWidth * 1.5f < testHeight) {
            testHeight = (int) (testWidth * 1.5f);
        }

        // Caps the step at twice the tileset's native height.
        testHeight = Math.min(testHeight, maxTileHeight);

        // Stops at the first size that fits, or once the height reaches 3; if nothing fits, the
        // last TileSize built is returned, which may be the first guess.
        while (!done && testHeight > 3) {
            testWidth = (int) (testHeight / 1.5f);
            // Quick column check before the costlier measurement: 30 columns at width 40 need 30 *
            // 40 / 2 = 600.
            if (noOfColumns * testWidth / 2f <= availableBoardWidth) {
                tileSize = new TileSize(tileSet, testWidth, testHeight);
                int height = tileSize.getUsedBoardHeight();
                int width = tileSize.getUsedBoardWidth();

                if (height - availableBoardHeight < 0 && width - availableBoardWidth < 0) {
                    done = true;
                }
            }
            testHeight -= 3;
        }

        return tileSize;
    }


    /**
     * Runs once per process, guarded by preLoadComplete. Each entry is colon-separated: resource
     * name, board name, size, complexity, availability, game type and, optionally, a
     * comma-separated filter list. Entries for other games, with no XML resource, or marked Ignore
     * create no board. Entries whose resource exists still add to fullBoardCount when marked
     * Ignore.
     */
    public static void preLoad(Activity context, GameIdentity gameIdentity, String[] layouts) {
        if (!preLoadComplete) {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();

            availableBoards.clear();
            gameStatistics.clear();

            fullBoardCount = 0;
            for (String s : layouts) {
                String[] parts = s.split(":");
                // parts[5] is read before the length is checked, so every entry needs at least six
                // parts.
                if (gameIdentity.includesThisGame(parts[5])) {
                    int resId = resources.getIdentifier(parts[0], "xml", packageName);
                    if (resId != 0) {
                        fullBoardCount++;
                        if (parts.length == 6) {
                            if (!parts[4].equals("Ignore")) {
                                new BoardLayout(context, parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], "All");
                            }
                        } else if (parts.length == 7) {
                            if (!parts[4].equals("Ignore")) {
                                new BoardLayout(context, parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6]);
                            }
                        }
                    }
                }
            }

            preLoadComplete = true;
        }
    }

    /*
     * MAIN LOADER
     * Loads the board definition from its XML resource into a packed descriptor list, one int per run of tiles
     * (layer, row, first column, number of tiles and wall type). Cross referenced boards copy the layout of the
     * referenced board.
     */
    private static BoardLayout load(Activity context, String name) {
        // The board must already be registered by preLoad, since the random-set branch uses it
        // while reading the root tag. Any exception is printed, and the board is returned without
        // its layout updated.
        BoardLayout board = availableBoards.get(name);

        String boardNameFromFile = null;
        String description = null;
        String crossReference = null;
        String shapeName = null;
        int tilesPerMatch = 2;
        int xPtr = 0;
        float xSkewFactor = 1;
        float ySkewFactor = 1;
        int noOfLayers = 0;
        int noOfColumns = 0;
        int noOfRows = 0;
        int pivotPoint = -1;
        int currentLayer = -1;
        int currentRow = -1;
        int rowIndent = 0;
        int columnIndent = 0;

        int highestLayerNo = 0;
        int highestRowNo = 0;
        int highestColumnNo = 0;

        int infoMessageResourceId = 0;
        int backgroundResourceId = 0;
        int gameWonSoundResourceId = 0;
        int gameLostSoundResourceId = 0;
        int[] soundResources = null;

        final String pivotColumnField = "pivotColumn";
        final String pivotRowField = "pivotRow";
        final String pivotPointField;

        boolean landscape;

        int totalTilesRequired = 0;

        boolean shisenRules = false;

        boolean ignoreSet = false;

        Resources resources = context.getResources();
        // Orientation selects which pivot attribute is read: pivotColumn in landscape, pivotRow in
        // portrait.
        landscape = Configuration.ORIENTATION_LANDSCAPE == resources.getConfiguration().orientation;
        pivotPointField = landscape ? pivotColumnField : pivotRowField;

        int resId = resources.getIdentifier(name, "xml", context.getPackageName());
        // Attribute names for Set and UseShape offsets; a random layout swaps in suffixed names
        // for the chosen variant.
        String layerOffsetField = "layerOffset";
        String rowOffsetField = "rowOffset";
        String columnOffsetField = "columnOffset";
        String ignoreSetField = "ignoreSet";

        int layerOffset = 0;
        int rowOffset = 0;
        int columnOffset = 0;
        // setHeight stacks each run on that many consecutive layers; wallFlag is the current Row's
        // wall type, 0 for ordinary tiles.
        int setHeight = 1;
        int wallFlag = 0;
        int randomSets = 0;

        // shapeDescriptorCounter is the next free slot in shapeLayoutDescriptors;
        // shapeDescriptorStart is where the current Shape's runs began in the working array.
        int shapeDescriptorCounter = 0;
        int shapeDescriptorStart = 0;
        boolean definingShape = false;

        shapes.clear();
        XmlResourceParser layoutXml = null;
        try {
            if (resId == 0) {
                throw new Exception("Missing Board Definition File " + name);
            }

            layoutXml = resources.getXml(resId);

            int eventType = layoutXml.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        String nodeName = layoutXml.getName();
                        if (nodeName.equalsIgnoreCase("BoardDefinition")) {
                            boardNameFromFile = layoutXml.getAttributeValue(null, "name");
                            if (boardNameFromFile == null) {
                                boardNameFromFile = name;
                            }

                            description = layoutXml.getAttributeValue(null, "description");
                            if (description == null) {
                                description = boardNameFromFile;
                            }

                            infoMessageResourceId = XmlHelper.getResourceId(context, name, layoutXml, "string",
                                    "infoMessage", false);

                            shisenRules = layoutXml.getAttributeBooleanValue(null, "shisenRules", false);

                            randomSets = layoutXml.getAttributeIntValue(null, "randomSets", 0);
                            // Picks variant lastUsedRandomiser % randomSets: for example, 1234 % 3
                            // = 1 reads columnOffset-1, rowOffset-1 and ignoreSet-1, while
                            // layerOffset keeps its plain name. Refreshing from the clock makes
                            // the next load likely to pick a different variant, while restoreState
                            // can put back a saved value to repeat one.
                            if (randomSets > 0) {
                                board.lastUsedRandomiser = randomiser;
                                randomiser = SystemClock.elapsedRealtime() / 1000;
                                int selector = (int) (board.lastUsedRandomiser % randomSets);
                                columnOffsetField = "columnOffset-" + selector;
                                rowOffsetField = "rowOffset-" + selector;
                                ignoreSetField = "ignoreSet-" + selector;
                            }

                            backgroundResourceId = XmlHelper.getResourceId(context, name, layoutXml, "drawable",
                                    "background", false);

                            gameWonSoundResourceId = XmlHelper.getResourceId(context, name, layoutXml, "raw",
                                    "gameWonSound", false);

                            gameLostSoundResourceId = XmlHelper.getResourceId(context, name, layoutXml, "raw",
                                    "gameLostSound", false);

                            soundResources = XmlHelper.getResourceIdArray(context, name, layoutXml, "raw",
                                    "soundEffects", false);

                            tilesPerMatch = layoutXml.getAttributeIntValue(null, "tilesPerMatch", 2);

                            // Shisen must be 2.
                            if (shisenRules) {
                                tilesPerMatch = 2;
                            }

                            crossReference = layoutXml.getAttributeValue(null, "crossReference");
                            // Dimensions and skew are read only for a board with its own layout; a
                            // cross-referenced board takes them from the referenced board when the
                            // root tag closes.
                            if (crossReference == null) {
                                xSkewFactor = layoutXml.getAttributeFloatValue(null, "xSkewFactor", 1f);
                                ySkewFactor = layoutXml.getAttributeFloatValue(null, "ySkewFactor", 1f);

                                noOfLayers = layoutXml.getAttributeIntValue(null, "layers", -1);
                                noOfColumns = layoutXml.getAttributeIntValue(null, "columns", -1);
                                noOfRows = layoutXml.getAttributeIntValue(null, "rows", -1);

                                // Defaulting to the larger dimension leaves pivotLayout false.
                                pivotPoint = layoutXml.getAttributeIntValue(null, pivotPointField, Math.max(noOfRows,
                                        noOfColumns));

                                totalTilesRequired = 0;
                                xPtr = 0;
                                Arrays.fill(perLayerTileCount, 0);

                                if (noOfLayers <= 0 || noOfLayers > MAX_LAYERS_IN_A_LAYOUT || noOfRows <= 0 ||
                                        noOfRows > MAX_ROWS_IN_A_LAYOUT ||
                                        noOfColumns <= 0 || noOfColumns > MAX_COLUMNS_IN_A_LAYOUT) {
                                    throw new Exception("Invalid layer, row or column count at line " +
                                            layoutXml.getLineNumber() + ": file " + name);
                                }
                            }
                        } else if (nodeName.equalsIgnoreCase("Shape")) {
                            // Begins a named Shape. Runs inside it go to the working array but are
                            // not counted, and are moved out when the Shape closes. Offsets are
                            // reset so the shape is stored relative to its own origin.
                            shapeName = layoutXml.getAttributeValue(null, "name");
                            if (shapeName == null) {
                                throw new Exception("Shape must have a name attribute at line " +
                                        layoutXml.getLineNumber() + ": file " + name);
                            }

                            setHeight = layoutXml.getAttributeIntValue(null, "setHeight", 1);
                            columnOffset = rowOffset = layerOffset = 0;

                            shapeDescriptorStart = xPtr;
                            definingShape = true;
                        } else if (nodeName.equalsIgnoreCase("Set")) {
                            // A Set applies layer, row and column offsets and a stack height to
                            // everything inside it; with ignoreSet true (for the chosen variant,
                            // in random layouts) its text is skipped. Offsets are checked against
                            // the dimensions already declared, so a Set read before them throws.
                            ignoreSet = layoutXml.getAttributeBooleanValue(null, ignoreSetField, false);

                            layerOffset = layoutXml.getAttributeIntValue(null, layerOffsetField, 0);
                            rowOffset = layoutXml.getAttributeIntValue(null, rowOffsetField, 0);
                            columnOffset = layoutXml.getAttributeIntValue(null, columnOffsetField, 0);
                            setHeight = layoutXml.getAttributeIntValue(null, "setHeight", 1);

                            if (layerOffset < 0 || (layerOffset + setHeight - 1) >= noOfLayers ||
                                    rowOffset < 0 || rowOffset >= noOfRows
                                    || columnOffset < 0 || columnOffset >= noOfColumns) {
                                throw new Exception("layerOffset, rowOffset or columnOffset invalid in Set tag at "
                                        + "line " +
                                        layoutXml.getLineNumber() + ": file " + name);
                            }
                        } else if (nodeName.equalsIgnoreCase("Layer")) {
                            // Layer ids are relative to the Set's layerOffset, and the whole stack
                            // of setHeight layers must fit: id 2 with offset 1 and height 2 needs
                            // at least 5 layers.
                            currentLayer = layoutXml.getAttributeIntValue(null, "id", -1);
                            if (currentLayer < 0 || (currentLayer + layerOffset + setHeight - 1) >= noOfLayers) {
                                throw new Exception("Layer id out of range at line " + layoutXml.getLineNumber() +
                                        ": file " + name);
                            }

                            currentLayer += layerOffset;
                            if (currentLayer + setHeight - 1 > highestLayerNo) {
                                highestLayerNo = currentLayer + setHeight - 1;
                            }
                            // rowIndent shifts every Row id in this Layer, on top of the Set's
                            // rowOffset.
                            rowIndent = layoutXml.getAttributeIntValue(null, "rowIndent", 0);
                            if (rowIndent < 0 || rowIndent + rowOffset >= noOfRows) {
                                throw new Exception("rowIndent (plus rowOffset) out of range at line " +
                                        layoutXml.getLineNumber() + ": file " + name);
                            }

                            rowIndent += rowOffset;
                        } else if (nodeName.equalsIgnoreCase("Row")) {
                            // Row id plus the layer's combined indent gives the first cell row;
                            // columnIndent plus columnOffset is added to every column in the text.
                            currentRow = layoutXml.getAttributeIntValue(null, "id", -1);
                            if (currentRow < 0) {
                                throw new Exception("Row id out of range at line " + layoutXml.getLineNumber() +
                                        ": file " + name);
                            }

                            currentRow += rowIndent;
                            if (currentRow >= noOfRows) {
                                throw new Exception("Row id out of range at line " + layoutXml.getLineNumber() +
                                        ": file " + name);
                            }

                            if (currentRow > highestRowNo) {
                                highestRowNo = currentRow;
                            }

                            columnIndent = layoutXml.getAttributeIntValue(null, "columnIndent", 0);
                            if (columnIndent < 0 || columnIndent + columnOffset >= noOfColumns) {
                                throw new Exception("columnIndent (plus columnOffset) out of range at line " +
                                        layoutXml.getLineNumber() + ": file " + name);
                            }

                            columnIndent += columnOffset;

                            // wallSegment="true" means wall type 1 unless wallType sets 0-3
                            // explicitly; 0 means ordinary tiles.
                            if (layoutXml.getAttributeBooleanValue(null, "wallSegment", false)) {
                                wallFlag = 1;
                            } else {
                                wallFlag = 0;
                            }

                            wallFlag = layoutXml.getAttributeIntValue(null, "wallType", wallFlag);
                            if (wallFlag < 0 || wallFlag > 3) {
                                throw new Exception("wallType must be integer value 1-3 at  " +
                                        layoutXml.getLineNumber() + ": file " + name);
                            }
                        } else if (nodeName.equalsIgnoreCase("UseShape")) {
                            // Replays a defined Shape at new offsets. Stored runs already include
                            // their own stack height, so setHeight is not applied again. Each
                            // shifted run is range-checked, widens the highest layer, row and
                            // column seen, and counts its tiles unless it is a wall.
                            shapeName = layoutXml.getAttributeValue(null, "name");
                            if (shapeName == null || !shapes.containsKey(shapeName)) {
                                throw new Exception("UseShape must have a known 'name' attribute at line " +
                                        layoutXml.getLineNumber() + ": file " + name);
                            }

                            ignoreSet = layoutXml.getAttributeBooleanValue(null, ignoreSetField, false);
                            if (!ignoreSet) {

                                layerOffset = layoutXml.getAttributeIntValue(null, layerOffsetField, 0);
                                rowOffset = layoutXml.getAttributeIntValue(null, rowOffsetField, 0);
                                columnOffset = layoutXml.getAttributeIntValue(null, columnOffsetField, 0);

                                int shape = shapes.get(shapeName);
                                // Unpacks the start and length stored when the Shape closed.
                                int start = (shape >> 16) & 0xffff;
                                int length = shape & 0xffff;

                                for (int i = 0; i < length; i++) {
                                    int descriptor = shapeLayoutDescriptors[start++];
                                    int layer = ((descriptor >> 24) & 0xff) + layerOffset;
                                    int row = ((descriptor >> 16) & 0xff) + rowOffset;
                                    int column = ((descriptor >> 8) & 0xff) + columnOffset;
                                    int segments = (descriptor >> 2) & 0x3f;
                                    int wall = descriptor & 0x3;

                                    // A run of n tiles covers 2n columns and every tile covers two
                                    // rows, so the run's last cells are at column + 2n - 1 and row
                                    // + 1.
                                    int endColumn = (column + segments * 2 - 1);
                                    int endRow = row + 1;

                                    if (layer >= noOfLayers || endRow >= noOfRows || endColumn >= noOfColumns) {
                                        throw new Exception("UseShape layer, row or column our of range at line " +
                                                layoutXml.getLineNumber() + ": file " + name);
                                    }

                                    if (layer > highestLayerNo) {
                                        highestLayerNo = layer;
                                    }
                                    if (endRow > highestRowNo) {
                                        highestRowNo = endRow;
                                    }
                                    if (endColumn > highestColumnNo) {
                                        highestColumnNo = endColumn;
                                    }

                                    wrkLayoutDescriptor[xPtr++] = layer << 24 |
                                            row << 16 |
                                            column << 8 |
                                            segments << 2
                                            | (wall);

                                    if ((wall == 0)) {
                                        totalTilesRequired += segments;
                                        perLayerTileCount[layer] += segments;
                                    }
                                }
                            }
                        }
                    }
                    break;
                    case XmlPullParser.TEXT: {
                        // Row text is a '+'-separated list of row definitions, each a
                        // comma-separated list of column sets, with whitespace ignored. Any text
                        // that is not ignored must sit inside a Layer and a Row.
                        if (!ignoreSet) {
                            String text = layoutXml.getText();
                            text = text.replaceAll("\\s", "");

                            if (-1 == currentLayer || -1 == currentRow || text.length() == 0) {
                                throw new Exception("Missing Layer or Row tag or empty Row tag at line " +
                                        layoutXml.getLineNumber() + ": file " + name);
                            }

                            String[] rowDefinitions = text.split("\\+");
                            for (String rowDefinition : rowDefinitions) {
                                if (rowDefinition.length() > 0) {
                                    String[] columnDefinition = rowDefinition.split(",");
                                    for (String columnSet : columnDefinition) {
                                        // Appending "-1" makes a bare start mean one tile: "8"
                                        // becomes 8-1, and "0-3" becomes 0-3-1, of which only the
                                        // first two fields are read. The count must be a positive
                                        // integer.
                                        String[] columnRange = (columnSet + "-1").split("-");

                                        if (columnRange.length < 2 || !columnRange[0].matches("\\d+") ||
                                                !columnRange[1].matches("[1-9]\\d*")) {
                                            throw new Exception("Invalid column range format at line " +
                                                    layoutXml.getLineNumber() + ": file " + name);
                                        }

                                        int startColumn = Integer.valueOf(columnRange[0]) + columnIndent;
                                        int segments = Integer.valueOf(columnRange[1]);
                                        // Example: start 0, indent 2 and three tiles give
                                        // startColumn 2 and endColumn 2 + 6 - 1 = 7.
                                        int endColumn = (startColumn + segments * 2 - 1);

                                        if (endColumn > highestColumnNo) {
                                            highestColumnNo = endColumn;
                                        }

                                        if (endColumn >= noOfColumns) {
                                            throw new Exception("Invalid column range definition at line " +
                                                    layoutXml.getLineNumber() + ": file " + name + " " + text);
                                        }

                                        // One run per stacked layer. Packing puts the layer from
                                        // bit 24, row from bit 16, first column from bit 8, tile
                                        // count from bit 2 (six bits) and wall type in bits 0-1,
                                        // so sorting the ints orders runs by layer, then row, then
                                        // column.
                                        for (int i = 0; i < setHeight; i++) {
                                            wrkLayoutDescriptor[xPtr++] = ((currentLayer + i) << 24) |
                                                    currentRow << 16 |
                                                    startColumn << 8 |
                                                    segments << 2 | (wallFlag)
                                            ;
                                        }

                                        // Tiles inside a Shape are counted where the Shape is
                                        // used, not where it is defined; walls are never counted.
                                        if (!definingShape && wallFlag == 0) {
                                            for (int i = 0; i < setHeight; i++) {
                                                totalTilesRequired += segments;
                                                perLayerTileCount[currentLayer + i] += segments;
                                            }
                                        }
                                    }
                                }
                                // Each '+'-separated definition moves down one cell row, i.e. half
                                // a tile, so highestRowNo ends at the second cell row of the last
                                // tile.
                                currentRow++;
                                if (currentRow > highestRowNo) {
                                    highestRowNo = currentRow;
                                }
                            }
                        }
                    }
                    break;
                    case XmlPullParser.END_TAG: {
                        String nodeName = layoutXml.getName();
                        // End tags restore the defaults, so offsets, stack height and ignoreSet do
                        // not leak into sibling elements.
                        if (nodeName.equalsIgnoreCase("UseShape")) {
                            columnOffset = rowOffset = layerOffset = 0;
                            setHeight = 1;
                            ignoreSet = false;
                        } else if (nodeName.equalsIgnoreCase("Row")) {
                            // Clearing row and layer makes stray text outside them fail the check
                            // in the TEXT case.
                            currentRow = -1;
                        } else if (nodeName.equalsIgnoreCase("Layer")) {
                            currentLayer = -1;
                        } else if (nodeName.equalsIgnoreCase("Set")) {
                            columnOffset = rowOffset = layerOffset = 0;
                            setHeight = 1;
                            ignoreSet = false;
                        } else if (nodeName.equalsIgnoreCase("Shape")) {
                            definingShape = false;

                            // Moves the Shape's runs into shapeLayoutDescriptors and rewinds xPtr,
                            // which removes them from the board's own runs. For example, runs
                            // written at working slots 10-13 go to the next four free shape slots
                            // and are recorded as (counter << 16) | 4.
                            int shapeSize = xPtr - shapeDescriptorStart;
                            System.arraycopy(wrkLayoutDescriptor, shapeDescriptorStart,
                                    shapeLayoutDescriptors, shapeDescriptorCounter, shapeSize);

                            shapes.put(shapeName, (shapeDescriptorCounter << 16) | shapeSize);
                            shapeDescriptorCounter += shapeSize;
                            xPtr = shapeDescriptorStart;
                        } else if (nodeName.equalsIgnoreCase("BoardDefinition")) {
                            // Final validation: at most MAX_TILES_IN_A_LAYOUT tiles, a multiple of
                            // tilesPerMatch, per-layer multiples under Shisen rules, and declared
                            // layers, rows and columns equal to the highest used plus one. A
                            // single Row with "0-2" on layer 0 therefore requires 1 layer, 2 rows
                            // and 4 columns.
                            if (crossReference == null) {
                                if (totalTilesRequired > MAX_TILES_IN_A_LAYOUT) {
                                    throw new Exception("Invalid definition, layout has more than maximum number " +
                                            "of tiles: file " + name + " Tiles: " + totalTilesRequired);
                                }
                                if (totalTilesRequired % tilesPerMatch != 0) {
                                    throw new Exception("Invalid definition, layout must have a multiple of " +
                                            tilesPerMatch + " tiles: file " + name);
                                }
                                if (shisenRules) {
                                    for (int i = 0; i < noOfLayers; i++) {
                                        if (perLayerTileCount[i] % tilesPerMatch != 0) {
                                            throw new Exception("Invalid definition, ShisenSho layouts must have, " +
                                                    "on each layer, a multiple of " +
                                                    tilesPerMatch + " tiles: file " + name);
                                        }
                                    }
                                }

                                if (noOfLayers != highestLayerNo + 1 || noOfRows != highestRowNo + 1
                                        || noOfColumns != highestColumnNo + 1) {
                                    throw new Exception("Invalid definition, Number of layers, rows or columns " +
                                            "invalid " + name);
                                }

                                int[] completedLayoutDescriptor = new int[xPtr];
                                System.arraycopy(wrkLayoutDescriptor, 0, completedLayoutDescriptor, 0, xPtr);

                                // Sorting groups runs by layer, then row, then column;
                                // buildLayoutFromDescriptor relies on this for layerFirstCells and
                                // ascending ordinals.
                                Arrays.sort(completedLayoutDescriptor);
                                board = availableBoards.get(name);

                                if (board == null) {
                                    throw new Exception("Board not found in list of boards: file " + name);
                                }

                                board.initialiseLayout(description, infoMessageResourceId, backgroundResourceId,
                                        completedLayoutDescriptor,
                                        noOfLayers, noOfRows, noOfColumns, tilesPerMatch, totalTilesRequired,
                                        xSkewFactor, ySkewFactor, pivotPoint,
                                        gameWonSoundResourceId, gameLostSoundResourceId,
                                        soundResources, shisenRules, randomSets
                                );
                            } else {
                                // A cross-reference loads the referenced board first if needed,
                                // then copies its layout and lets this file override the
                                // description, the info message, any non-zero resources and
                                // tilesPerMatch.
                                BoardLayout crossReferenceBoard = availableBoards.get(crossReference);

                                if (crossReferenceBoard == null) {
                                    throw new Exception("Cross referenced board not found in list of boards: file "
                                            + " " + name);
                                } else if (!crossReferenceBoard.isLoadedFlag) {
                                    load(context, crossReferenceBoard.baseName);
                                }

                                board = availableBoards.get(name);
                                if (board == null) {
                                    throw new Exception("Board not found in list of boards: file " + name);
                                }

                                board.copyLayout(crossReferenceBoard);

                                board.description = description;
                                board.infoMessageResourceId = infoMessageResourceId;
                                if (backgroundResourceId != 0) {
                                    board.backgroundResourceId = backgroundResourceId;
                                }
                                if (gameWonSoundResourceId != 0) {
                                    board.gameWonSoundResourceId = gameWonSoundResourceId;
                                }
                                if (gameLostSoundResourceId != 0) {
                                    board.gameLostSoundResourceId = gameLostSoundResourceId;
                                }
                                if (soundResources != null) {
                                    board.soundResources = soundResources;
                                }

                                board.tilesPerMatch = tilesPerMatch;
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
                eventType = layoutXml.next();
            }
        } catch (Exception e) {
            // Errors are only printed; the board is still returned, and it is marked loaded only
            // if its root end tag was processed.
            e.printStackTrace();
        } finally {
            if (layoutXml != null) {
                layoutXml.close();
            }
        }

        // shapes holds names for one file only.
        shapes.clear();
        return (board);
    }

    /**
     * Saves the static build state (the layout reference, ordinal map and layer index) and this
     * board's firstHalfCells. There is one level only: a second save before restore overwrites the
     * first. Holding the layout by reference is enough because each build allocates a new array.
     */
    public void save() {
        layoutHolder = layout;
        System.arraycopy(ordinalMap, 0, ordinalMapHolder, 0, ordinalMap.length);
        System.arraycopy(layerFirstCells, 0, layerFirstCellsHolder, 0, layerFirstCells.length);

        firstHalfCellsHolder.clear();
        firstHalfCellsHolder.or(firstHalfCells);
    }

    /**
     * Puts the saved state back and drops the held layout; it copies the holders whatever they
     * contain, so it must follow a save.
     */
    public void restore() {
        layout = layoutHolder;
        System.arraycopy(ordinalMapHolder, 0, ordinalMap, 0, ordinalMap.length);
        System.arraycopy(layerFirstCellsHolder, 0, layerFirstCells, 0, layerFirstCells.length);

        firstHalfCells.clear();
        firstHalfCells.or(firstHalfCellsHolder);

        layoutHolder = null;
    }

    /**
     * Marks every tile occupied again and rebuilds freeCells from scratch, using the grid and
     * ordinal map that buildLayoutFromDescriptor made for this board. A tile is free when no tile
     * or wall part lies over its 2x2 block on the next layer up and, outside Shisen rules, it
     * touches the left or right board edge or the two cells on one side are empty.
     */
    public void reset() {
        int id;
        int row;
        int column;
        int layer;
        byte[][] currentLayer;

        freeCells.clear();

        for (int cellNumber = 0; cellNumber < totalTilesRequired; cellNumber++) {
            // Once TILE_BASE_ID is removed, a cell id decodes as layer in bits 16 and up, row in
            // bits 8-15 and column in bits 0-7.
            id = ordinalMap[cellNumber] - Cell3d.TILE_BASE_ID;
            layer = id >> 16;
            row = (id & 0xff00) >> 8;
            column = id & 0xff;

            currentLayer = layout[layer];
            // Each tile covers a 2x2 block of cells, anchored at its top left cell.
            currentLayer[row][column] = IS_A_CELL | OCCUPIED;
            currentLayer[row][column + 1] = IS_A_CELL_FILLER | OCCUPIED;
            currentLayer[row + 1][column] = IS_A_CELL_FILLER | OCCUPIED;
            currentLayer[row + 1][column + 1] = IS_A_CELL_FILLER | OCCUPIED;

            boolean freeStanding = true;
            // The top layer has nothing above it, so the cover test is skipped there.
            if (layer < noOfLayers - 1) {
                currentLayer = layout[layer + 1];
                freeStanding =
                        ((currentLayer[row][column] | currentLayer[row][column + 1] | currentLayer[row + 1][column]
                                | currentLayer[row + 1][column + 1]) & IS_A_CELL_COMPONENT) == 0;
            }

            if (freeStanding) {
                currentLayer = layout[layer];
                // Short-circuit order keeps the reads inside the array: column 0 never reads
                // column - 1, and the rightmost anchor (column + 2 == noOfColumns) never reads
                // column + 2. With 8 columns, a tile at column 6 is free on the right edge.
                freeStanding = shisenRules || column == 0 || column + 2 == noOfColumns ||
                        (((currentLayer[row][column - 1] | currentLayer[row + 1][column - 1]) & IS_A_CELL_COMPONENT) == 0
                                ||
                                ((currentLayer[row][column + 2] | currentLayer[row + 1][column + 2]) &
                                        IS_A_CELL_COMPONENT) == 0);
            }

            if (freeStanding) {
                freeCells.set(cellNumber);
            }
        }
    }

    public static BoardLayout getBaseBoard(String layout) {
        return (availableBoards.get(layout));
    }

    public static boolean hasLayout(String layout) {
        return (availableBoards.containsKey(layout));
    }

    /**
     * Returns null for an unknown name. Otherwise it loads when the board is not yet loaded, and
     * every time for a random layout outside outline mode so each game can get a new variant; it
     * then rebuilds the shared grid for this board. Geometry is computed at most once between
     * calls to initialise.
     */
    public static BoardLayout getBoard(Activity context, TileSet tileSet, String name, boolean forOutline) {
        BoardLayout board;

        board = availableBoards.get(name);
        if (board != null) {
            if (!board.isLoaded() || (!forOutline && board.randomSets > 0)) {
                // load it
                BoardLayout.load(context, name);
            }

            board.buildLayoutFromDescriptor(context);

            if (!forOutline && board.tileSize == null) {
                board.tileSize = board.calculateBoardGeometry(tileSet, availableBoardWidth, availableBoardHeight);
            }
        }

        return (board);
    }


    /**
     * Saves the current shared grid state, then builds this board's grid over it;
     * resetAfterOutline must follow to put the saved state back. A loaded random layout is not
     * reloaded here.
     */
    public void prepareForOutline(Activity context) {
        save();

        if (!isLoaded()) {
            load(context, baseName);
        }

        buildLayoutFromDescriptor(context);

    }

    public void resetAfterOutline() {
        restore();
    }

    private boolean isLoaded() {
        return (isLoadedFlag);
    }

    /**
     * Expands each packed run into 2x2 cell blocks in a new grid. Ordinary tiles get the next
     * ordinal, their cell id in ordinalMap and firstHalfCells membership from the pivot; wall runs
     * get the wall-type byte on their anchor and no ordinal. A run at row 4, column 6 with two
     * tiles places anchors at columns 6 and 8 and fills columns 6-9 of rows 4 and 5.
     */
    private void buildLayoutFromDescriptor(Activity context) {
        int layer;
        int row;
        int column;
        int segments;
        int lastColumn;
        int wallFlag;

        int tileNumber = 0;
        int layerFirstCell = -1;
        byte[][] currentLayer = null;

        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        layout = new byte[noOfLayers][noOfRows][noOfColumns];
        // Integer.MAX_VALUE in unused slots keeps them above every id for binarySearch.
        Arrays.fill(ordinalMap, Integer.MAX_VALUE);
        firstHalfCells.clear();

        for (int tileSubSet : layoutDescriptor) {
            layer = tileSubSet >>> 24;
            row = (tileSubSet >> 16) & 0xff;
            column = (tileSubSet >> 8) & 0xff;
            segments = (tileSubSet >> 2) & 0x3f;
            lastColumn = column + (segments * 2);
            wallFlag = tileSubSet & 3;

            // Runs are sorted by layer, so a layer's tiles are contiguous, and the tile number at
            // its first run is the layer's first ordinal.
            if (layerFirstCell != layer) {
                layerFirstCell = layer;
                layerFirstCells[layer] = tileNumber;
            }

            currentLayer = layout[layer];
            while (column < lastColumn) {
                // Each tile covers a 2x2 block of cells, anchored at its top left cell.
                currentLayer[row + 1][column] = IS_A_CELL_FILLER | OCCUPIED;
                currentLayer[row][column + 1] = IS_A_CELL_FILLER | OCCUPIED;
                currentLayer[row + 1][column + 1] = IS_A_CELL_FILLER | OCCUPIED;

                // Mark cells as occupied; wall cells also carry their wall type
                if (wallFlag > 0) {
                    currentLayer[row][column] = (byte) (OCCUPIED | wallType[wallFlag]);
                } else {
                    currentLayer[row][column] = IS_A_CELL | OCCUPIED;
                    // The pivot test uses the anchor, column in landscape and row in portrait, and
                    // includes pivotPoint itself.
                    if ((landscape && column <= pivotPoint) || (!landscape && row <= pivotPoint)) {
                        firstHalfCells.set(tileNumber);
                    }

                    ordinalMap[tileNumber++] = Cell3d.getId(layer, column, row);
                }
                column += 2;
            }
        }

        // Trailing entries get the tile total: with 3 layers and 144 tiles, entries 3 onward hold
        // 144.
        Arrays.fill(layerFirstCells, noOfLayers, layerFirstCells.length, tileNumber);
    }

    /**
     * Keeps the current list as the backup, empties it and saves; saving with an empty top slot
     * sets the Unsolved bit again.
     */
    public void clearHighScores(Activity context) {
        int i = hiScores.length;
        while (i-- > 0) {
            hiScoresBackup[i] = hiScores[i];
            hiScores[i] = Long.MAX_VALUE;
        }
        saveHighScores(context);
    }

    /**
     * Copies the backup back and empties the backup's top slot, so canRestoreScores reports false
     * afterwards.
     */
    public void restoreHighScores(Activity context) {
        int i = hiScores.length;
        while (i-- > 0) {
            hiScores[i] = hiScoresBackup[i];
        }
        hiScoresBackup[0] = Long.MAX_VALUE;
        saveHighScores(context);
    }

    public void clearHighScoreBackup() {
        Arrays.fill(hiScoresBackup, Long.MAX_VALUE);
    }

    /**
     * Forgets every board's backup, so canRestoreScores becomes false for all boards.
     */
    public static void clearAllHighScoreBackups() {
        for (BoardLayout board : availableBoards.values()) {
            board.clearHighScoreBackup();
        }
    }

    public boolean canRestoreScores() {
        return hiScoresBackup[0] != Long.MAX_VALUE;
    }

    public boolean isThereAHighScore() {
        return hiScores[0] != Long.MAX_VALUE;
    }

    /**
     * Reads the colon-separated times saved under highScoreId into slots from 0, leaving the rest
     * at Long.MAX_VALUE, and returns whether any string was stored. A non-numeric part makes
     * parseLong throw.
     */
    private boolean loadHighScores(Activity context) {
        boolean highScoresLoaded = false;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String packedString = preferences.getString(highScoreId, "");

        Arrays.fill(hiScores, Long.MAX_VALUE);

        if (packedString != null && packedString.length() > 0) {
            highScoresLoaded = true;
            // Stored in ascending time order
            String[] values = packedString.split(":");
            int counter = 0;
            while (counter < values.length) {
                hiScores[counter] = Long.parseLong(values[counter]);
                counter++;
            }
        }

        return highScoresLoaded;
    }

    /**
     * Writes up to ten times, stopping at the first empty slot, e.g. "95:120:301". It then keeps
     * the Unsolved bit and the statistics in step: counts change only when the board moves between
     * having and not having a top score, so repeated saves do not count twice. apply writes to
     * disk asynchronously.
     */
    private void saveHighScores(Activity context) {
        StringBuilder visibleScores = new StringBuilder("");

        String highScoreList;
        int counter = 0;

        while (counter < DUMMY_SCORE_POSITION && hiScores[counter] != Long.MAX_VALUE) {
            if (counter != 0) {
                visibleScores.append(':');
            }
            visibleScores.append(hiScores[counter]);
            counter++;
        }

        highScoreList = visibleScores.toString();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().putString(highScoreId, highScoreList).apply();

        int unsolvedFlag = filterMap.get("Unsolved");
        if (Long.MAX_VALUE == hiScores[0]) {
            // On becoming unsolved, counts drop for the filters held before Unsolved is added; on
            // becoming solved, Unsolved is removed before counts rise.
            if ((filterClass & unsolvedFlag) == 0) {
                updateStatistics(-1);
            }
            filterClass |= unsolvedFlag;
        } else {
            if ((filterClass & unsolvedFlag) != 0) {
                filterClass &= ~unsolvedFlag;
                updateStatistics(1);
            }
        }

    }

    /**
     * add score to high score list and save to disc
     *
     * @param context Calling activity
     * @param score   A timed score
     * @return resulting high score position
     */
    public int addToHiScore(Activity context, long score) {
        // Inserts from the sentinel slot down, shifting each slower time one place right. With
        // 100, 200 and 300 stored, 250 moves the empty slots and 300 right and lands in slot 2,
        // which is returned. Equal times go after existing ones. A time no better than a full
        // list's tenth leaves position at 10, so nothing changes and -1 is returned.
        int position = DUMMY_SCORE_POSITION;

        // Scores always recorded in ascending order, index's used are 0-9, array is 0-10. The 10 position has no
        // value.
        // Position 10 is a bounds check (see saveHighScores) and for convenience in calculations.
        while (position > 0 && score < hiScores[position - 1]) {
            hiScores[position] = hiScores[position - 1];
            position--;
        }

        if (position < DUMMY_SCORE_POSITION) {
            hiScores[position] = score;
            // In a full list the tenth time is pushed into the sentinel slot; resetting the slot
            // drops that time.
            hiScores[DUMMY_SCORE_POSITION] = Long.MAX_VALUE;
            saveHighScores(context);
        } else {
            position = -1;
        }

        return position;
    }

    @Override
    public String toString() {
        return boardName + " (" + noOfColumns + "x" + noOfRows + ")";
    }


    public void setTileSize(TileSize tileSize) {
        this.tileSize = tileSize;
    }

    public TileSize getTileSize() {
        return tileSize;
    }

    public byte[][][] getLayout() {
        return (layout);
    }

    public int getNoOfLayers() {
        return (noOfLayers);
    }

    public int getNoOfColumns() {
        return (noOfColumns);
    }

    public int getNoOfRows() {
        return (noOfRows);
    }

    public int getTilesPerMatch() {
        return tilesPerMatch;
    }

    public int getTotalTilesRequired() {
        return (totalTilesRequired);
    }

    public String getBaseName() {
        return (baseName);
    }

    public String getName() {
        return (boardName);
    }

    public String getLongName() {
        return (longName);
    }

    public String getDescription() {
        return (description);
    }

    public int getInfoMessage() {
        return (infoMessageResourceId);
    }

    public long getTopScore() {
        return (hiScores[0]);
    }

    /**
     * Formats the best time in seconds, e.g. 3725 as " 1:02:05 " and 125 as " 02:05 ", with a
     * space on each side.
     */
    public String getTopScoreAsText() {
        long time = hiScores[0];
        String format;

        int seconds = (int) (time % 60);
        int minutes = (int) ((time / 60) % 60);
        int hours = (int) (time / 3600);
        if (hours > 0) {
            format = String.format(" %d:%02d:%02d ", hours, minutes, seconds);
        } else {
            format = String.format(" %02d:%02d ", minutes, seconds);

        }

        return format;
    }


    /**
     * Walks down from the sentinel to the last stored time; with none stored it returns
     * starterHighScore.
     */
    public long getSlowestHighScore() {
        int pos = DUMMY_SCORE_POSITION;

        while (pos > 0 && hiScores[pos] == Long.MAX_VALUE) {
            pos--;
        }

        return (hiScores[pos] < Long.MAX_VALUE ? hiScores[pos] : starterHighScore);
    }

    /**
     * Returns one formatted string per stored time, fastest first, in the same format as
     * getTopScoreAsText; the array is empty when no time is stored.
     */
    public String[] getHighScores() {
        int scoreCount = 0;

        while (scoreCount < DUMMY_SCORE_POSITION && hiScores[scoreCount] != Long.MAX_VALUE) {
            scoreCount++;
        }

        String[] scoreList = new String[scoreCount];
        String format;

        for (int i = 0; i < scoreList.length; i++) {
            long time = hiScores[i];
            int seconds = (int) (time % 60);
            int minutes = (int) ((time / 60) % 60);
            int hours = (int) (time / 3600);
            if (hours > 0) {
                format = String.format(" %d:%02d:%02d ", hours, minutes, seconds);
            } else {
                format = String.format(" %02d:%02d ", minutes, seconds);

            }

            scoreList[i] = format;
        }

        return scoreList;
    }


    /**
     * A zero or negative id means the XML set none, so the caller's default is used.
     */
    public int getGameWonSound(int defaultResource) {
        return (gameWonSoundResourceId > 0 ? gameWonSoundResourceId : defaultResource);
    }

    public int getGameLostSound(int defaultResource) {
        return (gameLostSoundResourceId > 0 ? gameLostSoundResourceId : defaultResource);
    }

    public int[] getSoundResources() {
        return (soundResources);
    }

    public static BoardLayout[] getBoardsArray() {
        BoardLayout[] array = new BoardLayout[availableBoards.size()];

        return availableBoards.values().toArray(array);
    }

    /**
     * Selects boards that match the type (null, empty or "All" accept any), carry no excluded bit
     * and carry every included bit. It counts first, then fills an exactly sized array in
     * base-name order, and returns null rather than an empty array when nothing matches. An
     * include mask of 0b0110 accepts a board with 0b1110 but not one with 0b0100.
     */
    public static BoardLayout[] getBoardsArray(String typeFilter, String includeFilter, String excludeFilter) {
        BoardLayout[] list = null;

        boolean allTypes = typeFilter == null || typeFilter.length() == 0 || typeFilter.equalsIgnoreCase("All");
        int includeMask = getCompoundMask(includeFilter, -1);
        int excludeMask = getCompoundMask(excludeFilter, 0);

        int noOfBoards = 0;
        for (BoardLayout board : availableBoards.values()) {
            if ((board.filterClass & excludeMask) == 0) {
                if (allTypes || typeFilter.equalsIgnoreCase(board.getGameType())) {
                    if (includeMask == -1 || (includeMask == (board.filterClass & includeMask))) {
                        noOfBoards++;
                    }
                }
            }
        }

        if (noOfBoards > 0) {
            list = new BoardLayout[noOfBoards];
            noOfBoards = 0;
            for (BoardLayout board : availableBoards.values()) {
                if ((board.filterClass & excludeMask) == 0) {
                    if (allTypes || typeFilter.equalsIgnoreCase(board.getGameType())) {
                        if (includeMask == -1 || (includeMask == (board.filterClass & includeMask))) {
                            list[noOfBoards++] = board;
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Collects the union of filter bits over the boards that pass the same tests as
     * getBoardsArray; call it before excludeFilterClass and hasFilterGotMembers.
     */
    public static void primeFilterClassMask(String typeFilter, String includeFilter, String excludeFilter) {
        boolean allTypes = typeFilter == null || typeFilter.length() == 0 || typeFilter.equalsIgnoreCase("All");
        int includeMask = getCompoundMask(includeFilter, -1);
        int excludeMask = getCompoundMask(excludeFilter, 0);

        combinedFilterClass = 0;

        for (BoardLayout board : availableBoards.values()) {
            if ((board.filterClass & excludeMask) == 0) {
                if (includeMask == -1 || (includeMask == (board.filterClass & includeMask))) {
                    if (allTypes || typeFilter.equalsIgnoreCase(board.getGameType())) {
                        combinedFilterClass |= board.filterClass;
                    }
                }
            }
        }
    }

    /**
     * Null or unknown names leave the mask unchanged.
     */
    public static void excludeFilterClass(String filter) {
        if (filter != null && filterMap.containsKey(filter)) {
            combinedFilterClass &= ~filterMap.get(filter);
        }
    }

    /**
     * filter must be a known name; an unknown one makes the unboxing throw.
     */
    public static boolean hasFilterGotMembers(String filter) {
        int filterBit = filterMap.get(filter);

        return ((combinedFilterClass & filterBit) != 0);
    }


    /**
     * Takes an ordinal, sets or clears OCCUPIED on the tile's four cells, and re-assesses the
     * neighbours whose state can change: side neighbours on the same layer (skipped under Shisen
     * rules, where sides do not block) and tiles on the layer below. The tile's own freeCells bit
     * is set to the occupied value. Clearing the tile at layer 1, row 4, column 6 re-checks
     * anchors at rows 3-5, columns 4 and 8 on layer 1, and rows 3-5, columns 5-7 on layer 0.
     */
    public void setCellOccupiedState(int cellId, boolean occupied) {
        int id = ordinalMap[cellId] - Cell3d.TILE_BASE_ID;
        int layer = id >> 16;
        int row = (id & 0xff00) >> 8;
        int column = id & 0xff;

        freeCells.set(cellId, occupied);

        byte[][] currentLayer = layout[layer];
        if (occupied) {
            currentLayer[row][column] |= OCCUPIED;
            currentLayer[row][column + 1] |= OCCUPIED;
            currentLayer[row + 1][column] |= OCCUPIED;
            currentLayer[row + 1][column + 1] |= OCCUPIED;
        } else {
            currentLayer[row][column] &= ~OCCUPIED;
            currentLayer[row][column + 1] &= ~OCCUPIED;
            currentLayer[row + 1][column] &= ~OCCUPIED;
            currentLayer[row + 1][column + 1] &= ~OCCUPIED;
        }

        if (!shisenRules) {
            for (int[] matrix : thisLevelMatrix) {
                setFreeStandingState(layer, matrix[0] + row, matrix[1] + column);
            }
        }

        if (layer > 0) {
            for (int[] matrix : lowerLevelMatrix) {
                setFreeStandingState(layer - 1, matrix[0] + row, matrix[1] + column);
            }
        }
    }

    /**
     * Ignores positions off the grid and anything that is not an occupied tile anchor, so the
     * neighbour matrices can probe without checks. Unlike reset, it tests OCCUPIED, so removed
     * tiles stop blocking, while walls, which keep OCCUPIED, still block. The result is stored
     * under the ordinal found by binary search.
     */
    private void setFreeStandingState(int layer, int row, int column) {
        if (row >= 0 && column >= 0 && row < noOfRows && column < noOfColumns) {
            // Only occupied tile anchor cells are assessed
            if ((IS_A_CELL | OCCUPIED) == (layout[layer][row][column] & (IS_A_CELL | OCCUPIED))) {
                boolean freeStanding = true;

                if (layer != noOfLayers - 1) {
                    byte[][] currentLayer = layout[layer + 1];
                    freeStanding =
                            OCCUPIED !=
                                    ((currentLayer[row][column] | currentLayer[row][column + 1]
                                            | currentLayer[row + 1][column]
                                            | currentLayer[row + 1][column + 1]) & OCCUPIED);
                }

                if (!shisenRules && freeStanding) {
                    byte[][] currentLayer = layout[layer];
                    freeStanding = column == 0 || column + 2 == noOfColumns ||
                            OCCUPIED !=
                                    ((currentLayer[row][column - 1] | currentLayer[row + 1][column - 1]) & OCCUPIED) ||
                            OCCUPIED !=
                                    ((currentLayer[row][column + 2] | currentLayer[row + 1][column + 2]) & OCCUPIED);
                }

                int cellId = getCellOrdinal(Cell3d.getId(layer, column, row));
                freeCells.set(cellId, freeStanding);
            }
        }
    }

    public boolean isFreeStanding(int id) {
        return freeCells.get(id);
    }


    /**
     * True whenever the layout has no pivot; otherwise true only when exactly one of the two tiles
     * lies in the first half.
     */
    public boolean cellsOnDifferentSides(int firstCellId, int secondCellId) {
        return !pivotLayout || firstHalfCells.get(firstCellId) ^ firstHalfCells.get(secondCellId);
    }

    /**
     * Under Shisen rules, two tiles match only when their ids agree in the 0xff0000 bits;
     * otherwise the pivot-side rule applies.
     */
    public boolean cellsAreMatchable(int firstCellId, int secondCellId) {
        return (shisenRules ? (getCellId(firstCellId) & 0xff0000) == (getCellId(secondCellId) &
                0xff0000) :
                cellsOnDifferentSides(firstCellId, secondCellId));
    }

    /**
     * Binary search over ordinalMap; an id not present gives a negative value, as
     * Arrays.binarySearch returns.
     */
    public final int getCellOrdinal(int viewId) {
        return (Arrays.binarySearch(ordinalMap, viewId));
    }

    /**
     * Cell3d.getId is passed column before row here, as in the other calls in this class.
     */
    public int getCellOrdinal(int layer, int row, int column) {
        int id = Cell3d.getId(layer, column, row);
        return (Arrays.binarySearch(ordinalMap, id));
    }

    public final int getCellId(int id) {
        return (ordinalMap[id]);
    }

    /**
     * Next board in base-name order, wrapping from the last to the first.
     */
    public BoardLayout getNext() {
        BoardLayout[] boards = getBoardsArray();
        int position = 0;
        while (position < boards.length && !baseName.equals(boards[position].baseName)) {
            position++;
        }
        position++;
        return (boards[position % boards.length]);
    }

    /**
     * Previous board in base-name order, wrapping from the first to the last.
     */
    public BoardLayout getPrevious() {
        BoardLayout[] boards = getBoardsArray();
        int position = 0;
        while (position < boards.length && !baseName.equals(boards[position].baseName))
            position++;
        position--;

        if (position < 0) {
            position = boards.length - 1;
        }
        return (boards[position]);
    }

    /**
     * Returns the live set, not a copy, so changes by a caller alter this board's state.
     */
    public BitSet getFreeCells() {
        return freeCells;
    }

    /**
     * Together with getFirstCellForLayer(layer + 1), this gives the half-open ordinal range of a
     * layer.
     */
    public int getFirstCellForLayer(int layer) {
        return layerFirstCells[layer];
    }

    String getGameType() {
        return (gameType);
    }

    public String getSize() {
        return sizeDescriptor;
    }

    public String getLocalisedSize(Activity context) {
        return localeSizeDescriptor == 0 ? sizeDescriptor : context.getResources().getString(localeSizeDescriptor);
    }

    public String getComplexity() {
        return complexity;
    }

    public String getLocalisedComplexity(Activity context) {
        return localeComplexityDescriptor == 0 ? complexity :
                context.getResources().getString(localeComplexityDescriptor);
    }

    public boolean isLimitedGame() {
        return (limitedGame);
    }

    public int getBackgroundResourceId() {
        return (backgroundResourceId);
    }

    public static int getFullBoardCount() {
        return (fullBoardCount);
    }

    public boolean isAFirstHalfCell(int cellId) {
        return (firstHalfCells.get(cellId));
    }

    public boolean isASecondHalfCell(int cellId) {
        return (!pivotLayout || !firstHalfCells.get(cellId));
    }

    public boolean isAPivotLayout() {
        return (pivotLayout);
    }

    public boolean isAShisenShoLayout() {
        return (shisenRules);
    }

    /**
     * Picks the route planner from the rules: Shisen first, then pairs versus other match sizes.
     * Each call creates a new planner.
     */
    public RoutePlanner getRoutePlanner() {
        RoutePlanner routePlanner;

        if (isAShisenShoLayout()) {
            routePlanner = new ShisenRoutePlanner();
        } else if (2 == getTilesPerMatch()) {
            routePlanner = new MahjongRoutePlanner();
        } else {
            routePlanner = new MahjongTrioRoutePlanner();
        }

        return (routePlanner);
    }

    /**
     * Only the randomiser is kept, so restoreState followed by getBoard reloads the same random
     * variant.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("lastUsedRandomiser", lastUsedRandomiser);

    }

    /**
     * Also sets the static randomiser, because load copies it into lastUsedRandomiser before
     * choosing the variant; with no saved value, the current randomiser is kept.
     */
    public void restoreState(Bundle savedInstanceState) {
        lastUsedRandomiser = savedInstanceState.getLong("lastUsedRandomiser", randomiser);
        randomiser = lastUsedRandomiser;

    }

    /**
     * Zero for filters that were never counted.
     */
    public static int getStatsFor(String key) {
        Integer count = gameStatistics.get(key);
        return (count == null ? 0 : count);
    }

    /**
     * Hex form of the base name's hash code.
     */
    public String getUid() {
        return (uid);
    }


    /**
     * Iterates over the tile and wall anchors of the built grid, layer by layer from the bottom,
     * and within a layer along anti-diagonals (cells whose row + column is constant), starting
     * from the corner chosen by leftToRight and inverted. next returns one reused Cell3d, so
     * callers must read it before calling next again.
     */
    public class LayoutProvider {
        public static final boolean LEFT_TO_RIGHT = true;
        public static final boolean RIGHT_TO_LEFT = false;
        public static final boolean INVERTED = true;
        public static final boolean NOT_INVERTED = false;

        private Cell3d currentCell = new Cell3d(0, 0, 0);
        private int lastUsedRow;
        private int lastUsedColumn;

        private final int layerStart;
        private final int layerEnd;
        private final int layerStep;
        private int layerPointer;
        private final int rowEnd;
        private final int rowStep;
        private int rowPointer;
        private int nextRow;
        private final int columnStart;
        private final int columnEnd;
        private final int columnStep;
        private int columnPointer;
        private int nextColumn;

        private boolean inverted;

        private boolean leftToRight;

        public LayoutProvider(boolean leftToRight, boolean inverted) {
            this.inverted = inverted;
            this.leftToRight = leftToRight;

            // Highest anchor row and column; mirrored traversal counts back from these.
            lastUsedRow = noOfRows - 2;
            lastUsedColumn = noOfColumns - 2;

            layerStart = 0;
            layerEnd = noOfLayers;
            layerStep = 1;
            layerPointer = layerStart;

            // Within a diagonal, the row pointer counts down to 0. The diagonal index runs from 0
            // to noOfColumns + noOfRows - 2, which is enough to reach the far corner.
            rowEnd = -1;
            rowStep = -1;
            rowPointer = 0;
            nextRow = (inverted ? lastUsedRow : 0);

            columnStart = 0;
            columnEnd = noOfColumns + noOfRows - 1;
            columnStep = 1;
            columnPointer = columnStart;
            // Columns run from the left when exactly one of inverted and leftToRight is true, and
            // from the right otherwise.
            nextColumn = (inverted ^ leftToRight ? 0 : lastUsedColumn);

            // The start corner is returned first only if it holds an anchor; otherwise the search
            // advances.
            if ((layout[layerPointer][nextRow][nextColumn] & IS_A_CELL_OR_WALL) == 0) {
                findNextCell();
            }
        }

        // Walks the board diagonal by diagonal, layer by layer, to the next cell or wall.
        private void findNextCell() {
            boolean found = false;

            // With lastUsedRow 2, not inverted and from the left, diagonal 3 visits rows 2, 1 and
            // 0 at columns 1, 2 and 3. Positions outside the column range are skipped, and filler
            // cells are passed over. Reaching layerEnd stops the walk, which hasNext then reports.
            while (!found) {
                rowPointer += rowStep;
                if (rowPointer == rowEnd) {
                    columnPointer += columnStep;
                    if (columnPointer == columnEnd) {
                        columnPointer = columnStart;
                        layerPointer += layerStep;
                        if (layerPointer == layerEnd) {
                            break;
                        }
                    }
                    // A new diagonal starts at its largest valid row, min(diagonal, lastUsedRow).
                    rowPointer = (columnPointer > lastUsedRow ? lastUsedRow : columnPointer);
                }

                nextRow = (inverted ? lastUsedRow - rowPointer : rowPointer);
                nextColumn = (inverted ^ leftToRight ? columnPointer - rowPointer :
                        lastUsedColumn - (columnPointer - rowPointer));

                found = nextColumn >= 0 && nextColumn <= lastUsedColumn
                        && (layout[layerPointer][nextRow][nextColumn] & IS_A_CELL_OR_WALL) != 0;

            }

        }

        public boolean hasNext() {
            return layerPointer != layerEnd;
        }

        /**
         * Fills the reused cell with the current position and its wall type (0 for tiles, 1-3 for
         * walls, from the WALL_TYPE_MASK bits), then advances; call it only while hasNext is true.
         */
        public Cell3d next() {
            currentCell.reset(layerPointer, nextRow, nextColumn,
                    (layout[layerPointer][nextRow][nextColumn] & WALL_TYPE_MASK) >> 4);

            findNextCell();

            return currentCell;
        }
    }
}
