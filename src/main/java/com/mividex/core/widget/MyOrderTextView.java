/*
 * Gives the text view the app's regular or bold font when it is built, choosing bold when the
 * typeface from the XML or style is bold. A screen can flag the text as wrong with setError(true),
 * which saves the current text colours and shows alert red. The next text change calls
 * setError(false), which puts the saved colours back.
 */
package com.mividex.core.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mividex.core.R;
import com.mividex.core.app.settings.MOSettingManager;

/**
 * TextView in the app's font: the bold font for a bold text style, the regular one otherwise.
 * It can be marked as being in error, which shows its text in red until the text changes.
 */
public class MyOrderTextView extends TextView {

    /**
     * Current error flag. setError compares against it, so calling twice with the same value does
     * nothing and cannot overwrite the saved colours.
     */
    private boolean error;

    /**
     * Colours in force before the last switch into error. It is written only when error turns on
     * and read only when it turns off.
     */
    private ColorStateList normalTextColors;

    public MyOrderTextView(Context context) {
        super(context);
        applyFont();
    }

    public MyOrderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public MyOrderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    /**
     * Runs after super has applied any textStyle attribute, so a bold style from XML survives by
     * getting the bold font. A null typeface counts as regular.
     */
    private void applyFont() {
        Typeface current = getTypeface();
        MOSettingManager settingManager = MOSettingManager.getInstance(getContext());
        if (current != null && current.isBold()) {
            setTypeface(settingManager.getBoldFont());
        } else {
            setTypeface(settingManager.getRegularFont());
        }
    }

    public void setError(boolean error) {
        if (this.error == error) {
            return;
        }
        this.error = error;
        if (error) {
            // Saved before the red is set; in the other order the red itself would be stored as
            // the normal colours and never undone.
            normalTextColors = getTextColors();
            setTextColor(getResources().getColor(R.color.alert_red));
        } else {
            setTextColor(normalTextColors);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Clearing the flag here means any later setText, or the user typing, ends the error
        // state.
        if (error) {
            setError(false);
        }
    }
}
