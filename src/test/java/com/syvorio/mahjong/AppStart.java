package com.syvorio.mahjong;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android starts it (see {@link AppHost}) and saves each screen
 * reached as target/screens/NN-Activity.png. Not a test: run it with
 * <code>mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false</code>; add
 * <code>-Dtaps=playGame,...</code> to tap the views with those ids on the screens reached, in turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private int screenCount = 0;

	@Test
	public void start() throws Exception {
		// Old screens are cleared so that numbering starts at 01; listFiles gives null when the
		// folder is missing.
		File[] old = new File("target/screens").listFiles();
		for (File file : (old == null) ? new File[0] : old) {
			file.delete();
		}
		RuntimeEnvironment.setQualifiers(GameConstants.LANDSCAPE ? "w640dp-h360dp-land-xhdpi" : "w360dp-h640dp-port-xhdpi");
		AppHost.bindStore();
		// A device plays the raw sounds and music; Robolectric's media player needs to be told they exist.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));

		Intent intent = AppHost.launcherIntent();
		Activity activity = null;
		String taps = System.getProperty("taps", "");
		// The leading empty entry starts from the launcher before any tap. Taps "a,b" give "",
		// "a", "b", and -1 keeps a trailing empty entry, which saves the same screen again.
		for (String tap : (taps.isEmpty() ? "" : "," + taps).split(",", -1)) {
			if (!tap.isEmpty()) {
				System.out.println("tap " + tap);
				// activity is set by then: the first pass has no tap and starts the launcher.
				AppHost.tap(activity, tap);
				intent = next(activity);
			}
			while (intent != null) {
				System.out.println("start " + intent.getComponent().getShortClassName());
				activity = AppHost.start(intent);
				intent = next(activity);
			}
			save(activity);
		}
		System.out.println("reached " + activity.getClass().getSimpleName());
	}

	private Intent next(Activity activity) throws Exception {
		Intent next = AppHost.follow(activity);
		if (next != null) {
			// Each screen is saved before the next activity replaces it.
			save(activity);
		}
		return next;
	}

	/** Saves the activity's screen, and the dialog shown over it if there is one. */
	private void save(Activity activity) throws Exception {
		save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may belong to an earlier activity, hence the owner check.
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
			save(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
		}
	}

	private void save(View root, String name) throws Exception {
		// A view not yet laid out has width 0, and createBitmap refuses a zero size.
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
