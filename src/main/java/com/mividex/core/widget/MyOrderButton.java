/*
 * In each constructor, after super has applied the XML style and attributes, replaces the typeface
 * with one from MOSettingManager: the bold font when the inherited typeface is bold, the medium
 * font otherwise.
 */
package com.mividex.core.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.mividex.core.app.settings.MOSettingManager;

/**
 * Button in the app's font: the bold font for a bold text style, the medium one otherwise.
 */
public class MyOrderButton extends Button {

    public MyOrderButton(Context context) {
        super(context);
        applyFont();
    }

    public MyOrderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public MyOrderButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    private void applyFont() {
        Typeface current = getTypeface();
        MOSettingManager settingManager = MOSettingManager.getInstance(getContext());
        // A null typeface counts as not bold and gets the medium font.
        if (current != null && current.isBold()) {
            setTypeface(settingManager.getBoldFont());
        } else {
            setTypeface(settingManager.getMediumFont());
        }
    }
}
