package com.music.NishaBanoSongs;

/**
 * Attribute arrays of the app's own views, for obtainStyledAttributes.
 */
public class ViewAttrs {

	public static class Styleable {
		/**
		 * Indexes: 0 aspectAdjust (flags: 1 height follows width, 2 width follows height),
		 * 1 aspectHeightRatio, 2 aspectParentId, 3 aspectWidthRatio. The ids ascend in this
		 * order, as obtainStyledAttributes expects.
		 */
		public static final int[] AspectRatioImageView = {
				R.attr.aspectAdjust,
				R.attr.aspectHeightRatio,
				R.attr.aspectParentId,
				R.attr.aspectWidthRatio
		};
	}
}
