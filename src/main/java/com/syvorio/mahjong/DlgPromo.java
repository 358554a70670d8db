/*
 * Shows a promotional dialog whose title, header, footer, body and up to three buttons come from
 * resource ids passed to newInstance and kept in the fragment arguments. onCreate reads the app
 * title and current game type, and onCreateView passes both as format arguments to every text it
 * fills; an id of zero leaves that text or button out. A click on a shown button sends a bundle
 * flagged "yes", "no" or "extra" through DlgRoot's listener interface, then dismisses the dialog.
 */
package com.syvorio.mahjong;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DlgPromo extends DlgRoot implements View.OnClickListener{
	private static final String LOG_TAG = "DlgPromo";
	private ViewGroup dialog;
	private TextView titleTxt;
	private TextView header;
	private TextView body;
	private TextView footer;
	private View logo;
	private String appTitle;
	
	private ActivityMahjong.GameType gameType;

	/**
	 * Every value goes into the arguments bundle so it is still there when the fragment is
	 * re-created; requestCode is kept there as well as on the target, so callers without a parent
	 * fragment still learn which request finished.
	 */
	static DlgPromo newInstance(Fragment parent,
			int requestCode, int styleNumber, int themeNumber, 
			int title, int header, int body, int footer, 
			int yesButton, int noButton, int extraButton) {
		DlgPromo f = new DlgPromo();
		if (parent != null) {
	        f.setTargetFragment(parent, requestCode);
	    }

        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putInt("styleNumber", styleNumber);
        args.putInt("themeNumber", themeNumber);
        args.putInt("title", title);
        args.putInt("header", header);
        args.putInt("body", body);
        args.putInt("footer", footer);
        args.putInt("yesButton", yesButton);
        args.putInt("noButton", noButton);
        args.putInt("extraButton", extraButton);
        
        f.setArguments(args);
        // Back presses and outside taps don't cancel the dialog, so results arrive through the
        // buttons.
        f.setCancelable(false);

        return f;
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appTitle = getString(R.string.app_title);
		// valueOf needs the stored "game_type" name to match a GameType constant exactly; with
		// nothing stored it uses MAHJONG_GENIUS.
		gameType = ActivityMahjong.GameType.valueOf(preferences.getString("game_type", "MAHJONG_GENIUS"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (getStyle() == DialogFragment.STYLE_NORMAL) {
        	getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        
		dialog = (ViewGroup) inflater.inflate(R.layout.dlg_promo, container, false);

		setDialogIcon((TextView)dialog.findViewById(R.id.DialogTitle));
		loadWidgetReferences(dialog);
		
		Bundle args = getArguments();
		int resId;

		resId = args.getInt("title");
		setString(titleTxt, resId);
        
		resId = args.getInt("header");
		setString(header, resId);

		resId = args.getInt("footer");
		setString(footer, resId);
		footer.setSelected(true);  // Start Marquee

		if(isSmallOrNormalScreen()){
			logo.setVisibility(View.GONE);
		}
		// Unlike the logo, which is hidden only on small and normal screens, the footer is hidden
		// on every screen.
		footer.setVisibility(View.GONE);

		resId = args.getInt("body");
		setString(body, resId);

		// Links are added after the body text is set because Linkify scans the text already in the
		// view; web addresses, emails, phone numbers and map addresses all become tappable.
		Linkify.addLinks(body, Linkify.ALL);

		// A legend id of zero hides its button and attaches no listener, so with yes and no
		// legends set and extraButton 0 the dialog shows two buttons.
		resId = args.getInt("yesButton");
		activateButton(R.id.PromoDialogYesButton, resId);
		resId = args.getInt("noButton");
		activateButton(R.id.PromoDialogNoButton, resId);
		resId = args.getInt("extraButton");
		activateButton(R.id.PromoDialogExtraButton, resId);
        
		return dialog;


	}
    
	private void loadWidgetReferences(ViewGroup dialog){
		titleTxt = (TextView)dialog.findViewById(R.id.DialogTitle);
		setDialogIcon(titleTxt);

		header = (TextView)dialog.findViewById(R.id.PromoHeader);
		body = (TextView)dialog.findViewById(R.id.PromoBody);
		footer = (TextView)dialog.findViewById(R.id.PromoFooter);

		logo = dialog.findViewById(R.id.TaDahLogo);
	}

    /**
     * The resource is formatted with the app title and game title as arguments 1 and 2, and
     * strings without placeholders ignore them; a resId of zero or less keeps the layout's own
     * text.
     */
    private void setString(TextView view, int resId){
		if(resId > 0){
			view.setText(resources.getString(resId, appTitle, gameType.getTitle(context)));
		}    	
    }

    private void activateButton(int buttonResId, int legendResId){
		Button button = (Button)dialog.findViewById(buttonResId);
		if(legendResId > 0){
			button.setText(legendResId);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
		}else{
			button.setVisibility(View.GONE);
		}    	
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	
        // A normal-style dialog gets its icon and title once its window exists; a title id of 0
        // falls back to app_name.
        if (getStyle() == DialogFragment.STYLE_NORMAL) {
        	Dialog dlg = getDialog();
        	dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_icon);
        	Bundle args = getArguments();
        	int titleResId = args.getInt("title");
            if(titleResId == 0){
            	titleResId = R.string.app_name;
            }
        	dlg.setTitle(titleResId);
        }
	}

	/**
	 * The listener is the target fragment when one was set, otherwise the host activity with the
	 * request code from the arguments; each button reports one key set to true and then dismisses.
	 */
	public void onClick(View view) {
		DialogFragmentListener listener = (DialogFragmentListener)getTargetFragment();
    	int requestCode;
    	
    	if(listener != null){
    		requestCode = getTargetRequestCode();
    	}else{
    		listener = (DialogFragmentListener)getActivity();
    		Bundle args = getArguments();
    		requestCode = args.getInt("requestCode");
    	}
    	
    	Bundle callerBundle = new Bundle();
		switch(view.getId()){
			case R.id.PromoDialogExtraButton:
				callerBundle.putBoolean("extra", true);
				listener.onDialogComplete(requestCode, callerBundle);
		    	dismiss();
				break;
			case R.id.PromoDialogYesButton:
				callerBundle.putBoolean("yes", true);
				listener.onDialogComplete(requestCode, callerBundle);
		    	dismiss();
				break;
			case R.id.PromoDialogNoButton:
				callerBundle.putBoolean("no", true);
				listener.onDialogComplete(requestCode, callerBundle);
		    	dismiss();
				break;
		}
		
	}

 
}
