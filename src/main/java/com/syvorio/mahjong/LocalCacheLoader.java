package com.syvorio.mahjong;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that keeps its last result: starting it delivers the kept result at once and loads
 * again only when there is none yet or the content has changed since.
 */
public abstract class LocalCacheLoader<D> extends AsyncTaskLoader<D> {

	private D result;

	public LocalCacheLoader(Context context) {
		super(context);
	}

	/**
	 * A result that arrives after a reset is dropped; one that arrives while stopped is kept
	 * for the next start.
	 */
	@Override
	public void deliverResult(D data) {
		if (isReset()) {
			return;
		}
		result = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		}
		// takeContentChanged is called first because it also clears the changed flag. If the null
		// check came first, a missing result would leave the flag set for the next start.
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// With the result dropped, the next start loads anew.
		result = null;
	}
}
