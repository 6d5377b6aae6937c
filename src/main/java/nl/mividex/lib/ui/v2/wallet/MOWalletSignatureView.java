/*
 * Collects touch strokes into one Path that is drawn both on screen and into the exported bitmap,
 * so both always show the same strokes. Touch down starts a stroke, move extends it through every
 * sampled point, and up finishes it and calls the listener. clear empties the path and redraws.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Area the user signs on with a finger. Each finished stroke is reported to the SignedListener;
 * getBitmap gives the signature drawn on white.
 */
public class MOWalletSignatureView extends View {

    public interface SignedListener {
        void onSignatureViewSigned(MOWalletSignatureView signatureView);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds every stroke since the last clear; each touch down starts a new subpath.
     */
    private final Path path = new Path();
    private SignedListener signedListener;

    public MOWalletSignatureView(Context context) {
        super(context);
        setUpPaint();
    }

    public MOWalletSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpPaint();
    }

    public MOWalletSignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpPaint();
    }

    private void setUpPaint() {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // Three density-independent pixels, e.g. 6 px on a density of 2.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setSignedListener(SignedListener signedListener) {
        this.signedListener = signedListener;
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    /**
     * The signature as drawn, on a white background the size of this view.
     */
    public Bitmap getBitmap() {
        // Bitmap.createBitmap rejects a zero size, so before layout (width 0) a 1x1 bitmap is made
        // instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture, so vertical strokes
                    // are not cut off.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                path.moveTo(x, y);
                // The zero-length line makes a tap leave a visible dot, thanks to the round cap.
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event batches the points sampled since the previous one; adding them
                // keeps fast strokes from turning into straight segments.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (signedListener != null) {
                    signedListener.onSignatureViewSigned(this);
                }
                break;
            default:
                // Other actions, such as cancel, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }
}
