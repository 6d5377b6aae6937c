/*
 * Static helpers for short view property animations: a fade-and-rise entrance, a grow from the
 * top-left corner, a matching shrink into it, and expand/collapse passed straight to
 * MOAnimationUtils. The grow and shrink pair share the 300 ms duration and a 0,0 pivot, and shrink
 * puts the scale back to 1 after hiding.
 */
package com.mividex.core.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.RotateDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import nl.mividex.lib.utils.MOAnimationUtils;

public final class AnimationUtils {

    private static final long DURATION = 300;

    private AnimationUtils() {
    }

    /**
     * Fades the view in while it rises 50dp into place.
     */
    public static void enterAnimation(View view) {
        view.setAlpha(0f);
        // Start offset in pixels is 50 times the screen density; on a density-2 screen the view
        // starts 100 px below its place.
        view.setTranslationY(50 * view.getResources().getDisplayMetrics().density);
        // setListener(null) clears any listener left on the view's shared animator, such as the
        // hide-on-end listener from translateViewToLeftTop, which would otherwise hide the view
        // when this animation ends.
        view.animate().alpha(1f).translationY(0).setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(DURATION).setListener(null);
    }

    public static void expandViewWithAnimation(View view, RotateDrawable rotateDrawable, Animator.AnimatorListener listener) {
        MOAnimationUtils.expandViewWithAnimation(view, rotateDrawable, listener);
    }

    public static void collapseViewWithAnimation(View view, RotateDrawable rotateDrawable) {
        MOAnimationUtils.collapseViewWithAnimation(view, rotateDrawable);
    }

    /**
     * Shows the view, growing it out of its top-left corner.
     */
    public static void translateViewFromLeftTop(View view) {
        view.setPivotX(0);
        view.setPivotY(0);
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).setListener(null);
    }

    /**
     * Shrinks the view into its top-left corner, then hides it (GONE).
     */
    public static void translateViewToLeftTop(final View view) {
        view.setPivotX(0);
        view.setPivotY(0);
        view.animate().scaleX(0f).scaleY(0f).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Scale is reset after hiding so the view is not stuck at zero size when other
                // code makes it visible again.
                view.setVisibility(View.GONE);
                view.setScaleX(1f);
                view.setScaleY(1f);
            }
        });
    }
}
