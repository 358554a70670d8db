package com.syvorio.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.InputStream;

/**
 * This class contains code for scaling bitmaps.
 */
public class GraphicUtils {
	// ================================================
	// Statics/Constants
	// ================================================
	private static final String LOG_TAG = "GraphicUtils";
	private static final boolean DEBUG_ON = false;

	/**
	 * Read once so the API checks below compare against a fixed value.
	 */
	private static final int SDK_VERSION = Build.VERSION.SDK_INT;

	private static final int ONE_MEG = 1024 * 1024;

	private static int memClass = -1;	// Storage for the memory class of this devices VM

	// ================================================
	// Public methods
	// ================================================
	/**
	 * Load a scaled (to a target of targetWidth x targetHeight (in pixels))
	 * version of the bitmap in resource id. Note that this method decodes the
	 * file just once using a power of two sample size, so it does only
	 * approximate scaling to the desired size. This is faster than
	 * getBitmapScaledToFit() and uses less memory.
	 * 
	 * @param activity
	 *            the caller
	 * @param resId
	 *            the resource id of the bitmap to be loaded
	 * @param targetWidth
	 *            the desired width of the bitmap
	 * @param targetHeight
	 *            the desired height of the bitmap
	 * @param bitmapConfig
	 *            the Bitmap.Config to use for the bitmap.
	 * @return the bitmap or null. Callers are responsible for calling
	 *         Bitmap.recycle() after use.
	 */
	public static Bitmap getScaledBitmap(Activity activity, int resId,
			int targetWidth, int targetHeight, Bitmap.Config bitmapConfig) {
		Bitmap scaledBitmap = null;

		// A zero resource id or a non-positive target returns null without touching resources.
		if (0 != resId && 0 < targetWidth && 0 < targetHeight) {
			Resources resources = activity.getResources();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;	// Don't read the file itself just get its dimensions
			// With inJustDecodeBounds set, only outWidth/outHeight are filled and no pixel memory
			// is allocated.
			BitmapFactory.decodeResource(activity.getResources(), resId, options);	// Not interested in the actual bitmap
	
			int outHeight = options.outHeight;
			int outWidth = options.outWidth;
	
			// Calculate inSampleSize
			int inSampleSize = calculateInSampleSize(activity, outWidth, outHeight, targetWidth, targetHeight, bitmapConfig);
	
			// Now try for real
			options.inJustDecodeBounds = false;	// Actually decode the file
			options.inSampleSize = inSampleSize;
			options.inDither = false;
			options.inPreferredConfig = bitmapConfig;
	
			scaledBitmap = BitmapFactory.decodeResource(resources, resId, options);

			if (null != scaledBitmap) {
				// DENSITY_NONE stops the canvas from rescaling the bitmap again when drawn, so its
				// pixel size is what appears on screen.
				scaledBitmap.setDensity(Bitmap.DENSITY_NONE);
			}
		}

		return scaledBitmap;
	}

	/**
	 * Load a scaled (to a target of targetWidth x targetHeight (in pixels))
	 * version of the bitmap in resource id. Note that this method decodes the
	 * file just once using a power of two sample size. When forceScale is
	 * true the decoded bitmap is then scaled with Bitmap#createScaledBitmap()
	 * to exactly the target height x width. Otherwise it does only
	 * approximate scaling to the desired size.
	 * 
	 * @param activity
	 *            the caller
	 * @param resId
	 *            the resource id of the bitmap to be loaded
	 * @param targetWidth
	 *            the desired width of the bitmap
	 * @param targetHeight
	 *            the desired height of the bitmap
	 * @param bitmapConfig
	 *            the Bitmap.Config to use for the bitmap.
	 * @param forceScale
	 *            if true use Bitmap.createScaledBitmap() to create a bitmap
	 *            of the requested size.
	 * @return the bitmap or null. Callers are responsible for calling
	 *         Bitmap.recycle() after use.
	 */
	public static Bitmap getScaledBitmap(Activity activity, int resId,
			int targetWidth, int targetHeight, Bitmap.Config bitmapConfig,
			boolean forceScale) {
		Bitmap scaledBitmap = getScaledBitmap(activity, resId, targetWidth,
				targetHeight, bitmapConfig);

		if (null != scaledBitmap && forceScale) {
			Bitmap finalBitmap = Bitmap.createScaledBitmap(scaledBitmap,
					targetWidth, targetHeight, true);
			// The source is recycled only when a new bitmap was made. Recycling the returned one
			// would leave the caller with an unusable bitmap.
			if (finalBitmap != scaledBitmap) {
				/* Createscaledbitmap() may return the original bitmap... if
				 * no changes needed.
				 */
				scaledBitmap.recycle();
			}
			scaledBitmap = finalBitmap;
			scaledBitmap.setDensity(Bitmap.DENSITY_NONE);
		}

		return scaledBitmap;
	}
	
