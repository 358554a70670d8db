/*
 * Shows a configurable alert dialog. Its title, body, footer and up to three button labels are
 * string resource ids passed to newInstance and kept in the fragment arguments. onCreateView fills
 * the layout from those arguments, and onActivityCreated sets the window icon and title when the
 * style has a title bar. onClick reports the pressed button and the don't-ask checkbox to a
 * DialogFragmentListener. That listener is the target fragment when one was given, otherwise the
 * hosting activity.
 */
package com.syvorio.mahjong;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class DlgAlert extends DlgRoot implements View.OnClickListener
{

   private static final String LOG_TAG = "DlgAlert";

   /**
    * Root of the inflated layout; activateButton and setString look up their widgets in it, so it
    * must be set before they run.
    */
   private ViewGroup  dialog;
   private CheckBox   dontAskChkBox;

   /**
    * Creates an alert dialog; it is cancelable only if one of its buttons is "cancel".
    */
   static DlgAlert newInstance(Fragment parent, int requestCode, int styleNumber, int themeNumber,
                                   int title, int body, int footer, int yesButton, int noButton, 
                                   int extraButton, boolean isDontAskRequired)
   {
      DlgAlert alertDlg = new DlgAlert();

      if (parent != null)
      {
         // Preserve the parent's requestCode value.
         alertDlg.setTargetFragment(parent, requestCode);
      }
            
      Bundle args = new Bundle();
      args.putInt("requestCode", requestCode);
      args.putInt("styleNumber", styleNumber);
      args.putInt("themeNumber", themeNumber);
      args.putInt("title", title);
      args.putInt("body", body);
      args.putInt("footer", footer);
      args.putInt("yesButton", yesButton);
      args.putInt("noButton", noButton);
      args.putInt("extraButton", extraButton);
      args.putBoolean("isDontAskRequired", isDontAskRequired);
      alertDlg.setArguments(args);
      // Back and outside touches cancel the dialog only when some button is labelled with
      // R.string.cancel; for example yes=ok and no=cancel make it cancelable, while yes=ok alone
      // does not.
      alertDlg.setCancelable((R.string.cancel == yesButton) || (R.string.cancel == noButton) ||
                            (R.string.cancel == extraButton));
      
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
      int style = getStyle();
      if (style == DialogFragment.STYLE_NORMAL)
      {
         // The left-icon feature has to be requested before the dialog gets its content; the icon
         // itself is set in onActivityCreated.
         getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
      }
      
      dialog = (ViewGroup) inflater.inflate(R.layout.dlg_alert, container, false);

      Bundle args = getArguments();
      // With a title bar the title goes to the window in onActivityCreated; without one it is
      // drawn in the layout's header view.
      if (style == DialogFragment.STYLE_NO_TITLE)
      {
         setString(args, "title", R.id.AlertDialogHeader);
      }
      setString(args, "body", R.id.AlertDialogBody);
      setString(args, "footer", R.id.AlertDialogFooter);
      
      activateButton(R.id.AlertDialogYesButton, args.getInt("yesButton"));
      activateButton(R.id.AlertDialogNoButton, args.getInt("noButton"));
      activateButton(R.id.AlertDialogExtraButton, args.getInt("extraButton"));
      
      dontAskChkBox = (CheckBox) dialog.findViewById(R.id.AlerDialogDontAsk);
      // INVISIBLE keeps the checkbox's space in the layout even when it is not shown.
      dontAskChkBox.setVisibility(
               args.getBoolean("isDontAskRequired", false) ? View.VISIBLE : View.INVISIBLE);
      
      return dialog;
   }
   
   /**
    * Activates or hides the given button as dictated by legendResId. 
    */
   private void activateButton(int buttonResId, int legendResId)
   {
      Button button = (Button) dialog.findViewById(buttonResId);
      // Any positive id is taken as a string resource; zero or a negative value removes the button
      // with GONE, so it takes no space and gets no click listener.
      if (legendResId > 0)
      {
         button.setText(legendResId);
         button.setVisibility(View.VISIBLE);
         button.setOnClickListener(this);
      }
      else
      {
         button.setVisibility(View.GONE);
      }
   }

   /**
    * Sets the string at resource id in the given key to the target widget.
    * @param args     Container
    * @param key      Key to locate the string.
    * @param widgetId Where the string will be displayed.
    */
   private void setString(Bundle args, String key, int widgetId)
   {
      int resId = args.getInt(key, 0);
      // A missing key yields 0 and leaves the widget as the layout defines it.
      if (resId > 0)
      {
         CharSequence msg = getActivity().getResources().getText(resId);
      
         TextView view = (TextView) dialog.findViewById(widgetId); 
         view.setVisibility(View.VISIBLE);
         
         // Only plain String resources containing src= are parsed as HTML with an image getter;
         // styled text comes back as a Spanned, not a String, and takes the linkify path.
         if ((msg instanceof String) && ((String) msg).contains("src="))
         {
            view.setText(Html.fromHtml((String) msg, new HtmlImageGetter(getActivity()), null));
         }
         else
         {
            view.setText(msg);
            // Linkify.ALL turns web addresses, e-mail addresses, phone numbers and map addresses
            // into links; the movement method makes them clickable.
            Linkify.addLinks(view, Linkify.ALL);
            view.setMovementMethod(LinkMovementMethod.getInstance());
         }
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      if (getStyle() == DialogFragment.STYLE_NORMAL)
      {
         // Set the title bar icon and title.
         Dialog dlg = getDialog();
         dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_icon);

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
	   // Figures out the callback mechanism and fetchs the appropriate
	   // calling method to send backs the buttom's value in a boundle. 
	   DialogFragmentListener callbackListener;
		int reqCode = 0;
		
		// The cast throws if the target fragment, or in the other branch the activity, does not
		// implement DialogFragmentListener.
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
      // Every result carries dontAsk plus exactly one of yes, no or extra; for example, pressing
      // No with the box ticked sends dontAsk=true and no=true before dismissing.
      b.putBoolean("dontAsk", dontAskChkBox.isChecked());
		switch (view.getId())  // button that was chosen.
		{
         case R.id.AlertDialogNoButton:
            b.putBoolean("no", true);
            callbackListener.onDialogComplete(reqCode, b);
            dismiss();
            break;

         case R.id.AlertDialogExtraButton:
            b.putBoolean("extra", true);
            callbackListener.onDialogComplete(reqCode, b);
            dismiss();
            break;

         case R.id.AlertDialogYesButton:
            b.putBoolean("yes", true);
            callbackListener.onDialogComplete(reqCode, b);
            dismiss();
            break;
		}
	}
}
