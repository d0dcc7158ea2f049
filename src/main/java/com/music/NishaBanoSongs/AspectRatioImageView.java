/*
 * An ImageView that sizes itself to follow its drawable's intrinsic aspect ratio. The constructor
 * reads the styled attributes once into final fields. onMeasure first works out the content area
 * from the measure specs minus padding, and may shrink it to a fraction of a chosen ancestor's
 * size. It then rewrites one or both specs as EXACTLY sizes derived from the drawable, or passes
 * the original specs to the superclass unchanged.
 */
package com.music.NishaBanoSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * True when bit 1 of aspectAdjust is set; together with adjustWidthToHeight it means "fit
	 * inside both bounds".
	 */
	private final boolean adjustHeightToWidth;
	private final boolean adjustWidthToHeight;
	private final int parentViewId;
	private final double heightRatio;
	private final double widthRatio;


	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Ratios default to 1 and the id defaults to -1.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1: adjust height to width, bit 2: adjust width to height
		if ((a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1) {
			adjustHeightToWidth = true;
		} else {
			adjustHeightToWidth = false;
		}

		// Each bit is tested on its own, so an aspectAdjust of 3 sets both flags and 0 sets
		// neither.
		if ((a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2) {
			adjustWidthToHeight = true;
		} else {
			adjustWidthToHeight = false;
		}

		// -1 means no ancestor cap; with ratios of 1 the cap is skipped even when an id is given.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);

		// The values are already copied into fields, so the TypedArray can be returned to the pool
		// here.
		a.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		double w, h;

		int padding_width = this.getPaddingLeft() + this.getPaddingRight();
		int padding_height = this.getPaddingTop() + this.getPaddingBottom();

		// w and h are content sizes, spec size minus padding; they can be 0 or negative when the
		// spec is UNSPECIFIED or smaller than the padding.
		w = MeasureSpec.getSize(widthMeasureSpec) - padding_width;
		h = MeasureSpec.getSize(heightMeasureSpec) - padding_height;

		// Largest content area is a fixed ratio of the parent content area.
		if ((parentViewId != -1) && (widthRatio != 1d || heightRatio != 1d)) {
			// Walks up from the direct parent and stops at the first ancestor whose id matches.
			View parent = (View)this.getParent();
			while (parent != null) {
				final int pid = parent.getId();
				if (pid == parentViewId) {
					ViewGroup.LayoutParams pLayoutParams = parent.getLayoutParams();
					if (pLayoutParams != null) {
						double pw;
						// An explicit positive layout size is used first; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the parent's last
						// measured size.
						if (pLayoutParams.width > 0)
							pw = pLayoutParams.width;
						else
							pw = parent.getMeasuredWidth();
						// Example: a parent 400 wide with widthRatio 0.5 and 20 px of horizontal
						// padding gives pw = 400*0.5-20 = 180.
						pw = pw * widthRatio - padding_width;
						
						double ph;
						if (pLayoutParams.height > 0)
							ph = pLayoutParams.height;
						else
							ph = parent.getMeasuredHeight();
						ph = ph * heightRatio - padding_height;
						
						// The cap only ever shrinks w or h, and a non-positive ancestor size is
						// ignored.
						if (pw > 0 && w > pw)
							w = pw;
						if (ph > 0 && h > ph)
							h = ph;
					}
					// The search ends at the matching ancestor even when it has no layout params.
					break;
				}
				parent = (View)parent.getParent();
			}
		}
		
		Drawable d = getDrawable();

		if (d != null) {
			// Example: a 200x100 drawable in a 300x300 content area gives f = min(1.5, 3) = 1.5,
			// so the view is 300x150 plus padding.
			if (adjustHeightToWidth && adjustWidthToHeight) {
				// Scale to fit both width and height
				double wf = d.getIntrinsicWidth();
				double hf = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, which falls through to default
				// measuring.
				if (wf > 0d && hf > 0d) {
					// Math.abs keeps f non-negative when padding made w or h negative.
					double f = Math.min(Math.abs(w / wf), Math.abs(h / hf));
					wf *= f;
					hf *= f;
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(wf+0.5) + padding_width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(hf+0.5) + padding_height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeightToWidth) {
				// Adjust height to width
				double wf = d.getIntrinsicWidth();
				if (wf > 0d) {
					double hf = d.getIntrinsicHeight();
					// Example: a 200x100 drawable with w = 300 gives hf = 100*1.5 = 150; the width
					// spec is passed through unchanged.
					hf *= w / wf;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(hf+0.5) + padding_height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidthToHeight) {
				// Adjust width to height
				double hf = d.getIntrinsicHeight();
				if (hf > 0d) {
					double wf = d.getIntrinsicWidth();
					// Example: a 200x100 drawable with h = 50 gives wf = 200*0.5 = 100; the height
					// spec is passed through unchanged.
					wf *= h / hf;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(wf+0.5) + padding_width, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
