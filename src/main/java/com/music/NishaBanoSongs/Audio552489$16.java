package com.music.NishaBanoSongs;

// Track info download task callback
final class
Audio552489$16
implements
MetadataTask.RequestCallback {

	final Audio552489 outer;
	final AudioItem item;


	Audio552489$16(Audio552489 a, AudioItem i) {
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
		// Only causes -3 and -1 keep the returned html in lastBadHtml. Other failures are ignored.
		if (cause == -3
				|| cause == -1)
			outer.lastBadHtml = html;
	}
}
