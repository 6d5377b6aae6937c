/*
 * Action that starts the activity for the external parking intent with a parkingIntentString extra
 * of EXTEND, then finishes the calling activity.
 */
package com.mividex.core.api.model.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mividex.core.IntentEnum;

public class ExtendParkingAction extends BaseAction {

    private Context context;
    private Activity activity;

    public ExtendParkingAction() {
    }

    /**
     * execute dereferences both fields, so only instances built here can run; the no-argument
     * constructor leaves them null.
     */
    public ExtendParkingAction(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public String getDescription() {
        return super.getDescription() == null ? "ExtendParkingAction" : super.getDescription();
    }

    @Override
    public void execute() {
        Intent intentParking = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
        intentParking.putExtra("parkingIntentString", "EXTEND");
        this.context.startActivity(intentParking);
        this.activity.finish();
    }
}
