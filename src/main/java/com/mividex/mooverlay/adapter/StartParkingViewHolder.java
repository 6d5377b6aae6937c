/*
 * Holds a start-parking row: a map, address, zone code and tariff texts, a start button, a
 * free-until label, and separate views for the paid, free and not-loaded states. All are found by
 * id once in the constructor, so binding code can fill them and switch which state view is
 * visible.
 */
package com.mividex.mooverlay.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.mividex.mooverlay.R;

public class StartParkingViewHolder extends RecyclerView.ViewHolder {
    /**
     * A MapView only draws once its owner forwards lifecycle calls to it; this holder just finds
     * it.
     */
    MapView mapView;
    TextView address;
    TextView zonecode;
    TextView tariff;
    TextView freeUntilLabel;
    Button startParking;
    View paid;
    View free;
    View notLoaded;
    View freeUntilView;

    public StartParkingViewHolder(View itemView) {
        super(itemView);
        mapView = (MapView) itemView.findViewById(R.id.parking_suggestions_map);
        address = (TextView) itemView.findViewById(R.id.parkingAddress);
        zonecode = (TextView) itemView.findViewById(R.id.parkingZonecode);
        tariff = (TextView) itemView.findViewById(R.id.parkingTariff);
        startParking = (Button) itemView.findViewById(R.id.startParkingButton);
        paid = itemView.findViewById(R.id.paid_parking_view);
        free = itemView.findViewById(R.id.free_parking_view);
        notLoaded = itemView.findViewById(R.id.not_loaded_message);
        freeUntilView = itemView.findViewById(R.id.parkingFreeUntilView);
        freeUntilLabel = (TextView) itemView.findViewById(R.id.parkingFreeUntil);
    }
}
