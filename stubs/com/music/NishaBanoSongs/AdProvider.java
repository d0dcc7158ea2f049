// Stand-in for the ad service: there is no ad provider, so no ad shows.
package com.music.NishaBanoSongs;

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
