package com.music.NishaBanoSongs;

// Track info download task callback
final class
Audio552489_StatusPageCallback
implements
MetadataTask.RequestCallback {

	final Audio552489 outer;
	final AudioItem item;


	Audio552489_StatusPageCallback(Audio552489 a, AudioItem i) {
		super();
		outer = a;
		item = i;
	}


	@Override
	public final void onDownloaded(
			DownloadResult downloadResult) {
		outer.showTrackInfo(item, downloadResult);
	}


	@Override
	public final void
	onFailed(
			String html,
			int cause) {
		// Only BAD_PAGE and NO_PAGE keep the returned html in lastBadHtml. Other failures are
		// ignored.
		if (cause == MetadataTask.BAD_PAGE
				|| cause == MetadataTask.NO_PAGE)
			outer.lastBadHtml = html;
	}
}