	/**
	 * Attempt to load a scaled (to a target of targetWidth x targetHeight (in
	 * pixels)) version of the bitmap in resource id, scaled so that it fits
	 * inside the target rectangle. The scaling is done while decoding by
	 * adjusting the density options.
	 * 
	 * @param activity
	 *            the caller
	 * @param resId
	 *            the resource id of the bitmap to be loaded
	 * @param targetWidth
	 *            the desired width of the bitmap
	 * @param targetHeight
	 *            the desired height of the bitmap
	 * @param bitmapConfig
	 *            the Bitmap.Config to use for the bitmap.
	 * @return the bitmap or null. Callers are responsible for calling
	 *         Bitmap.recycle() after use.
	 */
	public static Bitmap getBitmapScaledToFit(Activity activity, int resId,
			int targetWidth, int targetHeight, Bitmap.Config bitmapConfig) {
		return getBitmapScaled(activity, resId, targetWidth, targetHeight,
				bitmapConfig, false);
	}

	/**
	 * Attempt to load a scaled (to a target of targetWidth x targetHeight (in
	 * pixels)) version of the bitmap in resource id, scaled so that it fills
	 * the target rectangle. The scaling is done while decoding by adjusting
	 * the density options.
	 * 
	 * @param activity
	 *            the caller
	 * @param resId
	 *            the resource id of the bitmap to be loaded
	 * @param targetWidth
	 *            the desired width of the bitmap
	 * @param targetHeight
	 *            the desired height of the bitmap
	 * @param bitmapConfig
	 *            the Bitmap.Config to use for the bitmap.
	 * @return the bitmap or null. Callers are responsible for calling
	 *         Bitmap.recycle() after use.
	 */
	public static Bitmap getBitmapScaledToFill(Activity activity, int resId,
			int targetWidth, int targetHeight, Bitmap.Config bitmapConfig) {
		return getBitmapScaled(activity, resId, targetWidth, targetHeight,
				bitmapConfig, true);
	}

