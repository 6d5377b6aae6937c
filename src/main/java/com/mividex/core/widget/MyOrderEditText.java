/*
 * Swaps in the app fonts after construction, sends touches over compound drawables to a
 * DrawableClickListener, and toggles an error look. setError saves the current text and hint
 * colours before turning both red, and puts them back when the error is cleared. onTextChanged
 * clears the error, so any text change ends it.
 */
package com.mividex.core.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.mividex.core.R;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.widget.DrawableClickListener.DrawablePosition;

/**
 * EditText in the app's regular font. Taps on a compound drawable go to the
 * {@link DrawableClickListener} instead of the text. It can be marked as being in error, which
 * shows its hint and text in red until the text changes.
 */
public class MyOrderEditText extends EditText {

    private DrawableClickListener drawableClickListener;

    private boolean error;

    private ColorStateList normalTextColors;

    private ColorStateList normalHintColors;

    public MyOrderEditText(Context context) {
        super(context);
        applyFont();
    }

    public MyOrderEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public MyOrderEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    private void applyFont() {
        Typeface current = getTypeface();
        MOSettingManager settingManager = MOSettingManager.getInstance(getContext());
        if (current != null && current.isBold()) {
            setTypeface(settingManager.getBoldFont());
        } else {
            setTypeface(settingManager.getRegularFont());
        }
    }

    public void setDrawableClickListener(DrawableClickListener drawableClickListener) {
        this.drawableClickListener = drawableClickListener;
    }

    public void setError(boolean error) {
        // Returning when nothing changes keeps a second setError(true) from saving the red colours
        // as the normal ones.
        if (this.error == error) {
            return;
        }
        this.error = error;
        if (error) {
            // Saved only when switching into error, so these are the colours in use just before
            // it.
            normalTextColors = getTextColors();
            normalHintColors = getHintTextColors();
            int red = getResources().getColor(R.color.alert_red);
            setTextColor(red);
            setHintTextColor(red);
        } else {
            setTextColor(normalTextColors);
            setHintTextColor(normalHintColors);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Any change clears the error, including one made by setText in code.
        if (error) {
            setError(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawableClickListener != null) {
            DrawablePosition position = drawableAt(event.getX(), event.getY());
            if (position != null) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    drawableClickListener.onClick(position);
                }
                // The whole gesture over a drawable is consumed, including down and move events,
                // so the text does not take focus or move its cursor there; the callback fires
                // only on release.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The compound drawable under a point, or null when the point is over the text area.
     */
    private DrawablePosition drawableAt(float x, float y) {
        Drawable[] drawables = getCompoundDrawables();
        // Drawable indexes are left, top, right, bottom. Total padding includes the drawable, so
        // the hit area is the strip between the view edge and the text: with width 300 and total
        // right padding 48, x >= 252 hits RIGHT. The checks run right, left, top, bottom, so a
        // corner point goes to the first match.
        if (drawables[2] != null && x >= getWidth() - getTotalPaddingRight()) {
            return DrawablePosition.RIGHT;
        }
        if (drawables[0] != null && x <= getTotalPaddingLeft()) {
            return DrawablePosition.LEFT;
        }
        if (drawables[1] != null && y <= getTotalPaddingTop()) {
            return DrawablePosition.TOP;
        }
        if (drawables[3] != null && y >= getHeight() - getTotalPaddingBottom()) {
            return DrawablePosition.BOTTOM;
        }
        return null;
    }
}
