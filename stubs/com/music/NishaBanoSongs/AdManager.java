package com.music.NishaBanoSongs;

// Stand-in for the ad service: there is no ad provider (AdProvider.get gives null), so no ad
// shows and the ad slot is hidden.

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Puts content ads into a screen's ad slot.
 */
public class AdManager {

	// The slot last shown, so refresh can show it again; weak so a closed screen is not kept.
	private static WeakReference<Activity> lastActivity;
	private static WeakReference<LinearLayout> lastLayout;


	/**
	 * Shows a content ad in the layout, which may be null. Without a provider the slot is hidden
	 * so it takes no room.
	 */
	public static void showContentAd(Activity activity, LinearLayout layout) {
		if (layout == null) {
			return;
		}

		lastActivity = new WeakReference<Activity>(activity);
		lastLayout = new WeakReference<LinearLayout>(layout);

		layout.setVisibility(AdProvider.get(activity) != null ? View.VISIBLE : View.GONE);
	}


	/**
	 * Shows the last ad slot again, when its screen is still there.
	 */
	public static void refresh() {
		Activity activity = lastActivity != null ? lastActivity.get() : null;
		LinearLayout layout = lastLayout != null ? lastLayout.get() : null;
		if (activity != null && layout != null && !activity.isFinishing()) {
			showContentAd(activity, layout);
		}
	}
}
