/*
 * Draws a centred row of grey dots, one per page, plus a primary-coloured dot at a fractional
 * place along that row. setCount sets the number of dots, and onScrolled, fed with a pager's
 * position and offset, moves the filled dot. Each call triggers a redraw. Nothing is drawn for
 * zero or one page.
 */
package com.mividex.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mividex.core.R;

/**
 * A row of dots, one per page, with a filled dot that follows the pager as it scrolls.
 */
public class ViewPagerIndicator extends View {

    private static final int DOT_RADIUS_DP = 4;

    private static final int DOT_SPACING_DP = 12;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Number of dots; 0 or 1 hides the indicator.
     */
    private int count;

    private int position;

    private float positionOffset;

    public ViewPagerIndicator(Context context) {
        super(context);
        init();
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        dotPaint.setColor(getResources().getColor(R.color.light_grey_color));
        selectedPaint.setColor(getResources().getColor(R.color.primary_color));
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    /**
     * Places the filled dot between page {@code position} and the next one, {@code positionOffset}
     * (0 to 1) of the way.
     */
    public void onScrolled(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 1) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = DOT_RADIUS_DP * density;
        float spacing = DOT_SPACING_DP * density;
        // The left-most centre is chosen so the row sits in the middle: width 300 px, 3 dots and
        // 24 px spacing (12 dp at density 2) give (300 - 48) / 2 = 126, with dots at 126, 150 and
        // 174.
        float firstX = (getWidth() - (count - 1) * spacing) / 2f;
        float centerY = getHeight() / 2f;

        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * spacing, centerY, radius, dotPaint);
        }
        // Position 1 with offset 0.5 puts the filled dot at 126 + 1.5 * 24 = 162, halfway between
        // the second and third dots. It is drawn last, so it covers the grey dots.
        float selectedX = firstX + (position + positionOffset) * spacing;
        canvas.drawCircle(selectedX, centerY, radius, selectedPaint);
    }
}
