/*
 * Wraps a row view without looking up any child views, so it shows as inflated.
 */
package com.mividex.mooverlay.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LoadingViewHolder extends RecyclerView.ViewHolder {

    public LoadingViewHolder(View itemView) {
        super(itemView);
    }
}