	/**
	 * Attempt to load a scaled (to a target of targetWidth x targetHeight (in
	 * pixels)) version of the bitmap in resource id. The scaling is done while
	 * decoding by setting inDensity/inTargetDensity to the ratio between the
	 * sampled bitmap size and the target size.
	 * 
	 * @param activity
	 *            the caller
	 * @param resId
	 *            the resource id of the bitmap to be loaded
	 * @param targetWidth
	 *            the desired width of the bitmap
	 * @param targetHeight
	 *            the desired height of the bitmap
	 * @param bitmapConfig
	 *            the Bitmap.Config to use for the bitmap.
	 * @param forceScale
	 *            if true scale so the bitmap fills the target rectangle,
	 *            otherwise scale so it fits inside it.
	 * @return the bitmap or null. Callers are responsible for calling
	 *         Bitmap.recycle() after use.
	 */
	@SuppressLint("NewApi")
	private static Bitmap getBitmapScaled(Activity activity, int resId,
			int targetWidth, int targetHeight, Bitmap.Config bitmapConfig,
			boolean forceScale) {
		Bitmap bitmap = null;

		if (0 != resId && 0 < targetWidth && 0 < targetHeight) {
			Resources res = activity.getResources();
			BitmapFactory.Options options = new BitmapFactory.Options();

			// Deal with density
			options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

			// Set options
			options.inPreferredConfig = bitmapConfig;
			if (SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
				// Resource bitmaps are decoded immutable, unlike the stream variant below, which
				// asks for mutable ones.
				options.inMutable = false;
			}

			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(activity.getResources(), resId,
					options);

			int outHeight = options.outHeight;
			int outWidth = options.outWidth;

			int inSampleSize = calculateInSampleSize(activity, outWidth, outHeight, targetWidth, targetHeight, bitmapConfig);

			// The loop body runs once only, so the doubled inSampleSize set at the bottom is never
			// used for a second attempt.
			int loop = 1; // a single decode attempt

			while (loop > 0) {
				// With sampling, the bounds are read again so that outWidth/outHeight give the
				// sampled size. At 1, the first bounds pass already holds it.
				if (inSampleSize > 1) {
					options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
					options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
					options.inJustDecodeBounds = true;
					options.inSampleSize = inSampleSize;
					BitmapFactory.decodeResource(res, resId, options);
				}

				// A failed bounds decode leaves non-positive sizes. Returning null here also
				// avoids a division by zero-sized input in the ratios below.
				if (options.outWidth <= 0 || options.outHeight <= 0) {
					/*
					 * Something went wrong the bitmap is broken or invalid
					 * - no point in continuing
					 */
					break;
				}

				outWidth = options.outWidth;
				outHeight = options.outHeight;

				float ratioWidth = (float) outWidth / targetWidth;
				float ratioHeight = (float) outHeight / targetHeight;

				// Scale the bitmap to fill or fit the container rectangle
				if ((forceScale && ratioWidth < ratioHeight)
						|| (!forceScale && ratioWidth > ratioHeight)) {
					// The decoder scales the sampled size by inTargetDensity/inDensity, so the
					// chosen side comes out exactly at target. For sampled 1000x500 and target
					// 400x300, the ratios are 2.5 and 1.67. Fit scales by width, giving 400x200.
					// Fill scales by height, giving 600x300.
					options.inTargetDensity = targetWidth;
					options.inDensity = outWidth;
				} else {
					options.inTargetDensity = targetHeight;
					options.inDensity = outHeight;
				}

				options.inJustDecodeBounds = false;
				options.inSampleSize = inSampleSize;
				options.inDither = false;
				options.inPreferredConfig = bitmapConfig;

				bitmap = BitmapFactory.decodeResource(res, resId, options);

				if (null != bitmap && bitmap.getWidth() > 0
						&& bitmap.getHeight() > 0) {
					bitmap.setDensity(Bitmap.DENSITY_NONE);
					break;
				} else {
					if (null != bitmap) {
						bitmap.recycle();
						bitmap = null;
					}
				}

				inSampleSize = inSampleSize << 1;
				loop--;
			}
		}

		return bitmap;
	}

	/**
	 * Attempt to load a scaled (to a target of targetWidth x targetHeight (in
	 * pixels)) version of the input file iStream, which is of width x height,
	 * scaled so that it fits inside the target rectangle. Responsibility for
	 * releasing iStream is left to the caller - this is so that it can do
	 * things like check it's a valid image between calls to this method.
	 * 
	 * @param activity
	 *            the caller
	 * @param iStream
	 *            the input stream of the bitmap to be loaded - will not be
	 *            reset to the beginning by this method
	 * @param width
	 *            the width iStream will provide us
	 * @param height
	 *            the height iStream will provide us
	 * @param targetWidth
	 *            the desired width of the bitmap
	 * @param targetHeight
	 *            the desired height of the bitmap
	 * @param bitmapConfig
	 *            the Bitmap.Config to use for the bitmap.
	 * @return the bitmap or null. Callers are responsible for calling
	 *         Bitmap.recycle() after use.
	 */
	public static Bitmap getBitmapScaledToFit(Activity activity,
			InputStream iStream, int width, int height, int targetWidth,
			int targetHeight, Bitmap.Config bitmapConfig) {
		return getBitmapScaled(activity, iStream, width, height, targetWidth,
				targetHeight, bitmapConfig, false);
	}

