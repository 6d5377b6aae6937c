/*
 * Stand-in for Google Play services maps: not served; reports whether the services stand-in is
 * there to draw maps.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

    public static int initialize(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
