package com.syvorio.mahjongcore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Links to the stores' pages: this app, another app of ours, and the list of our apps.
 */
public final class MarketInterface {

	private static final String PUBLISHER = "TaDah Apps";

	private MarketInterface() {
	}

	/**
	 * @return <code>true</code> if the market has pages that the app can link to
	 */
	public static boolean canLinkToMarketPage(Market market) {
		// Whether a URI exists depends only on the market, so any package name serves.
		// BARNES_NOBLE and MOBIROO give false.
		return appPageUri(market, "") != null;
	}

	/**
	 * Opens this app's page in the store.
	 *
	 * @return <code>true</code> if the store link is used
	 */
	public static boolean showThisApp(Activity activity, Market market) {
		return showThisApp(activity, market, activity.getPackageName());
	}

	/**
	 * Opens the store page of the given app.
	 *
	 * @return <code>true</code> if the store link is used
	 */
	public static boolean showThisApp(Activity activity, Market market, String packageName) {
		return startStore(activity, appPageUri(market, packageName));
	}

	/**
	 * Opens the store's list of our apps.
	 *
	 * @return <code>true</code> if the store link is used
	 */
	public static boolean showOurApps(Activity activity, Market market) {
		String uri;
		switch (market) {
		case GOOGLE:
			// Uri.encode turns the space in the publisher name into %20.
			uri = "market://search?q=pub:" + Uri.encode(PUBLISHER);
			break;
		case AMAZON:
			uri = "amzn://apps/android?s=" + Uri.encode(PUBLISHER) + "&showAll=1";
			break;
		case SAMSUNG:
			uri = "samsungapps://SellerDetail/" + Uri.encode(PUBLISHER);
			break;
		default:
			uri = null;
		}
		return startStore(activity, uri);
	}

	private static String appPageUri(Market market, String packageName) {
		switch (market) {
		case GOOGLE:
			return "market://details?id=" + packageName;
		case AMAZON:
			return "amzn://apps/android?p=" + packageName;
		case SAMSUNG:
			return "samsungapps://ProductDetail/" + packageName;
		default:
			return null;
		}
	}

	/**
	 * This returns false, with nothing started, when the market has no link or no installed app
	 * handles the link's scheme, so the caller can fall back.
	 */
	private static boolean startStore(Activity activity, String uri) {
		if (uri == null) {
			return false;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