	/**
	 * Attempt to load a scaled (to a target of targetWidth x targetHeight (in
	 * pixels)) version of the input file iStream, which is of width x height,
	 * scaled so that it fills the target rectangle. Responsibility for
	 * releasing iStream is left to the caller - this is so that it can do
	 * things like check it's a valid image between calls to this method.
	 * 
	 * @param activity
	 *            the caller
	 * @param iStream
	 *            the input stream of the bitmap to be loaded - will not be
	 *            reset to the beginning by this method
	 * @param width
	 *            the width iStream will provide us
	 * @param height
	 *            the height iStream will provide us
	 * @param targetWidth
	 *            the desired width of the bitmap
	 * @param targetHeight
	 *            the desired height of the bitmap
	 * @param bitmapConfig
	 *            the Bitmap.Config to use for the bitmap.
	 * @return the bitmap or null. Callers are responsible for calling
	 *         Bitmap.recycle() after use.
	 */
	public static Bitmap getBitmapScaledToFill(Activity activity,
			InputStream iStream, int width, int height, int targetWidth,
			int targetHeight, Bitmap.Config bitmapConfig) {
		return getBitmapScaled(activity, iStream, width, height, targetWidth,
				targetHeight, bitmapConfig, true);
	}

	/**
	 * Attempt to load a scaled (to a target of targetWidth x targetHeight (in
	 * pixels)) version of the input file iStream, which is of width x height.
	 * The scaling is done while decoding by setting inDensity/inTargetDensity
	 * to the ratio between the sampled bitmap size and the target size.
	 * Responsibility for releasing iStream is left to the caller - this is so
	 * that it can do things like check it's a valid image between calls to
	 * this method.
	 * 
	 * @param activity
	 *            the caller
	 * @param iStream
	 *            the input stream of the bitmap to be loaded - will not be
	 *            reset to the beginning by this method
	 * @param width
	 *            the width iStream will provide us
	 * @param height
	 *            the height iStream will provide us
	 * @param targetWidth
	 *            the desired width of the bitmap
	 * @param targetHeight
	 *            the desired height of the bitmap
	 * @param bitmapConfig
	 *            the Bitmap.Config to use for the bitmap.
	 * @param forceScale
	 *            if true scale so the bitmap fills the target rectangle,
	 *            otherwise scale so it fits inside it.
	 * @return the bitmap or null. Callers are responsible for calling
	 *         Bitmap.recycle() after use.
	 */
	@SuppressLint("NewApi")
	private static Bitmap getBitmapScaled(Activity activity,
			InputStream iStream, int width, int height, int targetWidth,
			int targetHeight, Bitmap.Config bitmapConfig, boolean forceScale) {
		Bitmap bitmap = null;

		if (null != iStream && 0 < targetWidth && 0 < targetHeight) {
			BitmapFactory.Options options = new BitmapFactory.Options();

			// Deal with density
			options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

			// Set options
			options.inPreferredConfig = bitmapConfig;
			if (SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
				options.inMutable = true;
			}

			int outHeight = height;
			int outWidth = width;

			int inSampleSize = calculateInSampleSize(activity, outWidth, outHeight, targetWidth, targetHeight, bitmapConfig);
			int loop = 1;

			while (loop-- > 0) {
				// The stream cannot be read twice, so the sampled size is derived from the
				// caller's width and height rather than from a bounds decode. Integer division may
				// differ slightly from the decoder's own rounding.
				int sampledOutWidth = outWidth / inSampleSize;
				int sampledOutHeight = outHeight / inSampleSize;

				// A sample size larger than either dimension yields zero here, and nothing is
				// decoded.
				if (sampledOutWidth <= 0 || sampledOutHeight <= 0) {
					// Bitmap is broken or invalid - no point in continuing
					break;
				}

				float ratioWidth = (float) sampledOutWidth / targetWidth;
				float ratioHeight = (float) sampledOutHeight / targetHeight;

				// Scale the bitmap to fill or fit the container rectangle
				if ((forceScale && ratioWidth < ratioHeight)
						|| (!forceScale && ratioWidth > ratioHeight)) {
					options.inTargetDensity = targetWidth;
					options.inDensity = sampledOutWidth;
				} else {
					options.inTargetDensity = targetHeight;
					options.inDensity = sampledOutHeight;
				}

				options.inJustDecodeBounds = false;
				options.inSampleSize = inSampleSize;
				options.inDither = false;
				options.inPreferredConfig = bitmapConfig;

				// This consumes iStream from its current position. The stream is neither reset nor
				// closed, so each call needs a fresh or repositioned stream.
				bitmap = BitmapFactory.decodeStream(iStream, null, options);

				if (null != bitmap && bitmap.getWidth() > 0
						&& bitmap.getHeight() > 0) {
					bitmap.setDensity(Bitmap.DENSITY_NONE);
					break;
				} else {
					if (null != bitmap) {
						bitmap.recycle();
						bitmap = null;
					}
				}

				inSampleSize = inSampleSize << 1;
			}
		}

		return bitmap;
	}
	
