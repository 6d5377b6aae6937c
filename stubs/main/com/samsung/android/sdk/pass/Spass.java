/*
 * Stand-in for Samsung Pass (fingerprint device): not served. The device has fingerprint hardware
 * only when the platform's feature check says so.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.content.pm.PackageManager;

public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    private Context context;

    public void initialize(Context context) {
        this.context = context;
    }

    public boolean isFeatureEnabled(int type) {
        if (context == null) {
            throw new IllegalStateException("Spass is not initialized");
        }
        return type == DEVICE_FINGERPRINT && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }
}
