package com.music.NishaBanoSongs;

/**
 * What a track info lookup found. For a live stream the fields are the status its server
 * reports: status is 0 while the stream is down, and the song title is what it plays now.
 * empty() stands for "nothing found"; it is one shared instance, so callers tell it apart by
 * reference.
 */
class DownloadResult {
	private static final DownloadResult EMPTY = new DownloadResult("");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	private final String songTitle;

	/**
	 * A null song title is kept as "".
	 */
	DownloadResult(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}

	static DownloadResult empty() {
		return EMPTY;
	}

	/**
	 * Never null; "" when there is none.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
