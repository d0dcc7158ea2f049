package com.music.NishaBanoSongs;

/**
 * The cache side of the app, as AudioCacheService offers it. It only carries the listener type
 * that the cache maps report status changes through.
 */
public interface AudioCacheControl {
	interface StatusListener {
		void onStatusChanged(String url, CacheItem.State status);
	}
}
