package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.android.vending.billing.StoreStandIn;
import com.google.android.gms.ads.AdView;
import com.syvorio.mahjongcore.Entitlement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Jobs 17 (shop and purchases), 21 (ads), 22 (analytics) and 23 (Facebook), followed from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopAdsJobsTest {

	/** The unpaid store, noting each sku a purchase asks it for. */
	private static class AskedStore extends StoreStandIn {
		/**
		 * Skus in the order purchases asked for them.
		 */
		final List<String> asked = new ArrayList<>();

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			asked.add(sku);
			// Whatever the base store answers is passed on unchanged.
			return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
		}
	}

	/** This test's own store: says full_content is owned and prices no_ads; it still sells nothing. */
	private static class OwningStore extends StoreStandIn {
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
			// Replaces the owned list, so full_content is the only item the store reports as
			// owned.
			owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("full_content")));
			return owned;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			Bundle details = super.getSkuDetails(apiVersion, packageName, type, skus);
			// Replaces the details, so only no_ads gets a price.
			details.putStringArrayList("DETAILS_LIST",
					new ArrayList<>(Arrays.asList("{\"productId\":\"no_ads\",\"price\":\"£0.79\"}")));
			return details;
		}
	}

	/** Counts what an ad manager tells its listener. */
	private static class AdEvents implements AdManager.AdManagerListener {
		final List<View> providers = new ArrayList<>();
		/**
		 * One count per callback. onBannerAdOpened is ignored.
		 */
		int loaded, closed, failed;

		public void onInterstitialAdLoaded() {
			loaded++;
		}

		public void onInterstitialAdClosed() {
			closed++;
		}

		public void onBannerAdOpened() {
		}

		public void onFailedAdProvider() {
			failed++;
		}

		public void onNewAdProvider(View adView) {
			providers.add(adView);
		}
	}

	private static void bind(IBinder store) {
		// Must match the app's bind intent in both action and package, or no service is handed
		// back and billing stays down.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Waits for the menu's background audit, which ends by stamping the prices it fetched. */
	private static void awaitAudit() throws InterruptedException {
		// The audit runs off the main thread. Polls up to 100 times at 50 ms, about 5 s.
		for (int i = 0; i < 100 && !prefs(Entitlement.PRICE_PREFERENCES).contains("timestamp"); i++) {
			Thread.sleep(50);
		}
		assertTrue("audit ran", prefs(Entitlement.PRICE_PREFERENCES).contains("timestamp"));
		// Then applies what the audit posted to the main looper.
		AppHost.idle();
	}

	/** Taps "Add Features" on the menu and returns the shop it shows. */
	private static DlgShop openShop(Activity menu) {
		AppHost.tap(menu, "addFeatures");
		// The shop is found by type, whatever its tag.
		for (Fragment f : ((FragmentActivity) menu).getSupportFragmentManager().getFragments()) {
			if (f instanceof DlgShop) {
				return (DlgShop) f;
			}
		}
		throw new AssertionError("no shop shown");
	}

	private static List<String> labels(DlgShop shop) {
		RadioGroup items = shop.getView().findViewById(R.id.ShopDialogItemGroup);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < items.getChildCount(); i++) {
			// Each label is tag=text, e.g. "no_ads=Remove the ads £0.79". Without a price the text
			// ends in a space.
			labels.add(items.getChildAt(i).getTag() + "=" + ((TextView) items.getChildAt(i)).getText());
		}
		return labels;
	}

	private static void purchase(DlgShop shop) {
		shop.getView().findViewById(R.id.ShopDialogPurchaseButton).performClick();
		AppHost.idle();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
	}

	private static Activity playGame(Activity menu) throws Exception {
		AppHost.tap(menu, "playGame");
		Activity game = AppHost.start(AppHost.follow(menu));
		// Runs the main looper's tasks due within two seconds of the game's start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return game;
	}

	/** Job 17: the shop lists the catalogue's items; a purchase asks billing, which answers unpaid. */
	@Test
	public void shopPurchaseAsksBillingAndGrantsNothing() throws Exception {
		// A purchase recorded here but not owned at the store is taken back by the audit.
		prefs(Entitlement.PREFERENCES).edit().putInt("no_ads", Entitlement.PURCHASED).commit();
		AskedStore store = new AskedStore();
		bind(store);
		Activity menu = AppHost.launch();
		awaitAudit();
		// The audit removes the key rather than storing a zero.
		assertFalse(prefs(Entitlement.PREFERENCES).contains("no_ads"));

		DlgShop shop = openShop(menu);
		List<String> labels = labels(shop);
		assertEquals(2, labels.size());
		assertTrue(labels.get(0), labels.get(0).startsWith("full_content=Unlock "));
		// AskedStore prices nothing, so the label ends in a bare space.
		assertEquals("no_ads=Remove the ads ", labels.get(1));

		purchase(shop);
		// The first listed item is selected by default, so only full_content is asked for.
		assertEquals(Arrays.asList("full_content"), store.asked);
		// No toast: the store answered, so billing was not down.
		assertNull(ShadowToast.getLatestToast());
		SharedPreferences entitled = prefs(Entitlement.PREFERENCES);
		assertFalse(entitled.contains("full_content") || entitled.contains("no_ads"));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.addFeatures).getVisibility());
	}

	/** Job 17: what the store owns is left out of the shop, other items carry its price; buying an owned one is refused. */
	@Test
	public void ownedItemLeavesShopAndIsAlreadyOwned() throws Exception {
		bind(new OwningStore());
		ActivityOpeningMenu menu = (ActivityOpeningMenu) AppHost.launch();
		awaitAudit();
		// The audit stores the store's owned item locally.
		assertTrue(Entitlement.isPurchased(prefs(Entitlement.PREFERENCES).getInt("full_content", 0)));

		DlgShop shop = openShop(menu);
		assertEquals(Arrays.asList("no_ads=Remove the ads £0.79"), labels(shop));

		// Called directly because the shop no longer lists full_content.
		menu.requestPurchase("full_content", "dialog");
		assertEquals(menu.getString(R.string.already_owned), toast());
	}

	/** Job 17: with no store to bind, a purchase from the shop says billing is down. */
	@Test
	public void purchaseWithoutStoreSaysBillingIsDown() throws Exception {
		Activity menu = AppHost.launch();
		purchase(openShop(menu));
		assertEquals(menu.getString(R.string.in_app_billing_is_down), toast());
		assertFalse(prefs(Entitlement.PREFERENCES).contains("full_content"));
	}

	/** Job 21: the free game shows the Google banner the catalogue calls for by default. */
	@Test
	public void gameShowsGoogleBanner() throws Exception {
		AppHost.bindStore();
		Activity game = playGame(AppHost.launch());
		ViewGroup holder = game.findViewById(R.id.adViewHolder);
		assertEquals(1, holder.getChildCount());
		assertTrue(holder.getChildAt(0) instanceof AdView);
		assertEquals("Ad", ((TextView) ((ViewGroup) holder.getChildAt(0)).getChildAt(0)).getText());
	}

	private static AdManager manager(Activity activity, AdEvents events, String... features) {
		Map<String, String> map = new HashMap<>();
		// Arguments are key, value pairs. An odd count throws on the last key.
		for (int i = 0; i < features.length; i += 2) {
			map.put(features[i], features[i + 1]);
		}
		return AdManagerFactory.newInstance(activity, map, events);
	}

	/** Job 21: the factory picks the manager from the country's feature, else the default one, else Google. */
	@Test
	public void factoryPicksManagerFromFeatures() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A country's key is "ads" plus the locale's country code, and it outranks "adsDefault".
		String country = "ads" + activity.getResources().getConfiguration().locale.getCountry();
		AdEvents events = new AdEvents();
		assertTrue(manager(activity, events) instanceof GoogleAdManager);
		assertTrue(manager(activity, events, "adsDefault", "AMAZON") instanceof AmazonAdManager);
		// "mediated" here and "MEDIATED" below pick the same manager, so the value's case does not
		// matter.
		assertTrue(manager(activity, events, "adsDefault", "mediated") instanceof MediatedAdManager);
		assertTrue(manager(activity, events, "adsDefault", "AMAZON", country, "GOOGLE") instanceof GoogleAdManager);
	}

	/** Job 21: Google banner announced once and removed on stop; interstitial loaded, shown once, closed. */
	@Test
	public void googleBannerAndInterstitial() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdEvents events = new AdEvents();
		AdManager ads = manager(activity, events);
		FrameLayout holder = new FrameLayout(activity);
		holder.addView(ads.loadAdView());
		ads.startAdView();
		AppHost.idle();
		// Exactly one announcement, and it is the view put in the holder.
		assertEquals(Arrays.asList(holder.getChildAt(0)), events.providers);
		ads.stopBannerAd();
		// Stopping the banner takes it out of its parent.
		assertEquals(0, holder.getChildCount());

		ads.loadInterstitial();
		// Loading finishes only once the looper runs.
		assertFalse(ads.isInterstitialLoaded());
		AppHost.idle();
		assertEquals(1, events.loaded);
		assertTrue(ads.isInterstitialLoaded());
		ads.showInterstitial();
		AppHost.idle();
		// A second show after the close does nothing, so closed stays at 1.
		ads.showInterstitial();
		AppHost.idle();
		assertEquals(1, events.closed);
		assertFalse(ads.isInterstitialLoaded());
	}

	/** Job 21: the Amazon banner is announced once across its refreshes; the mediated manager turns to Google when Amazon fails. */
	@Test
	public void amazonBannerAndMediatedFallback() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdEvents events = new AdEvents();
		// A refresh every 1000 ms. The 3500 ms below gives three refreshes, yet the banner is
		// announced once.
		AdManager amazon = manager(activity, events, "adsDefault", "AMAZON", "adsAmazonRefresh", "1000");
		amazon.onResume();
		View banner = amazon.loadAdView();
		amazon.startAdView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals(Arrays.asList(banner), events.providers);
		assertTrue(banner instanceof AdLayout);
		// Releases the Amazon banner before the next manager uses the same activity.
		amazon.onDestroy();

		events = new AdEvents();
		AdManager mediated = manager(activity, events, "adsDefault", "MEDIATED");
		mediated.loadAdView();
		mediated.startAdView();
		AdRegistration.setAppKey("");
		AppHost.idle();
		// An Amazon failure is answered with a Google banner, not reported to the listener.
		assertEquals(0, events.failed);
		assertEquals(1, events.providers.size());
		assertTrue(events.providers.get(0) instanceof AdView);
	}

	/** Job 22: the menu and the game send their screen hits, and the game its starting event. */
	@Test
	public void analyticsHitsForMenuAndGame() throws Exception {
		AppHost.bindStore();
		Activity menu = AppHost.launch();
		List<Map<String, String>> hits = ((ApplicationBase) menu.getApplication())
				.getTracker(ApplicationBase.TrackerName.APP_TRACKER).getSentHits();
		// Hits come in send order; the first is the menu's screen view.
		Map<String, String> screen = hits.get(0);
		assertEquals("screenview", screen.get("&t"));
		// &t is the hit type, &cd the screen name, &cd1 and &cd4 custom dimensions, &ea the event
		// action.
		assertEquals("MenuScreen", screen.get("&cd"));
		assertEquals("Has Ads", screen.get("&cd1"));

		playGame(menu);
		List<String> seen = new ArrayList<>();
		// The menu's hit is skipped. The game's hits are matched in any order.
		for (Map<String, String> hit : hits.subList(1, hits.size())) {
			seen.add(hit.get("&t") + ":" + hit.get("&cd") + ":" + hit.get("&ea") + ":" + hit.get("&cd4"));
		}
		assertTrue(seen.toString(), seen.contains("screenview:GameScreen:null:MAHJONG_OLYMPICS"));
		assertTrue(seen.toString(), seen.contains("event:GameScreen:Starting:MAHJONG_OLYMPICS"));
	}

	/** Job 23: login is offered; with no Facebook app it signs nobody in, so no welcome and no share. */
	@Test
	public void facebookSignsNobodyIn() throws Exception {
		ActivityOpeningMenu menu = (ActivityOpeningMenu) AppHost.launch();
		assertTrue(menu.isFbLoginActive() && menu.isFbShareActive());
		Button login = (Button) AppHost.tap(menu, "facebookLogin");
		assertEquals(View.VISIBLE, login.getVisibility());
		assertEquals(menu.getString(R.string.facebook_login), login.getText().toString());
		assertFalse(menu.fbIsLoggedIn());
		menu.onWindowFocusChanged(true);
		// Empty because nobody is signed in.
		assertEquals("", ((TextView) menu.findViewById(R.id.salutation)).getText().toString());
		assertFalse(menu.fbCanPost());
	}
}
