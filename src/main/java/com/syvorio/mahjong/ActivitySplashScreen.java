/*
 * Splash screen that shows a themed logo, shrinks a title image and fades in text before it opens
 * the menu. onResume starts the title animation once and posts an 8-second fallback that starts
 * the menu. As AnimationListener, this activity chains the steps. The title start schedules the
 * intro sound, the title end starts the text fade and the text start hides the title. The text end
 * releases the sound and reschedules the menu 1.5 seconds later. onPause cancels every pending
 * handler callback.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvorio.utils.GraphicUtils;

public class ActivitySplashScreen extends Activity implements Animation.AnimationListener {

	private static final String LOG_TAG = "ActivitySplashScreen";
	
	private Handler handler;
	private ImageView logo;
    private ImageView titleView;
	private TextView splashText;
	private SharedPreferences preferences;
	/**
	 * Filled in onCreate before applyThemeSettings reads the screen size.
	 */
	private final DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Lets the title animation run only on the first resume; later resumes only repost the
	 * fallback timer.
	 */
	private boolean startAnimation = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash_screen);
		
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		handler = new Handler();
		
		// Reapplies preference defaults so that game_theme and sound_required have values.
		PreferenceManager.setDefaultValues(this, R.xml.preference, true);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		logo = (ImageView) findViewById(R.id.ivTaDahAppsLogo);
		
		titleView = (ImageView) findViewById(R.id.ivTaDahAppsTitle);
		// Must follow the metrics and preferences setup above, since it reads both.
		applyThemeSettings();

		splashText = (TextView) this.findViewById(R.id.splashText);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/DomoAregatoNormal.ttf");
		splashText.setTypeface(font);
		splashText.setVisibility(View.INVISIBLE);

		SoundManager.Initialise(this);
		SoundManager.releaseEndOfGameSounds();
		SoundManager.loadIntroSound(this);
		
		SoundManager.setSoundOn(preferences.getBoolean("sound_required", true));
		
	}
	
	/**
	 * The XMAS theme looks up a drawable named santa1 and falls back to the default logo when
	 * getIdentifier returns 0. The bitmap is scaled to fit a square of the shorter screen side;
	 * for example, 1080x1920 gives a 1080x1080 box.
	 */
	private void applyThemeSettings() {

		String theme = preferences.getString("game_theme", "");
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

		int shortSide = Math.min(width, height);
        int resourceId = R.drawable.syvorio_logo_reverse;
		if (theme.equals("XMAS"))
			resourceId = getResources().getIdentifier("santa1", "drawable", getPackageName());

		if (resourceId == 0)
			resourceId = R.drawable.syvorio_logo_reverse;
		
		logo.setImageBitmap(GraphicUtils.getBitmapScaledToFit(this, resourceId, shortSide, shortSide, Bitmap.Config.ARGB_8888));
	}

	@Override
	public void onAttachedToWindow() {
	  super.onAttachedToWindow();
	  Window window = getWindow();
	  window.setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Cancels the pending sound and menu start so that neither fires while paused; onResume
		// reposts the menu start.
		handler.removeCallbacksAndMessages(null);

		// The title image is dropped only when the activity is finishing.
		if (this.isFinishing())
			titleView.setImageResource(0);
	}
	
	Runnable playIntroSound = new Runnable() {
		@Override
		public void run() {
			SoundManager.PlaySound(SoundManager.Effect.INTRO);

		}
	};
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		if (startAnimation) {
			startAnimation = false;
			Animation titleShrink = AnimationUtils.loadAnimation(this, R.anim.splash_scale_out_new);
			titleShrink.setFillAfter(true);
			titleShrink.setAnimationListener(this);
			titleView.startAnimation(titleShrink);
		}

		// Starts the menu after 8 seconds unless onAnimationEnd first replaces this with a
		// 1.5-second delay.
		handler.postDelayed(startGame, 8000);
		
	}

	/**
	 * Finishing the splash after opening the menu means Back does not return to it.
	 */
	Runnable startGame = new Runnable() {
		@Override
		public void run() {
		    Intent intent = new Intent(ActivitySplashScreen.this, ActivityOpeningMenu.class);
			startActivity(intent);
			ActivitySplashScreen.this.finish();
		}
	};
	
	@Override
	protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}


	@Override
	protected void onStart() {
		super.onStart();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Each view's current animation tells which of the two animations ended.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// handle any animation finishing here
		if (animation == titleView.getAnimation()) {
			Animation textAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_fade_in_text);
			textAnimation.setFillAfter(true);
			textAnimation.setAnimationListener(this);
			splashText.startAnimation(textAnimation);
		}
		else if (animation == splashText.getAnimation()) {
			// the text animation has finished, so start the next activity shortly
			SoundManager.releaseIntroSound();
			// Removing the earlier post first ensures the menu starts only once.
			handler.removeCallbacks(startGame);
			handler.postDelayed(startGame, 1500);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// handle any animation starting here
		if (animation == titleView.getAnimation()) {
			// The intro sound plays 800 ms after the title shrink begins; the removal avoids a
			// duplicate post.
			handler.removeCallbacks(playIntroSound);
			handler.postDelayed(playIntroSound, 800);
		}
		else if (animation == splashText.getAnimation()) {
			// The title is hidden and its image dropped once the text fade takes over.
			titleView.setVisibility(View.GONE);
			titleView.setImageResource(0);
		}
	}

}
