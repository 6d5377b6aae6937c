/*
 * Static helpers for view animations: expanding or collapsing a view's height while turning a
 * RotateDrawable in step, a pulsing scale highlight with a temporary background color, and
 * slide-and-fade entrances from either side. Expand and collapse share slideAnimator, which writes
 * the animated height into the view's layout params on every frame.
 */
package nl.mividex.lib.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import nl.mividex.lib.R;

/**
 * Holds only static methods; the private constructor blocks instances.
 */
public final class MOAnimationUtils {

    private MOAnimationUtils() {
    }

    /**
     * Animates height from 0 to the view's natural height; the listener is optional and is
     * attached before start so it also receives the start event.
     */
    public static void expandViewWithAnimation(View v, RotateDrawable mRotateDrawable, Animator.AnimatorListener listener) {

        // Made visible before measuring so the view is laid out and seen while it grows.
        v.setVisibility(View.VISIBLE);

        // UNSPECIFIED lets the view report its full content height, unconstrained by its parent.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);

        ValueAnimator mAnimator = MOAnimationUtils.slideAnimator(0, v.getMeasuredHeight() , v, mRotateDrawable);

        if (listener != null)
            mAnimator.addListener(listener);

        mAnimator.start();

    }

    /**
     * Pulses the view to 105% around its centre, 500 ms per run with 5 repeats (6 runs), after a
     * 1000 ms delay; a null view is ignored.
     */
    public static void highlightView(final View view) {
        if (view != null) {
            ScaleAnimation animation = new ScaleAnimation(1f, 1.05f, 1f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500);
            animation.setRepeatCount(5);
            animation.setStartOffset(1000);

            // The original background is kept so it can be restored when the pulse ends; when it
            // was null the highlight color stays.
            final Drawable background = view.getBackground();

            view.setBackgroundColor(view.getContext().getResources().getColor(R.color.highlight_color));

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (view != null && background != null && view.getContext() != null)
                        view.setBackgroundDrawable(background);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            view.startAnimation(animation);
        }
    }

    /**
     * Shrinks from the current height to 0 and then hides the view with GONE; its layout height is
     * left at 0, so expandViewWithAnimation must run to show it again.
     */
    public static void collapseViewWithAnimation(final View view, RotateDrawable mRotateDrawable) {
        ValueAnimator mAnimator = slideAnimator(view.getHeight(), 0, view, mRotateDrawable);
        mAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimator.start();
    }

    /**
     * Builds but does not start an animator of heights from start to end. The drawable level
     * follows the animated fraction over 0 to 10000: expanding at fraction 0.5 gives 5000,
     * collapsing at fraction 0.25 gives 7500; equal start and end count as collapsing.
     */
    private static ValueAnimator slideAnimator(int start, int end, final View view, final RotateDrawable mRotateDrawable) {

        final int startRef = start;
        final int endRef = end;

        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                //Update Height
                int value = (Integer) valueAnimator.getAnimatedValue();

                // Needs the view to already have layout params, as it does once it has a parent.
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);


                if (mRotateDrawable != null) {
                    if (endRef > startRef) { // Expanding
                        mRotateDrawable.setLevel((int) ((10000f) * valueAnimator.getAnimatedFraction())); // Loop through rotate anim
                    } else { // Collapsing
                        mRotateDrawable.setLevel(10000 - (int) ((10000f) * valueAnimator.getAnimatedFraction())); // Unloop rotate anim
                    }
                }
            }
        });
        return animator;

    }

    /**
     * Starts the view one width to the left and fully transparent, then slides it in and fades it
     * to opaque over 300 ms; a view not yet laid out has width 0 and only fades in.
     */
    public static void translateViewFromLeft(final View view) {

        view.setTranslationX(-view.getWidth());
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);

        // setListener(null) removes any listener left from an earlier animate() on this view.
        view.animate().translationX(0).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).setListener(null);
    }

    /**
     * Same as translateViewFromLeft, but it starts one width to the right.
     */
    public static void translateViewFromRightToLeft(final View view) {

        view.setTranslationX(view.getWidth());
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);

        view.animate().translationX(0).alpha(1).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300).setListener(null);
    }
}
