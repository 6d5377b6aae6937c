package com.mividex.collection.view.coverFlow;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A horizontal, centre-locked strip of adapter items that the user flings through; the item that
 * comes to rest in the middle is selected. Items are drawn smaller and fainter the further they
 * are from the middle.
 */
@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

	private static final float MIN_SCALE = 0.75f;

	private static final float MIN_ALPHA = 0.5f;

	public FancyCoverFlow(Context context) {
		super(context);
		init();
	}

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FancyCoverFlow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setStaticTransformationsEnabled(true);
		setCallbackDuringFling(false);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childWidth = child.getWidth();
		if (childWidth == 0) {
			return false;
		}
		float center = getWidth() / 2f;
		float childCenter = child.getLeft() + childWidth / 2f;
		float distance = Math.min(1f, Math.abs(childCenter - center) / childWidth);
		float scale = 1f - (1f - MIN_SCALE) * distance;

		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);
		t.setAlpha(1f - (1f - MIN_ALPHA) * distance);
		Matrix matrix = t.getMatrix();
		matrix.setScale(scale, scale, childWidth / 2f, child.getHeight() / 2f);
		return true;
	}
}
