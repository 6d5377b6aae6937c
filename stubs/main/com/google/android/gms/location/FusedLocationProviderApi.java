/*
 * Stand-in for Google Play services (location): not served. Fuses the platform's providers: the
 * last location is the newest fix any enabled provider holds, and updates come from the enabled
 * providers (GPS only at high accuracy), never older than a fix already delivered. Updates stop
 * once the client disconnects.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = getLocationManager(client);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Nothing is returned in this stub, unlike the library, whose requestLocationUpdates gives a
     * PendingResult of Status.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager locationManager = getLocationManager(client);
        android.location.LocationListener providerListener = new android.location.LocationListener() {
            private long lastTime;

            @Override
            public void onLocationChanged(Location location) {
                if (!client.isConnected()) {
                    locationManager.removeUpdates(this);
                    return;
                }
                if (location.getTime() >= lastTime) {
                    lastTime = location.getTime();
                    listener.onLocationChanged(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                    || (LocationManager.GPS_PROVIDER.equals(provider) && request.priority != LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                continue;
            }
            locationManager.requestLocationUpdates(provider, request.interval, 0, providerListener, Looper.getMainLooper());
        }
    }

    private LocationManager getLocationManager(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to " + LocationServices.API);
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
