/*
 * Lists shop items as radio buttons from the layout, each tagged with an item uid, and removes
 * those already owned according to the entitlement preferences. Each remaining item's text is
 * built from a string resource named after its uid, the stored price and the board layout count
 * loaded in onCreate. The first remaining item starts checked; the purchase button reports its uid
 * and the cancel button reports "cancel", both through onDialogComplete before dismissing.
 */
package com.syvorio.mahjong;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syvorio.gamefunctions.BoardLayout;
import com.syvorio.mahjongcore.Entitlement;

/**
 * The DialogFragment which offers the purchasable items the user does not own yet.
 *
 */
public class DlgShop extends DlgRoot implements View.OnClickListener{
	private static final String LOG_TAG = "DlgShop";
	private ViewGroup dialog;
	private RadioGroup shopItemGroup;
	private int layoutCount;

	/**
	 * Both preference files are keyed by item uid: one holds display prices, the other integer
	 * entitlement values read with a default of 0.
	 */
	private SharedPreferences pricePrefs;
	private SharedPreferences entPrefs;
	
	static DlgShop newInstance(Fragment parent,
			int requestCode, int styleNumber, int themeNumber) {
		DlgShop f = new DlgShop();
		if (parent != null) {
	        f.setTargetFragment(parent, requestCode);
	    }

        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putInt("styleNumber", styleNumber);
        args.putInt("themeNumber", themeNumber);
        
        f.setArguments(args);
        f.setCancelable(false);

        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pricePrefs = context.getSharedPreferences("PricePreferences", Context.MODE_PRIVATE);
		entPrefs = context.getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE);
		
		// Layouts are preloaded so the count of all full board layouts can be the second format
		// argument of each item's text.
		BoardLayout.preLoad(context, GameConstants.gameIdentity, resources.getStringArray(R.array.board_layouts));
		BoardLayout[] boardLayouts = BoardLayout.getBoardsArray("All", "Full", null);
		layoutCount = boardLayouts.length;

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (getStyle() == DialogFragment.STYLE_NORMAL) {
        	getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        dialog = (ViewGroup) inflater.inflate(R.layout.dlg_shop, container, false);
		loadWidgetReferences(dialog);
		activateButton(R.id.ShopDialogPurchaseButton);
		activateButton(R.id.ShopDialogCancelButton);

		return dialog;
    }
    
	private void loadWidgetReferences(ViewGroup dialog){
		shopItemGroup = (RadioGroup)dialog.findViewById(R.id.ShopDialogItemGroup);
		
        // Walks from the last child down because removeView shifts later children left; with three
        // items, removing index 1 leaves index 0 unchanged and still to be visited.
        for (int i = shopItemGroup.getChildCount() - 1; i >= 0; i--) {
            RadioButton itemBtn = (RadioButton) shopItemGroup.getChildAt(i);
            String uid = (String)itemBtn.getTag();
            boolean haveIt = havePurchased(uid);
            if(haveIt){
            	shopItemGroup.removeView(itemBtn);	// Have this already
            }else{
        		// A missing price formats as an empty string.
        		String price = pricePrefs.getString(uid, "");
        		int resId = resources.getIdentifier("shop_item_" + uid, "string", DlgShop.this.packageName);
        		String text = DlgShop.this.context.getString(resId, price, layoutCount);
        		itemBtn.setText(text);
            }
        }
		// After pruning, the first child is the first unowned item; when all are owned the group
		// is empty and nothing is checked.
		RadioButton itemBtn = (RadioButton)shopItemGroup.getChildAt(0);
		if(itemBtn != null){
			shopItemGroup.check(itemBtn.getId());
		}
	}

	/**
	 * A compound uid counts as bought when any one of its dot-separated parts is; for "x.y" an
	 * entitlement on x alone is enough. Missing keys read as 0 and go through
	 * Entitlement.isPurchased like any other value.
	 */
	private boolean havePurchased(String uid){
		boolean purchased = Entitlement.isPurchased(entPrefs.getInt(uid, 0));
		
		if(!purchased){
			if(uid.indexOf('.') != -1){
				// Compound name - check all parts
				String[] subUids = uid.split("\\.");	// Must escape the '.'
				for(String subUid : subUids){
					if(Entitlement.isPurchased(entPrefs.getInt(subUid, 0))){
						purchased = true;
						break;
					}
				}
			}
		}
		return purchased;
	}
		
    private void activateButton(int buttonResId){
		Button button = (Button)dialog.findViewById(buttonResId);
		button.setOnClickListener(this);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	
        if (getStyle() == DialogFragment.STYLE_NORMAL) {
        	Dialog dlg = getDialog();
        	dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_icon);
        	dlg.setTitle(R.string.dlg_title_add_features);
        }
	}

	public void onClick(View view) {
		DialogFragmentListener listener = (DialogFragmentListener)getTargetFragment();
    	int requestCode;
    	
    	if(listener != null){
    		requestCode = getTargetRequestCode();
    	}else{
    		listener = (DialogFragmentListener)getActivity();
    		Bundle dlgArgs = getArguments();
    		requestCode = dlgArgs.getInt("requestCode");
    	}
    	
    	Bundle callerBundle = new Bundle();
		switch(view.getId()){
			// Cancel is reported as a completed dialog with "cancel" true, not through
			// onDialogCancel.
			case R.id.ShopDialogCancelButton:
				callerBundle.putBoolean("cancel", true);
				listener.onDialogComplete(requestCode, callerBundle);
		    	dismiss();
				break;
			case R.id.ShopDialogPurchaseButton:
				// With nothing checked the id is -1, so the bundle carries "purchase" but no "uid"
				// and the listener must allow for that.
				int checkedId = shopItemGroup.getCheckedRadioButtonId();
				if(checkedId != -1){
					View rb = shopItemGroup.findViewById(checkedId);
					String uid = (String) rb.getTag();
					callerBundle.putString("uid", uid);
				}
				callerBundle.putBoolean("purchase", true);
				listener.onDialogComplete(requestCode, callerBundle);
		    	dismiss();
				break;
		}
		
	}
 
}
