package com.music.NishaBanoSongs;

/**
 * One entry of an AudioCacheMap: what the cache knows about one track, stored under the
 * track's uri.
 */
public class CacheItem {
	/**
	 * The states of a cache entry: its download and, for the list, its playback.
	 */
	public enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** True when the downloaded file at cachePath is complete. */
	public boolean cached;
	/** The name the entry is stored under (the track's uri); AudioCacheMap.getCachePath takes it. */
	public String fileName = "";
	/** The local file the track is (or is being) downloaded to; "" when none. */
	public String cachePath = "";
	public State state = State.NONE;
	/** The stored resume position. */
	public int progress;

	/**
	 * Returns a new entry with no name, no file and state NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.fileName = fileName;
		item.cachePath = cachePath;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
