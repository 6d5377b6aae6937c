/*
 * Shows fuel stations as markers on a Google Map hosted in a MapView, with a custom info window
 * whose buttons open station details or turn-by-turn directions. onCreateView checks Play services
 * and creates the MapView, then setUpMap centres the camera, places a current-location marker and
 * requests stations from the API. The response goes through addMarkersOnMap(List) to
 * showFuelStationMarkers and then a background thread that builds marker options and posts each
 * marker to the UI thread. Each marker is then redrawn with a composed icon (downloaded logo or
 * default icon, plus an optional discount badge) by hiding it and adding a new marker. Two
 * synchronized maps, from marker to options and from station name to station, are shared between
 * the worker thread, the UI thread and the info window buttons.
 */
package com.mividex.mofuel.map;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Media;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.HoricaUtils;
import com.mividex.mofuel.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.mividex.lib.image.ImageLoader;

public class FuelMapFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    protected GoogleMap mMap;
    /**
     * Keyed by the marker as first added; its options are later given the composed icon and
     * re-added as a new marker, which is not itself put in this map. Synchronized because it is
     * cleared on the worker thread and filled on the UI thread.
     */
    protected final Map<Marker, MarkerOptions> markerOptionsMapping = Collections.synchronizedMap(new HashMap<Marker, MarkerOptions>());
    /**
     * Keyed by station name, so stations with the same name overwrite each other; the fuel button
     * looks a station up by marker title, which is that name.
     */
    protected final Map<String, FuelStation> fuelStationObjectMapping = Collections.synchronizedMap(new HashMap<String, FuelStation>());
    /**
     * Base pin image, decoded lazily in showFuelStationMarkers and copied once per marker as a
     * drawing surface; while it is null, downloadImages composes nothing.
     */
    private Bitmap markerBitmap;
    /**
     * Latest API response; the worker thread in addMarkersOnMap() iterates this field, not a
     * parameter.
     */
    private List<FuelStation> fuelStations;

    public static final int ZOOM_LEVEL = 12;

    private Marker currentLocationMarker;
    private ViewGroup infoWindow;
    private TextView fuelStationNameView;
    private TextView fuelStationAddressView;
    private ImageView fuelButton;
    private ImageView routeButton;
    private OnInfoWindowElemTouchListener fuelButtonListener;
    private OnInfoWindowElemTouchListener routeButtonListener;
    private MapWrapperLayout mapWrapperLayout;
    private MapView mMapView;

    /**
     * Result of the Play services check in onCreateView; the lifecycle methods forward to the
     * MapView only when it is SUCCESS.
     */
    private int status = ConnectionResult.SUCCESS;
    /**
     * Request code handed to the Play services error dialog shown from onResume.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 3333;

    public FuelMapFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are an empty bundle; the fragment reads none.
     */
    public static FuelMapFragment newInstance() {
        FuelMapFragment fragment = new FuelMapFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fuel_map, container, false);

        final ImageView closeButton = (ImageView) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mapWrapperLayout = (MapWrapperLayout) view.findViewById(R.id.map_relative_layout);

        // Reset so a recreated view obtains its map again from the new MapView instead of keeping
        // the old one.
        mMap = null;
        status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());

        if (status == ConnectionResult.SUCCESS) {

            // Get a handle to the MapView
            mMapView = (MapView) view.findViewById(R.id.map);
            // A MapView needs its host's lifecycle calls forwarded to it, starting with onCreate
            // before the map is fetched; the overrides below forward onResume, onPause, onDestroy
            // and onLowMemory.
            mMapView.onCreate(savedInstanceState);

            setUpMapIfNeeded();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retries fetching the map here because getMap may have returned null in onCreateView;
        // setUpMap then runs only once the map exists.
        if (status == ConnectionResult.SUCCESS && mMapView != null) {
            mMapView.onResume();

            if (mMap == null) {
                // Try to obtain the map from the MapView.
                mMap = mMapView.getMap();
                // Check if we were successful in obtaining the map.
                if (mMap != null) {
                    setUpMap();
                }
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (status == ConnectionResult.SUCCESS && mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment's own onPause, the reverse of the order in
        // onResume.
        if (status == ConnectionResult.SUCCESS && mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (status == ConnectionResult.SUCCESS && mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement the listener interface fails at attach time with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Removes all markers and overlays from the map while it is detached.
        if (mMap != null)
            mMap.clear();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating; for
     * example 59 dp at density 1.5 gives 88.5 + 0.5 = 89, and at density 2.0 gives 118.5,
     * truncated to 118.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;

        int pixels = (int) (dp * scale + 0.5f);

        return pixels;
    }

    /**
     * Requires mMapView to be set; it is only called from onCreateView after Play services
     * reported SUCCESS.
     */
    private void setUpMapIfNeeded() {
        // do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the MapView.
            mMap = mMapView.getMap();
            if (mMap != null)
                setUpMap();
        }
    }

    /**
     * Callers invoke this only after mMap was obtained, since the guard checks the MapView and not
     * the map.
     */
    public void setUpMap() {
        if (mMapView != null) {
            mMap.getUiSettings().setZoomControlsEnabled(false);
            // The camera is centred on the location service's NL latitude and longitude at
            // ZOOM_LEVEL, and the same values are used for the station query below.
            LatLng latLng = new LatLng(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL));

            updateCurrentLocation();
            if (isLocationEnabled(getContext())) {

                Double lat = CoreUtils.getLocationService().getNL_LATITUDE();
                Double lon = CoreUtils.getLocationService().getNL_LONGITUDE();

                // With location enabled the query string is the coordinates joined by a comma,
                // such as "52.1,5.3"; the response is stored and drawn unsorted.
                ApiManager.getInstance().getFuelDAO().getFuelStations(0, (lat) + "," + lon, new Response.Listener<List<FuelStation>>() {

                    @Override
                    public void onResponse(List<FuelStation> response) {
                        fuelStations = response;
                        addMarkersOnMap(fuelStations);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, getContext());
            } else {
                // Without location the query string is empty and a non-null response is sorted by
                // FuelStation's natural order before drawing; a null response reaches
                // showFuelStationMarkers, which ignores it.
                ApiManager.getInstance().getFuelDAO().getFuelStations(0, "", new Response.Listener<List<FuelStation>>() {

                    @Override
                    public void onResponse(List<FuelStation> response) {
                        if (response != null)
                            Collections.sort(response);
                        fuelStations = response;
                        addMarkersOnMap(fuelStations);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, getContext());
            }
        }
    }

    /**
     * Runs each time markers are added, so it re-inflates the single shared info window view and
     * re-creates both button listeners.
     */
    private void setUpInfoWindow() {
        if (mMap != null) {
            // MapWrapperLayout initialization
            // 39 - default marker height
            // 20 - offset between the default InfoWindow bottom edge and it's content bottom edge
            mapWrapperLayout.init(mMap, getPixelsFromDp(getContext(), 39 + 20));

            // We want to reuse the info window for all the markers,
            // so let's create only one class member instance
            infoWindow = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fuel_station_info_window, null);
            fuelStationNameView = (TextView) infoWindow.findViewById(R.id.fuel_Station_name);
            fuelStationAddressView = (TextView) infoWindow.findViewById(R.id.fuel_station_address);

            fuelButton = ((ImageView) infoWindow.findViewById(R.id.fuel_button));
            routeButton = ((ImageView) infoWindow.findViewById(R.id.route_button));

            // Setting custom OnTouchListener which deals with the pressed state
            // so it shows up
            fuelButtonListener = new OnInfoWindowElemTouchListener(fuelButton,
                    getResources().getDrawable(R.drawable.btn_tanken),
                    getResources().getDrawable(R.drawable.btn_tanken)) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    // Here we can perform some action triggered after clicking the button
                    Intent intent = new Intent(IntentEnum.ACTION_FUEL_STATION.getActionString());
                    // The station is found by marker title, which addMarkersOnMap() set to the
                    // station name; a title missing from the map puts a null extra.
                    intent.putExtra("fuelstation", fuelStationObjectMapping.get(marker.getTitle()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                }
            };
            fuelButton.setOnTouchListener(fuelButtonListener);

            routeButtonListener = new OnInfoWindowElemTouchListener(routeButton,
                    getResources().getDrawable(R.drawable.btn_route),
                    getResources().getDrawable(R.drawable.btn_route)) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    // Here we can perform some action triggered after clicking the button
                    Intent intent = new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?f=d&daddr="
                                    + marker.getPosition().latitude + ","
                                    + marker.getPosition().longitude));
                    intent.setComponent(new ComponentName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity"));
                    startActivity(intent);
                }
            };

            routeButton.setOnTouchListener(routeButtonListener);

            // Returning null from getInfoWindow keeps the default frame, so the map then asks
            // getInfoContents for the inner view.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // Setting up the infoWindow with current's marker info
                    fuelStationNameView.setText(marker.getTitle());
                    fuelStationAddressView.setText(marker.getSnippet());
                    // Binding both listeners to the marker being shown makes a later button press
                    // act on that marker's station.
                    fuelButtonListener.setMarker(marker);
                    routeButtonListener.setMarker(marker);

                    // We must call this to set the current marker and infoWindow references
                    // to the MapWrapperLayout
                    mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
                    return infoWindow;
                }
            });

        }
    }


    /**
     * Checks whether location services are turned on for the device
     */

    public static boolean isLocationEnabled(Context context) {
        boolean isEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int locationMode = 0;
            try {
                locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(),
                        android.provider.Settings.Secure.LOCATION_MODE);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (locationMode == android.provider.Settings.Secure.LOCATION_MODE_OFF) {
                isEnabled = false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isEnabled = !TextUtils.isEmpty(locationProviders);
        }

        return isEnabled;
    }

    /**
     * Does nothing unless the location service has a last location, yet the marker is placed at
     * the service's NL coordinates. A previous marker is hidden, not removed, before the new one
     * is added.
     */
    public void updateCurrentLocation() {
        if (CoreUtils.getLocationService() != null && CoreUtils.getLocationService().getLastLocation(getActivity()) != null) {
            if (currentLocationMarker != null) {
                currentLocationMarker.setVisible(false);
            }
            MarkerOptions option = new MarkerOptions().position(new LatLng(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_locations_marker));
            currentLocationMarker = mMap.addMarker(option);
        }
    }

    /**
     * Called as a callback after fuelstations are retrieved
     *
     * @param fuelStations - array of retrieved fuelstations
     */
    public void showFuelStationMarkers(List<FuelStation> fuelStations) {
        if (mMap != null) {
            if (markerBitmap == null && getActivity() != null) {
                markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_locations_marker_white);
            }

            if (fuelStations != null && fuelStations.size() > 0) {
                addMarkersOnMap();
            }
        }
    }

    /**
     * Skips drawing when the fragment is not added, such as when the response arrives after it was
     * removed.
     */
    public void addMarkersOnMap(List<FuelStation> fuelStations) {
        if (isAdded()) {
            showFuelStationMarkers(fuelStations);
        }
    }

    /**
     * Builds the fuel station markers on a background thread and adds them to the map on the UI thread
     */
    private void addMarkersOnMap() {

        // Marker options are built off the UI thread, while every change to the map is posted back
        // to the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Clears both mappings first; markers already on the map stay there.
                clearMarkerMap();

                int markerResourceId = R.drawable.ic_map_locations_marker_white;

                for (final FuelStation fuelStation : fuelStations) {
                    // Stops the whole loop once the activity is gone or the fragment is no longer
                    // resumed, so a pause mid-load leaves only some stations drawn.
                    if (getActivity() == null || !isResumed()) {
                        break;
                    }
                    if (fuelStation.getAddress() == null) {
                        continue;
                    }
                    String merchantLocation = fuelStation.getAddress().getLocation();

                    if (!TextUtils.isEmpty(merchantLocation)) {
                        try {
                            // Coordinates are parsed from the address location string through
                            // HoricaUtils; a value that is not a number is logged and that station
                            // skipped.
                            final LatLng latlng = new LatLng(Double.valueOf(HoricaUtils.getLat(merchantLocation)), Double.valueOf(HoricaUtils.getLon(merchantLocation)));
                            String address = fuelStation.getAddress().getStreet() + ", " + fuelStation.getAddress().getCity();

                            final MarkerOptions option = new MarkerOptions().position(latlng).title(fuelStation.getName()).snippet(address).icon(BitmapDescriptorFactory.fromResource(markerResourceId));

                            // Read here on the worker thread so the UI runnable and the image
                            // download get a fixed value.
                            final boolean drawDiscount = fuelStation.showDiscount();

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Map calls are made in this UI runnable because the
                                        // Google Maps API requires the main thread.
                                        Marker marker = mMap.addMarker(option);

                                        markerOptionsMapping.put(marker, option);
                                        fuelStationObjectMapping.put(fuelStation.getName(), fuelStation);

                                        // Only the first media item is used; an entry with an
                                        // empty URL keeps the plain pin icon.
                                        if (fuelStation.getMedias() != null && fuelStation.getMedias().size() > 0) {
                                            Media currentMedia = fuelStation.getMedias().get(0);
                                            if (!TextUtils.isEmpty(currentMedia.getUrl())) {
                                                downloadImages(marker, currentMedia.getUrl(), drawDiscount);
                                            }
                                        } else {
                                            //add default picture
                                            Bitmap bmp = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                            Canvas canvas = new Canvas(bmp);
                                            Paint color = new Paint();

                                            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.gasstation_icon);

                                            try {
                                                Bitmap bmImg = Bitmap.createScaledBitmap(bm, (bmp.getHeight() / 2), (bmp.getHeight() / 2), true);
                                                bmImg = CoreUtils.getCroppedBitmap(bmImg);

                                                canvas.drawBitmap(bmImg, (bmp.getWidth() - bmImg.getWidth()) / 2, getContext().getResources().getDimension(R.dimen.marker_logo_padding), color);
                                                if (drawDiscount) {
                                                    Bitmap discountBm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_fuel_discount_map);
                                                    // The discount badge is scaled to a square of 75% of
                                                    // its own height and drawn 50 px right of the logo's
                                                    // left edge, 2 px from the top.
                                                    discountBm = Bitmap.createScaledBitmap(discountBm, (int) (discountBm.getHeight() * 0.75), (int) (discountBm.getHeight() * 0.75), true);
                                                    canvas.drawBitmap(discountBm, ((bmp.getWidth() - bmImg.getWidth()) / 2) + 50, 2, color);
                                                }

                                                MarkerOptions option = markerOptionsMapping.get(marker);

                                                // Any exception while composing skips this step, so
                                                // the re-added marker keeps the plain pin icon.
                                                option.icon(BitmapDescriptorFactory.fromBitmap(bmp));
                                                bmImg.recycle();

                                            } catch (Exception e) {

                                            }


                                            // The icon is swapped by hiding the original marker
                                            // and adding a new one from the updated options.
                                            marker.setVisible(false);
                                            if (markerOptionsMapping.get(marker) != null)
                                                mMap.addMarker(markerOptionsMapping.get(marker));
                                            bmp.recycle();
                                        }
                                    }
                                });
                            } else {
                                break;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(FuelMapFragment.class.getSimpleName(), "cannot parse location");
                        }
                    }
                }
            }
        }).start();

        // Called right after the thread starts, without waiting for any marker to be added.
        setUpInfoWindow();
    }

    /**
     * doDBCall composes the logo icon into the stored options and onPostExecute swaps the marker,
     * using the same hide-and-re-add step as the default icon.
     */
    private void downloadImages(final Marker marker, final String imageUrl, final boolean drawDiscount) {

        new DataLoader() {

            @Override
            public Object doDBCall() {
                if (getActivity() != null) {
                    if (markerBitmap != null) {

                        Bitmap bmp = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(bmp);
                        Paint color = new Paint();
                        try {

                            Bitmap bmImg;

                            // The logo is requested at half the pin height and then scaled again
                            // to exactly that square, so the centring below uses a known size.
                            bmImg = ImageLoader.getInstance(getActivity()).getBitmap(imageUrl, (bmp.getHeight() / 2), (bmp.getHeight() / 2));
                            bmImg = Bitmap.createScaledBitmap(bmImg, (bmp.getHeight() / 2), (bmp.getHeight() / 2), true);
                            bmImg = CoreUtils.getCroppedBitmap(bmImg);
                            canvas.drawBitmap(bmImg, (bmp.getWidth() - bmImg.getWidth()) / 2, getContext().getResources().getDimension(R.dimen.marker_logo_padding), color);
                            if (drawDiscount) {
                                Bitmap discountBm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_fuel_discount_map);
                                discountBm = Bitmap.createScaledBitmap(discountBm, (int) (discountBm.getHeight() * 0.75), (int) (discountBm.getHeight() * 0.75), true);
                                canvas.drawBitmap(discountBm, ((bmp.getWidth() - bmImg.getWidth()) / 2) + 50, 2, color);
                            }
                            MarkerOptions option = markerOptionsMapping.get(marker);

                            option.icon(BitmapDescriptorFactory.fromBitmap(bmp));
                            bmImg.recycle();
                        } catch (Exception e) {

                        }
                        // The composed bitmap is returned so onPostExecute can recycle it after
                        // the marker is re-added.
                        return bmp;
                    }
                }
                // Returned when the activity is gone or the base pin is not decoded yet; the swap
                // below still runs with unchanged options.
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (getActivity() != null && mMap != null) {
                    // If clearMarkerMap ran in the meantime and the mapping is empty, the marker
                    // is left as it is.
                    if (markerOptionsMapping.size() > 0) {
                        marker.setVisible(false);
                        if (markerOptionsMapping.get(marker) != null)
                            mMap.addMarker(markerOptionsMapping.get(marker));
                    }
                }
                if (result != null)
                    ((Bitmap) result).recycle();
            }
        }.execute();
    }

    /**
     * Clears only the lookup maps, not the markers on the map, so later swaps and info window
     * lookups find nothing for older markers.
     */
    public void clearMarkerMap() {
        markerOptionsMapping.clear();
        fuelStationObjectMapping.clear();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Host activities must implement this, since onAttach rejects any that do not.
         */
        void onFragmentInteraction();
    }

}
