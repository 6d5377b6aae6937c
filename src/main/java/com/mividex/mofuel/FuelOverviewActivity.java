/*
 * Lists fuel stations in a pull-to-refresh list, fetched through the fuel DAO either for the
 * device's last known coordinates or, when location settings are off, without a position and then
 * sorted on the device. onResume shows progress and either waits for a location fix (the first
 * non-null fix unregisters and calls refreshFuelStations) or loads at once, while onPause undoes
 * the location registration. refreshFuelStations swaps the list header to match the location
 * state, and each response either installs a new adapter or shows the empty view. When started
 * with the "id" and "showStationDetail" extras, the first non-null response clears openDetail, so
 * the matching station's detail screen opens at most once.
 */
package com.mividex.mofuel;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.BaseActivity;
import com.mividex.core.IntentEnum;
import com.mividex.core.Location.LocationService;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.utils.Log;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.CoreUtils;

import java.util.Collections;
import java.util.List;

public class FuelOverviewActivity extends BaseActivity implements View.OnClickListener, LocationService.OnUpdateLocationChange {

    private ListView fuelStationListView;
    /**
     * Replaced by a new adapter on every non-empty response; a null or empty response leaves the
     * previous one in place.
     */
    private FuelStationOverviewListAdapter fuelStationListAdapter;
    /**
     * Header currently attached to the list, kept so refreshFuelStations can remove it before
     * adding the next one; without this each refresh would stack another header.
     */
    private View header;

    // Header | Map
    private ImageView closeButton, mapButton;

    /**
     * Set from the "showStationDetail" extra and cleared by the first non-null response, whether
     * or not the station was found.
     */
    private boolean openDetail;

    /**
     * Station id compared with FuelStation.getStationId() when deciding which detail screen to
     * open.
     */
    private String idToOpen;

