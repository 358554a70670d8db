/*
 * Same time-based slide-or-explode choice as the library-based controller, but using the framework
 * transition classes, which exist only from Lollipop (API 21).
 */
package com.syvorio.transitions;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.NonNull;
import android.transition.Explode;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.ViewGroup;

public class AnimationControllerNative
{
    private static final String LOG_TAG = "ACNative";

    @SuppressWarnings("unused")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void startLayoutAnimation(@NonNull ViewGroup viewGroup)
    {
        Transition animation;

        // Pick one of the animations depending on the current second
        int animationNo = (int) (System.currentTimeMillis() / 1000 % 2);

        switch(animationNo) {
            case 1:
                animation = new Slide();
                break;

            case 0:
            default:
                animation = new Explode();
                break;
        }

        // Records the group's current state, so the changes the caller makes afterwards animate on
        // the next layout pass.
        TransitionManager.beginDelayedTransition(viewGroup, animation);
    }
}
