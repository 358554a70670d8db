// Stand-in for Google Play services analytics: keeps the hits sent to it, with its own fields added (no network).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
	private boolean advertisingIdCollection;

	Tracker() {
	}

	/**
	 * The flag is only stored here; unlike the real tracker, it never adds advertising-ID fields
	 * to hits.
	 */
	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	/** A null name clears it. */
	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	/** Sets a field sent with every later hit; a null value clears it. */
	public void set(String key, String value) {
		if (value == null)
			fields.remove(key);
		else
			fields.put(key, value);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(fields);
		sent.putAll(hit);
		sentHits.add(sent);
	}

	/** The hits sent so far, oldest first, each with the tracker's fields of the time. */
	public List<Map<String, String>> getSentHits() {
		return Collections.unmodifiableList(sentHits);
	}
}
