/*
 * Holds the views of a section header row, looked up by id once in the constructor, so binding
 * code can set its title, icon and show-more controls directly.
 */
package com.mividex.mooverlay.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.mooverlay.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView title;
    TextView showMoreLabel;
    ImageButton showMoreButton;
    ImageView icon;
    View header;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.headerTitle);
        showMoreLabel = (TextView) itemView.findViewById(R.id.showMoreLabel);
        showMoreButton = (ImageButton) itemView.findViewById(R.id.showMoreButton);
        icon = (ImageView) itemView.findViewById(R.id.headerIcon);
        // Keeps the root row view for handlers or changes that apply to the whole header.
        header = itemView;
    }
}
