package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.syvorio.utils.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

/** The rules under jobs 19 and 20: the catalogue's layers and fall-backs, and the timed tasks' schedule. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Loads the catalogue as the loader does, off the UI thread. */
	private AppCatalogue load(String downloaded) throws Exception {
		// With null, nothing is written, so a file written earlier in the same test stays.
		File file = new File(app.getFilesDir(), "catalogue.json");
		if (downloaded != null) {
			try (FileWriter out = new FileWriter(file)) {
				out.write(downloaded);
			}
		}
		// The singleton is cleared so that getInstance builds a new catalogue instead of keeping
		// the last one.
		ReflectionHelpers.setStaticField(AppCatalogue.class, "instance", null);
		// This runs on a second thread, since on the UI thread getInstance keeps an existing
		// catalogue.
		return Executors.newSingleThreadExecutor().submit(() -> AppCatalogue.getInstance(app)).get();
	}

	@Test
	public void catalogueLayersFeaturesAndFallsBackOffline() throws Exception {
		// With no active network, no refresh is tried, so the timestamp must not move.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		long refreshed = AppCatalogue.getLastRefreshTimestamp();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SharedPreferences owned = app.getSharedPreferences("EntitlementPreferences", 0);

		// Offline with nothing downloaded: the bundled catalogue, and no refresh tried
		AppCatalogue bundled = load(null);
		assertEquals(refreshed, AppCatalogue.getLastRefreshTimestamp());
		assertEquals(46, bundled.getAppVersionCode());
		assertEquals("GOOGLE", bundled.getMarketFeature("adsDefault", null));
		assertTrue(bundled.hasUidsToBuy(owned));
		assertEquals("story", prefs.getString("fbShare", null));

		// A downloaded catalogue: market features over app defaults over global ones; a runtime value
		// outside its options falls back to the first; dotted entitlements are left out
		AppCatalogue catalogue = load("{\"globalDefaultFeatures\":{\"fbLogin\":\"true\",\"adsDefault\":\"AMAZON\"},"
				+ "\"appDetails\":{\"PocketOlympicsFree\":{\"entitlement\":[\"a.b\",\"c\"],"
				+ "\"defaultFeatures\":{\"fbLogin\":\"false\",\"fbShare\":\"photo\",\"animateTransition\":\"sideways\"},"
				+ "\"google\":{\"version\":50,\"availableUids\":[\"a.b\"],\"features\":{\"fbShare\":\"false\"}}}}}");
		// adsDefault is only global. fbLogin is true globally but false in the app defaults, so
		// false. fbShare is photo in the app but false in the market, so false. "sideways" is not
		// an option, so the first, true, applies.
		assertEquals("AMAZON", catalogue.getMarketFeature("adsDefault", null));
		assertEquals("false", prefs.getString("fbLogin", null));
		assertEquals("false", prefs.getString("fbShare", null));
		assertEquals("true", prefs.getString("animateTransition", null));
		// The dotted "a.b" is left out; only "c" is an entitlement.
		assertEquals("[c]", catalogue.getEntitledUids().toString());
		// A bundle of several uids can't be bought once one of them is owned
		assertTrue(catalogue.hasUidsToBuy(owned));
		// Owning "b" owns part of the bundle "a.b", so nothing is left to buy.
		owned.edit().putInt("b", 2).commit();
		assertFalse(catalogue.hasUidsToBuy(owned));
		assertTrue(catalogue.hasPurchasedItems(owned));

		// On the UI thread an existing catalogue is kept; a broken download falls back to the bundled one
		assertSame(catalogue, AppCatalogue.getInstance(app));
		// Broken JSON falls back to the bundled catalogue.
		assertEquals(46, load("{\"appDetails\":").getAppVersionCode());
	}

	/** A server that takes the connection and then sends nothing: the download gives up. */
	@Test
	public void aDownloadFromAStalledServerGivesUp() throws Exception {
		File file = new File(app.getFilesDir(), "stalled.json");
		// Port 0 takes any free port; only loopback connections are taken.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread download = new Thread(() -> NetUtils.downloadFileNIO(file,
					"http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/catalogue.json"));
			// As a daemon, a download that never returns cannot keep the JVM alive.
			download.setDaemon(true);
			download.start();
			// The socket stays open without a byte sent until after the join, so only the
			// download's own timeout can end it.
			try (Socket stalled = server.accept()) {
				// The download must give up within 45 s.
				download.join(45000);
				assertFalse(download.isAlive());
			}
		}
	}

	@Test
	public void timedTasksRunOneAtATimeInDueOrder() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Caller caller = new Caller();
		List<Integer> run = caller.run;
		// The schedule file is named from the Caller class; "tsk" plus the id holds each due time
		// in milliseconds.
		SharedPreferences cron = app.getSharedPreferences("Caller.cron", 0);
		long now = System.currentTimeMillis();

		FutureTasks tasks = new FutureTasks(activity, caller, false);
		tasks.addTask(1, 0L, FutureTasks.HOUR, 1);
		tasks.addTask(2, now - FutureTasks.DAY, FutureTasks.YEARLY, -1);
		tasks.addTask(3, 0L, FutureTasks.ONE_TIME, 2);
		tasks.addTask(4, FutureTasks.DAY, FutureTasks.HOUR);
		// The three-argument form counts its first time from now; task 4 is not due for a day.
		assertTrue(cron.getLong("tsk4", 0) >= now + FutureTasks.DAY);

		// The most overdue first, one a call, only of the category asked for (or of any)
		assertTrue(tasks.actionWaitingTask(1));
		// Category 1 takes task 2 (category -1, any), then task 1; task 3 is category 2 and task 4
		// is not due.
		assertTrue(tasks.actionWaitingTask(1));
		assertFalse(tasks.actionWaitingTask(1));
		assertEquals("[2, 1]", run.toString());
		Calendar nextYear = Calendar.getInstance();
		nextYear.setTimeInMillis(now - FutureTasks.DAY);
		nextYear.add(Calendar.YEAR, 1);
		// A yearly task moves on one calendar year from its due time, not from now.
		assertEquals(nextYear.getTimeInMillis(), cron.getLong("tsk2", 0));
		// An hourly task moves on from the time it ran.
		assertTrue(cron.getLong("tsk1", 0) >= now + FutureTasks.HOUR);

		// A task not handled stays due; a one-time task handled is never scheduled again
		caller.handled = false;
		assertFalse(tasks.actionWaitingTask(2));
		caller.handled = true;
		assertTrue(tasks.actionWaitingTask(2));
		// Task 3 shows twice: the call not handled left it due.
		assertEquals("[2, 1, 3, 3]", run.toString());
		// Long.MAX_VALUE marks a one-time task that will never be due again.
		assertEquals(Long.MAX_VALUE, cron.getLong("tsk3", 0));

		// A new schedule keeps the stored due dates and leaves suppressed tasks out
		tasks = new FutureTasks(activity, caller, false);
		tasks.addTask(1, 0L, FutureTasks.HOUR, 1);
		tasks.addTask(3, 0L, FutureTasks.ONE_TIME, 2);
		// The new schedule reads the stored times: task 1 is an hour off and task 3 is never due.
		assertFalse(tasks.hasTaskWaiting());
	}

	/** The schedule's owner, as the activities are: its class names the schedule's file. */
	private static final class Caller implements FutureTasks.Callback {
		final List<Integer> run = new ArrayList<>();
		boolean handled = true;

		@Override
		public boolean onActionFutureEvent(FutureTasks.Task task) {
			run.add(task.getId());
			return handled;
		}
	}
}
