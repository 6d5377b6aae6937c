/*
 * Action that starts the activity for the external parking intent with no extra, then finishes the
 * given activity; Jackson builds it from the type startParking.
 */
package com.mividex.core.api.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mividex.core.IntentEnum;

public class StartParkingAction extends BaseAction {

    private Context context;
    private Activity activity;

    public StartParkingAction() {
    }

    /**
     * Required before execute; the no-argument constructor used by Jackson leaves context and
     * activity null.
     */
    public StartParkingAction(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public String getDescription() {
        return super.getDescription() == null ? "StartParkingAction" : super.getDescription();
    }

    @Override
    public void execute() {
        Intent intentParking = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
        this.context.startActivity(intentParking);
        this.activity.finish();
    }
}
