package com.music.NishaBanoSongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. The retriever fetches what it needs from the server.
 * The result is a TrackInfo, or empty when the track cannot be read.
 */
final class UrlInfoTask extends TrackInfoTask<String> {
	UrlInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The request goes out without extra headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// Not reachable, or not a file the retriever understands.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}
}
