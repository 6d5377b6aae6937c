package com.mividex.widget.utils;

import android.content.Context;
import android.content.Intent;

import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.widget.MyOrderWidgets;

public class WidgetUtils {

    /**
     * Hands the session to the widget, which shows it on its parking tab.
     */
    public static void updateForParkingWidget(ParkingSession parkingSession, Context context) {
        Intent intent = new Intent(context, MyOrderWidgets.class);
        intent.setAction(IntentEnum.ACTION_WIDGET_PARKING_SESSION_UPDATE.getActionString());
        intent.putExtra("parkingSerializeObj", parkingSession);
        context.sendBroadcast(intent);
    }

    /**
     * Makes the widget redraw its current tab.
     */
    public static void updateWidgetView(Context context) {
        Intent intent = new Intent(context, MyOrderWidgets.class);
        intent.setAction(IntentEnum.ACTION_WIDGET_UPDATE_VIEW.getActionString());
        context.sendBroadcast(intent);
    }
}