    /**
     * Its spinner is stopped in dismissProgressDialog, so every path that ends loading also ends a
     * pull-to-refresh.
     */
    private SwipeRefreshLayout refresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView; Android rejects window feature requests once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_fuel_overview);

        refresh = findViewById(R.id.refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads with the coordinates the location service already holds instead
                // of waiting for a new fix.
                refreshFuelStations();
            }
        });
        fuelStationListView = findViewById(R.id.fuel_overview_list);
        fuelStationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe is enabled only when the list sits at its very top: the first item is
                // visible and its top edge is not above the list. For example, firstVisibleItem 0
                // with a child top of -12 disables it, so dragging down scrolls the list instead
                // of refreshing; an empty list counts as position 0 and enables it.
                int topRowVerticalPosition =
                        (view == null || view.getChildCount() == 0) ? 0 : view.getChildAt(0).getTop();
                refresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        closeButton = findViewById(R.id.fuel_overview_back);
        mapButton = findViewById(R.id.fuel_overview_map);

        closeButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);

        // Extras are read only here in onCreate.
        if (getIntent().hasExtra("id")) {
            idToOpen = getIntent().getStringExtra("id");
        }
        if (getIntent().hasExtra("showStationDetail")) {
            openDetail = getIntent().getBooleanExtra("showStationDetail", false);
        }

        GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.LOCATIONS.getName(), "", this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Closed later by dismissProgressDialog from a response or error callback, or by onPause.
        showProgressDialog();
        // With location on, loading waits for newLocationChange; with it off, the list loads right
        // away without a position.
        if (isLocationEnabled(this)) {
            CoreUtils.getLocationService().turnOnLocationUpdate(this);
            CoreUtils.getLocationService().addOnUpdateLocationChangeListener(this, true);
        } else {
            refreshFuelStations();
        }
    }

    @Override
    protected void onPause() {
        // Mirrors onResume so the activity listens for location only while it is in the
        // foreground.
        CoreUtils.getLocationService().removeOnUpdateLocationChangeListener(this);
        CoreUtils.getLocationService().turnOffLocationUpdate(this);
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The turn_on_location button exists only in the no-location header and gets this listener
        // in refreshFuelStations.
        if (v.getId() == R.id.fuel_overview_back) {
            // Close Fuel overview
            finish();
        } else if (v.getId() == R.id.fuel_overview_map) {
            // Open Fuel map
            Intent fuelStationMapIntent = new Intent(IntentEnum.ACTION_FUEL_MAP.getActionString());
            fuelStationMapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(fuelStationMapIntent);
        } else if (v.getId() == R.id.turn_on_location) {
            // Go to Location settings
            Intent myIntent = new Intent(
                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(myIntent);
            // After returning from the settings screen, onResume runs again and a successful
            // response sets a fresh adapter.
            fuelStationListAdapter = null;
        }
    }

    /**
     * Refresh the Fuelstations from Volley Call.
     */
    private void refreshFuelStations() {
        // Removing the old header first keeps exactly one header on the list after each refresh.
        if (header != null) {
            fuelStationListView.removeHeaderView(header);
        }
        if (isLocationEnabled(this)) {
            header = getLayoutInflater().inflate(R.layout.fuel_list_header, fuelStationListView, false);

            fuelStationListView.addHeaderView(header);
            Double lat = CoreUtils.getLocationService().getNL_LATITUDE();
            Double lon = CoreUtils.getLocationService().getNL_LONGITUDE();
            // The position is sent as "lat,lon"; for example 52.37 and 4.89 become "52.37,4.89".
            ApiManager.getInstance().getFuelDAO().getFuelStations(0, lat + "," + lon, new Response.Listener<List<FuelStation>>() {
                @Override
                public void onResponse(List<FuelStation> response) {
                    dismissProgressDialog();
                    // A null or empty result shows the empty view but keeps whatever adapter was
                    // already set.
                    if (response != null && !response.isEmpty()) {
                        findViewById(R.id.emptyView).setVisibility(View.GONE);
                        fuelStationListAdapter = new FuelStationOverviewListAdapter(FuelOverviewActivity.this, response);
                        fuelStationListView.setAdapter(fuelStationListAdapter);

                    } else {
                        findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                    }

                    // The flag is cleared before the search, so a response that lacks the id ends
                    // the attempt for good.
                    if (openDetail && idToOpen != null && response != null) {
                        openDetail = false;
                        FuelStation station = null;
                        // Linear search; the first station whose id equals idToOpen wins.
                        for (FuelStation fStation : response) {
                            if (fStation.getStationId().equals(idToOpen)) {
                                station = fStation;
                                break;
                            }
                        }

                        if (station != null) {
                            Intent intent = new Intent(IntentEnum.ACTION_FUEL_STATION.getActionString());
                            intent.putExtra("fuelstation", station);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // In this branch an error only stops the progress indicators; the list keeps
                    // its previous content.
                    dismissProgressDialog();
                }
            }, getApplicationContext());
        } else {
            // This header shows the alphabetic-order label and a button that opens the location
            // settings.
            header = getLayoutInflater().inflate(R.layout.fuel_list_header_no_location, fuelStationListView, false);

            fuelStationListView.addHeaderView(header);
            TextView locHeaderLabel = header.findViewById(R.id.list_header_label);
            locHeaderLabel.setText(getString(R.string.fuelingoverviewalphabetic));
            Button enableLocServices = header.findViewById(R.id.turn_on_location);
            enableLocServices.setOnClickListener(this);
            ApiManager.getInstance().getFuelDAO().getFuelStations(0, "", new Response.Listener<List<FuelStation>>() {
                @Override
                public void onResponse(List<FuelStation> response) {
                    dismissProgressDialog();
                    if (response != null && !response.isEmpty()) {
                        findViewById(R.id.emptyView).setVisibility(View.GONE);
                        // Sorting uses FuelStation's natural ordering, because without a position
                        // the server order is not based on distance.
                        Collections.sort(response);
                        fuelStationListAdapter = new FuelStationOverviewListAdapter(FuelOverviewActivity.this, response);
                        fuelStationListView.setAdapter(fuelStationListAdapter);

                    } else {
                        findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                    }

                    if (openDetail && idToOpen != null && response != null) {
                        openDetail = false;
                        FuelStation station = null;
                        for (FuelStation fStation : response) {
                            if (fStation.getStationId().equals(idToOpen)) {
                                station = fStation;
                                break;
                            }
                        }

                        if (station != null) {
                            Intent intent = new Intent(IntentEnum.ACTION_FUEL_STATION.getActionString());
                            intent.putExtra("fuelstation", station);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike the location branch, a failure here opens the fuel error screen.
                    dismissProgressDialog();
                    Intent fuelErrorIntent = new Intent(IntentEnum.ACTION_FUEL_ERROR.getActionString());
                    fuelErrorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fuelErrorIntent);
                }
            }, getApplicationContext());
        }
    }

    /**
     * Check if the location settings are active
     *
     * @param context used to read the secure settings
     * @return Returns true is location settings are enabled. False otherwise.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean locationSettingEnabled = true;
        // On KitKat and later, LOCATION_MODE is read; a missing setting keeps the OFF default and
        // so reports false.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            locationSettingEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // Before KitKat, a null or empty list of allowed providers means location is disabled.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationSettingEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return locationSettingEnabled;
    }

    @Override
    public void dismissProgressDialog() {
        // Stops the swipe spinner together with the progress dialog.
        refresh.setRefreshing(false);
        super.dismissProgressDialog();
    }

    @Override
    public void newLocationChange(Location location) {
        // Null fixes are ignored and listening continues; the first real fix stops updates and
        // loads once, and refreshFuelStations then reads the coordinates from the location service
        // rather than from this Location.
        if (location != null) {
            CoreUtils.getLocationService().removeOnUpdateLocationChangeListener(this);
            CoreUtils.getLocationService().turnOffLocationUpdate(this);
            refreshFuelStations();
        }
    }

    @Override
    public void gpsStatusChanged() {
        // Only logs; a GPS status change does not trigger a reload.
        Log.d(FuelOverviewActivity.class.getSimpleName(), "GPS status changed.");
    }
}
