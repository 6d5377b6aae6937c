/*
 * Animates a view's layout height from a start value to a target. On each frame it writes the
 * interpolated height into the layout params and asks for a new layout.
 */
package com.mividex.horica.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
	private final View view;
	private final int targetHeight;
	private final int startHeight;

	public ResizeAnimation(View view, int targetHeight) {
		// Starts from the view's current laid-out height, which is 0 if no layout has happened
		// yet.
		this(view, targetHeight, view.getHeight());
	}

	public ResizeAnimation(View view, int targetHeight, int startHeight) {
		this.view = view;
		this.targetHeight = targetHeight;
		this.startHeight = startHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear mix: from 100 to 300 at interpolated time 0.25 gives 150. The cast truncates any
		// fraction.
		view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
