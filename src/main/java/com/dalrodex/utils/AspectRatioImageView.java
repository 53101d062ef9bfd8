/*
 * Sizes an ImageView from the width it is given, scaling the height by the drawable's
 * height-to-width ratio and leaving all other cases to ImageView's normal measuring.
 */
package com.dalrodex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height is derived from the measured width so that the
 * drawable's aspect ratio is preserved.
 */
public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();

		if (d != null) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int dWidth = d.getIntrinsicWidth();
			int dHeight = d.getIntrinsicHeight();

			if (dWidth > 0 && dHeight > 0) {
				// Integer arithmetic truncates: a width of 300 with a 200 by 100 drawable gives
				// 150, and 301 gives 150 too. The width is taken from the spec whatever its mode
				// is.
				setMeasuredDimension(width, width * dHeight / dWidth);
			} else {
				// Drawables with no intrinsic size, which report -1, cannot give a ratio and so
				// use the normal measuring.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
