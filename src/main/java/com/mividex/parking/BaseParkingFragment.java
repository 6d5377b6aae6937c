/*
 * Base fragment for map screens built around a GoogleMap in mMap. Nothing here assigns mMap, and
 * updateCurrentLocation and positionChanged use it without a null check, so it must be set before
 * they run. It draws a current-location marker, can let map taps move that marker and report the
 * point to onLocationChange, animates view heights, filters out small camera moves, and clears the
 * map on detach.
 */
package com.mividex.parking;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mividex.core.CoreFragment;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.anim.ResizeAnimation;

public class BaseParkingFragment extends CoreFragment {
    private Marker currentLocationMarker;
    protected LatLng lastCenter;
    protected GoogleMap mMap;
    protected float maxCameraPositionChange;
    protected float oldCameraZoom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSoftInput();
    }

    /**
     * Places a marker only when the location service exists and has a last location. The marker
     * goes at getNL_LATITUDE and getNL_LONGITUDE, not at that returned location.
     */
    public void updateCurrentLocation(boolean draggable) {
        if (CoreUtils.getLocationService() != null && CoreUtils.getLocationService().getLastLocation(getActivity()) != null) {
            if (currentLocationMarker != null) {
                // The old marker is removed from the map.
                currentLocationMarker.remove();
            }

            MarkerOptions option = new MarkerOptions()
                    .position(new LatLng(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_locations_marker));
            currentLocationMarker = mMap.addMarker(option);
        }

        // Each call with draggable true replaces the map's click listener. A tap clears every map
        // object, recenters the camera on the tap, adds the marker there and passes the point to
        // onLocationChange.
        if (draggable) {
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    MarkerOptions option = new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_locations_marker));
                    mMap.clear();
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

                    currentLocationMarker = mMap.addMarker(option);
                    onLocationChange(latLng);

                }
            });
        }
    }

    /**
     * Empty hook; subclasses override it to react to a tapped location.
     */
    public void onLocationChange(LatLng latLng) {
    }

    public void resizeView(View view, int height, int startHeight) {
        resizeView(view, height, startHeight, 300);
    }

    /**
     * A startHeight of 0 picks the ResizeAnimation constructor without a start height. startHeight
     * is unboxed for that comparison, so it must not be null. A null view is ignored.
     */
    public void resizeView(View view, int height, Integer startHeight, long duration) {
        if (view != null) {
            ResizeAnimation resizeAnimation;
            if (startHeight == 0) {
                resizeAnimation = new ResizeAnimation(view, height);
            } else {
                resizeAnimation = new ResizeAnimation(view, height, startHeight);
            }
            resizeAnimation.setDuration(duration);
            view.startAnimation(resizeAnimation);
        }
    }


    @Override
    public void onDetach() {
        // Dropping the marker reference together with clearing the map means a later
        // updateCurrentLocation won't remove a marker that is already gone.
        showLoadingView(false);
        if (mMap != null) {
            currentLocationMarker = null;
            mMap.clear();
        }
        super.onDetach();
    }

    public void setMapCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        if (mMap != null) {
            mMap.setOnCameraChangeListener(listener);

        }
    }

    /**
     * Also returns true when lastCenter or the target is null. For example, old point (100,100)
     * and new point (103,104) are 5 px apart; with a threshold of 10 and an unchanged zoom, the
     * result is false. The zoom check reads the map's current zoom, and neither lastCenter nor
     * oldCameraZoom is updated here, so callers must update them.
     */
    public boolean positionChanged(CameraPosition cameraPosition) {
        /** changed if the center moved at least maxCameraPositionChange px on screen or the zoom changed */
        LatLng center = cameraPosition.target;
        if (lastCenter != null && center != null) {
            Point oldPoint = mMap.getProjection().toScreenLocation(lastCenter);
            Point newPoint = mMap.getProjection().toScreenLocation(center);

            float dist = (float) Math.sqrt(Math.pow((oldPoint.x - newPoint.x), 2) + Math.pow((oldPoint.y - newPoint.y), 2));
            if (dist < maxCameraPositionChange && oldCameraZoom == mMap.getCameraPosition().zoom) {
                return false;
            }
        }

        return true;
    }

}
