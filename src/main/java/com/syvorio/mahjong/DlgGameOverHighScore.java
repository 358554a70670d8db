package com.syvorio.mahjong;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvorio.gamefunctions.BoardLayout;
import com.syvorio.mahjong.ActivityMahjong.GameType;
import com.syvorio.mahjongcore.MsgBox;

/**
 * Dialog fragment for showing a very special game over dialog.
 */
public class DlgGameOverHighScore extends DlgRoot implements View.OnClickListener
{
   @SuppressWarnings("unused")
   private static final String LOG_TAG = "DlgGameOverHighScore";

   private ViewGroup           dialog;

   private View                fbButton;
   private View                newButton;
   private View                restartButton;
   private TextView            dialogTitle;
   private TextView            header;
   private ListView            listView;


   /**
    * Creates the game over dialog with the high score list.
    * @param parent            The dialog's parent.
    * @param requestCode       Optional.
    * @param styleNumber       Optional style.
    * @param themeNumber       Optional theme.
    * @param useFacebook       If true, a Facebook post button is shown.
    * @param gameDescription   Description of the finished game.
    * @param gameTime          Time of the finished game.
    * @param highScorePosition Position of the new score in the high score list.
    */
   static DlgGameOverHighScore newInstance(Fragment parent, int requestCode, int styleNumber, int themeNumber,
                                  boolean useFacebook, String gameDescription, String gameTime, int highScorePosition)
   {
      DlgGameOverHighScore alertDlg = new DlgGameOverHighScore();

      if (parent != null)
      {
         // Preserve the parent's requestCode value.
         alertDlg.setTargetFragment(parent, requestCode);
      }
            
      Bundle args = new Bundle();
      args.putInt("requestCode", requestCode);
      args.putInt("styleNumber", styleNumber);
      args.putInt("themeNumber", themeNumber);
      args.putBoolean("useFacebook", useFacebook);
      args.putString("gameDescription", gameDescription);
      args.putString("gameTime", gameTime);
      args.putInt("highScorePosition", highScorePosition);
      alertDlg.setArguments(args);
      // Not cancelable, so the user must choose new game or restart.
      alertDlg.setCancelable(false);
      return alertDlg;
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // The window feature must be requested before the layout is inflated.
      if (getStyle() == DialogFragment.STYLE_NORMAL)
      {
         getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
      }
      dialog = (ViewGroup) inflater.inflate(R.layout.dlg_game_over_high_score, container, false);
      Bundle args = getArguments();

      // References are loaded first because the calls below use dialogTitle, header and listView.
      loadWidgetReferences(dialog);
      setDialogIcon(dialogTitle);
      // The game time is placed into the title format string.
      dialogTitle.setText(context.getString(R.string.dlg_title_game_complete, args.get("gameTime")));
      
      // The stored game type must name a GameType constant, or valueOf throws; the default applies
      // only when the key is missing.
      GameType gameType = GameType.valueOf(preferences.getString("game_type", "MAHJONG_GENIUS"));
      
      header.setText(args.getString("gameDescription"));
      
      // Setup the buttons.
      if (args.getBoolean("useFacebook", false))
      {
         fbButton.setOnClickListener(this);
         fbButton.setVisibility(View.VISIBLE);
         setWeight(fbButton, 32);
         setWeight(newButton, 20);
         setWeight(restartButton, 32);
      }
      
      
      int hiScorePosition = args.getInt("highScorePosition");
      // A position matching no row, such as -1, leaves every row unhighlighted.
      listView.setAdapter(new HiScoreChildListAdapter(context, gameType, hiScorePosition));
      return dialog;
   }

