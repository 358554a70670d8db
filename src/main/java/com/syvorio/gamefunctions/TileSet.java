/*
 * Loads a tile set described by an XML resource, decodes its bitmaps, and builds scaled, mirrored
 * and rotated tile bitmaps for drawing. load keeps one static instance and replaces it only when a
 * different name is requested. loadTileSet reads the TileSet tag's attributes and passes them to
 * the private constructor, which decodes the blank, selected and wall tile images. createScaledSet
 * must run before setInvert: it builds the scaled and mirrored blank, selected and wall tiles,
 * then cuts the 9x5 sheet into tiles through getScaledTileSet. The full sheet is held only through
 * a soft reference and is decoded again once it is cleared.
 */
package com.syvorio.gamefunctions;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.syvorio.utils.FourSide;
import com.syvorio.utils.XmlHelper;

import java.lang.ref.SoftReference;
import java.util.Random;

public class TileSet {

	private static final String LOG_TAG = TileSet.class.getSimpleName();

	// Fixed information about the tile set when it is defined
	private final String tileSetName;
	/**
	 * Resource ids read from the optional background attribute; getBackgroundResourceId returns 0
	 * when this is null.
	 */
	private final int[] backgroundResourceIds;
	private final int imageResourceId;
	private final int hiDefImageResourceId;
	/**
	 * Size from the XML definition, which loadTileSet requires to be positive; this is not the
	 * size passed to createScaledSet.
	 */
	private int tileWidth;
	private int tileHeight;
	private final FourSide edges; // Empty borders around tile images in tile set
									// file
	private final FourSide padding; // Empty borders around where image of tile
									// (face) starts and finishes

	// The bitmaps are individually loaded form one when the TileSet object is
	// first created and scaled to the
	// actual dimensions required.

	private Resources resources;

	/**
	 * Chosen once per instance from the memory class; picks which sheet resource loadTileSetImage
	 * decodes.
	 */
	private boolean useHiDef;

	/**
	 * Unscaled source images, decoded once in the constructor and kept until the object is
	 * discarded; recycle leaves them in place.
	 */
	private final Bitmap blankTileBaseBitmap;
	private final Bitmap selectedTileBaseBitmap;
	private final Bitmap[] wallTileBaseBitmap;
	
    // Soft reference to tile set bitmap, may be cleared when little memory is free
	private SoftReference<Bitmap> tileSetBaseBitmap;

	/**
	 * Scaled copies built by createScaledSet at the size requested there; their current size
	 * decides whether a later call can reuse them.
	 */
	private Bitmap blankTileStandard = null;
	private Bitmap selectedTileStandard = null;
	private final Bitmap[] wallTileStandard;
	private Bitmap blankTileFlipped = null;
	private Bitmap selectedTileFlipped = null;
	private final Bitmap[] wallTileFlipped;
	private Bitmap[] tileBitmaps;
	/**
	 * True while tileBitmaps holds the rotated form, so setInvert only rotates when the requested
	 * state differs.
	 */
	private boolean tilesInverted = false;
	
	
	private final int blankTileAltColour;

	// The bitmap for the set a whole i.e. all tiles in it
	private static final int noOfTilesAcross = 9;
	private static final int noOfTilesDown = 5;

