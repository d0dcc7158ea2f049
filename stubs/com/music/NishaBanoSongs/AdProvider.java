package com.music.NishaBanoSongs;

// Stand-in for the ad service: there is no ad provider, so no ad shows.

import android.app.Activity;

/**
 * Gives the ad provider for a screen.
 */
public class AdProvider {

	/**
	 * The stand-in has no provider and always returns null.
	 */
	public static Object get(Activity activity) {
		return null;
	}
}
