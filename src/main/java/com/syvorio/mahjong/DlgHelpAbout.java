/*
 * Builds a two-page about dialog: the first page shows build info and a body with clickable links,
 * and the second cycles through pages of credits. newInstance stores the request code, style,
 * theme and size resource ids in the arguments. onCreateView inflates the layout, caches the
 * flipper and switcher references and fills both pages; onActivityCreated then sets the icon and
 * title when the normal style is used. onClick either moves between the pages or reports
 * completion to the target fragment, or else to the hosting activity, and then dismisses.
 */
package com.syvorio.mahjong;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.syvorio.utils.DeviceMetrics;

public class DlgHelpAbout extends DlgRoot implements View.OnClickListener {
   
   private ViewGroup dialog;
   /**
    * Holds one TextView per page of credits, built in onCreateView; automatic flipping runs only
    * while the credits page is showing.
    */
   private ViewFlipper creditsFlipper;
   /**
    * Switches between the about page and the credits page.
    */
   private ViewSwitcher viewSwitcher;
   
   //=================================================
   //  newInstance()
   //=================================================
   static DlgHelpAbout newInstance(Fragment parent, int requestCode,
      int styleNumber, int themeNumber, int widthResId, int heightResId) {
      
      DlgHelpAbout f = new DlgHelpAbout();
      // With no parent, no target is set, so onClick falls back to the activity and the
      // requestCode stored in the arguments below.
      if (parent != null) f.setTargetFragment(parent, requestCode);

      // Create bundle and get it ready for data
      Bundle args = new Bundle();
      args.putInt("requestCode", requestCode);
      args.putInt("styleNumber", styleNumber);
      args.putInt("themeNumber", themeNumber);
      args.putInt("widthResId", widthResId);
      args.putInt("heightResId", heightResId);

      // Set arguments
      f.setArguments(args);
      
      return f;
   }
   
