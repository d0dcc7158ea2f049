/*
 * Fills the outer activity's track-info fields from the item plus any downloaded tags, blanking
 * them when trackInfo is null, then swaps dialog 3 for dialog 2.
 */
package com.music.NishaBanoSongs;

// Track info download task listener
final class
Audio552489_TrackTagsListener
implements
TrackInfoListener {

	final Audio552489 outer;
	final AudioItem item;


	Audio552489_TrackTagsListener(Audio552489 a, AudioItem i) {
		super();
		outer = a;
		item = i;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;

		outer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
