/*
 * Declares one lookup that reports the ParkingInfo for a @NonNull point id through Volley
 * callbacks.
 */
package com.mividex.core.api.dao;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.ParkingInfo;

public interface ParkingInfoDAO {

    void getParkingInfo(@NonNull final String pointId, final Listener<ParkingInfo> response, ErrorListener errorListener,
                        Context context);

}
