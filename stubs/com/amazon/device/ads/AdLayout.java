// Stand-in for the Amazon Mobile Ads SDK, written from the project's callers.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Banner view. Each request is answered on the main looper: without a registered app key it fails
 * as a request error, otherwise the view shows a plain "Ad" block and reports the ad as loaded.
 * After destroy nothing more is reported.
 */
public class AdLayout extends FrameLayout implements Ad {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private AdListener listener;
	private boolean destroyed = false;

	private final Runnable answer = new Runnable() {
		@Override
		public void run() {
			AdError error = AdRegistration.checkRegistered();
			if (error != null) {
				if (listener != null) listener.onAdFailedToLoad(AdLayout.this, error);
				return;
			}
			if (getChildCount() == 0) {
				TextView placeholder = new TextView(getContext());
				placeholder.setText("Ad");
				placeholder.setTextColor(Color.BLACK);
				placeholder.setBackgroundColor(0xFFF2A23A);
				placeholder.setGravity(Gravity.CENTER);
				addView(placeholder, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
			if (listener != null) listener.onAdLoaded(AdLayout.this, new AdProperties());
		}
	};

	public AdLayout(Context context, AdSize adSize) {
		super(context);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns false when the layout has been destroyed and no request is made.
	 */
	public boolean loadAd(AdTargetingOptions options) {
		if (destroyed) return false;
		handler.removeCallbacks(answer);
		handler.post(answer);
		return true;
	}

	public void destroy() {
		destroyed = true;
		handler.removeCallbacks(answer);
		listener = null;
		removeAllViews();
	}
}
