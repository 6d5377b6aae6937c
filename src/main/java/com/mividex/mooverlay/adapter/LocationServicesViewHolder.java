/*
 * Holds a row whose only looked-up child is the button for turning location on, found once so
 * binding code can attach its handler.
 */
package com.mividex.mooverlay.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.mividex.mooverlay.R;

public class LocationServicesViewHolder extends RecyclerView.ViewHolder {
    Button enableServicesButton;

    public LocationServicesViewHolder(View itemView) {
        super(itemView);
        enableServicesButton = (Button) itemView.findViewById(R.id.turn_on_location);
    }
}
