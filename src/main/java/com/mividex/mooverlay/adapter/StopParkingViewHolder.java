/*
 * Holds the views of a running parking session row: plate, remaining time text and arc progress,
 * street and city, and the stop and extend buttons. Each is found by id once in the constructor.
 */
package com.mividex.mooverlay.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.mividex.core.timer.MOCountDownProgressBarTimer;
import com.mividex.core.timer.MOCountDownTimer;
import com.mividex.mooverlay.R;

public class StopParkingViewHolder extends RecyclerView.ViewHolder {
    TextView licensePlate;
    ArcProgress arcProgress;
    TextView remainingTime;
    TextView addressStreet;
    TextView addressCity;
    Button stopParkingButton;
    Button extendParkingButton;
    /**
     * Neither timer is created here. Both stay null until binding code assigns them, so code that
     * cancels or restarts them has to check for null first.
     */
    MOCountDownTimer timer;
    MOCountDownProgressBarTimer progressBarTimer;

    public StopParkingViewHolder(View itemView) {
        super(itemView);
        licensePlate = (TextView) itemView.findViewById(R.id.license_plate);
        arcProgress = (ArcProgress) itemView.findViewById(R.id.arc_progress);
        remainingTime = (TextView) itemView.findViewById(R.id.remaining_time);
        addressStreet = (TextView) itemView.findViewById(R.id.parking_address_street);
        addressCity = (TextView) itemView.findViewById(R.id.parking_address_city);
        stopParkingButton = (Button) itemView.findViewById(R.id.stopParkingButton);
        extendParkingButton = (Button) itemView.findViewById(R.id.extendParkingButton);
    }
}
