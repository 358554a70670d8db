/*
 * Entry activity that applies preference defaults, prepares the app catalogue, marks the app as
 * running, opens the splash screen or the opening menu, then finishes.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ActivityLauncher extends Activity {

	private static final String LOG_TAG = "ActivityLauncher";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		Boolean readAgain = true;	// apply the default values even if they were applied before
		PreferenceManager.setDefaultValues(this, R.xml.preference, readAgain);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		AppCatalogue.getInstance(this);
		
		// ActivityLinkLaunch reads this flag to avoid starting a second opening menu.
		GameConstants.AppStatus.setRunning(true);
		
		final boolean showSplashScreenFirst = prefs.getBoolean("show_splash", true);
		Class<?> c = showSplashScreenFirst ? ActivitySplashScreen.class : ActivityOpeningMenu.class;
		Intent intent = new Intent(this, c);

		startActivity(intent);
		// Finishing removes the launcher from the back stack.
		finish();
		
	}

}