	/*
	 * Work out the largest power of two options.inSampleSize that keeps the
	 * decoded bitmap at least the target size, doubling it for large bitmaps
	 * on devices with little memory.
	 */
	private static int calculateInSampleSize(Activity activity, int outWidth, 
			int outHeight, int targetWidth, int targetHeight, Bitmap.Config bitmapConfig) {
		// Check how much memory the VM has
		if (-1 == memClass) {
			// The memory class is fetched once and cached for the whole process, using whichever
			// activity calls first; -1 marks it as not yet known.
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			memClass = am.getMemoryClass();	// In megabytes
		}
		
		int inSampleSize = 1; 

		// Keep doubling while half of the current sampled size still covers the target in both
		// directions, so the decoded bitmap is never smaller than the target. For example,
		// 2000x1000 with a 400x300 target gives 2: at 2 the halved height would be 250, which is
		// below 300. The result decodes to 1000x500.
		while (((outWidth / inSampleSize) / 2) >= targetWidth 
				&& ((outHeight / inSampleSize) / 2) >= targetHeight) {
			inSampleSize = inSampleSize << 1;
		}

		// Tweak for devices with lower memory (less than 24Mb)
		int bytesPerPixel = 4; /* bytes - presume ARGB8888 i.e. worst case */
		
		// Switching on a null bitmapConfig throws NullPointerException. Any config not listed
		// keeps the 4-byte worst case.
		switch (bitmapConfig) {
			case RGB_565: bytesPerPixel = 2; break;
			case ARGB_8888: bytesPerPixel = 4; break;
			case ALPHA_8: bytesPerPixel = 1; break;
			case ARGB_4444: bytesPerPixel = 2; break;
		}

		// Only low-memory VMs get the extra halving, and only when no sampling was already
		// applied.
		if (memClass < 24 && 1 == inSampleSize) {
			// inSampleSize is always 1 here, so this tests the full-size pixel count. A 1200x1000
			// ARGB_8888 image needs 4.8Mb, which is over the 4Mb limit, so it is decoded at half
			// size instead. A 1024x1024 one is exactly 4Mb and is not reduced.
			if (inSampleSize * inSampleSize * (outHeight * outWidth * bytesPerPixel) > ONE_MEG*4) { // 4Mb threshold
				inSampleSize = inSampleSize << 1;
			}
		}
		
		return inSampleSize;
	}
}
