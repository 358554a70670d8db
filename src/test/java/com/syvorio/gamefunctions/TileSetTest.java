/*
 * Loads the default tile set and the Christmas set named from it, scales each, and checks that
 * there are 42 faces and that each face differs from the one before it at the centre pixel. It
 * also checks that the blank and selected tiles differ, that the wall tiles take the requested
 * width, that the two sets' blank tiles differ, and that an unknown set name loads as null.
 */
package com.syvorio.gamefunctions;

import android.graphics.Bitmap;

import com.syvorio.mahjong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileSetTest extends EngineTestBase {

	/**
	 * Tiles are told apart by their centre pixel alone.
	 */
	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void theDefaultAndTheChristmasTileSetsLoadWithFacesThatTellApart() {
		String standard = activity.getString(R.string.default_tileset);
		// The Christmas theme swaps the name as ActivityMahjong.changeTileSet does.
		String christmas = standard.replaceFirst("oriental|olympics", "christmas");
		int[] blanks = new int[2];
		String[] names = {standard, christmas};
		for (int n = 0; n < 2; n++) {
			TileSet tileSet = TileSet.load(activity, names[n]);
			assertEquals(names[n], tileSet.getTileSetName());
			// The first argument, 64, is the width the wall tile is checked for below; the other
			// three sizes are not checked here.
			tileSet.createScaledSet(64, 88, 52, 76);
			Bitmap[] faces = tileSet.getTileBitmaps();
			assertEquals(42, faces.length);
			for (int i = 1; i < faces.length; i++) {
				assertNotEquals("face " + i, centre(faces[i - 1]), centre(faces[i]));
			}
			blanks[n] = centre(tileSet.getBlankTileStandard());
			assertNotEquals(blanks[n], centre(tileSet.getSelectedTileStandard()));
			assertEquals(64, tileSet.getWallTileStandard()[0].getWidth());
		}
		// The two sets must not share the blank tile's centre colour.
		assertNotEquals(blanks[0], blanks[1]);
		assertNull(TileSet.load(activity, "tiles_none"));
	}
}
