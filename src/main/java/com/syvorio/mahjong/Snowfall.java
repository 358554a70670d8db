package com.syvorio.mahjong;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

/**
 * Animates snowflakes on a supplied parent view. A number of snowflake images
 * are put into a flake view stack, then taken from there and animated. When an
 * animation ends the view is pushed back onto the stack. Snowfall.stopFalling()
 * cancels the animations and removes the flake views.
 */
@SuppressWarnings("deprecation")
public class Snowfall {
  private static final String LOG_TAG = "Snowfall";

  private static final int NUMBER_OF_FLAKES = 12;

  // Keep track of x positions across landscape/portrait modes
  private static int currentStartPoint = 0;

  private DisplayMetrics displayMetrics= new DisplayMetrics();
  final int screenWidth;
  final int screenHeight;

  private RelativeLayout parent;
  private View coverView;
  private ImageView flakeViews[] = new ImageView[NUMBER_OF_FLAKES];
  private ImageView flakeViewStack[] = new ImageView[NUMBER_OF_FLAKES];
  private int flakeStackPointer;

  private int snowFlakes[];
  private int [] startPoints = {
      75, 15, 35, 95, 45, 55, 65, 5, 85, 25
  };

  private Random rnd;
  private boolean started = false;

  /**
   * Constructor.
   * @param activity activity with a parent layout we can add animated views to.
   * @param rlayout layout to hold the views as we make them.
   * @param coverView an override layer which will stop animate flakes from hitting
   *                  the controls.
   */
  public Snowfall(Activity activity, RelativeLayout rlayout, View coverView) {
    parent = rlayout;
    this.coverView = coverView;

    // Use this for some random x offseting
    rnd = new Random();

    Display display = activity.getWindowManager().getDefaultDisplay();
    display.getMetrics(displayMetrics);
    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;
  }


  private void initialiseFlakes(Context context) {
    // Create our pool of image views.
    // IDs into our resource array
    TypedArray ta = context.getResources().obtainTypedArray(R.array.snowflakes);
    snowFlakes = new int[ta.length()];
    for (int i = 0; i < snowFlakes.length; i++) {
      snowFlakes[i] = ta.getResourceId(i, 0);
    }
    ta.recycle();

    for (int i = 0; i < NUMBER_OF_FLAKES; i++) {
      ImageView iv = new ImageView(context);
      // Needs at least one drawable in the array, since nextInt(0) throws.
      iv.setImageResource(snowFlakes[rnd.nextInt(snowFlakes.length)]);
      iv.setVisibility(View.INVISIBLE);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT
      );


      // Place imageview below the cover view (which must have transparent background).
      int index = parent.indexOfChild(coverView);
      parent.addView(iv, index, params);
      flakeViews[i] = iv;
    }
  }

  /**
   * Place all flakeViews onto the flake stack.
   */
  public void startFalling() {
    // Guarded so repeated calls neither add a second set of views nor queue a second runnable
    // chain.
    if (!started) {
      started = true;
      initialiseFlakes(parent.getContext());

      // Fill the flake stack as we start
      System.arraycopy(flakeViews, 0, flakeViewStack, 0, NUMBER_OF_FLAKES);
      flakeStackPointer = NUMBER_OF_FLAKES;

      parent.post(newFlake);
    }
  }

  /**
   * Starts the next free flake falling, once a second.
   */
  Runnable newFlake = new Runnable() {
    @Override
    public void run() {
      // An empty stack skips this tick, so at most one flake starts per second.
      if (flakeStackPointer > 0) {
        startAnimation(flakeViewStack[--flakeStackPointer]);
      }

      // Repeat until stopFalling() removes this callback
      parent.postDelayed(newFlake, 1000);
    }
  };

  /**
   * Cancels the animations and removes all flake views from the parent.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void stopFalling() {
    if (started) {
      parent.removeCallbacks(newFlake);
      for (int i = 0; i < NUMBER_OF_FLAKES; i++) {
        flakeViews[i].animate().cancel();
        flakeViews[i].setVisibility(View.GONE);
        parent.removeView(flakeViews[i]);
        // Both arrays are cleared so the next startFalling() builds a fresh set.
        flakeViews[i] = flakeViewStack[i] = null;
      }
      started = false;
    }
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void startAnimation (final ImageView view) {
    // The fall time grows with the screen height, plus a random spread so
    // the flakes do not all move in step.
    int heightInInches = (int)(screenHeight / displayMetrics.ydpi);
    // A 5-inch-tall screen gives 12500 ms plus up to 2999 ms of spread; under one inch the base is
    // 0.
    long duration = heightInInches * 2500 + rnd.nextInt(3000);

    // Take the x start position in turn from a fixed list to spread the
    // flakes across the screen.
    float startPos = screenWidth * startPoints[currentStartPoint++] / 100;
    if (currentStartPoint >= startPoints.length) {
      currentStartPoint = 0;
    }

    view.setX(startPos);
    // Starts just above the top edge; a view not yet laid out has height 0 and starts at the edge.
    view.setY(-view.getHeight());
    view.setAlpha(1.0f);
    view.setVisibility(View.VISIBLE);
    view.animate()
        .y(screenHeight)
        .translationXBy(rnd.nextInt(300) - 150)
        .rotationYBy(rnd.nextInt(300) + 550)
        .alpha(0.4f)
        .setDuration(duration)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            view.post(new Runnable() {
              @Override
              public void run() {
                // Posted to the UI thread so the stack is only touched there; the bound check
                // stops a push past the array end, since stopFalling() cancels animations and may
                // fire this end callback.
                if (flakeStackPointer < NUMBER_OF_FLAKES) {
                  flakeViewStack[flakeStackPointer++] = view;
                }
              }
            });
          }
        });
  }

}
