package com.syvorio.mahjong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.StoreStandIn;
import com.syvorio.gamefunctions.BoardLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The host's part of a start, as Android does it: binds the store's billing service, starts the
 * launcher, builds each activity an activity starts, and lets the app's own timers run.
 */
public final class AppHost {

	private AppHost() {
	}

	/**
	 * What a new process starts without: BoardLayout keeps its board list for the whole process, so
	 * each test's start loads it anew, as the app's start does.
	 */
	public static void newProcess() throws Exception {
		// The flag is named as a string, so renaming it in BoardLayout fails here at run time.
		Field loaded = BoardLayout.class.getDeclaredField("preLoadComplete");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
	}

	/** Binds the store's billing service as a device with a store would. */
	public static void bindStore() {
		// Action and package must match the intent the billing client binds with, or bindService
		// finds no service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new StoreStandIn());
	}

	/** The manifest's launcher intent. */
	public static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Builds the activity the intent names, as Android would. */
	public static Activity start(Intent intent) throws Exception {
		// The intent must name its component; the class must be on the test classpath.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Starts the app from its launcher and follows it to the screen where it waits for the user. */
	public static Activity launch() throws Exception {
		return startAndFollow(launcherIntent());
	}

	/** Starts the intent's activity, then each one it starts in turn; returns the last. */
	public static Activity startAndFollow(Intent intent) throws Exception {
		Activity activity = start(intent);
		// A chain of activities that never stops starting another never returns.
		for (Intent next = follow(activity); next != null; next = follow(activity)) {
			activity = start(next);
		}
		return activity;
	}

	/** Lets the app's timers run for up to 20 seconds; returns the next activity the activity starts, if any. */
	public static Intent follow(Activity activity) {
		// Posted work runs before the clock moves on one second. A start posted 2.5 s ahead is
		// found on the fourth pass.
		for (int second = 0; second < 20; second++) {
			idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// getNextStartedActivity takes the intent off the queue, so an intent without a
			// component is dropped.
			if (next != null && next.getComponent() != null) {
				return next;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return null;
	}

	/** Taps the view with that id name, as a user would; returns the view. */
	public static View tap(Activity activity, String idName) {
		// getIdentifier gives 0 for an unknown name, and no view is then found.
		View view = activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
		if (view == null) {
			throw new AssertionError("no view " + idName + " on " + activity.getClass().getSimpleName());
		}
		view.performClick();
		// The click's posted work runs before the view is returned.
		idle();
		return view;
	}

	/** Runs the work posted to the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
