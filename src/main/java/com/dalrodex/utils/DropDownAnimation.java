/*
 * Animation that resizes a view's layout height between zero and a target: each frame sets the
 * height to the target scaled by the interpolated time, or by one minus it when collapsing, then
 * requests a layout.
 */
package com.dalrodex.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DropDownAnimation extends Animation {
	View v;
	int targetHeight;
	boolean down;

	public DropDownAnimation(View view, boolean down, int targetHeight) {
		this.v = view;
		this.targetHeight = targetHeight;
		this.down = down;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int newHeight;
		if (down) {
			newHeight = (int) (targetHeight * interpolatedTime);
		} else {
			// Collapsing runs the same ramp backwards, e.g. target 200 at time 0.25 gives 150.
			newHeight = (int) (targetHeight * (1 - interpolatedTime));
		}
		v.getLayoutParams().height = newHeight;
		v.requestLayout();
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
