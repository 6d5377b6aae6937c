/*
 * Stand-in for blurringview: not served. Draws the view it blurs shrunk eight times and stretched
 * back (a coarse blur), dimmed, over its own bounds.
 */
package com.fivehundredpx.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the set view shrunk eight times and stretched back under a fixed dim tint; unlike the
 * library's view, it reads no blur radius, downsample factor or overlay color from attrs.
 */
public class BlurringView extends View {

    private static final int DOWNSAMPLE = 8;
    private static final int DIM = Color.argb(0x66, 0, 0, 0);

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private View blurredView;
    private Bitmap small;

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurredView != null && blurredView.getWidth() > 0 && blurredView.getHeight() > 0) {
            int width = Math.max(1, blurredView.getWidth() / DOWNSAMPLE);
            int height = Math.max(1, blurredView.getHeight() / DOWNSAMPLE);
            if (small == null || small.getWidth() != width || small.getHeight() != height) {
                small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            small.eraseColor(Color.TRANSPARENT);
            Canvas smallCanvas = new Canvas(small);
            smallCanvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
            blurredView.draw(smallCanvas);

            canvas.save();
            canvas.translate(blurredView.getX() - getX(), blurredView.getY() - getY());
            canvas.scale(DOWNSAMPLE, DOWNSAMPLE);
            canvas.drawBitmap(small, 0, 0, paint);
            canvas.restore();
        }
        canvas.drawColor(DIM);
    }
}
