// Stand-in for the Google Mobile Ads SDK, written from the project's callers.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Banner view. Each request is answered on the main looper: without an ad unit id or size it fails
 * as an invalid request, otherwise the view shows a plain "Ad" block and reports the ad as loaded.
 * While paused the answer waits for resume; after destroy nothing more is reported.
 */
public class AdView extends FrameLayout {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;

	private boolean requestPending = false;
	private boolean paused = false;
	private boolean destroyed = false;

	private final Runnable answer = new Runnable() {
		@Override
		public void run() {
			requestPending = false;
			// The real SDK throws IllegalStateException when the ad unit id or size is unset; this
			// stub reports an invalid request instead.
			if (adUnitId == null || adUnitId.length() == 0 || adSize == null) {
				if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				return;
			}
			if (getChildCount() == 0) {
				TextView placeholder = new TextView(getContext());
				placeholder.setText("Ad");
				placeholder.setTextColor(Color.WHITE);
				placeholder.setBackgroundColor(0xFF2E5C8A);
				placeholder.setGravity(Gravity.CENTER);
				addView(placeholder, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
			if (adListener != null) adListener.onAdLoaded();
		}
	};

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (destroyed) return;
		requestPending = true;
		handler.removeCallbacks(answer);
		if (!paused) handler.post(answer);
	}

	public void pause() {
		paused = true;
		handler.removeCallbacks(answer);
	}

	public void resume() {
		paused = false;
		handler.removeCallbacks(answer);
		if (requestPending && !destroyed) handler.post(answer);
	}

	public void destroy() {
		destroyed = true;
		requestPending = false;
		handler.removeCallbacks(answer);
		adListener = null;
		removeAllViews();
	}
}
