/*
 * Starts a randomly chosen slide or explode animation for the next layout change of a view group,
 * using the transitionseverywhere library's transition classes.
 */
package com.syvorio.transitions;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.transitionseverywhere.Explode;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

public class AnimationControllerEveryWhere
{
    private static final String LOG_TAG = "ACEveryWhere";

    @SuppressWarnings("unused")
    public static void startLayoutAnimation(@NonNull ViewGroup viewGroup)
    {
        Transition animation;

        // Pick one of the animations depending on the current second
        int animationNo = (int) (System.currentTimeMillis() / 1000 % 2);

        // The value is 0 or 1: odd seconds give Slide, even seconds Explode; the default branch
        // lets the compiler see animation always assigned.
        switch(animationNo) {
            case 1:
                animation = new Slide();
                break;

            case 0:
            default:
                animation = new Explode();
                break;
        }

        TransitionManager.beginDelayedTransition(viewGroup, animation);
    }
}
