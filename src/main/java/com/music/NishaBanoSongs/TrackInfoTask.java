package com.music.NishaBanoSongs;

import android.os.AsyncTask;

/**
 * Looks up what can be shown about one track, off the main thread. The callback hears the
 * result on the main thread, and not at all once the task is cancelled; a lookup that found
 * nothing hands it DownloadResult.empty().
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, DownloadResult> {
	interface Callback {
		void onTrackInfo(DownloadResult result);
	}

	private final Callback callback;

	TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	/**
	 * A callback for the file lookups (AssetInfoTask, UrlInfoTask): it passes the TrackInfo they
	 * read on to the listener, or null when they read nothing.
	 */
	static Callback forListener(final TrackInfoListener listener) {
		return new Callback() {
			@Override
			public void onTrackInfo(DownloadResult result) {
				listener.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
			}
		};
	}

	/**
	 * A null result (the lookup failed) goes out as DownloadResult.empty().
	 */
	@Override
	protected void onPostExecute(DownloadResult result) {
		callback.onTrackInfo(result != null ? result : DownloadResult.empty());
	}
}
