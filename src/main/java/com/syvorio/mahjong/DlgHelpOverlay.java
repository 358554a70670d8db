/*
 * Shows a help overlay that labels the game screen with a legend and closes when tapped.
 * newInstance stores the request code, style, theme and an upper margin in the arguments and makes
 * the dialog cancelable. onCreateView inflates the legend and applies a custom asset font to its
 * text. It hides the keypad shortcut callouts on small or normal screens and, in portrait, pushes
 * two callout arrows down by the stored margin. A tap on the legend reports completion to the
 * target fragment, or else to the activity, and dismisses.
 */
package com.syvorio.mahjong;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvorio.utils.DeviceMetrics;

public class DlgHelpOverlay extends DlgRoot implements View.OnClickListener {
   
   private static final String LOG_TAG = DlgHelpOverlay.class.getSimpleName();

   private ViewGroup dialog;
   private CheckBox dontAskChkBox;

   //=================================================
   //  newInstance()
   //=================================================
   static DlgHelpOverlay newInstance(Fragment parent, int requestCode,
      int styleNumber, int themeNumber, int upperMargin) {
      
      DlgHelpOverlay f = new DlgHelpOverlay();
      if (parent != null) f.setTargetFragment(parent, requestCode);

      // Create bundle and get it ready for data
      Bundle args = new Bundle();
      args.putInt("requestCode", requestCode);
      args.putInt("styleNumber", styleNumber);
      args.putInt("themeNumber", themeNumber);
      // upperMargin is in pixels; onCreateView adds it to a pixel offset for portrait layouts.
      args.putInt("upperMargin", upperMargin);

      // Set arguments
      f.setArguments(args);
      
      // The back key can also close the overlay, and that path does not go through onClick.
      f.setCancelable(true);
      
      return f;
   }
   
   //=================================================
   //  onCreate() 
   //=================================================
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }
   
   //=================================================
   //  onCreateView()
   //=================================================
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
      
      int style = getStyle();
      
      if (style == DialogFragment.STYLE_NORMAL) {
         // The icon feature has to be requested before the content is set; its drawable is applied
         // in onActivityCreated.
         getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
      }
      
      dialog = (ViewGroup)inflater.inflate(R.layout.dlg_help_overlay,
         container, false);

      // Get and load arguments
      Bundle args = getArguments();
      
      // Enable help dialog dismissal
      ViewGroup parent = (ViewGroup)dialog.findViewById(R.id.legend);
      // The whole legend acts as one button, so any tap on it goes to onClick and closes the
      // overlay.
      parent.setOnClickListener(this);
      
      // Apply the custom font
      Typeface customFont = Typeface.createFromAsset
         (context.getAssets(), "fonts/ShadowsIntoLightTwo-Regular.ttf");
      
      // Only direct TextView children get the font; text nested deeper keeps the layout's
      // typeface.
      for (int i = 0; i < parent.getChildCount(); i++) {
         View child = parent.getChildAt(i);
         if (child instanceof TextView)
            ((TextView)child).setTypeface(customFont);
      }
      
      boolean isSmallOrNormal = DeviceMetrics.isSmallOrNormal(resources);
      
      // Control the legend
      if (isSmallOrNormal) {
         // Remove controls comment (facing keypad) which will not be visible
         // on small or normal screens
         View view = dialog.findViewById(R.id.legendShortcuts);
         // INVISIBLE rather than GONE keeps the space these views take in the layout, so the other
         // legend items keep their positions.
         if (view != null) view.setVisibility(View.INVISIBLE);

         view = dialog.findViewById(R.id.legendShortcutArrow);
         if (view != null) view.setVisibility(View.INVISIBLE);
      }
      
      // Adjust moves and timer callout arrows
      if (GameConstants.PORTRAIT) {
         // For example, an upperMargin of 120 px plus a 16 px offset gives a top margin of 136 px
         // for both arrows.
         int topMargin = args.getInt("upperMargin") +
            resources.getDimensionPixelOffset(R.dimen.legendTopMarginOffset);
         
         setItemTopMargin(dialog, R.id.legendMovesArrow, topMargin);
         setItemTopMargin(dialog, R.id.legendTimerArrow, topMargin);
      }

      return dialog;
   }
   
   //=================================================
   //  setItemTopMargin()
   //=================================================
   private void setItemTopMargin(ViewGroup parent, int widgetId,
      int topMargin) {
      
      View view = parent.findViewById(widgetId);
      if (view != null) {
         // The cast requires the widget to sit inside a RelativeLayout; an id that is not found is
         // ignored.
         RelativeLayout.LayoutParams lp =
            (RelativeLayout.LayoutParams)view.getLayoutParams();
         
         // The params are edited in place and only the top margin changes; the other three margins
         // are kept.
         lp.setMargins(lp.leftMargin, topMargin,
            lp.rightMargin, lp.bottomMargin);
      }
   }
   
   //=================================================
   //  onActivityCreated()
   //=================================================
   //  This method is used to setup the dialog title if the title style is
   //  selected
   //=================================================
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      
      // Set title text
      if (getStyle() == DialogFragment.STYLE_NORMAL) {
         Dialog dlg = getDialog();
         
         dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
            R.drawable.ic_dialog_icon);

         int titleResId = getArguments().getInt("title");
         // getInt returns 0 for a missing key, so the app name is used when no title resource is
         // stored.
         if (titleResId == 0) titleResId = R.string.app_name;
         
         dlg.setTitle(titleResId);
      }
   }

   //=================================================
   //  onClick()
   //=================================================
   @Override
   public void onClick(View view) {
      int requestCode;
      // Try target first, then default to activity
      DialogFragmentListener callBack =
         (DialogFragmentListener)getTargetFragment();
      
      // A target fragment takes precedence with its framework request code; otherwise the activity
      // receives the code stored by newInstance.
      if (callBack != null) {
         requestCode = getTargetRequestCode();
      } else {
         callBack = (DialogFragmentListener)getActivity();
         requestCode = getArguments().getInt("requestCode");
      }
      
      // Every tap reports completion with no result data.
      callBack.onDialogComplete(requestCode, null);
         
      dismiss();
   }
}
