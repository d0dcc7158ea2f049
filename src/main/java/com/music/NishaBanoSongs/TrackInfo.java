package com.music.NishaBanoSongs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file track. It is a DownloadResult (the title is its song title) so that it
 * comes back from a TrackInfoTask the way a stream's status does. Artist, album and year are
 * null when the file lacks them.
 */
final class TrackInfo extends DownloadResult {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year) {
		super(title);
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags through a retriever whose data source is set.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
