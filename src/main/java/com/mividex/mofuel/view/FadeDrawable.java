/*
 * Draws a loaded bitmap that blends in over the image view's previous drawable for a fixed fade
 * time, then draws the bitmap alone. While the fade runs, the old drawable is kept as placeholder
 * and receives the same alpha, color filter and bounds changes as the bitmap; it is dropped when
 * the fade ends. The static helpers are the entry points: one shows a placeholder, the other swaps
 * in this drawable.
 */
package com.mividex.mofuel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * A bitmap drawable that fades in over the drawable the image view showed before, unless the
 * bitmap came from memory or fading is switched off. With debugging on, a corner triangle shows
 * where the bitmap came from: green for memory, blue for disk, red for network.
 */
public final class FadeDrawable extends BitmapDrawable {

    /**
     * Fade length in milliseconds of uptime.
     */
    private static final float FADE_DURATION = 200f;

    private final boolean debugging;
    private final Picasso.LoadedFrom loadedFrom;
    private final float density;
    private Drawable placeholder;
    private long startTimeMillis;
    private boolean animating;
    /**
     * Alpha asked for by callers; during the fade the bitmap is drawn at a fraction of it, and
     * then this value is restored.
     */
    private int alpha = 0xFF;

    public static void setPlaceholder(ImageView target, Drawable placeholder) {
        target.setImageDrawable(placeholder);
        if (target.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) target.getDrawable()).start();
        }
    }

    public static void setBitmap(ImageView target, Context context, Bitmap bitmap,
                                 Picasso.LoadedFrom loadedFrom, boolean noFade, boolean debugging) {
        Drawable placeholder = target.getDrawable();
        // An animated placeholder is stopped before it becomes the layer faded out underneath.
        if (placeholder instanceof AnimationDrawable) {
            ((AnimationDrawable) placeholder).stop();
        }
        target.setImageDrawable(new FadeDrawable(context, bitmap, placeholder, loadedFrom, noFade, debugging));
    }

    private FadeDrawable(Context context, Bitmap bitmap, Drawable placeholder,
                         Picasso.LoadedFrom loadedFrom, boolean noFade, boolean debugging) {
        super(context.getResources(), bitmap);
        this.debugging = debugging;
        this.loadedFrom = loadedFrom;
        this.density = context.getResources().getDisplayMetrics().density;
        // Without a fade the placeholder is not kept, so it is neither drawn nor updated.
        if (loadedFrom != Picasso.LoadedFrom.MEMORY && !noFade) {
            this.placeholder = placeholder;
            animating = true;
            startTimeMillis = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!animating) {
            super.draw(canvas);
        } else {
            // Example: 50 ms after creation, normalized is 50 / 200 = 0.25, so with full alpha the
            // bitmap is drawn at 255 × 0.25, truncated to 63, over the placeholder.
            float normalized = (SystemClock.uptimeMillis() - startTimeMillis) / FADE_DURATION;
            if (normalized >= 1f) {
                animating = false;
                placeholder = null;
                super.draw(canvas);
            } else {
                if (placeholder != null) {
                    placeholder.draw(canvas);
                }
                super.setAlpha((int) (alpha * normalized));
                super.draw(canvas);
                super.setAlpha(alpha);
                // Asking for another draw keeps frames coming until the fade reaches its end.
                invalidateSelf();
            }
        }
        if (debugging) {
            drawSourceIndicator(canvas);
        }
    }

    private void drawSourceIndicator(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The triangle's legs are 16 dp long, drawn at the canvas's top-left corner; at density 2
        // that is 32 pixels.
        float size = 16 * density;
        Path triangle = new Path();
        triangle.moveTo(0, 0);
        triangle.lineTo(size, 0);
        triangle.lineTo(0, size);
        triangle.close();
        if (loadedFrom == Picasso.LoadedFrom.MEMORY) {
            paint.setColor(Color.GREEN);
        } else if (loadedFrom == Picasso.LoadedFrom.DISK) {
            paint.setColor(Color.BLUE);
        } else {
            paint.setColor(Color.RED);
        }
        canvas.drawPath(triangle, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (placeholder != null) {
            placeholder.setAlpha(alpha);
        }
        super.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (placeholder != null) {
            placeholder.setColorFilter(cf);
        }
        super.setColorFilter(cf);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (placeholder != null) {
            placeholder.setBounds(bounds);
        }
        super.onBoundsChange(bounds);
    }
}
