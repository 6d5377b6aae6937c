/*
 * Builds the slide-in-down and slide-out-up TranslateAnimations for a view, moving it vertically
 * by its own measured height over a shared duration.
 */
package com.mividex.core.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class DefaultAnimationsBuilder {

    /**
     * In milliseconds, so each slide lasts five seconds.
     */
    private static final long DURATION = 5000;

    public static Animation buildDefaultSlideInDownAnimation(View croutonView) {
        // Starts one measured height above the resting position; a view not yet measured reports
        // 0, so nothing visibly moves.
        Animation slideInDownAnimation = new TranslateAnimation(0, 0, -croutonView.getMeasuredHeight(), 0);
        slideInDownAnimation.setDuration(DURATION);
        return slideInDownAnimation;
    }

    public static Animation buildDefaultSlideOutUpAnimation(View croutonView) {

        Animation slideOutUpAnimation = new TranslateAnimation(0, 0, 0, -croutonView.getMeasuredHeight());
        slideOutUpAnimation.setDuration(DURATION);
        return slideOutUpAnimation;
    }
}
