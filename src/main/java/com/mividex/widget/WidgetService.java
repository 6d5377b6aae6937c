package com.mividex.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while a widget is on the home screen, so the process that holds the widget's state in
 * static fields is kept alive and restarted after it is killed.
 */
public class WidgetService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
