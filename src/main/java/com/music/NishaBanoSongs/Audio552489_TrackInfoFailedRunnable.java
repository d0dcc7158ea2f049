/*
 * Removes dialog 3 on the outer activity and shows a long toast saying track info couldn't be
 * fetched.
 */
package com.music.NishaBanoSongs;

import android.widget.Toast;

final class
Audio552489_TrackInfoFailedRunnable
implements
Runnable {

	final Audio552489 outer;


	Audio552489_TrackInfoFailedRunnable(Audio552489 a) {
		outer = a;
	}


	@Override
	public final void
	run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).
				show();
	}
}
