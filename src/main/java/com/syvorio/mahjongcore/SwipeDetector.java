/*
 * Turns one press-and-release touch into a swipe direction and passes it to the listener
 * registered for that direction. ACTION_DOWN records the start point in fields, ACTION_UP measures
 * the displacement against a pixel threshold fixed in the constructor from screen density, and at
 * most one listener fires per release. Each direction starts with a listener that only logs, until
 * its setter replaces it.
 */
package com.syvorio.mahjongcore;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that detects swipes in the four directions.
 */
public class SwipeDetector implements View.OnTouchListener
{

	static final String LOG_TAG = "ActivitySwipeDetector";
	/**
	 * Threshold in density-independent units, only used through REL_MIN_DISTANCE.
	 */
	static final int MIN_DISTANCE = 100;
	private float downX, downY, upX, upY;

    public enum Direction
    {
		LEFT, RIGHT, UP, DOWN
	};

    public interface OnSwipeListener
    {
		void onSwipe(Direction direction);
	}

    private OnSwipeListener defaultSwipeListener = new OnSwipeListener()
    {
		@Override
		public void onSwipe(Direction direction)
        {
			Log.i(LOG_TAG, direction.name());
		}
	};

	private OnSwipeListener 
			onRightToLeftSwipeListener = defaultSwipeListener, 
			onLeftToRightSwipeListener = defaultSwipeListener,
			onTopToBottomSwipeListener = defaultSwipeListener,
			onBottomToTopSwipeListener = defaultSwipeListener;

    // Minimum swipe distance scaled relative to the screen pixel density (160 dpi baseline)
    final int REL_MIN_DISTANCE;
    public SwipeDetector(Activity context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Scales to pixels for this screen: at 320 dpi, 320 * 100 / 160 = 200 px; at 160 dpi it
        // stays 100 px.
        REL_MIN_DISTANCE = (int) (dm.densityDpi * MIN_DISTANCE / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

	public boolean onTouch(View v, MotionEvent event)
    {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
			{
				downX = event.getX();
				downY = event.getY(); 
				// Returning true claims the gesture so the matching ACTION_UP is delivered here
				// with the start point still stored.
				return true;
			}
			case MotionEvent.ACTION_UP: 
			{
				upX = event.getX();
				upY = event.getY();
				
				// Start minus end, so moving right or down gives a negative delta. Horizontal is
				// tested first, so a diagonal exceeding the threshold on both axes reports only
				// LEFT or RIGHT.
				float deltaX = downX - upX;
				float deltaY = downY - upY;
				
				// Horizontal swipe detection
				if (Math.abs(deltaX) > REL_MIN_DISTANCE)
                {
					// Left or right
					if (deltaX < 0) {
						this.onLeftToRightSwipeListener.onSwipe(Direction.RIGHT);
						return true;
					}

					if (deltaX > 0) {
						this.onRightToLeftSwipeListener.onSwipe(Direction.LEFT);
						return true;
					}
				} else
					Log.i(LOG_TAG, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + REL_MIN_DISTANCE);
				
				// Reached only if the horizontal move did not exceed the threshold; a move of
				// exactly REL_MIN_DISTANCE pixels is not enough on either axis.
				if (Math.abs(deltaY) > REL_MIN_DISTANCE)
                {
					// top or down
					if (deltaY < 0) {
						this.onTopToBottomSwipeListener.onSwipe(Direction.DOWN);
						return true;
					}

					if (deltaY > 0) {
						this.onBottomToTopSwipeListener.onSwipe(Direction.UP);
						return true;
					}
				} else
					Log.i(LOG_TAG, "Swipe was only " + Math.abs(deltaY) + " long, need at least " + REL_MIN_DISTANCE);
				
				return true; // No vertical or horizontal swipe detected
			}
			// Moves, cancels and other actions return false, leaving them to the view.
			default: return false;
		}
	}

	public OnSwipeListener getOnRightToLeftSwipeListener()
    {
		return onRightToLeftSwipeListener;
	}

	public void setOnRightToLeftSwipeListener(OnSwipeListener onRightToLeftSwipeListener)
    {
		this.onRightToLeftSwipeListener = onRightToLeftSwipeListener;
	}

	public OnSwipeListener getOnLeftToRightSwipeListener()
    {
		return onLeftToRightSwipeListener;
	}

	public void setOnLeftToRightSwipeListener(OnSwipeListener onLeftToRightSwipeListener)
    {
		this.onLeftToRightSwipeListener = onLeftToRightSwipeListener;
	}
	
	public OnSwipeListener getOnTopToBottomSwipeListener()
    {
		return onTopToBottomSwipeListener;
	}

	public void setOnTopToBottomSwipeListener(OnSwipeListener onTopToBottomSwipeListener)
    {
		this.onTopToBottomSwipeListener = onTopToBottomSwipeListener;
	}

	public OnSwipeListener getOnBottomToTopSwipeListener()
    {
		return onBottomToTopSwipeListener;
	}

	public void setOnBottomToTopSwipeListener(OnSwipeListener onBottomToTopSwipeListener)
    {
		this.onBottomToTopSwipeListener = onBottomToTopSwipeListener;
	}
}
