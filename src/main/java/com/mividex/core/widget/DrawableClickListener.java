package com.mividex.core.widget;

/**
 * Callback for a tap on one of the compound drawables of a {@link MyOrderEditText}.
 */
public interface DrawableClickListener {

    enum DrawablePosition {
        TOP, BOTTOM, LEFT, RIGHT
    }

    void onClick(DrawablePosition target);
}
