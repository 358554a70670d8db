/*
 * Shows a tutorial dialog whose pages can be swiped through and wrap around at both ends, with a
 * page list that depends on which games GameConstants.gameIdentity includes. Swipes and the Next
 * and Back buttons both go through showNext and showPrevious, which compute the wrapped index and
 * call addView before flipping the ViewFlipper. addView keeps at most two page views attached, the
 * current one and the one shown before it, and swaps them instead of inflating again when the user
 * steps straight back. A page's first visit is recorded in a bit set and, with
 * GameConstants.USE_GAMECIRCLE on, reported to gameCircle as a percentage of pages seen.
 */
package com.syvorio.mahjong;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syvorio.mahjongcore.SwipeDetector;

import java.util.BitSet;

public class DlgTutorial
        extends DlgRoot
        implements View.OnClickListener {
    private static final String LOG_TAG = DlgTutorial.class.getSimpleName();
    /**
     * Page layouts used when both games are included; all three arrays open with pages 01 to 05
     * and differ in the middle and closing pages.
     */
    final int[] fullTutorialPages = {
            R.layout.dlg_tutorial_01,
            R.layout.dlg_tutorial_02,
            R.layout.dlg_tutorial_03,
            R.layout.dlg_tutorial_04,
            R.layout.dlg_tutorial_05,
            R.layout.dlg_tutorial_06,
            R.layout.dlg_tutorial_07,
            R.layout.dlg_tutorial_08,
            R.layout.dlg_tutorial_09,
            R.layout.dlg_tutorial_10,
            R.layout.dlg_tutorial_11,
            R.layout.dlg_tutorial_12,
            R.layout.dlg_tutorial_13,
            R.layout.dlg_tutorial_14,
            R.layout.dlg_tutorial_15,
            R.layout.dlg_tutorial_16,
            R.layout.dlg_tutorial_18,
            R.layout.dlg_tutorial_19
    };
    final int[] mahjongTutorialPages = {
            R.layout.dlg_tutorial_01,
            R.layout.dlg_tutorial_02,
            R.layout.dlg_tutorial_03,
            R.layout.dlg_tutorial_04,
            R.layout.dlg_tutorial_05,
            R.layout.dlg_tutorial_06,
            R.layout.dlg_tutorial_07,
            R.layout.dlg_tutorial_08,
            R.layout.dlg_tutorial_09,
            R.layout.dlg_tutorial_10,
            R.layout.dlg_tutorial_15,
            R.layout.dlg_tutorial_16,
            R.layout.dlg_tutorial_18,
            R.layout.dlg_tutorial_19
    };
    final int[] shisenTutorialPages = {
            R.layout.dlg_tutorial_01,
            R.layout.dlg_tutorial_02,
            R.layout.dlg_tutorial_03,
            R.layout.dlg_tutorial_04,
            R.layout.dlg_tutorial_05,
            R.layout.dlg_tutorial_11,
            R.layout.dlg_tutorial_12,
            R.layout.dlg_tutorial_13,
            R.layout.dlg_tutorial_14,
            R.layout.dlg_tutorial_15,
            R.layout.dlg_tutorial_16,
            R.layout.dlg_tutorial_18,
            R.layout.dlg_tutorial_20
    };
    /**
     * Fixed when the instance is created: both games give the full list, Mahjong alone gives
     * mahjongTutorialPages, and anything else falls back to shisenTutorialPages. Its length sets
     * the page count in the label and the wrap points in showNext and showPrevious.
     */
    final int[] tutorialPages
            = (GameConstants.gameIdentity.includesMahjong() &&
               GameConstants.gameIdentity.includesShisenSho()) ? fullTutorialPages
            : GameConstants.gameIdentity.includesMahjong() ? mahjongTutorialPages
            : shisenTutorialPages;
    private ViewFlipper viewFlipper;
    private ViewGroup dialog;
    private LayoutInflater inflater;
    /**
     * Index and view of the page shown just before the current one, still attached to the flipper;
     * -1 and null until a second page has been shown.
     */
    private int otherPageIndex = -1;
    /**
     * Stays -1 until onCreateView calls addView(0); after that it always holds a valid index into
     * tutorialPages.
     */
    private int currentPageIndex = -1;
    private View otherPageView = null;
    private View currentPageView = null;
    private TextView noOf = null;
    /**
     * Declared after tutorialPages so that array is already assigned when its length sizes this
     * set; bit i is set once page i has been shown.
     */
    private final BitSet pagesVisited = new BitSet(tutorialPages.length);

    static DlgTutorial newInstance(Fragment parent, int requestCode, int styleNumber, int themeNumber) {
        DlgTutorial f = new DlgTutorial();
        if (parent != null) {
            f.setTargetFragment(parent, requestCode);
        }
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putInt("styleNumber", styleNumber);
        args.putInt("themeNumber", themeNumber);
        f.setArguments(args);
        return f;
    }

    private GameCircle gameCircle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getStyle() == STYLE_NORMAL) {
            getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        dialog = (ViewGroup) inflater.inflate(R.layout.dlg_tutorial, container, false);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadWidgetReferences(dialog);
        // gameCircle is only assigned under this flag, and addView only reads it under the same
        // flag.
        if (GameConstants.USE_GAMECIRCLE) {
            gameCircle = GameCircle.getInstance(context, null);
        }
        // With currentPageIndex still -1, this leaves otherPageIndex at -1, so addView removes
        // nothing and the flipper starts with one child.
        addView(0);
        return dialog;
    }

    /**
     * Swipes are caught on the root view, so a swipe anywhere on the dialog counts; right-to-left
     * goes forward and left-to-right goes back.
     */
    private void loadWidgetReferences(final ViewGroup dialog) {
        viewFlipper = (ViewFlipper) dialog.findViewById(R.id.TutorialFlipper);
        SwipeDetector swipeDetector = new SwipeDetector(context);
        dialog.findViewById(R.id.TutorialRoot).setOnTouchListener(swipeDetector);
        swipeDetector.setOnRightToLeftSwipeListener(new SwipeDetector.OnSwipeListener() {
            @Override
            public void onSwipe(final SwipeDetector.Direction direction) {
                showNext();
            }
        });
        swipeDetector.setOnLeftToRightSwipeListener(new SwipeDetector.OnSwipeListener() {
            @Override
            public void onSwipe(final SwipeDetector.Direction direction) {
                showPrevious();
            }
        });
        noOf = (TextView) dialog.findViewById(R.id.TutorialNoOf);
        dialog.findViewById(R.id.TutorialNext).setOnClickListener(this);
        dialog.findViewById(R.id.TutorialBack).setOnClickListener(this);
        dialog.findViewById(R.id.TutorialDone).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getStyle() == STYLE_NORMAL) {
            Dialog dlg = getDialog();
            dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_icon);
            dlg.setTitle(R.string.dlg_title_default);
        }
    }

    /**
     * Makes pageIndex the current page and updates the counter label; callers flip the ViewFlipper
     * afterwards, so the target view must be attached by the time this returns.
     */
    private void addView(int pageIndex) {

        if (!pagesVisited.get(pageIndex)) {
            pagesVisited.set(pageIndex);
            if (GameConstants.USE_GAMECIRCLE) {
                // The integer division runs before the conversion to float: with 18 pages and 1
                // seen, 100 / 18 gives 5, not 5.55. Only first visits report, so the value never
                // goes down.
                float percentAchieved = pagesVisited.cardinality() * 100 / tutorialPages.length;
                gameCircle.updateAchievement("tutorial_completed", percentAchieved);
            }
        }

        // Stepping straight back to the page just left: both views are already attached, so the
        // current and other pairs swap and nothing is inflated. Going from 3 to 4 and back to 3
        // leaves 4 as the other page.
        if (pageIndex == otherPageIndex) {
            int tmpPageIndex = currentPageIndex;
            View tmpPageView = currentPageView;
            currentPageIndex = otherPageIndex;
            currentPageView = otherPageView;
            otherPageIndex = tmpPageIndex;
            otherPageView = tmpPageView;
        } else {
            // Any other target first detaches the older of the two pages, which keeps the flipper
            // at two children or fewer.
            if (otherPageIndex != -1) {
                viewFlipper.removeView(otherPageView);
            }
            otherPageIndex = currentPageIndex;
            otherPageView = currentPageView;
            currentPageIndex = pageIndex;
            currentPageView = inflater.inflate(tutorialPages[currentPageIndex], null);
            // Only layouts that contain TutorialOrientalText get the asset font, and it is loaded
            // again on every inflation.
            TextView orientalText = (TextView) currentPageView.findViewById(R.id.TutorialOrientalText);
            if (orientalText != null) {
                orientalText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/DomoAregatoNormal.ttf"));
            }
            viewFlipper.addView(currentPageView);
        }
        // One-based for display: index 2 of 14 pages reads "3 / 14".
        noOf.setText((currentPageIndex + 1) + " / " + tutorialPages.length);
    }

    public void showNext() {
        // Past the last page wraps to the first: with 14 pages, index 13 becomes 14, equals the
        // length and turns into 0.
        int pageIndex = currentPageIndex + 1;
        if (pageIndex == tutorialPages.length) {
            pageIndex = 0;
        }
        addView(pageIndex);
        viewFlipper.setInAnimation(context, R.anim.view_transition_in_left);
        viewFlipper.setOutAnimation(context, R.anim.view_transition_out_left);
        viewFlipper.showNext();
    }

    public void showPrevious() {
        // Before the first page wraps to the last: index 0 becomes -1 and turns into
        // tutorialPages.length - 1.
        int pageIndex = currentPageIndex - 1;
        if (pageIndex < 0) {
            pageIndex = tutorialPages.length - 1;
        }
        addView(pageIndex);
        viewFlipper.setInAnimation(context, R.anim.view_transition_in_right);
        viewFlipper.setOutAnimation(context, R.anim.view_transition_out_right);
        viewFlipper.showPrevious();
    }

    @Override
    public void onClick(View view) {
        // Done closes the dialog; Back and Next follow the same paths as the swipes.
        switch (view.getId()) {
            case R.id.TutorialDone: {
                dismiss();
                break;
            }
            case R.id.TutorialBack: {
                showPrevious();
                break;
            }
            case R.id.TutorialNext: {
                showNext();
                break;
            }
        }
    }
}