   /**
    * Gets the widget references for later use and enables buttons
    * that always appear in this dialog.
    * @param dialog
    */
   private void loadWidgetReferences(ViewGroup dialog)
   {
      dialogTitle = (TextView) dialog.findViewById(R.id.DialogTitle);
      header = (TextView) dialog.findViewById(R.id.GameOverHighScoreHeader);
      listView = (ListView) dialog.findViewById(R.id.GameOverHighScoreList);
      newButton = dialog.findViewById(R.id.GameOverHighScoreNew);
      newButton.setOnClickListener(this);
      restartButton = dialog.findViewById(R.id.GameOverHighScoreRestart);
      restartButton.setOnClickListener(this);
      fbButton = dialog.findViewById(R.id.FacebookPost);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      if (getStyle() == DialogFragment.STYLE_NORMAL)
      {
         Dialog dlg = getDialog();
         dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_icon);

         // No "title" argument is stored, so this always falls back to the app name.
         int titleId = getArguments().getInt("title");
         if (titleId == 0)
         {
            titleId = R.string.app_name;
         }
         dlg.setTitle(titleId);
      }
   }

   @Override
   public void onClick(View view)
   {
      DialogFragmentListener callbackListener;
      int reqCode = 0;

      callbackListener = (DialogFragmentListener) getTargetFragment();
      if (callbackListener != null)
      {
         // Dialog caller used setTargetFragment() to make the request.
         reqCode = getTargetRequestCode();
      }
      else
      {
         callbackListener = (DialogFragmentListener) getActivity();
         reqCode = getArguments().getInt("requestCode");
      }

      Bundle b = new Bundle();
      switch (view.getId())
      {
         case R.id.GameOverHighScoreNew:
            b.putBoolean("newGame", true);
            callbackListener.onDialogComplete(reqCode, b);
            dismiss();
            break;

         case R.id.GameOverHighScoreRestart:
            b.putBoolean("restartGame", true);
            callbackListener.onDialogComplete(reqCode, b);
            dismiss();
            break;
            
         // The dialog is not dismissed; if posting is not available the button is disabled and the
         // dialog stays open.
         case R.id.FacebookPost:
            // context must be an ActivityMahjong, or this cast throws.
            if (!((ActivityMahjong) context).setupFacebookPost())
            {
               MsgBox.showInfoMessage(getActivity(), R.string.no_native_facebook_support);
               fbButton.setEnabled(false);
            }
            break;
      }
   }

   
   
   
   /**
    * Inner class that populates the High Score child layout using a custom
    * layout to enable highlighting the highest ranking achieved.
    */
   public class HiScoreChildListAdapter extends BaseAdapter
   {
      private final LayoutInflater  inflater;
      private final BoardLayout     boardLayout;
      Activity                      context;
      final String[]                children;
      private final boolean         isOlympics;
      private int                   hiScorePosition;

      /**
       * Use an instance of this class to display the high score child of
       * the dialog.
       * 
       * @param context               Calling activity Context
       * @param gameType              Current game
       * @param hiScorePosition       Highlight the current achiever's score.
       */
      public HiScoreChildListAdapter(Activity context, GameType gameType, int hiScorePosition)
      {
         this.context = context;
         this.hiScorePosition = hiScorePosition;

         // Scores come from the last played board of the game type, not from any board passed in.
         boardLayout = BoardLayout.getBaseBoard(gameType.getLastPlayed(context));
         children = boardLayout.getHighScores();
         inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         
         // Olympics shows medals instead of numbers for the top three.
         this.isOlympics = (gameType == GameType.MAHJONG_OLYMPICS);
      }

      /**
       * Returns the board layout whose high scores are listed.
       * 
       * @return BoardLayout of the last played board.
       */
      public BoardLayout getBoard()
      {
         return boardLayout;
      }

      /**
       * How many items are in the data set represented by this Adapter.
       * 
       * @see android.widget.ListAdapter#getCount()
       */
      @Override
      public int getCount()
      {
         return children.length;
      }

      /**
       * Get the data item associated with the specified position
       * in the data set.
       * 
       * @see android.widget.ListAdapter#getItem(int)
       */
      @Override
      public Object getItem(int position)
      {
         return children[position];
      }

      /**
       * Get the row id associated with the specified position
       * in the list.
       * 
       * @see android.widget.ListAdapter#getItemId(int)
       */
      @Override
      public long getItemId(int position)
      {
         // Position doubles as the id, so ids are stable only while the list is unchanged.
         return position;
      }

      /**
       * Get a View that displays the data at the specified
       * position in the data set. 
       * 
       * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         // The row at hiScorePosition is orange and all other rows are yellow; the colour is set
         // on every call because recycled views keep the old one.
         int color = resources.getColor((position == hiScorePosition) ? R.color.orange : R.color.yellow);
         String value = (String) getItem(position);

         // Recycled rows are reused, so every field below must be reset on every call.
         if (convertView == null) // One-time setup of frequent use
         {
            convertView = inflater.inflate(R.layout.dlg_high_score_child_separator, parent, false);
         }
         TextView valueView = ((TextView) convertView.findViewById(R.id.HiScoreCldValue));
         valueView.setText("   " + value); // Add some leading blanks
         valueView.setTextColor(color);

         TextView positionView = ((TextView) convertView.findViewById(R.id.HiScoreCldPosition));
         positionView.setTextColor(color);

         // Separator shown after the third entry.
         ImageView separatorView = (ImageView) convertView.findViewById(R.id.HiScoreCldSeparator);
         // Position 2 is the third row, so the separator splits the top three from the rest.
         if (2 == position)
         {
            separatorView.setVisibility(View.VISIBLE);
         }
         else
         {
            // INVISIBLE keeps the row height the same whether or not the separator shows.
            separatorView.setVisibility(View.INVISIBLE);
         }
         
         // Medals for the top three in Olympics, otherwise the rank number.
         String[] medalPosition = resources.getStringArray(R.array.medals);
         if (isOlympics && (position <= 2))
         {
            positionView.setText(medalPosition[position]);
         }
         else
         {
            // Ranks are shown 1-based; for example position 3 is shown as "4.".
            positionView.setText((position+1) + ".");
         }
         return convertView;
      }
   }
}
