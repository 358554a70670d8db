// Stand-in for the Facebook SDK: a share dialog that cannot show (there is no Facebook app here).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {

	public enum Mode { NATIVE }

	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	/** No content of any kind can be shown without a Facebook app. */
	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return false;
	}

	public boolean canShow(ShareContent content, Mode mode) {
		return false;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	/** Nothing can be shown, so the callback, if any, is told of an error. */
	public void show(ShareContent content) {
		if (callback != null)
			callback.onError(new FacebookException("No Facebook app to share with"));
	}
}
