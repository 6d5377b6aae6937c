/*
 * Reports through the listener whether the server's current parking session has point id "0"; a
 * null session and a request error both report false.
 */
package com.mividex.core.api.model.rule;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.Rule;

public class NoRunningParkingSessionRule extends BaseRule {
    @Override
    public void succeeds(final Rule.Listener listener, final Context mContext) {
        ApiManager.getInstance().getParkingSessionDAO().getParkingCurrentSession(
                new Response.Listener<ParkingSession>() {
                    @Override
                    public void onResponse(ParkingSession response) {
                        if (response == null) {
                            listener.onRuleEvaluated(NoRunningParkingSessionRule.this, false);
                        } else {
                            // Compared as a string, so only the exact value "0" passes.
                            listener.onRuleEvaluated(NoRunningParkingSessionRule.this, response.getPointId().equals("0"));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onRuleEvaluated(NoRunningParkingSessionRule.this, false);
                    }
                }, mContext);
    }
}
