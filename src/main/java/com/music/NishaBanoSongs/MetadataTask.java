package com.music.NishaBanoSongs;

/**
 * One status request for a live stream, run by a ShoutcastInfoTask. The task fills in the
 * stream and, when the status page fails, why. As the task's callback the request then tells
 * its RequestCallback how it went, and has a failure reported to the user.
 */
final class MetadataTask implements TrackInfoTask.Callback {
	/**
	 * Hears how a status request went, on the main thread.
	 */
	interface RequestCallback {
		void onDownloaded(DownloadResult result);

		/**
		 * The html is the URL of the stream whose status page failed; the cause is NO_PAGE,
		 * NOT_REACHED or BAD_PAGE.
		 */
		void onFailed(String html, int cause);
	}

	/**
	 * The stream has no status page: it has no http address, or its server answered the page
	 * request with an error.
	 */
	static final int NO_PAGE = -1;

	/**
	 * The server could not be reached or stopped answering; a later request may work.
	 */
	static final int NOT_REACHED = -2;

	/**
	 * The page is not a status line.
	 */
	static final int BAD_PAGE = -3;

	private final RequestCallback callback;
	private final Runnable failureReport;

	// Set by the task before it reports.
	String streamUrl;
	int cause;

	MetadataTask(RequestCallback callback, Runnable failureReport) {
		this.callback = callback;
		this.failureReport = failureReport;
	}

	/**
	 * The task hands over the parsed status, or DownloadResult.empty() when the page failed.
	 */
	@Override
	public void onTrackInfo(DownloadResult result) {
		if (result != DownloadResult.empty()) {
			callback.onDownloaded(result);
			return;
		}
		callback.onFailed(streamUrl, cause);
		failureReport.run();
	}
}
