package com.selnoren.burungcenderawasih;

import android.os.AsyncTask;

/** Loads a track's details off the main thread and hands them to its callback, unless cancelled. */
@SuppressWarnings("deprecation")
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, LoadResult> {
	interface Callback {
		void onLoadCompleted(LoadResult result);
	}

	private final Callback callback;

	TrackInfoLoader(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		callback.onLoadCompleted(result);
	}
}
