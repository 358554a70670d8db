/*
 * Builds, for this game and market, the shop catalogue: uids on sale, uids granted outright, a
 * version code and a map of string features. getInstance keeps one cached instance under a lock.
 * Off the main thread and online, it downloads a fresh copy when the stored file is missing, older
 * than five minutes or future-dated. Otherwise it reads the stored file, or as a last resort the
 * copy in the app's assets. Each rebuild also writes the features named by
 * GameConstants.RuntimeConfig into the default shared preferences, and purchase checks read
 * per-uid int values from a SharedPreferences passed in by the caller.
 */
package com.syvorio.mahjong;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syvorio.mahjongcore.Entitlement;
import com.syvorio.utils.FileUtils;
import com.syvorio.utils.NetUtils;
import com.syvorio.utils.SimpleObfusticator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCatalogue {

	private static final String LOG_TAG = "AppCatalogue";

	private static final boolean LOCAL_LOAD_ONLY = false;

	private static final String CATALOGUE_FILE = "catalogue.json";

	private static final SimpleDateFormat dateFormat;
	static {
		dateFormat = new SimpleDateFormat("dd/MM/yy-hh:mm", Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
	}
	
	/**
	 * Key given to SimpleObfusticator.unObfusticate for '~' feature values and for the second part
	 * of availableUids payloads.
	 */
	private static long seed = 102871L;
	
	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long RELOAD_PERIOD = 5 * MINUTE;
	
	/**
	 * Uids from the app's "entitlement" array, with dotted entries left out.
	 */
	private final Set<String> entitledUids = new HashSet<String>();
	/**
	 * Keys are the uids on sale in this market. Values are payload parts joined with '|', or null
	 * when the market lists the uids as a plain array.
	 */
	private final Map<String, String> availableUids = new HashMap<String, String>();
	/**
	 * Filled in order from global defaults, then app defaults, then market features, so a later
	 * level overwrites an earlier key.
	 */
	private final Map<String, String> marketFeatures = new HashMap<String, String>();
	private int appVersionCode = 0;
	private String skuPrefix;

	private AppCatalogue(JSONObject jsonCatalogue) {
		// A JSONException from a required key, such as appDetails or this app's entry, stops
		// parsing there, leaving later fields at their defaults and keeping the features already
		// read.
		try {
			StringBuilder strBuilder = new StringBuilder();
			marketFeatures.clear();
			getFeatures(marketFeatures, jsonCatalogue.optJSONObject("globalDefaultFeatures"));
			JSONObject jsonAllAppDetails = jsonCatalogue.getJSONObject("appDetails");
			// The app key is the camel-cased game identity, plus "Free" for the free build. For
			// example, identity GAME_ONE gives "GameOne" or "GameOneFree".
			JSONObject jsonAppDetails = jsonAllAppDetails.getJSONObject(camelCaseName(GameConstants.gameIdentity.name(), true) + (GameConstants.FULL_GAME ? "" : "Free"));
			skuPrefix = jsonAppDetails.optString("skuPrefix");
			JSONArray jsonArray = jsonAppDetails.optJSONArray("entitlement");
			entitledUids.clear();
			if (jsonArray != null) {
				for (int i=0; i<jsonArray.length(); ++i) {
					String uid = jsonArray.getString(i);
					// Dotted uids, which isBuyable treats as bundles of sub-uids, are not added.
					if (uid.indexOf('.')==-1) {
						entitledUids.add(uid);
					}
				}
			}
			getFeatures(marketFeatures, jsonAppDetails.optJSONObject("defaultFeatures"));
			// The market key starts lowercase. Without a market entry, version stays 0, nothing is
			// on sale and only the default features apply.
			JSONObject jsonMarketDetails = jsonAppDetails.optJSONObject(camelCaseName(GameConstants.fromMarket.name(), false));
			if (jsonMarketDetails != null) {
				appVersionCode = jsonMarketDetails.optInt("version", 0);
				Object jsonItem = jsonMarketDetails.opt("availableUids");
				availableUids.clear();
				if (jsonItem!=null) {
					if (jsonItem instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject)jsonItem;
						Iterator<String> i = jsonObject.keys();
						while (i.hasNext()) {
							String uid = i.next();
							// For example, "a:b:c" is stored as "a|", then the unObfusticate
							// result of "b", then "|c", while a value without ':' is stored
							// unchanged.
							String[] payload = jsonObject.getString(uid).split(":");
							strBuilder.setLength(0);
							if (payload!=null) {
								if (payload.length>1) {
									payload[1] = SimpleObfusticator.unObfusticate(payload[1], seed);
								}
								for (int j=0, length=payload.length; j<length; ) {
									strBuilder.append(payload[j++]);
									if (j<length) {
										strBuilder.append('|');
									}
								}
							}
							availableUids.put(uid, strBuilder.toString());
						}
					} else {
						// The array form stores each uid with null data, so getExtendedUid returns
						// it bare.
						JSONArray jsonArray1 = (JSONArray)jsonItem;
						for (int i=0; i<jsonArray1.length(); ++i) {
							String uid = jsonArray1.getString(i);
							availableUids.put(uid, null);
						}
					}
				}
				getFeatures(marketFeatures, jsonMarketDetails.optJSONObject("features"));
				// The app-level skuPrefix is only a fallback for when no feature level set one,
				// and it is added only when a market entry exists.
				if (!marketFeatures.containsKey("skuPrefix")) {
					marketFeatures.put("skuPrefix", skuPrefix);
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error loading catalogue file");
		}
	}

	private void getFeatures(Map<String, String> featuredIn, JSONObject jsonFeatures) {
		if (jsonFeatures!=null) {
			Iterator<String> i = jsonFeatures.keys();
			while (i.hasNext()) {
				String key = i.next();
				String value = jsonFeatures.optString(key);
				// A value starting with '~' loses the marker and the rest goes through
				// unObfusticate, while other values, empty ones included, are stored as they are.
				if (value.length()>0 && value.charAt(0)=='~') {
					value = SimpleObfusticator.unObfusticate(value.substring(1), seed);
				}
				featuredIn.put(key, value);
			}
		}
	}
	
	/**
	 * Underscores are dropped and make the next char uppercase, and every other char is
	 * lowercased. For example, ("FREE_CELL", true) gives "FreeCell" and ("FREE_CELL", false) gives
	 * "freeCell".
	 */
	private static String camelCaseName(String name, boolean capitaliseFirstLetter) {
		StringBuilder camelName = new StringBuilder();
		boolean upperCase = capitaliseFirstLetter;
		for (int i=0; i<name.length(); ++i) {
			char c = name.charAt(i);
			if (c == '_') {
				upperCase = true;
			} else {
				camelName.append(upperCase ? Character.toUpperCase(c) : Character.toLowerCase(c));
				upperCase = false;
			}
		}
		return camelName.toString();
	}

	// apply all runtime configurations in one shot
	private static void setRuntimeConfiguration(Context context, AppCatalogue catalogue) {
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor defaultPreferencesEditor = null;
		for (GameConstants.RuntimeConfig conf : GameConstants.RuntimeConfig.values()) {
	    	String confPropName = conf.getOptionName();
	    	String[] possibleValues = conf.getOptions();
	    	String defaultValue = possibleValues[0];
	    	String newConfValue = catalogue.getMarketFeature(confPropName, defaultValue);
	    	boolean validValue = false;
	    	// A catalogue value that is not one of the allowed options falls back to the first
	    	// option. For example, options {"on","off"} with catalogue value "maybe" stores "on".
	    	for (int i=0; !validValue && i<possibleValues.length; ++i) {
	    		validValue = newConfValue.equals(possibleValues[i]);
	    	}
	    	if (!validValue) {
	    		newConfValue = defaultValue;
	    	}
	    	String currentConfValue = defaultPreferences.getString(confPropName , "");
	    	// Only changed values are written, and the editor is created lazily, so a catalogue
	    	// that matches the preferences causes no write.
	    	if (!newConfValue.equals(currentConfValue)) {
	        	if (defaultPreferencesEditor==null) {
	        		defaultPreferencesEditor = defaultPreferences.edit();
	        	}
	    		defaultPreferencesEditor.putString(confPropName, newConfValue);
	    	}
		}
		if (defaultPreferencesEditor!=null) {
			defaultPreferencesEditor.apply();
		}
	}

	// Catalogue Reader
	
    private static final Object lock = new Object();
    private static AppCatalogue instance = null;
    /**
     * Time of the last download attempt, set whether or not that attempt succeeded, and
     * Long.MAX_VALUE until one happens.
     */
    private static long lastRefreshTimestamp = Long.MAX_VALUE;
    
    public static AppCatalogue getInstance(Context context, boolean localLoadOnly) {
    	synchronized(lock) {
	    	// Rebuilds when nothing is cached, or when network loading is allowed and the file is
	    	// due. On the main thread getInstance(Context) passes localLoadOnly as true, so there
	    	// it builds only once.
	    	if (instance==null || !localLoadOnly && isDueForRefresh(context)) {
	    		instance = new AppCatalogue(getCatalogue(context, localLoadOnly));
	    		setRuntimeConfiguration(context, instance);
	    	}
			return instance;
    	}
    }
    
	public static AppCatalogue getInstance(Context context) {
		return getInstance(context, onUiThread());
	}
	
	private static boolean onUiThread() {
		// With LOCAL_LOAD_ONLY false, this is simply a main-thread check, which keeps
		// getInstance(Context) and canDownload from doing network work on the main thread.
		return LOCAL_LOAD_ONLY || Looper.myLooper() == Looper.getMainLooper();
	}
	
    private static boolean isDueForRefresh(Context context) {
    	boolean isDue = false;
    	File filesDir = context.getFilesDir();
		if (filesDir!=null) {
			File catalogueFile = new File(filesDir, CATALOGUE_FILE);
			isDue = canDownload(context) && (!catalogueFile.exists() || fileIsOlderThan(catalogueFile, RELOAD_PERIOD));
		}
		return isDue;
    }
    
	private static boolean canDownload(Context context) {
		return NetUtils.isNetworkConnected(context) && !onUiThread();
	}

	private static JSONObject getCatalogue(Context context, boolean localLoadOnly) {
		JSONObject jsCatalogue = null;
		File filesDir = context.getFilesDir();
		if (filesDir!=null) {
			File catalogueFile = new File(filesDir, CATALOGUE_FILE);
			if (!localLoadOnly && isDueForRefresh(context)) {
				// The download goes to a temp file and replaces the stored file only if it parses
				// as JSON, so a failed or broken download leaves the last good catalogue in place.
				File tmpFile = new File(filesDir, CATALOGUE_FILE + ".tmp");
				long lastModified = (catalogueFile.exists() && catalogueFile.canRead()) ? catalogueFile.lastModified() : 0;
				if (NetUtils.downloadFile(tmpFile, "https://www.app-vendor.example/mahjong-shop/json/" + CATALOGUE_FILE, lastModified) && 
					(jsCatalogue=FileUtils.readJSON(tmpFile, null)) != null) {
					catalogueFile.delete();
					tmpFile.renameTo(catalogueFile);
				} else {
					tmpFile.delete();
				}
				lastRefreshTimestamp = System.currentTimeMillis();
			}
			// The stored file is read when no download was due or the download failed to parse.
			if (jsCatalogue == null && catalogueFile.exists() && catalogueFile.canRead()) {
				jsCatalogue = FileUtils.readJSON(catalogueFile, null);
			}
		} else {
			Log.e(LOG_TAG, "getCatalogue: unable to access file system");
		}
		// IOExceptions from the assets copy are ignored and leave the result null.
		if (jsCatalogue == null) {
			AssetManager assetManager = context.getAssets();
			InputStream is = null;
			try {
				is = assetManager.open(CATALOGUE_FILE);
				jsCatalogue = FileUtils.readJSON(is, null);
			} catch (IOException e) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		if (jsCatalogue == null) {
			Log.e(LOG_TAG, "getCatalogue: Failed to read a Catalogue file");
		}
		return jsCatalogue;
	}
    
	private static boolean fileIsOlderThan(File file, long age) {
		long fileAge = System.currentTimeMillis() - file.lastModified();
		// A negative age, meaning the file is dated in the future, also counts as old. For
		// example, an age of -1000 with a period of 300000 returns true.
		return fileAge < 0 || fileAge > age;
	}

	public boolean hasAvailableUids() {
		return !availableUids.isEmpty();
	}
	
	/**
	 * A uid is buyable when its own value is not purchased and, for a dotted uid such as "a.b",
	 * neither "a" nor "b" is purchased.
	 */
	private boolean isBuyable(SharedPreferences entPrefs, String uid) {
		boolean isVisible=false;
		if (!Entitlement.isPurchased(entPrefs.getInt(uid, 0))) {
			isVisible = true;
			// For Superbundles that are purchased as a single uid, we also need to check that none of the sub uids have been purchased.		
			if (uid.indexOf('.')!=-1) {
				String[] superUids = uid.split("\\.");
				for (int i=0; i<superUids.length; ++i) {
					if (Entitlement.isPurchased(entPrefs.getInt(superUids[i], 0))) {
						isVisible = false;
						break;
					}
				}
			}
		}
		return isVisible;
	}
	
	public boolean hasUidsToBuy(SharedPreferences entPrefs) {
		boolean hasBuyableItems = false;
		// Stops at the first buyable uid and returns false when nothing is on sale.
		for (String uid : availableUids.keySet()) {
			if (isBuyable(entPrefs, uid)) {
				hasBuyableItems = true;
				break;
			}
		}
		return hasBuyableItems;
	}
	
	public boolean hasPurchasedItems(SharedPreferences entPrefs) {
		boolean hasPurchasedItems = false;
		for (String uid : availableUids.keySet()) {
			// True as soon as any uid on sale is not buyable, including a bundle with one
			// purchased part.
			if (!isBuyable(entPrefs, uid)) {
				hasPurchasedItems = true;
				break;
			}
		}
		return hasPurchasedItems;
	}
	
	public ArrayList<String> getUidsToBuy(SharedPreferences entPrefs) {
		ArrayList<String> uids = new ArrayList<String>();
		for (String uid : availableUids.keySet()) {
			if (isBuyable(entPrefs, uid)) {
				uids.add(uid);
			}
		}
		return uids;
	}
	
	/**
	 * Uses the same filter as getUidsToBuy, but each entry carries its '|' data.
	 */
	public ArrayList<String> getUidsToBuyExtended(SharedPreferences entPrefs) {
		ArrayList<String> uids = new ArrayList<String>();
		for (String uid : availableUids.keySet()) {
			if (isBuyable(entPrefs, uid)) {
				uids.add(getExtendedUid(uid));
			}
		}
		return uids;
	}
	
	public ArrayList<String> getUidsExtended() {
		ArrayList<String> uids = new ArrayList<String>();
		for (String uid : availableUids.keySet()) {
			uids.add(getExtendedUid(uid));
		}
		return uids;
	}
	
	/**
	 * For example, uid "x" with data "p|q" gives "x|p|q", while a uid with null data or missing
	 * from the map is returned unchanged.
	 */
	public String getExtendedUid(String uid) {
		String extendedData = availableUids.get(uid);
		return extendedData != null ? uid + "|" + extendedData : uid;
	}
	
	public int getAppVersionCode() {
		return appVersionCode;
	}

	/**
	 * Returns the internal set itself, so a caller's change alters this catalogue.
	 */
	public Set<String> getEntitledUids() {
		return entitledUids;
	}
	
	public static long getLastRefreshTimestamp() {
		return lastRefreshTimestamp;
	}
	
	public String getMarketFeature(String key, String defaultValue) {
		String value = marketFeatures.get(key);
		return (value!=null ? value : defaultValue);
	}
	
	public void dump() {
		Log.d(LOG_TAG, "dump: Full dump of catalogue");
		Log.d(LOG_TAG, "appVersionCode: " + appVersionCode);
		Log.d(LOG_TAG, "entitledUids:");
		for (String uid : entitledUids) Log.d(LOG_TAG, "\t" + uid);
		Log.d(LOG_TAG, "availableUids:");
		for (String uid : availableUids.keySet()) Log.d(LOG_TAG, "\t" + uid + ": " + availableUids.get(uid));
		Log.d(LOG_TAG, "marketFeatures");
		for (String f : marketFeatures.keySet()) Log.d(LOG_TAG, "\t" + f + ": " + marketFeatures.get(f));
	}

	public String getSkuPrefix() {
		return skuPrefix;
	}
	
	/**
	 * Returns the internal map, so a caller's change is seen by getMarketFeature.
	 */
	public Map<String,String> getMarketFeatures() {
		return marketFeatures;
	}
	
}
