/*
 * Stand-in for Google Play services maps: not served. A map that keeps its markers, camera,
 * padding and listeners. Camera changes are reported on the main looper. MapView hands it taps
 * and drags: a tap on a marker goes to the marker click listener and, unless that consumes it,
 * centres the marker and opens its info window (a view laid over the map; clicking it goes to the
 * info window click listener); any other tap closes the info window and goes to the map click
 * listener; a drag pans the camera.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static final int MARKER_SIZE_DP = 48;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        hideInfoWindow();
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update.applyTo(cameraPosition));
    }

    /**
     * The camera jumps at once in this stub, unlike the library, which animates the move over
     * time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, mapView.getWidth(), mapView.getHeight(), padding,
                mapView.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        placeInfoWindow();
    }

    /**
     * Only the flag is stored: this stub draws no location dot or button, unlike the library,
     * which shows both when this is enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /**
     * The listener is stored but never called, because this stub has no my-location button to
     * click.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    void onTap(float x, float y) {
        hideInfoWindow();
        Marker marker = markerAt(x, y);
        if (marker == null) {
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(getProjection().fromScreenLocation(x, y));
            }
        } else if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            showInfoWindow(marker);
        }
    }

    void onDrag(float dx, float dy) {
        if (uiSettings.scrollGesturesEnabled) {
            Point center = getProjection().toScreenLocation(cameraPosition.target);
            changeCamera(new CameraPosition(getProjection().fromScreenLocation(center.x - dx, center.y - dy), cameraPosition.zoom));
        }
    }

    private void changeCamera(CameraPosition position) {
        final CameraPosition changed = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        cameraPosition = changed;
        placeInfoWindow();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(changed);
                }
            }
        });
    }

    private Marker markerAt(float x, float y) {
        // Every marker gets a 48 dp square hit box standing on its position, whatever its icon or
        // anchor, unlike the library, which tests against the marker's actual icon.
        float size = MARKER_SIZE_DP * mapView.getResources().getDisplayMetrics().density;
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && marker.getPosition() != null) {
                Point point = projection.toScreenLocation(marker.getPosition());
                if (Math.abs(x - point.x) <= size / 2 && y <= point.y && y >= point.y - size) {
                    return marker;
                }
            }
        }
        return null;
    }

    private void showInfoWindow(final Marker marker) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(mapView.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            view = text;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindowMarker = marker;
        marker.setInfoWindowShown(true);
        infoWindow = view;
        // The view is added live to MapView, unlike the library, which draws a snapshot of it. In
        // this stub its inner widgets therefore stay interactive, and later changes to the view
        // show.
        mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.TOP));
        placeInfoWindow();
    }

    private void placeInfoWindow() {
        if (infoWindow == null) {
            return;
        }
        infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Point point = getProjection().toScreenLocation(infoWindowMarker.getPosition());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) infoWindow.getLayoutParams();
        params.leftMargin = point.x - infoWindow.getMeasuredWidth() / 2;
        params.topMargin = point.y - (int) (MARKER_SIZE_DP * mapView.getResources().getDisplayMetrics().density) - infoWindow.getMeasuredHeight();
        infoWindow.setLayoutParams(params);
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
            infoWindowMarker.setInfoWindowShown(false);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {

        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
