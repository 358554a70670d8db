/*
 * Shows per-board high scores in a dialog with two pages held by a ViewSwitcher: a list of boards
 * narrowed by a theme dropdown, and the score table of the board picked from it. onCreate decides
 * whether full content is available. onCreateView wires the widgets, picks the game type and calls
 * initialiseSelector, which fills the dropdown and installs both list adapters. Picking a board
 * loads its scores into the child adapter and slides forward; Back slides back. The dropdown is a
 * LinearLayout of Buttons whose tags drive it: String tags are theme filters applied to the group
 * adapter, Integer tags are submenu headers counting the items after them.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.syvorio.gamefunctions.BoardLayout;

public class DlgHighScores extends DlgRoot implements View.OnClickListener, AdapterView.OnItemClickListener {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "DlgHighScores";

    private ViewGroup dialog;
    private ListView groupList;
    private ListView childList;
    private ViewSwitcher viewSwitcher;

    /**
     * Made visible while the dropdown is open, and a tap on it closes the dropdown; onClick reads
     * its INVISIBLE state as "dropdown closed".
     */
    private View spinnerCatchall;
    private TextView themeLegend;
    private TextView themeSpinner;
    private LinearLayout themeSpinnerDropdown;
    private ActivityMahjong.GameType gameType;

    /**
     * Pixel size read in spinnerPopulate and applied by newSpinnerButton, so it is set before any
     * dropdown button is created.
     */
    private float spinnerTextSize;

    /**
     * Tag of the selected theme button; tapping the button already selected does not reload the
     * board list.
     */
    private String themeFilter = null;
    /**
     * Part of every board query: "Demo" in the demo build, otherwise empty.
     */
    private String limitFilter;
    /**
     * null when full content is available, otherwise "Full", which is passed to BoardLayout as the
     * exclude filter.
     */
    private String excludeFilter;
    private boolean fullContent;

    private SharedPreferences entitledPrefs;

    /** Create a new instance of the dialog, providing "requestCode", "styleNumber" and "themeNumber" as arguments.
     */
    static DlgHighScores newInstance(Fragment parent, int requestCode, int styleNumber, int themeNumber) {
        // Without a parent no target fragment is set. The request code is also stored in the
        // arguments.
        DlgHighScores f = new DlgHighScores();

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entitledPrefs = context.getSharedPreferences("EntitlementPreferences", Activity.MODE_PRIVATE);

        // True for demo and full builds, or when the entitlement preferences hold a "full_content"
        // key.
        fullContent = GameConstants.DEMO_GAME || GameConstants.FULL_GAME || entitledPrefs.contains("full_content");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so the left icon is
        // requested here and its drawable is set later in onActivityCreated.
        if (getStyle() == DialogFragment.STYLE_NORMAL) {
            getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        dialog = (ViewGroup) inflater.inflate(R.layout.dlg_high_score, container, false);
        setDialogIcon((TextView) dialog.findViewById(R.id.DialogTitle));
        loadWidgetReferences(dialog);

        // Single-family builds fix the game type; any other family falls back to the "game_type"
        // preference, defaulting to MAHJONG_GENIUS. gameType has to be set before
        // initialiseSelector, which passes it to the filter mask and both adapters.
        switch (GameConstants.gameIdentity.getGameFamily()) {
            case MAHJONG_OLYMPICS:
                gameType = ActivityMahjong.GameType.MAHJONG_OLYMPICS;
                break;
            case MAHJONG_GENIUS:
                gameType = ActivityMahjong.GameType.MAHJONG_GENIUS;
                break;
            case SHISEN_SHO:
                gameType = ActivityMahjong.GameType.SHISEN_SHO;
                break;
            default:
                gameType = ActivityMahjong.GameType.valueOf(preferences.getString("game_type", "MAHJONG_GENIUS"));
                break;
        }

        initialiseSelector(dialog);

        return dialog;
    }

    /**
     * Both Done buttons dismiss. Only the group list gets an item click listener; rows of the
     * child list only display scores.
     */
    private void loadWidgetReferences(ViewGroup dialog) {
        dialog.findViewById(R.id.HighScoreBack).setOnClickListener(this);
        dialog.findViewById(R.id.HighScoreClear).setOnClickListener(this);
        dialog.findViewById(R.id.HighScoreDone1).setOnClickListener(this);
        dialog.findViewById(R.id.HighScoreDone2).setOnClickListener(this);
        themeLegend = (TextView) dialog.findViewById(R.id.HighScoreThemeSpinnerLegend);
        themeSpinner = (TextView) dialog.findViewById(R.id.HighScoreThemeSpinner);
        themeSpinner.setOnClickListener(this);
        themeSpinnerDropdown = (LinearLayout) dialog.findViewById(R.id.HighScoreThemeSpinnerDropDown);

        spinnerCatchall = dialog.findViewById(R.id.HighScoreSpinnerCatchall);
        spinnerCatchall.setOnClickListener(this);
        spinnerCatchall.setVisibility(View.INVISIBLE);

        groupList = (ListView) dialog.findViewById(R.id.HighScoreGroupList);
        childList = (ListView) dialog.findViewById(R.id.HighScoreChildList);
        groupList.setOnItemClickListener(this);
        viewSwitcher = (ViewSwitcher) dialog.findViewById(R.id.HighScoreFlipper);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getStyle() == DialogFragment.STYLE_NORMAL) {
            Dialog dlg = getDialog();
            dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_icon);
            dlg.setTitle(R.string.dlg_title_default);
        }
    }

    private void initialiseSelector(ViewGroup dialog) {
        // Board layouts are loaded before the filter mask and board queries below use them.
        BoardLayout.preLoad(context, GameConstants.gameIdentity, getResources().getStringArray(R.array.board_layouts));
        BoardLayout.clearAllHighScoreBackups();

        // The filters are set before spinnerPopulate, which primes the BoardLayout filter mask
        // from limitFilter and excludeFilter.
        limitFilter = GameConstants.DEMO_GAME? "Demo" : "";
        themeFilter = "All";
        excludeFilter = fullContent? null:"Full";

        Resources resources = getResources();
        String[] filter = resources.getStringArray(R.array.theme_selector);
        String[] filterValues = resources.getStringArray(R.array.theme_selector_values);
        TextView themeSpinnerSizer = (TextView) dialog.findViewById(R.id.HighScoreThemeSpinnerSizer);

        // The dropdown's tag holds its title view; spinnerSetTitle and nothing else reads it back.
        themeSpinnerDropdown.setTag(themeSpinner);
        spinnerPopulate(themeSpinnerDropdown, filter, filterValues, themeOnClickListener, themeSpinnerSizer);
        // Shows the label of the button tagged "All", if the dropdown got one.
        spinnerSetTitle(themeSpinnerDropdown, themeFilter);

        // The first board list uses limitFilter alone, with no theme narrowing;
        // themeOnClickListener adds a theme later.
        groupList.setAdapter(new HiScoreGroupListAdapter(context, gameType, limitFilter, excludeFilter));
        childList.setAdapter(new HiScoreChildListAdapter(gameType));
    }

    /**
     * Finds the button whose tag equals key; if there is none the title keeps its current text.
     */
    private void spinnerSetTitle(LinearLayout spinner, String key) {
        TextView titleView = (TextView) spinner.getTag();
        Button selected = (Button) spinner.findViewWithTag(key);
        if (selected != null) {
            titleView.setText(selected.getText());
        }
    }

    /**
     * Rebuilds the dropdown from parallel arrays of labels and filter keys. A plain entry becomes
     * one button. An entry holding '|' is a submenu: its first part is the header label and the
     * rest are item labels, each matched to the key part at the same position. Entries whose
     * filter has no boards are skipped, and a submenu left with no items gets no header. Example:
     * label "Animals|Cats|Dogs" with key "x|cats|dogs", both with boards, gives "Animals..."
     * tagged 2, followed by Cats and Dogs.
     */
    private void spinnerPopulate(LinearLayout spinner, String[] values, String[] keys,
                                 View.OnClickListener onClickListener, TextView spinnerSizer) {
        spinnerTextSize = getResources().getDimension(R.dimen.spinnerButtonSmall);

        spinner.removeAllViews();
        String longest = "";

        // The mask is primed, and the "Unsolved" and "Free" classes are excluded from it, before
        // any hasFilterGotMembers call below.
        BoardLayout.primeFilterClassMask(gameType.name(), limitFilter, excludeFilter);
        BoardLayout.excludeFilterClass("Unsolved");
        BoardLayout.excludeFilterClass("Free");

        for (int i = 0; i < values.length; i += 1) {
            if (values[i].indexOf('|') < 0) {
                if (BoardLayout.hasFilterGotMembers(keys[i])) {
                    spinner.addView(newSpinnerButton(values[i], keys[i], onClickListener));
                    if (longest.length() < values[i].length()) {
                        longest = values[i];
                    }
                }
            } else {
                String[] subValues = values[i].split("\\|");
                String[] subKeys = keys[i].split("\\|");
                // Position the header will take: it is inserted here once its item count is known,
                // so it ends up just before its items.
                int insertIndex = spinner.getChildCount();
                int itemCount = 0;
                for ( int j = 1; j < subValues.length; j += 1) {
                    if (BoardLayout.hasFilterGotMembers(subKeys[j])) {
                        itemCount += 1;
                        spinner.addView(newSpinnerButton(subValues[j], subKeys[j], onClickListener));
                        if (longest.length() < subValues[j].length()) {
                            longest = subValues[j];
                        }
                    }
                }
                if (itemCount > 0) {
                    // The header's tag is an Integer item count, which the click listener and
                    // setSpinnerItemVisibility use to open and fold the submenu.
                    Button btn = newSpinnerButton(subValues[0] + "...", itemCount, onClickListener);
                    spinner.addView(btn, insertIndex);
                    if (longest.length() < subValues[0].length()) {
                        longest = subValues[0];
                    }
                }
            }
        }

        // The sizer is given the longest label plus one character so the spinner is measured wide
        // enough for any choice; header labels are counted without their "...".
        spinnerSizer.setText(longest + "_");
    }

    /**
     * Buttons start GONE; setSpinnerItemVisibility decides which ones show when the dropdown
     * opens. The tag is either a String filter key or an Integer submenu size.
     */
    private Button newSpinnerButton(String text, Object tag, View.OnClickListener onClickListener) {
        // The style is the fourth argument (API 21); before that the style's parent is asked for
        // by its attribute, and its background and colour are set below.
        Button button = GameConstants.SDK_VERSION >= Build.VERSION_CODES.LOLLIPOP
                ? new Button(context, null, 0, R.style.DialogButton_Small_Spinner)
                : new Button(context, null, android.R.attr.buttonStyleSmall);
        button.setBackgroundResource(R.drawable.btn_custom);
        button.setOnClickListener(onClickListener);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, spinnerTextSize);
        button.setTextColor(resources.getColor(R.color.white));
        button.setText(text);
        button.setTag(tag);
        button.setVisibility(View.GONE);
        return button;
    }

    private View.OnClickListener themeOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Object tag = v.getTag();

            if (tag instanceof String) {
                String newFilter = (String) tag;
                if (!newFilter.equals(themeFilter)) {
                    themeSpinner.setText(((Button) v).getText());
                    themeFilter = newFilter;
                    String includeFilter;
                    // An empty theme key filters on limitFilter alone; otherwise theme and limit
                    // are joined with "|", e.g. "Tiles" and "Demo" give "Tiles|Demo".
                    if (themeFilter == null || themeFilter.length() == 0) {
                        includeFilter = limitFilter;
                    } else {
                        includeFilter = themeFilter + "|" + limitFilter;
                    }
                    HiScoreGroupListAdapter groupAdapter = (HiScoreGroupListAdapter) groupList.getAdapter();

                    groupAdapter.resetFilter(includeFilter, excludeFilter);
                    groupAdapter.notifyDataSetChanged();
                }
                // The dropdown closes even when the already selected theme is picked again.
                hideFilterSpinner();

            } else {
                // Integer tag: a submenu header followed by that many submenu items
                int count = (Integer) tag;
                // Opening a submenu hides every other entry, the header included, and shows just
                // the count items after it: a header at index 3 tagged 2 leaves only indices 4 and
                // 5 visible.
                ViewGroup spinner = (ViewGroup) v.getParent();
                int spinnerChoiceIndex = spinner.indexOfChild(v);
                int popupStart = spinnerChoiceIndex + 1;
                int popupEnd = popupStart + count;
                boolean popupOpen;
                for (int i = 0; i < spinner.getChildCount(); i++) {
                    popupOpen = popupStart <= i && i < popupEnd;
                    spinner.getChildAt(i).setVisibility(popupOpen ? View.VISIBLE : View.GONE);
                }
            }

        }
    };

    /**
     * Gives top-level entries and headers the requested visibility while keeping every submenu
     * folded. A header at index 3 tagged 2 sets closedSubMenuEnd to 6, so indices 4 and 5 become
     * GONE. Called with GONE, it hides everything.
     */
    private void setSpinnerItemVisibility(LinearLayout spinner, int visibility) {
        int closedSubMenuEnd = 0;
        for (int i = 0; i < spinner.getChildCount(); i++) {
            View item = spinner.getChildAt(i);
            item.setVisibility(i < closedSubMenuEnd ? View.GONE : visibility);
            Object tag = item.getTag();
            if (tag instanceof Integer) {
                closedSubMenuEnd = i + (Integer) tag + 1;
            }
        }
    }

    /**
     * Resets all entries first so that a submenu opened earlier is folded again the next time the
     * dropdown opens.
     */
    private void hideFilterSpinner() {
        setSpinnerItemVisibility(themeSpinnerDropdown, View.GONE);
        spinnerCatchall.setVisibility(View.INVISIBLE);
        themeSpinnerDropdown.setVisibility(View.INVISIBLE);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.HighScoreDone1:
            case R.id.HighScoreDone2: {
                dismiss();
                break;
            }
            // Returns to the board list and shows the theme controls again, which onItemClick hid.
            case R.id.HighScoreBack: {
                viewSwitcher.setInAnimation(context, R.anim.view_no_scale_in_right);
                viewSwitcher.setOutAnimation(context, R.anim.view_no_scale_out_right);
                viewSwitcher.showPrevious();
                themeLegend.setVisibility(View.VISIBLE);
                themeSpinner.setVisibility(View.VISIBLE);
                break;
            }
            // Clear toggles. If the board can restore, it restores and the button offers Clear
            // again; otherwise it clears and offers Restore. The score list is then reloaded from
            // the board with no row highlighted.
            case R.id.HighScoreClear: {
                HiScoreChildListAdapter childAdapter = (HiScoreChildListAdapter) childList.getAdapter();
                BoardLayout boardLayout = childAdapter.getBoard();

                if (boardLayout.canRestoreScores()) {
                    boardLayout.restoreHighScores(context);
                    ((Button) view).setText(R.string.clear);
                } else {
                    boardLayout.clearHighScores(context);
                    ((Button) view).setText(R.string.restore);
                }
                childAdapter.addDataForBoard(boardLayout, -1);
                childAdapter.notifyDataSetInvalidated();

                break;
            }
            case R.id.HighScoreThemeSpinner: {
                // An INVISIBLE catchall means the dropdown is closed, so this tap opens it;
                // otherwise it closes.
                if (spinnerCatchall.getVisibility() == View.INVISIBLE) {
                    setSpinnerItemVisibility(themeSpinnerDropdown, View.VISIBLE);
                    spinnerCatchall.setVisibility(View.VISIBLE);
                    themeSpinnerDropdown.setVisibility(View.VISIBLE);
                } else {
                    hideFilterSpinner();
                }
                break;
            }
            case R.id.HighScoreSpinnerCatchall: {
                hideFilterSpinner();
                break;
            }
        }
    }

    /**
     * Loads the picked board's scores with no row highlighted and sets the Clear/Restore button to
     * match the board. It then slides to the score page and hides the theme controls until Back
     * shows them again.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HiScoreChildListAdapter childAdapter = (HiScoreChildListAdapter) childList.getAdapter();
        BoardLayout boardLayout = (BoardLayout) parent.getAdapter().getItem(position);

        childAdapter.addDataForBoard(boardLayout, -1);
        childAdapter.notifyDataSetInvalidated();
        ((TextView) dialog.findViewById(R.id.HighScore2Header)).setText(boardLayout.getDescription());
        Button clearButton = (Button) dialog.findViewById(R.id.HighScoreClear);

        if (boardLayout.canRestoreScores()) {
            clearButton.setText(R.string.restore);
            clearButton.setEnabled(true);
        } else {
            clearButton.setText(R.string.clear);
            // Clear is enabled only when the board has a high score to clear.
            clearButton.setEnabled(boardLayout.isThereAHighScore());
        }

        viewSwitcher.setInAnimation(context, R.anim.view_no_scale_in_left);
        viewSwitcher.setOutAnimation(context, R.anim.view_no_scale_out_left);
        viewSwitcher.showNext();
        themeLegend.setVisibility(View.INVISIBLE);
        themeSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Lists the boards for one game type. resetFilter replaces the array, so the caller has to
     * call notifyDataSetChanged afterwards for the list to redraw.
     */
    private class HiScoreGroupListAdapter extends BaseAdapter {
        final Activity context;
        BoardLayout[] boards;
        ActivityMahjong.GameType gameType;

        public HiScoreGroupListAdapter(Activity context, ActivityMahjong.GameType gameType, String includeFilter, String excludeFilter) {
            this.context = context;
            this.gameType = gameType;

            boards = BoardLayout.getBoardsArray(gameType.name(), includeFilter, excludeFilter);
        }

        public void resetFilter(String includeFilter, String excludeFilter) {
            boards = BoardLayout.getBoardsArray(gameType.name(), includeFilter, excludeFilter);
        }

        public int getCount() {
            return boards.length;
        }

        public Object getItem(int position) {
            return boards[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            BoardLayout board = (BoardLayout) getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dlg_high_score_group, null);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.HiScoreGrpName);

            tv.setText(board.getDescription());
            return convertView;
        }
    }

    private class HiScoreChildListAdapter extends BaseAdapter {
        private final boolean isOlympics;
        /**
         * Until a board is loaded the list shows one empty row.
         */
        String[] children = {""};
        private BoardLayout boardLayout;
        /**
         * Row drawn in orange instead of yellow; every caller here passes -1, so no row matches.
         */
        private int hiScorePosition;

        public HiScoreChildListAdapter(ActivityMahjong.GameType gameType) {
            isOlympics = gameType == ActivityMahjong.GameType.MAHJONG_OLYMPICS;
        }

        public BoardLayout getBoard() {
            return boardLayout;
        }

        public void addDataForBoard(BoardLayout boardLayout, int hiScorePosition) {
            this.boardLayout = boardLayout;
            children = boardLayout.getHighScores();
            this.hiScorePosition = hiScorePosition;
        }

        public int getCount() {
            return children.length;
        }

        public Object getItem(int position) {
            return children[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int colour = resources.getColor(position == hiScorePosition? R.color.orange : R.color.yellow);
            String score = (String) getItem(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dlg_high_score_child_separator, parent, false);
            }

            TextView valueView = (TextView) convertView.findViewById(R.id.HiScoreCldValue);
            valueView.setText("   " + score);
            valueView.setTextColor(colour);

            TextView positionView = (TextView) convertView.findViewById(R.id.HiScoreCldPosition);
            positionView.setTextColor(colour);
            ImageView separatorView = (ImageView) convertView.findViewById(R.id.HiScoreCldSeparator);

            // The separator shows only under the third row, setting the top three apart.
            if (2 == position) {
                separatorView.setVisibility(View.VISIBLE);
            } else {
                separatorView.setVisibility(View.INVISIBLE);
            }

            String[] medalPosition = resources.getStringArray(R.array.medals);

            // In Olympics mode rows 0 to 2 take their labels from the medals array, so it needs at
            // least three entries; every other row shows its 1-based rank, e.g. "4.".
            if (isOlympics && position <= 2) {
                positionView.setText(medalPosition[position]);
            } else {
                positionView.setText((position + 1) + ".");
            }
            return convertView;
        }
    }
}
