/*
 * Stand-in for Google Play services (wearable): not served. Only the services bind this service
 * to hand over watch messages; with no watch there are none, so it takes no binding.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
