/*
 * Loads the AppCatalogue in the background and writes the int 2 into "EntitlementPreferences" for
 * each entitled uid. It listens to that store and reports a content change whenever its
 * "timestamp" key changes, until the loader is reset.
 */
package com.syvorio.mahjong;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class ContentAsyncLoader extends LocalCacheLoader<AppCatalogue> implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static String LOG_TAG="ContentAsyncLoader";
	
	private AppCatalogue currentCatalogue = null;
	private boolean moreToDo = false;
	private SharedPreferences entPrefs;

	public ContentAsyncLoader (Context context) {
	    super(context);
	    entPrefs=getContext().getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE);
		entPrefs.registerOnSharedPreferenceChangeListener(this);
	}

    @Override
    protected AppCatalogue onLoadInBackground() {
		AppCatalogue catalogue = AppCatalogue.getInstance(getContext());
	    Set<String> entitlement = catalogue.getEntitledUids();
	    SharedPreferences.Editor editor = null;
	    for (String uid : entitlement) {
	    	if (editor==null) {
	    		editor = entPrefs.edit();
	    	}
	    	editor.putInt(uid, 2);
	    }
	    if (editor!=null) {
	    	editor.apply();
	    }
	    currentCatalogue = catalogue;
		return catalogue;
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the "timestamp" key is acted on, and the uid keys written by onLoadInBackground do
		// not trigger it.
		if ("timestamp".equals(key)) {
			onContentChanged();
		}
	}
    
	@Override
	protected void onReset() {
		super.onReset();
		// Unregistering here matches the registration in the constructor, so after a reset,
		// preference changes are no longer seen.
		entPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public AppCatalogue loadInBackground() {
    	return null;
	}
	
	public boolean hasMoreToDo() {
   		return moreToDo;
	}
}
