/*
 * Adds the given number of pixels as an offset under each row of a RecyclerView.
 */
package com.mividex.mooverlay.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a fixed gap below every row.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int verticalSpaceHeight;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        this.verticalSpaceHeight = verticalSpaceHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is set, the last row included; the other sides keep the values the
        // RecyclerView passed in.
        outRect.bottom = verticalSpaceHeight;
    }
}
