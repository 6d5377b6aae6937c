/*
 * Draws a circle with a check mark inside it as one two-contour path, revealed from its start by a
 * 1.5 s animation that drives the drawn fraction. init builds the path and measures its length.
 * The animator updates progress and redraws. onDraw cuts from the path the length that fraction
 * covers, drawing the circle first and then the check.
 */
package com.mividex.mofuel.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a circle with a check mark in it, stroke by stroke, and tells its listener when the
 * drawing is complete.
 */
public class PathView extends View {

    private static final long DURATION = 1500;

    public interface PathViewAnimationListener {
        void animationEnded();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path drawnPath = new Path();
    private float pathLength;
    private float progress;
    private PathViewAnimationListener listener;

    public PathView(Context context) {
        super(context);
        setUpPaint();
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpPaint();
    }

    public PathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpPaint();
    }

    private void setUpPaint() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setListener(PathViewAnimationListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the path for the view's current size and starts drawing it; call it once the view
     * has been laid out.
     */
    public void init() {
        // Example: a 100 × 80 px view at density 2 has a 6 px stroke, so radius is (80 − 6) / 2 =
        // 37 around the centre (50, 40); subtracting the stroke keeps it inside the view.
        float radius = (Math.min(getWidth(), getHeight()) - paint.getStrokeWidth()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        path.reset();
        // A view too small for the stroke leaves the path empty. Its measured length is then 0,
        // onDraw draws nothing, and the listener is still told when the animation ends.
        if (radius > 0) {
            path.addCircle(cx, cy, radius, Path.Direction.CW);
            path.moveTo(cx - radius * 0.45f, cy);
            path.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
            path.lineTo(cx + radius * 0.5f, cy - radius * 0.3f);
        }
        pathLength = 0;
        PathMeasure measure = new PathMeasure(path, false);
        // The circle and the check are separate contours, so their lengths are summed. With radius
        // 37 that is about 232.5 for the circle plus about 51 for the check, 283.5 in all.
        do {
            pathLength += measure.getLength();
        } while (measure.nextContour());

        progress = 0;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.animationEnded();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float remaining = pathLength * progress;
        if (remaining <= 0) {
            return;
        }
        drawnPath.reset();
        PathMeasure measure = new PathMeasure(path, false);
        do {
            float length = measure.getLength();
            // Passing true starts each contour with its own move, so the check is not joined to
            // the circle's end. At progress 0.9 and radius 37, remaining is about 255: the whole
            // circle is drawn, then about 23 of the check.
            measure.getSegment(0, Math.min(length, remaining), drawnPath, true);
            remaining -= length;
        } while (remaining > 0 && measure.nextContour());
        canvas.drawPath(drawnPath, paint);
    }
}
