/*
 * A ScrollView that claims touch gestures for scrolling only while its public scrollable flag is
 * true.
 */
package com.mividex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A Scroll View whose touch interception for scrolling can be toggled.
 */
public class MyOrderScrollView extends ScrollView {

    /**
     * Scrollable flag
     */
    public boolean scrollable;

    /**
     * Constructor
     */
    public MyOrderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor
     */
    public MyOrderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     */
    public MyOrderScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the flag false it returns false, so child views keep receiving the touch stream and
        // the view never scrolls. Because the flag defaults to false, scrolling stays off until a
        // caller sets it.
        if (scrollable) {
            return super.onInterceptTouchEvent(ev);
        }

        return scrollable;
    }
}
