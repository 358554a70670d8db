package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Launches the opening menu with FLAG_ACTIVITY_CLEAR_TOP when the app is not
// already running, so that the menu does not end up on the stack twice.
public class ActivityLinkLaunch extends Activity {

	private static final String LOG_TAG = "ActivityLinkLaunch";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// When the app is already running, this activity just finishes and leaves the current task
		// as it is.
		if (!GameConstants.AppStatus.isRunning()) {
			
			GameConstants.AppStatus.setRunning(true);
			
			Intent intent = new Intent(this, ActivityOpeningMenu.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			startActivity(intent);
		}
		
		finish();
		
	}

}
