package com.music.NishaBanoSongs;

import android.content.Context;
import android.content.res.Resources;

/**
 * Helpers shared by the app's screens.
 */
public class AndromoHelper {

	/**
	 * The title of the screen at the index in R.array.activity_000_classes; its title string is
	 * named after the class, e.g. "Audio552489_activity_title". -1, an index out of range or a
	 * screen without a title string gives the app name.
	 */
	public static String getActivityName(Context context, int activityIndex) {
		Resources resources = context.getResources();
		String[] classNames = resources.getStringArray(R.array.activity_000_classes);
		if (activityIndex >= 0 && activityIndex < classNames.length) {
			int titleId = resources.getIdentifier(classNames[activityIndex] + "_activity_title", "string",
					context.getPackageName());
			if (titleId != 0) {
				return resources.getString(titleId);
			}
		}
		return resources.getString(R.string.app_name);
	}
}
