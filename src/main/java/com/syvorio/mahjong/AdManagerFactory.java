package com.syvorio.mahjong;

import android.app.Activity;

import java.util.Locale;
import java.util.Map;

public class AdManagerFactory {
	protected static final String LOG_TAG = "AdManagerFactory";


	// accessor for an option from the set of transmitted resources
	protected static String optGet(Map<String, String> map, String key) {
		String v = map.get(key);
		if (v==null) 
			v = "";
		return v;
	}

	// Static method that creates the correct ad Manager implementation
	public static AdManager newInstance(Activity _context, Map<String, String> stringFeatures, AdManager.AdManagerListener _adListener) {

		// the static creation function is really just a constructor on
		// behalf of the receiver, note that we won't do a startAdView here

		//  which type of ad provider/manager do we want?
		Locale locale = _context.getResources().getConfiguration().locale;
		// An empty country code gives the key "ads", which is normally unset, so the default key
		// is used.
		String country = (locale != null && locale.getCountry()!=null) ? locale.getCountry() : "Default";
		String adPreference = optGet(stringFeatures, "ads" + country);
		// not found - try the default
		if (adPreference.equals(""))
			adPreference = optGet(stringFeatures, "adsDefault");

        AdManager newManager;
		if (adPreference.equalsIgnoreCase("AMAZON"))
		    newManager = new AmazonAdManager(_context, _adListener, stringFeatures);
		else if (adPreference.equalsIgnoreCase("MEDIATED"))
			newManager = new MediatedAdManager(_context, _adListener, stringFeatures);
		else
		    newManager = new GoogleAdManager(_context, _adListener, stringFeatures);
		return newManager;
	}
}
