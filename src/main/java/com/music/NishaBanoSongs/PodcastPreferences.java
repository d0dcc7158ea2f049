package com.music.NishaBanoSongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

	private static final String PREF_PLAYER_TYPE = "player_type";

	/**
	 * Returns the stored player type, or STREAM when none or an unknown name is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
