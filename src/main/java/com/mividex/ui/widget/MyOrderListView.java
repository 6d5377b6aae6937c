/*
 * A ListView that intercepts touch events for scrolling only while its public scrollable flag is
 * true.
 */
package com.mividex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A List View whose touch interception for scrolling can be toggled.
 */
public class MyOrderListView extends ListView {

    /**
     * Scrollable flag
     */
    public boolean scrollable;

    /**
     * Constructor
     */
    public MyOrderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor
     */
    public MyOrderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     */
    public MyOrderListView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrollable is false this returns false, so touches pass on to the child views and
        // the list never takes over the gesture to scroll. The field starts false.
        if (scrollable) {
            return super.onInterceptTouchEvent(ev);
        }
        return scrollable;
    }
}