   // Overloaded method that initializes height and width to 0
   static DlgHelpAbout newInstance(Fragment parent, int requestCode,
      int styleNumber, int themeNumber) {
      
      return newInstance(parent, requestCode, styleNumber, themeNumber, 0, 0);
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
      
      if (getStyle() == DialogFragment.STYLE_NORMAL) {
         // Window features must be requested before the dialog content is set, so the icon feature
         // is requested here and its drawable is supplied later in onActivityCreated.
         getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
      }

      dialog = (ViewGroup)inflater.inflate(
         R.layout.dlg_help_about, container, false);
      
      Resources resources = context.getResources();

      // Minimize the number of times references to widgets needs to be loaded
      loadWidgetReferences(dialog);

      // Get package name and version
      String version = "1.0";
      // If the package lookup fails, the version shown stays at the 1.0 default.
      try {
         version = context.getPackageManager().getPackageInfo(
            context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
      }

      // The build line combines the version, the screen size and market abbreviations joined by a
      // colon, and the full or free edition label.
      String screenSizeAbbreviation =
         DeviceMetrics.getScreenSizeAbbreviation(resources);
      String abbreviatedName =
         GameConstants.fromMarket.getAbbreviatedName();

      ((TextView)dialog.findViewById(R.id.HelpAbout1BuildInfo)).setText
         (resources.getString(R.string.help_about_1_version, version,
         screenSizeAbbreviation + ":" + abbreviatedName,
         GameConstants.FULL_GAME ?
         resources.getText(R.string.edition) :
            resources.getText(R.string.free_edition)));
      
      // Make links in the body text clickable
      TextView bodyView = (TextView)dialog.findViewById(R.id.HelpAbout1Body);
      // Scans the body text for web, email, phone and map patterns and turns the matches into
      // clickable spans.
      Linkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES |
         Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

      String [] credits =
         resources.getStringArray(R.array.help_about_2_credits);
      int noOfLines = resources.getInteger(R.integer.HelpCreditsNoOfLines);
      int noOfCredits = credits.length;
      // getDimension returns pixels, which is why setTextSize below uses COMPLEX_UNIT_PX rather
      // than a scaled unit that would resize the text a second time.
      float textSize = resources.getDimension(R.dimen.dialogBodyFont);
      
      // One builder and one movement method instance are reused for every credits page.
      StringBuilder strBuilder = new StringBuilder();
      MovementMethod movement = LinkMovementMethod.getInstance();
      
      // Splits the credits into pages of noOfLines entries; for example, 10 credits at 4 lines per
      // page give pages of 4, 4 and 2, because endPnt is capped at noOfCredits. pnt advances only
      // inside the inner loop.
      for (int pnt = 0; pnt < noOfCredits;) {
         TextView textView = new TextView(context);
         textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
         textView.setTextColor(resources.getColor(R.color.white));

         int endPnt = Math.min(pnt + noOfLines, noOfCredits);
         // Clears the text left over from the previous page.
         strBuilder.setLength(0);
         
         while (pnt < endPnt) {
            strBuilder.append(credits[pnt++]);
            // Separators go only between lines, so a page never ends with a trailing break.
            if (pnt < endPnt) strBuilder.append("<br>");
         }
         
         textView.setText(Html.fromHtml(strBuilder.toString()));
         // Lets the links in a credit page's HTML respond to taps.
         textView.setMovementMethod(movement);
         creditsFlipper.addView(textView);
      }
      
      return dialog;
   }
   
   //=================================================
   //  loadWidgetReferences()
   //=================================================
   private void loadWidgetReferences(ViewGroup dialog) {
   
      creditsFlipper = (ViewFlipper)dialog.findViewById(
         R.id.HelpAbout2Body);
      
      viewSwitcher = 
         (ViewSwitcher)dialog.findViewById(R.id.HelpAboutFlipper);
      
      // All four buttons handled by onClick are wired to this fragment here.
      dialog.findViewById(R.id.HelpAbout1Credits).setOnClickListener(this);
      dialog.findViewById(R.id.HelpAbout1Done).setOnClickListener(this);
      dialog.findViewById(R.id.HelpAbout2Done).setOnClickListener(this);
      dialog.findViewById(R.id.HelpAbout2Back).setOnClickListener(this);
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
         // Completes the left-icon feature that onCreateView requested.
         dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
            R.drawable.ic_dialog_icon);
         dlg.setTitle(R.string.dlg_title_default);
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
      
      // A target fragment takes precedence, and the framework supplies its request code; the
      // activity path reads the code that newInstance stored.
      if (callBack != null) {
         requestCode = getTargetRequestCode();
      } else {
         callBack = (DialogFragmentListener)getActivity();
         requestCode = getArguments().getInt("requestCode");
      }
      
      switch (view.getId()) {
         case R.id.HelpAbout1Credits:
            // Starts the automatic cycling of credits and uses the left animation pair, which the
            // Back case mirrors with the right pair.
            creditsFlipper.startFlipping();
            viewSwitcher.setInAnimation (context, R.anim.view_no_scale_in_left);
            viewSwitcher.setOutAnimation (context, R.anim.view_no_scale_out_left);
            viewSwitcher.showNext();
            break;
            
         case R.id.HelpAbout1Done:
         case R.id.HelpAbout2Done:
            // Both Done buttons report completion with no data before closing.
            callBack.onDialogComplete(requestCode, null);
            dismiss();
            break;
            
         case R.id.HelpAbout2Back:
            creditsFlipper.stopFlipping();
            // Resetting to the first credits page makes the next visit start the credits from the
            // beginning.
            creditsFlipper.setDisplayedChild(0);            
            viewSwitcher.setInAnimation
               (context, R.anim.view_no_scale_in_right);
            viewSwitcher.setOutAnimation
               (context, R.anim.view_no_scale_out_right);
            viewSwitcher.showPrevious();
            break;
      }
   }
}
