/*
 * Resets the outer activity's track-info fields from the item's title and description, with blank
 * tag fields, then swaps dialog 3 for dialog 2.
 */
package com.music.NishaBanoSongs;

final class
Audio552489_ItemInfoRunnable
implements
Runnable {

	final Audio552489 outer;
	final AudioItem item;


	Audio552489_ItemInfoRunnable(Audio552489 a, AudioItem i) {
		outer = a;
		item = i;
	}


	@Override
	public final void
	run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
