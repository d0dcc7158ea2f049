package com.music.NishaBanoSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resources from the theme of a context.
 */
public class ThemeUtils {

	/**
	 * Returns the color the theme gives the attribute, or 0 (transparent) when it gives none.
	 */
	public static int resolveColor(Context context, int attrId) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attrId, value, true)) {
			return 0;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		if (value.resourceId != 0) {
			// A color state list or color resource; its default color is used.
			return ContextCompat.getColor(context, value.resourceId);
		}
		return 0;
	}


	/**
	 * Returns the resource id (a style, drawable, ...) the theme gives the attribute, or 0 when it
	 * gives none.
	 */
	public static int resolveResourceId(Context context, int attrId) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attrId, value, true)) {
			return value.resourceId;
		}
		return 0;
	}


	/**
	 * The context with the theme laid over its own, e.g. a toolbar theme to read its colors.
	 */
	public static Context wrapTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}


	/**
	 * The theme's primary text color; black when it has none.
	 */
	public static int getTextColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}


	/**
	 * The color dimmed by the theme's disabled alpha (half when the theme has none), for controls
	 * that are switched off.
	 */
	public static int getSecondaryColor(Context context, int color) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
