/*
 * Action that starts the external parking activity with parkingIntentString set to STOP, then
 * finishes the given activity; Jackson builds it from the type stopParking.
 */
package com.mividex.core.api.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mividex.core.IntentEnum;

public class StopParkingAction extends BaseAction {

    private Context context;
    private Activity activity;

    public StopParkingAction() {
    }

    /**
     * Required before execute; the no-argument constructor used by Jackson leaves context and
     * activity null.
     */
    public StopParkingAction(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public String getDescription() {
        return super.getDescription() == null ? "StopParkingAction" : super.getDescription();
    }

    @Override
    public void execute() {
        Intent intentParking = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
        intentParking.putExtra("parkingIntentString", "STOP");
        this.context.startActivity(intentParking);
        this.activity.finish();
    }
}
