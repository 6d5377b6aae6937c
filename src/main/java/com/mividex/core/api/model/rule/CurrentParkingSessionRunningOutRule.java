/*
 * Rule that fetches the current parking session and succeeds when that session ends within
 * deltaEndTime seconds of now. Every path, the network error included, ends in exactly one
 * listener call.
 */
package com.mividex.core.api.model.rule;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.Rule;

import java.util.Calendar;
import java.util.Date;

public class CurrentParkingSessionRunningOutRule extends BaseRule {

    /**
     * Threshold in seconds; when it is null the rule always reports false.
     */
    @JsonProperty("deltaEndTime")
    private Integer mDeltaEndTime;

    public CurrentParkingSessionRunningOutRule() {
    }

    public Integer getDeltaEndTime() {
        return mDeltaEndTime;
    }

    public void setDeltaEndTime(Integer deltaEndTime) {
        mDeltaEndTime = deltaEndTime;
    }

    @Override
    public void succeeds(final Rule.Listener listener, final Context context) {

        ApiManager.getInstance().getParkingSessionDAO().getParkingCurrentSession(new Response.Listener<ParkingSession>() {
            @Override
            public void onResponse(ParkingSession parkingSession) {
                // A point id of "0" counts as having no running session and gives false.
                if (mDeltaEndTime != null
                        && !parkingSession.getPointId().equals("0")) {
                    Date dateEnd = parkingSession.getEndTime();
                    Date dateNow = Calendar.getInstance().getTime();

                    // Milliseconds until the end, truncated to whole seconds. An end 599999 ms
                    // away becomes 599 s, which passes a deltaEndTime of 600. An end already in
                    // the past gives a negative value and so also reports true.
                    long difference = dateEnd.getTime() - dateNow.getTime();
                    difference = difference / 1000;
                    if (difference <= mDeltaEndTime) {
                        listener.onRuleEvaluated(CurrentParkingSessionRunningOutRule.this, true);
                    } else {
                        listener.onRuleEvaluated(CurrentParkingSessionRunningOutRule.this, false);
                    }

                } else {
                    listener.onRuleEvaluated(CurrentParkingSessionRunningOutRule.this, false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onRuleEvaluated(CurrentParkingSessionRunningOutRule.this, false);
            }
        }, context);

    }
}