	/**
	 * Indices into the 9 by 5 grid of the sheet, read row by row; 42 entries, skipping cells 34,
	 * 35 and 44.
	 */
	private static final byte[] tileSelector = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
		12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
		26, 27, 28, 29, 30, 31, 32, 33, 36, 37, 38, 39, 40, 41,
		42, 43 };


	/**
	 * Cached set shared through load; recycle resets it so the next load parses the XML again.
	 */
	private static TileSet instance = null;
	
	/**
	 * Shared by all instances; -1 means the ActivityManager has not been asked yet.
	 */
	private static int memClass = -1;



	private TileSet(final Activity context,
			final String tileSetName,
			final int[] backgroundResourceIds,
			final int blankTileResourceId,
			final int selectedTileResourceId,
			final int[] wallTileResourceIds,
			final int imageResourceId,
			final int hiDefImageResourceId,
			final int blankTileAltColourResourceId,
			final int tileWidth,
			final int tileHeight,
			final FourSide edges,
			final FourSide padding) {

		this.tileSetName = tileSetName;
		this.backgroundResourceIds = backgroundResourceIds;
		this.imageResourceId = imageResourceId;
		this.hiDefImageResourceId = hiDefImageResourceId;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.edges = edges;
		this.padding = padding;

		this.resources = context.getResources();
		
		if (-1 == memClass) {
			final ActivityManager am = ((ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE ));
			memClass = am.getMemoryClass();
		}
		
		// Example: a memory class of 16 uses imageResourceId, while 32 uses hiDefImageResourceId.
		useHiDef = memClass >= 24;

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inDither = false;
		// Turning off density scaling keeps the decoded size equal to the resource's pixel size,
		// so later scaling starts from known dimensions.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		this.blankTileBaseBitmap = BitmapFactory.decodeResource(this.resources, blankTileResourceId, options);
		this.selectedTileBaseBitmap = BitmapFactory.decodeResource(this.resources, selectedTileResourceId, options);
		
		// The base, standard and flipped wall arrays share an index and all have one slot per wall
		// resource.
		final int noOfWallTiles = wallTileResourceIds.length;
		wallTileBaseBitmap = new Bitmap[noOfWallTiles];
		wallTileStandard = new Bitmap[noOfWallTiles];
		wallTileFlipped = new Bitmap[noOfWallTiles];
		
		for (int i = 0; i < noOfWallTiles; i++) {
			wallTileBaseBitmap[i] = BitmapFactory.decodeResource(resources, wallTileResourceIds[i], options);
		}

		// Starts empty so the sheet is decoded lazily on the first getScaledTileSet call.
		this.tileSetBaseBitmap = new SoftReference<Bitmap>(null);
		this.blankTileAltColour = resources.getColor(blankTileAltColourResourceId);

	}
	
	private Bitmap loadTileSetImage() {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return BitmapFactory.decodeResource(this.resources, useHiDef ? hiDefImageResourceId : imageResourceId, options);

	}


	/**
	 * Returns the cached set when the name matches; otherwise parses again, and a failed parse
	 * leaves instance null, so the caller gets null and the next call retries.
	 */
	public static TileSet load(final Activity context, final String tileSetName) {

		if (instance == null || !instance.tileSetName.equals(tileSetName)) {
			instance = loadTileSet(context, tileSetName);
		}

		return instance;

	}

	private static TileSet loadTileSet(final Activity context, final String tileSetName) {

		TileSet result = null;

		/*
Defines a single tile image(s), in terms of the image itself and image parts shown as walls and as a blank face.
		 */
		
		int[] backgroundResourceIds = null;
		int imageResourceId = 0;
		int hiDefImageResourceId = 0;
		int blankTileResourceId = 0;
		int selectedTileResourceId = 0;
		int wallTileResourceId[] = null;
		int blankTileAltColourResourceId = 0;
		int tileWidth = 0;
		int tileHeight = 0;
		FourSide edges = null;
		FourSide padding = null;

		boolean loadOK = true;


		final Resources res = context.getResources();
		final String packageName = context.getPackageName();
		// getIdentifier gives 0 when no XML resource has this name, which the check below turns
		// into a failure.
		final int resId = res.getIdentifier(tileSetName, "xml", packageName);

		XmlResourceParser layoutXml = null;
		try {

			if (resId == 0) {
				throw new Exception("Missing TileSet Definition File " + tileSetName );
			}

			layoutXml = res.getXml(resId);

			int eventType = layoutXml.next();
			while (eventType != XmlResourceParser.END_DOCUMENT) {

				switch (eventType) {

				case XmlResourceParser.START_DOCUMENT:
					// Do nothing
					break;

				case XmlResourceParser.START_TAG:
					final String tagName = layoutXml.getName();
					// Other tags are ignored; if the file has several TileSet tags, the last one's
					// attributes are used.
					if (tagName.equalsIgnoreCase("TileSet")) {

						backgroundResourceIds = XmlHelper.getResourceIdArray(context, tileSetName, layoutXml, "drawable", "background", false);
						imageResourceId = XmlHelper.getResourceId(context, tileSetName, layoutXml, "drawable", "tileSetImageName", true);
						hiDefImageResourceId = XmlHelper.getResourceId(context, tileSetName, layoutXml, "drawable", "hiDefTileSetImageName", true);
						blankTileResourceId = XmlHelper.getResourceId(context, tileSetName, layoutXml, "drawable", "blankTile", true);
						selectedTileResourceId = XmlHelper.getResourceId(context, tileSetName, layoutXml, "drawable", "blankTileSelected", true);
						wallTileResourceId = XmlHelper.getResourceIdArray(context, tileSetName, layoutXml, "drawable", "wallTile", true);
						blankTileAltColourResourceId = XmlHelper.getResourceId(context, tileSetName, layoutXml, "color", "blankTileAltColour", true);
						// A missing size falls back to -1, which the check below rejects.
						tileWidth = layoutXml.getAttributeIntValue(null, "tileWidth", -1);
						tileHeight = layoutXml.getAttributeIntValue(null, "tileHeight", -1);
						edges = new FourSide(layoutXml.getAttributeIntValue(null, "leftEdge", 0),
								layoutXml.getAttributeIntValue(null, "topEdge", 0),
								layoutXml.getAttributeIntValue(null, "rightEdge", 0),
								layoutXml.getAttributeIntValue(null, "bottomEdge", 0));

						padding = new FourSide(layoutXml.getAttributeIntValue(null, "leftPadding", 0),
								layoutXml.getAttributeIntValue(null, "topPadding", 0),
								layoutXml.getAttributeIntValue(null, "rightPadding", 0),
								layoutXml.getAttributeIntValue(null, "bottomPadding", 0));

						if (tileWidth <= 0 || tileHeight <= 0) {
							throw new Exception("Invalid definition, tile width or height invalid at line " + layoutXml.getLineNumber() + ": file " + tileSetName);
						}

					}
					break;

				case XmlResourceParser.TEXT:
					break;

				case XmlResourceParser.END_TAG:
					break;

				}
				eventType = layoutXml.next();
			}

		} catch (final Exception e) {
			// Any exception, whether from a missing file, XmlHelper or the size check, makes the
			// method return null instead of a partial set.
			e.printStackTrace();
			loadOK = false;
		} finally {
			// Runs on success and on failure, so the parser is always released.
			if (layoutXml != null) {
				layoutXml.close();
			}
		}
		
		if (loadOK) {
			result = new TileSet(context, tileSetName, backgroundResourceIds, blankTileResourceId, selectedTileResourceId,
					wallTileResourceId, imageResourceId, hiDefImageResourceId, blankTileAltColourResourceId, tileWidth, tileHeight, edges, padding);
		}

		return result;

	}

	/**
	 * tileWidth and tileHeight size the blank, selected and wall tiles; the face arguments size
	 * the tiles cut from the sheet. The previous tile array is dropped first, so it is rebuilt on
	 * every call.
	 */
	public void createScaledSet(final int tileWidth, final int tileHeight, final int tileFaceWidthArg, final int tileFaceHeightArg) {
		
		this.tileBitmaps = null;
		
		
		// Example: two calls with 80x100 rebuild the blank, selected and wall bitmaps only on the
		// first call; a call with 60x75 rebuilds them again.
		if (this.blankTileStandard == null || tileWidth != this.blankTileStandard.getWidth() || tileHeight != this.blankTileStandard.getHeight()) {

			this.selectedTileStandard = null;
			this.blankTileStandard = null;
			this.selectedTileFlipped = null;
			this.blankTileFlipped = null;
			for (int i = 0; i < wallTileStandard.length; i++) {
				this.wallTileStandard[i] = null;
				this.wallTileFlipped[i] = null;
			}

			this.blankTileStandard = Bitmap.createScaledBitmap(this.blankTileBaseBitmap, tileWidth, tileHeight, true);
			this.selectedTileStandard = Bitmap.createScaledBitmap(this.selectedTileBaseBitmap, tileWidth, tileHeight, true);

			final Matrix matrix = new Matrix();
			// A scale of -1 on x mirrors left to right, giving the flipped variants of each tile.
			matrix.preScale(-1f, 1f);
			
			this.blankTileFlipped = Bitmap.createBitmap(this.blankTileStandard, 0, 0, tileWidth, tileHeight, matrix, true);
			this.selectedTileFlipped = Bitmap.createBitmap(this.selectedTileStandard, 0, 0, tileWidth, tileHeight, matrix, true);

			for (int i = 0; i < this.wallTileBaseBitmap.length; i++) {
				this.wallTileStandard[i] = Bitmap.createScaledBitmap(this.wallTileBaseBitmap[i], tileWidth, tileHeight, true);
				this.wallTileFlipped[i] = Bitmap.createBitmap(this.wallTileStandard[i], 0, 0, tileWidth, tileHeight, matrix, true);
			}

		}

		// Tiles cut from the sheet are always upright, so the flag is reset before they replace
		// tileBitmaps.
		this.tilesInverted = false;
		tileBitmaps = getScaledTileSet(tileFaceWidthArg, tileFaceHeightArg);
		
	}

	/**
	 * Public and does not store its result; createScaledSet is what keeps the array in
	 * tileBitmaps.
	 */
	public Bitmap[] getScaledTileSet(final int tileFaceWidthArg, final int tileFaceHeightArg) {

		
		// The collector may clear the soft reference under memory pressure, in which case the
		// sheet is decoded again.
		Bitmap fullTileSetBitMap = this.tileSetBaseBitmap.get();
		
		if (fullTileSetBitMap == null) {
			fullTileSetBitMap = loadTileSetImage();
			this.tileSetBaseBitmap = new SoftReference<Bitmap>(fullTileSetBitMap);
			
			
		}
		

		return scaleIndividualTiles(fullTileSetBitMap, tileFaceWidthArg, tileFaceHeightArg);
	}

	private Bitmap[] scaleIndividualTiles(final Bitmap source, final int tileFaceWidthArg, final int tileFaceHeightArg) {

		int cnt = 0;

		final Bitmap[] tileBitmaps = new Bitmap[TileSet.tileSelector.length];

		// Example: a sheet 900 pixels wide with a face width of 50 gives 450 / 900 = 0.5.
		final float xScale = (tileFaceWidthArg * noOfTilesAcross) / (float) source.getWidth();
		final float yScale = (tileFaceHeightArg * noOfTilesDown) / (float) source.getHeight();

		// The division is done on ints before the float conversion, so 905 / 9 gives 100, not
		// 100.55.
		final float pixelX = source.getWidth() / noOfTilesAcross;
		final float pixelY = source.getHeight() / noOfTilesDown;

		final int width = pixelX > (int) pixelX ? (int) pixelX + 1 : (int) pixelX;
		final int height = pixelY > (int) pixelY ? (int) pixelY + 1 : (int) pixelY;

		// A single matrix is used for every cell, so each cell of 100 pixels at scale 0.5 becomes
		// a tile 50 pixels wide.
		final Matrix matrix = new Matrix();
		matrix.postScale(xScale, yScale);

		for (int tileId : tileSelector) {

			// Example: tile 37 maps to column 1, row 4, so its source rectangle starts at (width,
			// 4 * height).
			final int col = tileId % noOfTilesAcross;
			final int row = tileId / noOfTilesAcross;

			tileBitmaps[cnt++] = Bitmap.createBitmap(source, col * width, row * height, width, height, matrix, true);
		}

		return tileBitmaps;
	}
	

	/**
	 * Needs tileBitmaps from createScaledSet. Scaling by -1 on both axes rotates each tile 180
	 * degrees, and since doing it twice restores the original, the same step is used to invert and
	 * to revert. The array is changed in place and also returned.
	 */
	public Bitmap[] setInvert(final boolean invertTiles) {

		if (invertTiles != this.tilesInverted) {

			// Every tile was cut with the same width, height and matrix, so the first tile's size
			// applies to all of them.
			final int width = this.tileBitmaps[0].getWidth();
			final int height = this.tileBitmaps[0].getHeight();

			final Matrix matrix = new Matrix();
			matrix.preScale(-1f, -1f);

			for (int i = 0; i < this.tileBitmaps.length; i++) {
				this.tileBitmaps[i] = Bitmap.createBitmap(this.tileBitmaps[i], 0, 0, width, height, matrix, false);
			}

			this.tilesInverted = invertTiles;

		}

		return this.tileBitmaps;
	}

	/**
	 * @return the tileWidth
	 */
	public int getTileWidth() {
		return this.tileWidth;
	}

	/**
	 * @return the tileHeight
	 */
	public int getTileHeight() {
		return this.tileHeight;
	}

	/**
	 * @return the padding
	 */
	public FourSide getPadding() {
		return this.padding;
	}

	/**
	 * @return the edges
	 */
	public FourSide getEdges() {
		return this.edges;
	}

	/**
	 * @return the tileSetName
	 */
	public String getTileSetName() {
		return this.tileSetName;
	}

	/**
	 * @return the blankTileStandard
	 */
	public Bitmap getBlankTileStandard() {
		return this.blankTileStandard;
	}

	/**
	 * @return the selectedTileStandard
	 */
	public Bitmap getSelectedTileStandard() {
		return this.selectedTileStandard;
	}

	/**
	 * @return the wallTileStandard
	 */
	public Bitmap[] getWallTileStandard() {
		return this.wallTileStandard;
	}

	/**
	 * @return the blankTileFlipped
	 */
	public Bitmap getBlankTileFlipped() {
		return this.blankTileFlipped;
	}

	/**
	 * @return the selectedTileFlipped
	 */
	public Bitmap getSelectedTileFlipped() {
		return this.selectedTileFlipped;
	}

	/**
	 * @return the wallTileFlipped
	 */
	public Bitmap[] getWallTileFlipped() {
		return this.wallTileFlipped;
	}

	/**
	 * @return the tileBitmaps
	 */
	public Bitmap[] getTileBitmaps() {
		return this.tileBitmaps;
	}

	/**
	 * @return a randomly chosen background resource ID, or 0 if none are defined
	 */
	public int getBackgroundResourceId() {
		// A new Random is made on each call; an empty array would reach nextInt(0), which throws
		// IllegalArgumentException.
		int result = 0;
		if (this.backgroundResourceIds == null ) {
			result = 0;
		} else {
			final Random rnd = new Random();
			result = this.backgroundResourceIds[rnd.nextInt(this.backgroundResourceIds.length)];
		}
		return result;
	}

	/**
	 * @return the blank tile scaled to the given size
	 */
	public Bitmap getScaledBlankTile(final int width, final int height) {
		// Builds a new bitmap on each call from the unscaled base image; nothing is cached.
		return Bitmap.createScaledBitmap(this.blankTileBaseBitmap, width, height, true);

	}

	/**
	 * @return three wall tiles scaled to the given size, missing ones repeat the first
	 */
	public Bitmap[] getScaledWallTile(final int width, final int height) {
		// Example: with one wall resource, all three slots hold the same scaled bitmap; with two,
		// the third slot repeats the first.
		final Bitmap[] result = new Bitmap[3];
		int cnt;
		for (cnt = 0; cnt < this.wallTileBaseBitmap.length; cnt++) {
			result[cnt] = Bitmap.createScaledBitmap(this.wallTileBaseBitmap[cnt], width, height, true);
		}
		
		while ( cnt < result.length) {
			result[cnt++] = result[0];
		}
		
		return result;

	}

	/**
	 * Drops references to the scaled bitmaps without calling Bitmap.recycle, clears the soft sheet
	 * reference and resets the shared instance, so the next load builds a fresh set.
	 */
	public void recycle() {

		if (this.tileBitmaps != null) {
			this.tileBitmaps = null;

		}

		this.selectedTileStandard = null;
		this.blankTileStandard = null;

		this.selectedTileFlipped = null;
		this.blankTileFlipped = null;

		for (int i = 0; i < this.wallTileStandard.length; i++) {
			this.wallTileStandard[i] = null;
			this.wallTileFlipped[i] = null;
		}

		if (this.tileSetBaseBitmap != null) {
			this.tileSetBaseBitmap.clear();
		}

		instance = null;

		this.resources = null;

	}

	/**
	 * @return the blankTileAltColour
	 */
	public int getBlankTileAltColour() {
		return blankTileAltColour;
	}
	
	

}
