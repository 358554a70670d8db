/*
 * Supplies the shared base for the game's dialog fragments: onCreate turns the "styleNumber" and
 * "themeNumber" arguments into a DialogFragment style, a theme and optional pixel sizes, and the
 * sizes are pushed into the dialog window in onCreateDialog and again in onStart. Screen-size
 * checks choose between full-screen and windowed themes. Results go through
 * DialogFragmentListener, to the target fragment when one is set and otherwise to the host
 * activity; onCreate reports display and onCancel reports cancellation this way.
 */
package com.syvorio.mahjong;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class DlgRoot extends DialogFragment{
	
	private static final String LOG_TAG = "DlgRoot";

	/**
	 * Set in onCreate from the host activity, so subclasses may use these only after calling
	 * super.onCreate.
	 */
	protected FragmentActivity context;
	protected Resources resources;
	protected String packageName;
	protected SharedPreferences preferences;

	/**
	 * Window size in pixels; zero means the window keeps its theme's size in that direction.
	 */
	private int targetWidth = 0;
	private int targetHeight = 0;
	private int style;
	
	/**
	 * Cutoffs in dp used by isScreenQuiteSmall, for the longer and the shorter screen side
	 * respectively.
	 */
	private static final int SMALL_HEIGHT_CUTOFF = 340;	
	private static final int SMALL_WIDTH_CUTOFF = 500;	

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// onCreate has already run, so the style and target sizes are known here; NO_FRAME also
		// clears the window background so only the layout's own drawing shows.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(style == DialogFragment.STYLE_NO_TITLE || style == DialogFragment.STYLE_NO_FRAME){
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if(style == DialogFragment.STYLE_NO_FRAME){
    		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        
        if(targetWidth != 0 || targetHeight != 0){
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        lp.copyFrom(dialog.getWindow().getAttributes());
	        if(targetWidth != 0){
	        	lp.width = targetWidth;
	        }
	        if(targetHeight != 0){
	        	lp.height = targetHeight;
	        }
	        dialog.getWindow().setAttributes(lp);
        }
        
    	return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();
		resources = context.getResources(); 	
		packageName = context.getPackageName();
		preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // themeNumber carries two things: its value mod 1000 picks the theme and size, and any
        // value above 1000 keeps the default height. For example 1008 gives case 8 with the large
        // width but no height override, while 8 sets both.
        int styleNumber = getArguments().getInt("styleNumber");
        int themeNumber = getArguments().getInt("themeNumber");
        int theme = 0;
        int widthResource = 0;
        int heightResource = 0;
        boolean useDefaultHeight = (themeNumber > 1000);

        // A styleNumber of 0 or any unlisted value leaves the normal style.
        style = STYLE_NORMAL;
        switch(styleNumber) {
        case 1:
            style = STYLE_NO_TITLE;
            break;
        case 2:
            style = STYLE_NO_FRAME; 
            break;
        case 3:
            style = STYLE_NO_INPUT; 
            break;
        case 4:
            style = STYLE_NORMAL;
            break;
        }
        // An unlisted case leaves theme 0, which lets DialogFragment pick its default theme for
        // the style; case 14 tests the dp cutoffs instead of the screen layout class.
        switch (themeNumber % 1000) {
        case 1:
        	theme = R.style.DialogStyle;
        	break;
        case 2:
        	theme = R.style.DialogStyleFullScreen;
        	break;
        case 3:
        	theme = android.R.style.Theme_Holo_Panel;
        	break;
        case 4:
        	if(isSmallOrNormalScreen()){
	        	theme = R.style.DialogStyleFullScreen;
        	}else{
	        	theme = R.style.DialogStyle;
        	}
        	break;
        case 5:
        	if(isSmallOrNormalScreen()){
	        	theme = R.style.DialogStyleFullScreen;
        	}else{
	        	widthResource = R.dimen.dialogLargeWidth;
	        	heightResource = (useDefaultHeight) ? 0 : R.dimen.dialogLargeHeight;
	        	theme = R.style.DialogStyle;
        	}
        	break;
        case 6:
        	widthResource = R.dimen.dialogSmallWidth;
        	heightResource = (useDefaultHeight) ? 0 : R.dimen.dialogSmallHeight;
        	theme = R.style.DialogStyle;
        	break;
        case 7:
        	widthResource = R.dimen.dialogMediumWidth;
        	heightResource = (useDefaultHeight) ? 0 : R.dimen.dialogMediumHeight;
        	theme = R.style.DialogStyle;
        	break;
        case 8:
        	widthResource = R.dimen.dialogLargeWidth;
        	heightResource = (useDefaultHeight) ? 0 : R.dimen.dialogLargeHeight;
        	theme = R.style.DialogStyle;
        	break;
        	
        case 9:
        	widthResource = R.dimen.dialogMediumLargeWidth;
        	heightResource = (useDefaultHeight) ? 0 : R.dimen.dialogMediumLargeHeight;
        	theme = R.style.DialogStyle;
        	break;
        	
        case 10:
        	theme = R.style.DialogStyleLight;
        	break;
        case 11:
        	theme = android.R.style.Theme_Holo_Light;
        	break;
        case 12:
        	theme = android.R.style.Theme_Holo_Light_Panel;
        	break;
        case 13:
        	if(isSmallOrNormalScreen()){
	        	theme = R.style.DialogStyleFullScreenLight;
        	}else{
	        	theme = R.style.DialogStyleLight;
	        }
        	break;
        case 14:
        	if(isScreenQuiteSmall()){
	        	theme = R.style.DialogStyleFullScreenLight;
        	}else{
	        	theme = R.style.DialogStyleLight;
	        }
        	break;
        case 15:
        	if(isSmallOrNormalScreen()){
	        	theme = R.style.DialogStyleFullScreen;
        	}else{
	        	widthResource = R.dimen.dialogLargeShortWidth;
	        	heightResource = (useDefaultHeight) ? 0 : R.dimen.dialogLargeShortHeight;
	        	theme = R.style.DialogStyle;
        	}
        	break;
        	
        }
        // setStyle must be called before the dialog is created, which is why it happens in
        // onCreate; reportDisplayed also fires here, before any view exists.
        setDimensions(widthResource, heightResource);
        setStyle(style, theme);
        reportDisplayed();
        
	}
	
	protected boolean isSmallOrNormalScreen(){
		int size = DlgRoot.this.getScreenSize();
		return (size == Configuration.SCREENLAYOUT_SIZE_SMALL || size == Configuration.SCREENLAYOUT_SIZE_NORMAL);
	}

	protected boolean isScreenQuiteSmall(){
		// Compare the screen size in dp, longer side first, against the cutoffs
		int thisWidth, thisHeight;
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		thisWidth = (int)(metrics.widthPixels / metrics.density);
		thisHeight = (int)(metrics.heightPixels / metrics.density);
		// The XOR swap puts the longer side in thisWidth: 360 by 640 dp becomes 640 by 360, which
		// clears both cutoffs (500 and 340), so the screen is not quite small; 320 by 480 fails
		// the 500 cutoff.
		if(thisWidth < thisHeight){
			thisWidth = thisWidth ^ thisHeight;
			thisHeight = thisWidth ^ thisHeight;
			thisWidth = thisWidth ^ thisHeight;
		}
		return (thisWidth < SMALL_WIDTH_CUTOFF || thisHeight < SMALL_HEIGHT_CUTOFF);
	}

	private int getScreenSize(){
    	Configuration deviceConfiguration = getActivity().getResources().getConfiguration();
    	// The mask keeps only the size class bits of screenLayout: small, normal, large or
    	// extra-large.
    	return (deviceConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);	
	}

	public int getStyle(){
		return style;
	}
	
	/**
	 * getDimension gives pixels scaled for the display, rounded here; a resource id of zero leaves
	 * the stored size unchanged.
	 */
	private void setDimensions(int width, int	height){
		if(width != 0){
			targetWidth = Math.round(getResources().getDimension(width));
		}
		if(height != 0){
			targetHeight = Math.round(getResources().getDimension(height));
		}
	}
	    
	public int getTargetWidth() {
		return targetWidth;
	}

	public int getTargetHeight() {
		return targetHeight;
	}

	@Override
	public void onStart() {
        // The params are built before super.onStart, which shows the dialog, and applied after it
        // so the target size lands on the shown window.
        WindowManager.LayoutParams lp = null;
        Dialog dialog = getDialog();
        
        if(targetWidth != 0 || targetHeight != 0){
	        lp = new WindowManager.LayoutParams();
	        lp.copyFrom(dialog.getWindow().getAttributes());
	        if(targetWidth != 0){
	        	lp.width = targetWidth;
	        }
	        if(targetHeight != 0){
	        	lp.height = targetHeight;
	        }
        }
        
        super.onStart();
        
        if(lp != null){
	        dialog.getWindow().setAttributes(lp);
        }        
    }
    
	/**
	 * The icon is drawn at its intrinsic size to the left of the text, replacing any other
	 * compound drawables on the view.
	 */
	protected void setDialogIcon(TextView view, ActivityMahjong.GameType gameType){	
		Drawable myDrawable = getActivity().getResources().getDrawable(getGameSpecificIcon(gameType));
		view.setCompoundDrawablesWithIntrinsicBounds(myDrawable, null, null, null);
	}

	protected void setDialogIcon(TextView view){		
		ActivityMahjong.GameType gameType = ActivityMahjong.GameType.valueOf(preferences.getString("game_type", "MAHJONG_GENIUS"));
		setDialogIcon(view, gameType);
	}

    private int getGameSpecificIcon(ActivityMahjong.GameType gameType){
    	int iconRes;
		// MAHJONG_OLYMPICS and SHISEN_SHO have their own icons; every other game type gets the
		// genius icon.
		switch(gameType){
			case MAHJONG_OLYMPICS:
				iconRes = R.drawable.ic_dialog_olympics_icon;
				break;
			case SHISEN_SHO:
				iconRes = R.drawable.ic_dialog_shisen_icon;
				break;
			default:
				iconRes = R.drawable.ic_dialog_genius_icon;
				break;
		}
		return iconRes;
    }

    /**
     * requestCode in each callback tells the receiver which dialog request it concerns.
     */
    public interface DialogFragmentListener {
        public abstract void onDialogComplete(int requestCode, Bundle bundle);
        public abstract void onDialogCancel(int requestCode);
        public abstract void onDialogError(int requestCode, Exception err);
        public abstract void onDialogDisplayed(int requestCode);
    }
    
	@Override
	public void onCancel(DialogInterface dialog) {
		DialogFragmentListener listener = (DialogFragmentListener)getTargetFragment();
    	int requestCode;
    	
    	if(listener != null){
    		requestCode = getTargetRequestCode();
    	}else{
    		listener = (DialogFragmentListener)getActivity();
    		Bundle args = getArguments();
    		requestCode = args.getInt("requestCode");
    	}
		listener.onDialogCancel(requestCode);
		super.onCancel(dialog);
	}
	
	private void reportDisplayed(){
		DialogFragmentListener listener = (DialogFragmentListener)getTargetFragment();
    	int requestCode;
    	
    	if(listener != null){
    		requestCode = getTargetRequestCode();
    	}else{
    		listener = (DialogFragmentListener)getActivity();
    		Bundle args = getArguments();
    		requestCode = args.getInt("requestCode");
    	}
		listener.onDialogDisplayed(requestCode);
	}
	
	/**
	 * Changes the weight on the view's current LinearLayout params object, so the view must sit in
	 * a LinearLayout for the cast to hold.
	 */
	protected void setWeight(View view, float weight) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
		lp.weight = weight;
	}
	
}
