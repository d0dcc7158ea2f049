package com.music.NishaBanoSongs;

/**
 * Hears, on the main thread, the tags that a file track's lookup read.
 */
interface TrackInfoListener {
	/**
	 * The info is null when the file could not be read.
	 */
	void onTrackInfo(TrackInfo info);
}
