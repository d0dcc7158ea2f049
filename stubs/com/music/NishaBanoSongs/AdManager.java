// Stand-in for the ad service: there is no ad provider (AdProvider.get gives null), so no ad
// shows and the ad slot is hidden.
package com.music.NishaBanoSongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Puts content ads into a screen's ad slot.
 */
public class AdManager {

	/**
	 * The layout may be null. With no provider the slot is hidden so it takes no room.
	 */
	public static void showContentAd(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}


	/**
	 * There is no ad to refresh.
	 */
	public static void refresh() {
	}
}
