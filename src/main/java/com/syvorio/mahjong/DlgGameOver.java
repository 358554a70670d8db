/*
 * Shows a non-cancelable end-of-game dialog with the finished game's description and time, a New
 * button, a Restart button and, optionally, a Facebook post button. newInstance stores the inputs
 * in the fragment arguments. onCreateView inflates the layout, caches the widgets and fills in the
 * text. onActivityCreated sets the window icon and title when the style has a title bar. New and
 * Restart report a flag to a DialogFragmentListener and dismiss, while the Facebook button keeps
 * the dialog open.
 */
package com.syvorio.mahjong;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.syvorio.mahjongcore.MsgBox;

/**
 * Dialog fragment for showing a very special game over dialog.
 */
public class DlgGameOver extends DlgRoot implements View.OnClickListener
{
   @SuppressWarnings("unused")
   private static final String LOG_TAG = "DlgGameOver";

   private ViewGroup          dialog;

   /**
    * Cached by loadWidgetReferences; the Facebook button gets a click listener only when
    * useFacebook is set.
    */
   private View               fbButton;
   private View               newButton;
   private View               restartButton;
   private TextView           header;


   /**
    * Creates the game over dialog.
    * @param parent          The dialog's parent.
    * @param requestCode     Optional.
    * @param styleNumber     Optional style.
    * @param themeNumber     Optional theme.
    * @param useFacebook     If true, a Facebook post button is shown.
    * @param gameDescription Description of the finished game.
    * @param gameTime        Time of the finished game.
    */
   static DlgGameOver newInstance(Fragment parent, int requestCode, int styleNumber, int themeNumber,
                                  boolean useFacebook, String gameDescription, String gameTime)
   {
      DlgGameOver alertDlg = new DlgGameOver();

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
      alertDlg.setArguments(args);
      // Not cancelable, so the dialog closes only through New or Restart.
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
      // Inflate and get a reference to the root of the layout.
      if (getStyle() == DialogFragment.STYLE_NORMAL)
      {
         getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
      }
      dialog = (ViewGroup) inflater.inflate(R.layout.dlg_game_over, container, false);
      TextView title = (TextView) dialog.findViewById(R.id.DialogTitle);
      setDialogIcon(title);

      // Must come before the lines below, which use the header and button fields it sets.
      loadWidgetReferences(dialog);

      Bundle args = getArguments();
      // A blank line separates the two strings; for example, description Won and time 3:12 give
      // Won, an empty line, then 3:12.
      String content = args.getString("gameDescription") + "\n\n" + args.getString("gameTime");
      header.setText(content);
      
      // Setup the buttons.
      if (args.getBoolean("useFacebook", false))
      {
         fbButton.setOnClickListener(this);
         fbButton.setVisibility(View.VISIBLE);
         // With the Facebook button shown, setWeight gives the three buttons 32, 20 and 32;
         // without it, the layout's own settings stand.
         setWeight(fbButton, 32);
         setWeight(newButton, 20);
         setWeight(restartButton, 32);
      }
      return dialog;
   }

   private void loadWidgetReferences(ViewGroup dialog)
   {
      header = (TextView) dialog.findViewById(R.id.GameOverHeader);
      newButton = dialog.findViewById(R.id.GameOverNew);
      newButton.setOnClickListener(this);
      restartButton = dialog.findViewById(R.id.GameOverRestart);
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

         // newInstance stores no title argument, so getInt returns 0 here and the app name becomes
         // the window title.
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

      // The target fragment and its request code come first, with the activity and the code saved
      // in the arguments as the fallback; either must implement DialogFragmentListener or the cast
      // throws.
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
         case R.id.GameOverNew:
            b.putBoolean("newGame", true);
            callbackListener.onDialogComplete(reqCode, b);
            dismiss();
            break;

         case R.id.GameOverRestart:
            b.putBoolean("restartGame", true);
            callbackListener.onDialogComplete(reqCode, b);
            dismiss();
            break;
            
         case R.id.FacebookPost:
            // The dialog stays open; if the post cannot be set up, the user is told and the button
            // is disabled so it cannot be pressed again.
            if (!((ActivityMahjong) context).setupFacebookPost())
            {
               MsgBox.showInfoMessage(getActivity(), R.string.no_native_facebook_support);
               fbButton.setEnabled(false);
            }
            break;
      }
   }
}
