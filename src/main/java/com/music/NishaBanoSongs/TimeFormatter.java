package com.music.NishaBanoSongs;

import java.util.Locale;

/**
 * Formats player times for the time labels.
 */
public final class TimeFormatter {

	/**
	 * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on. A negative time shows as
	 * "0:00". E.g. 65000 gives "1:05" and 3725000 gives "1:02:05".
	 */
	public static String formatTime(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
