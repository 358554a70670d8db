package com.syvorio.mahjong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.StoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric as Android starts it: the application, then the manifest's
 * launcher, then each activity an activity starts, with the store's billing service bound. Each
 * screen reached is saved as target/screens/NN-Activity.png. Not a test: run it with
 * <code>mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false</code>; add
 * <code>-Dtaps=play,...</code> to tap the views with those ids on the screens reached, in turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private int screenCount = 0;

	@Test
	public void start() throws Exception {
		File[] old = new File("target/screens").listFiles();
		for (File file : (old == null) ? new File[0] : old) {
			file.delete();
		}
		RuntimeEnvironment.setQualifiers(GameConstants.LANDSCAPE ? "w640dp-h360dp-land-xhdpi" : "w360dp-h640dp-port-xhdpi");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new StoreStandIn());

		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = null;
		String taps = System.getProperty("taps", "");
		for (String tap : (taps.isEmpty() ? "" : "," + taps).split(",", -1)) {
			if (!tap.isEmpty()) {
				int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
				View view = activity.findViewById(id);
				System.out.println("tap " + tap + (view == null ? ": no such view on this screen" : ""));
				if (view != null) {
					view.performClick();
				}
				intent = follow(activity);
			}
			while (intent != null) {
				activity = start(intent);
				intent = follow(activity);
			}
			save(activity);
		}
		System.out.println("reached " + activity.getClass().getSimpleName());
	}

	/** Builds the activity the intent names, as Android would. */
	private Activity start(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("start " + c.getSimpleName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Lets the activity's own timers run for up to 20 seconds; returns the next activity it starts, if any. */
	private Intent follow(Activity activity) throws Exception {
		for (int second = 0; second < 20; second++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				save(activity);
				return next;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		return null;
	}

	/** Saves the activity's screen, and the dialog shown over it if there is one. */
	private void save(Activity activity) throws Exception {
		save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
			save(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
		}
	}

	private void save(View root, String name) throws Exception {
		if (root.getWidth() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", String.format("%02d-%s.png", ++screenCount, name));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
