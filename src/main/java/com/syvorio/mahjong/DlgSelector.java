package com.syvorio.mahjong;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvorio.gamefunctions.BoardLayout;

/**
 * The board selector: lists the boards of one game family. Choosing a board makes it the board
 * the game plays next; choosing one that needs content not owned yet sends "purchase" instead.
 * Cancel and Back report a cancel, never a completion.
 */
public class DlgSelector extends DlgRoot implements View.OnClickListener, AdapterView.OnItemClickListener {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "DlgSelector";

	private ActivityMahjong.GameType gameType;
	private BoardLayout[] boards;
	private boolean fullContent;
	private int padding;

	/** Create a new instance of the dialog for the game family named by a GameType constant.
	 */
	static DlgSelector newInstance(Fragment parent, int requestCode, int styleNumber, int themeNumber,
			String gameFamily) {
		DlgSelector f = new DlgSelector();

		if (parent != null) {
			f.setTargetFragment(parent, requestCode);
		}

		// The request code also goes into the arguments because, without a target fragment,
		// onItemClick answers the activity and reads the code from here.
		Bundle args = new Bundle();
		args.putInt("requestCode", requestCode);
		args.putInt("styleNumber", styleNumber);
		args.putInt("themeNumber", themeNumber);
		args.putString("gameFamily", gameFamily);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// gameFamily must be the exact name of a GameType constant; any other string makes valueOf
		// throw.
		gameType = ActivityMahjong.GameType.valueOf(getArguments().getString("gameFamily"));

		// The same rule as the high scores: demo and full builds, or the "full_content"
		// entitlement, unlock the limited boards.
		SharedPreferences entitledPrefs = context.getSharedPreferences("EntitlementPreferences", Activity.MODE_PRIVATE);
		fullContent = GameConstants.DEMO_GAME || GameConstants.FULL_GAME || entitledPrefs.contains("full_content");

		BoardLayout.preLoad(context, GameConstants.gameIdentity, resources.getStringArray(R.array.board_layouts));
		// Demo builds list only the boards of class Demo.
		boards = BoardLayout.getBoardsArray(gameType.name(), GameConstants.DEMO_GAME ? "Demo" : "", null);
		// An empty array keeps the adapter working, with a count of 0, when there are no boards.
		if (boards == null) {
			boards = new BoardLayout[0];
		}
		// This is 8 dp in pixels, for example 12 at density 1.5.
		padding = Math.round(8 * resources.getDisplayMetrics().density);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout dialog = new LinearLayout(context);
		dialog.setOrientation(LinearLayout.VERTICAL);
		dialog.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(context);
		title.setText(gameType.getTitle(context));
		setDialogIcon(title, gameType);
		title.setCompoundDrawablePadding(padding);
		dialog.addView(title);

		ListView boardList = new ListView(context);
		boardList.setAdapter(new BoardListAdapter());
		boardList.setOnItemClickListener(this);
		// Height 0 with weight 1 gives the list only the space the title and button leave, so
		// Cancel stays on screen however many boards there are.
		dialog.addView(boardList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		Button cancel = new Button(context);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(this);
		dialog.addView(cancel);

		return dialog;
	}

	private boolean mustBeBought(BoardLayout board) {
		return !fullContent && board.isLimitedGame();
	}

	public void onClick(View view) {
		// Goes through DlgRoot.onCancel, so the listener hears onDialogCancel.
		getDialog().cancel();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The target fragment answers first. Otherwise the activity answers, and it must then
		// implement DialogFragmentListener or the cast fails.
		DialogFragmentListener listener = (DialogFragmentListener) getTargetFragment();
		int requestCode;

		if (listener != null) {
			requestCode = getTargetRequestCode();
		} else {
			listener = (DialogFragmentListener) getActivity();
			requestCode = getArguments().getInt("requestCode");
		}

		BoardLayout board = boards[position];
		Bundle callerBundle = new Bundle();
		// Nothing is written here, so the board played next stays as it was.
		if (mustBeBought(board)) {
			callerBundle.putBoolean("purchase", true);
		} else {
			// The game reads the family from "game_type" and the board from the family's last
			// played board.
			preferences.edit().putString("game_type", gameType.name()).apply();
			gameType.setLastPlayed(context, board.getBaseName());
		}
		listener.onDialogComplete(requestCode, callerBundle);
		dismiss();
	}

	/**
	 * One row per board: its description, then size, complexity and best time. Boards that must
	 * be bought are dimmed.
	 */
	private class BoardListAdapter extends BaseAdapter {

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
			BoardLayout board = boards[position];
			// Rows are only ever made below, as TextViews, so a recycled view casts. Text and
			// alpha are set on every call because the row may have shown another board.
			TextView row = (TextView) convertView;

			if (row == null) {
				row = new TextView(context);
				row.setPadding(padding, padding, padding, padding);
			}

			String details = board.getLocalisedSize(context) + ", " + board.getLocalisedComplexity(context);
			if (board.isThereAHighScore()) {
				details += ", " + board.getTopScoreAsText().trim();
			}
			row.setText(board.getDescription() + "\n" + details);
			row.setAlpha(mustBeBought(board) ? 0.5f : 1f);
			return row;
		}
	}
}
