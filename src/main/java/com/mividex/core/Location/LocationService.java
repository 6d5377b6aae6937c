/*
 * Tracks the device location from two sources and keeps the best fix in lastKnowLocation. The
 * first source is the platform LocationManager, with GPS and network providers, a 60 s minimum
 * time and a 20 m minimum distance. The second is the Play services fused provider, at high
 * accuracy every second. Both sources call onLocationChanged, and a fix replaces the stored one
 * only when isBetterLocation accepts it; every registered listener then receives it. Callers start
 * each source with a Context once fine location permission is granted and stop it with the
 * matching turn-off method. The provider enable and disable callbacks keep the flags that
 * isLocationEnable reports.
 */
package com.mividex.core.Location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mividex.core.utils.CoreUtils;
import nl.mividex.lib.permission.PermissionUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class handles location updates.
 */
public class LocationService implements android.location.LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    /**
     * Fallback coordinates returned by getNL_LATITUDE and getNL_LONGITUDE while no fix is stored.
     */
    private static final double NL_LATITUDE = 52.132633;
    private static final double NL_LONGITUDE = 5.2912659;
    private static final long MIN_DISTANCE_FOR_UPDATE_INTERVAL = 20;
    /**
     * Minimum time between platform updates, 60 000 ms; it is passed with the 20 m distance to
     * both providers.
     */
    private static final long MIN_TIME_FOR_UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(60);//1 minute
    /**
     * Static, so it is shared by every LocationService instance; getLocationManager overwrites it
     * on each call.
     */
    private static LocationManager locationManager;
    /**
     * Provider flags read by isLocationEnable; turnOnLocationUpdate sets them and the provider
     * enable and disable callbacks update them.
     */
    private boolean enableGPS = false;
    private boolean enableNetwork = false;
    /**
     * Listeners are called in registration order. Duplicates are allowed, so a listener added
     * twice is called twice and one remove drops only its first entry.
     */
    private List<OnUpdateLocationChange> onUpdateLocationChangeListeners = new ArrayList<>();
    /**
     * Best fix so far; null until a last-known fix or an accepted update arrives.
     */
    private Location lastKnowLocation;
    /**
     * 120 000 ms, the age gap beyond which isBetterLocation decides on time alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs after mGoogleApiClient.connect succeeds and builds a new request on each
        // connection. Updates arrive in onLocationChanged because this class also implements the
        // Play services LocationListener.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000); // Update location every second
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    public interface OnUpdateLocationChange {

        public void newLocationChange(Location location);

        public void gpsStatusChanged();

    }


    public void addOnUpdateLocationChangeListener(OnUpdateLocationChange onUpdateLocationChangeListener) {
        onUpdateLocationChangeListeners.add(onUpdateLocationChangeListener);
    }

    /**
     * When fireImmediately is true and a fix is stored, the new listener gets it at once on the
     * calling thread; otherwise it waits for the next accepted fix.
     */
    public void addOnUpdateLocationChangeListener(OnUpdateLocationChange onUpdateLocationChangeListener, boolean fireImmediately) {
        onUpdateLocationChangeListeners.add(onUpdateLocationChangeListener);
        Location location=lastKnowLocation;
        if (fireImmediately && location!=null) {
            onUpdateLocationChangeListener.newLocationChange(location);
        }
    }

    public void removeOnUpdateLocationChangeListener(OnUpdateLocationChange onUpdateLocationChangeListener) {
        onUpdateLocationChangeListeners.remove(onUpdateLocationChangeListener);
    }

    public Location getLastKnowLocation() {
        return lastKnowLocation;
    }

    /**
     * Returns the stored fix's latitude, or the NL_LATITUDE constant when no fix is stored;
     * getNL_LONGITUDE does the same for longitude.
     */
    public double getNL_LATITUDE() {
        return lastKnowLocation != null ? lastKnowLocation.getLatitude() : NL_LATITUDE;
    }

    public double getNL_LONGITUDE() {
        return lastKnowLocation != null ? lastKnowLocation.getLongitude() : NL_LONGITUDE;
    }


    /**
     * GoogleApiClient and FusedLocationApi for high accuracy of location.
     * Does nothing without the fine location permission.
     */
    public synchronized void turnOnQuickLocationUpdate(Context context) {
        // Without the permission the call returns silently and no client is built.
        if (PermissionUtil.hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The client is built once and reused, so later calls only reconnect it.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            // Skips connect while the client is already connected or connecting, so repeated calls
            // do not start a second connection.
            if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Builds a client if none exists so that disconnect always has a target; disconnect then drops
     * the connection that turnOnQuickLocationUpdate opened.
     */
    public synchronized void turnOffQuickLocationUpdate(Context context) {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        mGoogleApiClient.disconnect();
    }

    public synchronized void turnOnLocationUpdate(Context context) {
        // Runtime permission check.
        if (PermissionUtil.hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (locationManager == null) {
                locationManager = getLocationManager(context);
            }
            // Assigned directly, without isBetterLocation or listener calls, so the stored fix
            // becomes whatever getLastLocation returns, null included.
            lastKnowLocation = getLastLocation(context);
            // The flags are read before any update request; a provider that is disabled at this
            // moment gets no request.
            enableGPS = locationManager.isProviderEnabled((LocationManager.GPS_PROVIDER));
            enableNetwork = locationManager.isProviderEnabled((LocationManager.NETWORK_PROVIDER));
            if (enableNetwork)
                updateNetworkLocation(MIN_TIME_FOR_UPDATE_INTERVAL, MIN_DISTANCE_FOR_UPDATE_INTERVAL);
            if (enableGPS)
                updateGPSLocation(MIN_TIME_FOR_UPDATE_INTERVAL, MIN_DISTANCE_FOR_UPDATE_INTERVAL);
            // With both providers off, any earlier platform registration of this listener is
            // removed.
            if (!(enableGPS || enableNetwork)) {
                turnOffLocationUpdate(context);
            }
        }
    }

    public synchronized void turnOffLocationUpdate(Context context) {
        if (locationManager == null) {
            locationManager = getLocationManager(context);
        }
        // removeUpdates drops every platform request made with this listener, GPS and network
        // alike.
        locationManager.removeUpdates(this);
    }

    /**
     * Fetches the system service on every call, stores it in the shared static field and also
     * returns it.
     */
    public synchronized LocationManager getLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager;
    }

    /**
     * update lastKnowLocation after location update
     */
    public void updateGPSLocation(long minUpdateTime, float minUpdateDistance) {
        // Does nothing until locationManager is set, which turnOnLocationUpdate or
        // getLocationManager does.
        if (locationManager != null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minUpdateTime, minUpdateDistance, this);
        }
    }

    /**
     * update lastKnowLocation after location update
     */
    public void updateNetworkLocation(long minUpdateTime, float minUpdateDistance) {
        if (locationManager != null) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minUpdateTime, minUpdateDistance, this);
        }
    }

    /**
     * Returns null without permission or before locationManager is set. Under
     * CoreUtils.isRunningTest it returns a fixed test fix stamped with the current time; otherwise
     * it picks the newer of the GPS and network last-known fixes.
     */
    public Location getLastLocation(Context context) {
        Location location = null;
        // Runtime permission check.
        if (PermissionUtil.hasSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (locationManager != null) {
                if (CoreUtils.isRunningTest()) {
                    location = new Location("test");
                    location.setLatitude(52.3358836);
                    location.setLongitude(4.8846325);
                    location.setTime(new Date().getTime());
                }else{
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    // A missing fix counts as time 0, so any real fix is newer than it.
                    long GPSLocationTime = 0;
                    if (null != location) {
                        GPSLocationTime = location.getTime();
                    }

                    long NetLocationTime = 0;

                    if (null != locationNet) {
                        NetLocationTime = locationNet.getTime();
                    }

                    // Use the network fix unless the GPS fix is newer
                    if (0 >= GPSLocationTime - NetLocationTime) {
                        // Worked cases: GPS at 1000 ms and network at 2000 ms gives -1000, so
                        // network wins. Equal times give 0 and also pick network. GPS alone gives
                        // a positive difference and keeps GPS, and with neither fix the result is
                        // the null network fix.
                        location = locationNet;
                    }
                }
            }
        }
        return location;
    }


    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the
     *                            new one
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation) {

        // Precondition: location must be non-null whenever currentBestLocation is non-null,
        // because its time, accuracy and provider are read.
        boolean isBetter = false;
        boolean isMoreAccurate = false;
        boolean isLessAccurate = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: a fix 180 000 ms newer is significantly newer and wins outright, and one
            // 180 000 ms older loses outright. Within ±120 000 ms, accuracy and provider decide.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetter = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The accuracy difference is truncated to int, so differences under 1 m count as
                // equal. Example: new 50 m against current 20 m gives 30, which is less accurate
                // but not beyond 200.
                isLessAccurate = accuracyDelta > 0;
                isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    // A newer fix with equal accuracy, such as 20 m against 20 m, is accepted
                    // here.
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    // Continuing the example, a newer 50 m fix from the same provider is accepted
                    // here. One from another provider, or any fix more than 200 m worse, is
                    // rejected.
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }


    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; null against a name does not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /*==============================================================================
       Section Start: Handle call back when location update
     ===============================================================================*/
    @Override
    public void onLocationChanged(Location location) {
        // This one method implements both the platform and the Play services listener interfaces,
        // so GPS, network and fused fixes all compete in one place.
        updateBestLocation(location);
    }

    private void updateBestLocation(Location location){
        if(isBetterLocation(location,lastKnowLocation)){

            lastKnowLocation = location;
            if (onUpdateLocationChangeListeners.size() > 0) {
                // Iterates over a copy, so a listener may add or remove listeners during its
                // callback without disturbing this loop.
                List<OnUpdateLocationChange> copy=new ArrayList<>(onUpdateLocationChangeListeners);
                Iterator<OnUpdateLocationChange> iterator=copy.iterator();
                while(iterator.hasNext()){
                    OnUpdateLocationChange onUpdateLocationChange=iterator.next();
                    onUpdateLocationChange.newLocationChange(location);
                }
            }
        }
    }

    /**
     * Removes every listener; location requests stay active.
     */
    public void clearAllListener(){
        onUpdateLocationChangeListeners.clear();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling only clears a flag, and listeners are not told, unlike in onProviderEnabled.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            enableGPS = false;
        }
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            enableNetwork = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            enableGPS = true;
        }
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            enableNetwork = true;
        }
        // Every listener gets gpsStatusChanged when any provider is enabled, network included, not
        // only GPS.
        if (onUpdateLocationChangeListeners.size() > 0) {
            for (OnUpdateLocationChange onUpdateLocationChange : onUpdateLocationChangeListeners) {
                onUpdateLocationChange.gpsStatusChanged();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /*==============================================================================
   Section End: Handle call back when location update
 ===============================================================================*/

    public boolean isLocationEnable() {
        // True if either provider was enabled at the last check or provider callback.
        return enableGPS || enableNetwork;
    }


}
