/*
 * Keeps a static reference to the running Application and builds analytics trackers lazily, one
 * per TrackerName, with advertising-id collection on.
 */
package com.syvorio.mahjong;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class ApplicationBase extends Application {

	private static final String LOG_TAG = "ApplicationBase";
	
    /**
     * Set in onCreate and null before the Application is created.
     */
    private static ApplicationBase instance = null;
    
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
	
    public static ApplicationBase getInstance() {
        return instance;
    }

	public enum TrackerName{APP_TRACKER};

    private Map<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so each tracker is built once, and a null result is cached and returned on
     * later calls as well.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t=null;
            switch (trackerId) {
            case APP_TRACKER:
                t = analytics.newTracker(R.xml.app_tracker);
                if (t!=null) {
                    t.enableAdvertisingIdCollection(true);
                }
                break;
            }
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }
	
}
