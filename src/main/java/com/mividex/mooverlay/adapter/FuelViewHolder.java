/*
 * Caches the views of one fuel station row so an adapter can fill them without looking each one up
 * again. Every field is resolved by id once, in the constructor, and is package-visible for direct
 * use.
 */
package com.mividex.mooverlay.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.mooverlay.R;

public class FuelViewHolder extends RecyclerView.ViewHolder {
    ImageView icon;
    TextView name;
    TextView address;
    TextView openingTimes;
    View discount;
    View noStations;
    View all;

    public FuelViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView)itemView.findViewById(R.id.fuel_station_icon);
        name = (TextView)itemView.findViewById(R.id.fuel_station_name);
        address = (TextView)itemView.findViewById(R.id.fuel_station_address);
        openingTimes = (TextView)itemView.findViewById(R.id.fuel_station_opening_times);
        discount = itemView.findViewById(R.id.fuel_discount);
        noStations = itemView.findViewById(R.id.no_stations_message);
        // The root view itself, for actions that apply to the whole row.
        all = itemView;
    }
}
