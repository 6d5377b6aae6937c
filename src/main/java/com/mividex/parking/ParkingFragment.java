/*
 * Runs the parking start screen, where the user picks a location by GPS or by zone code, chooses
 * an end time and a licence plate, sees the price and starts checkout. Location lookups
 * (startToGetLocation) fill the shared parking session, and price requests
 * (getParkingPriceOnGPSBase, getParkingPriceOnZoneBase) replace it and show the cost;
 * parkingButtonVisible and checkValidatation gate the park button on that session, the end time
 * and the selected mode. Licence plates come from the user record, are edited in a cover flow and
 * are saved back through the API. A touch listener resizes the embedded map by dragging, and the
 * lifecycle methods forward events to the MapView.
 */
package com.mividex.parking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.mividex.collection.view.coverFlow.FancyCoverFlow;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.LicensePlate;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.ParkingSessionResponse;
import com.mividex.core.api.model.User;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.ui.dialog.CustomTimePickerDialog;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.widget.MyOrderEditText;
import com.mividex.ui.widget.MyOrderScrollView;
import com.mividex.core.widget.OneSelectionButton;
import com.mividex.parking.checkout.ParkingCheckoutManager;
import com.mividex.parking.utils.ParkingConstant;
import com.mividex.parking.utils.ParkingUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.mividex.lib.model.MONotification;

public class ParkingFragment extends BaseParkingFragment implements View.OnClickListener {

    // Tab Layout Parking
    private MyOrderScrollView scrollView;
    private OneSelectionButton btnLocationGPS;
    private OneSelectionButton btnZoneCode;
    private OneSelectionButton btnGarageParking;
    private View parkingGPSLayout;
    private View parkingZONELayout;

    /**
     * Request code handed to the Play services error dialog in onResume, so a resolution result
     * comes back to the activity under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 3333;

    /**
     * Zoom level used whenever the camera is centred on the device location, both in setUpMap and
     * for the current-location button.
     */
    private static final int DEFAULT_ZOOM_LEVEL_FOR_PARKING = 16;
    /**
     * Fetched lazily by hideKeyboard on first use and then reused.
     */
    private InputMethodManager inputMethodManager;

    // View GPS
    private View layoutParkingGPS; // Sub Layout View GPS
    /**
     * Visible while parking points are being looked up and hidden only when a lookup returns at
     * least one session; timeSetListener reads this visibility to know whether a GPS price request
     * can be made.
     */
    private View layoutPkGPSProgressLayout;
    private TextView txtPkLocation;
    private ProgressBar gpsProgressbar;
    private TextView txtMessageGpsLocation;
    private TextView txtPkAddress;

    // View ZONE
    private MyOrderEditText etZoneCode;

    // View Price
    private View layoutPkCost;
    private TextView txtPkCost;
    private TextView txtTimerCounter;
    private TextView txtTransactionCost;
    private TextView txtTotalPkCost;
    private View layoutTime;

    // View Others
    private Button btnParking;
    private ViewGroup mapLayout; // Layout for MapView
    private Button mapExpandCollapse; // Button Expand /Collapse Map
    private MyOrderEditText etLicence;
    private View layout_selection_time;
    private View layoutStartTime;

    // Time Layout
    private TextView txtSelectTime;
    private TextView txtStartTime;
    /**
     * End time as "hour:minute" text; set only through setEndTime so the time layout stays in
     * step, and read by every price request and by checkValidatation.
     */
    private String endTime;

    // Value
    private List<LicensePlate> mLicenseplate;
    /**
     * Current parking session, from a parking-point lookup or a price response; set to null
     * whenever the mode or location changes, which disables the park button until a new price
     * arrives.
     */
    private ParkingSession parking;
    /**
     * Code of the active mode; checkViewSelection treats 0 as GPS and any other value as zone.
     */
    private int selectedTabIndex = 0;
    private User user;
    /**
     * Coordinates of the last parking-point lookup; used by GPS price requests and saved as the
     * parking location at checkout unless either is 0.
     */
    private double selectedLatitude;
    private double selectedLongitude;

    /**
     * Set when a GPS price request returns no session and cleared when a new lookup finds parking
     * points; while set, the time picker and the done key make no further GPS price requests.
     */
    private boolean gpsLocationCheck = false;
    /**
     * Mode button to re-check after the garage button is tapped, so the selector keeps showing the
     * GPS or zone mode.
     */
    private OneSelectionButton lastSelctedOption;
    /**
     * Set by the add-plate button and consumed after the next successful plate save, which then
     * appends a blank plate for the user to fill in.
     */
    private boolean toAddEmptyLicense = false;

    // adapter
    private ParkingLicencePlateAdapter parkingLicencePlateAdapter;
    private FancyCoverFlow fancyCoverFlow;

    /**
     * Switches between the GPS, zone and garage modes; each mode change drops the current session
     * and hides the cost so no stale price can be checked out.
     */
    private View.OnClickListener oneSelectionBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.locationGPs) {

                // GPS mode: checks only the GPS button, shows the localizing message and starts a
                // fresh parking-point lookup at the location service's current coordinates.
                lastSelctedOption = btnLocationGPS;
                btnLocationGPS.setChecked(true);
                GAHelper.logScreen(AnalyticsScreenName.PARKING_GPS_BASE.getName(), getActivity());
                btnZoneCode.setChecked(false);
                parking = null;
                hideLayoutCost();
                gpsProgressbar.setVisibility(View.VISIBLE);
                txtMessageGpsLocation.setText(getString(R.string.localizing));
                selectedTabIndex = ParkingSwitchContent.USEGPS.getCode();

                checkViewSelection(selectedTabIndex);
                startToGetLocation(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(), getString(R.string.localizing));

            } else if (v.getId() == R.id.zoneCode) {

                // Zone mode requests a price straight away only when a zone code and an end time
                // are already present; otherwise the cost stays hidden.
                parking = null;
                lastSelctedOption = btnZoneCode;
                hideLayoutCost();
                btnLocationGPS.setChecked(false);
                btnZoneCode.setChecked(true);
                GAHelper.logScreen(AnalyticsScreenName.PARKING_ZONE_BASE.getName(), getActivity());

                selectedTabIndex = ParkingSwitchContent.USEZONECODE.getCode();
                checkViewSelection(selectedTabIndex);

                if (checkValidatation()) {
                    getParkingPriceOnZoneBase();
                } else {
                    hideLayoutCost();
                }

            } else if (v.getId() == R.id.garage_parking) {
                // The garage button is never left checked; the previous mode is re-checked and the
                // host activity, which must implement FragmentChangeListener or the cast throws,
                // is asked to switch to the garage screen.
                btnGarageParking.setChecked(false);
                lastSelctedOption.setChecked(true);
                // Open garage parking.
                Intent intent = new Intent(IntentEnum.ACTION_GARAGE_PRAKING.getActionString());
                ((FragmentChangeListener) getActivity()).changeFragment(intent);
            }
        }
    };

    /**
     * Given to the plate adapter; on the keyboard's done action it saves the selected plate and
     * closes the keyboard, consuming only that action.
     */
    private TextView.OnEditorActionListener doneListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addUpdateLicensePlate();
                hideKeyboard();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Called with the picked time; stores it, then asks for a new price in whichever mode is
     * active.
     */
    private CustomTimePickerDialog.OnTimeSetListener timeSetListener = new CustomTimePickerDialog.OnTimeSetListener() {
        @Override
        public void setTime(String formattedTime) {
            setEndTime(formattedTime);

            // Zone mode reprices when checkValidatation passes; GPS mode only when parking points
            // were found (progress layout gone) and no earlier GPS price request came back empty.
            if (btnZoneCode.isChecked() && checkValidatation()) {
                getParkingPriceOnZoneBase();
            } else if (btnLocationGPS.isChecked() && layoutPkGPSProgressLayout.getVisibility() == View.GONE) {

                if (!TextUtils.isEmpty(getEndTime()) && !gpsLocationCheck) {
                    getParkingPriceOnGPSBase();
                }
            }
        }
    };

    // GoogleMap
    private MapView mMapView;

    private ImageView mapImage;

    /**
     * Attached to the zone code field in onCreateView.
     */
    private final TextWatcher watcher = new CheckText();

    private final class CheckText implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Hide the cost view when the licence plate is blank or the zone code is empty
            String mLicensePlate = parkingLicencePlateAdapter.getItem(parkingLicencePlateAdapter.getSelectedPosition()).getLicensePlate();
            // Because && binds tighter than ||, the cost hides when the selected plate is
            // non-empty but all whitespace, or when the zone code field is empty.
            if (!TextUtils.isEmpty(mLicensePlate) && mLicensePlate.trim().length() == 0 || etZoneCode.getText().length() == 0) {
                hideLayoutCost();
            }
        }

        @Override
        public void afterTextChanged(Editable arg) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    // MapView heigh
    private int maxMapHeight; // Default Full Screen - will change
    /**
     * Height the map returns to when collapsed, read from resources in onCreateView; maxMapHeight
     * is computed from the display by caculateMapMaxHeight.
     */
    private int minMapHeight;// Default Collapsed;
    /**
     * True while the map is at full height; flipped only in toggelMapViewHeight and read by the
     * touch listener to decide whether a touch-down is consumed.
     */
    private boolean isExpanded;

    /**
     * Inflates the layout, binds every view and listener, starts in GPS mode with the localizing
     * message and sets up the map when Play services are available; the parking-point lookup and
     * the price requests themselves start from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        GAHelper.logScreen(AnalyticsScreenName.PARKING.getName(), getActivity());
        scrollView = (MyOrderScrollView) View.inflate(getActivity(), R.layout.parking_fragment, null);

        minMapHeight = getResources().getDimensionPixelSize(R.dimen.map_min_height);

        // Button Expand View
        mapExpandCollapse = (Button) scrollView.findViewById(R.id.btnExpandCollapse);
        scrollView.findViewById(R.id.btncurrentLocation).setOnClickListener(this);
        mapExpandCollapse.setOnClickListener(this);

        etLicence = (MyOrderEditText) scrollView.findViewById(R.id.et_parking_licence);
        // The plate is edited through the cover flow items, so this field stays disabled.
        etLicence.setEnabled(false);

        layout_selection_time = scrollView.findViewById(R.id.time_selection);

        layoutStartTime = scrollView.findViewById(R.id.start_time_layout);
        btnLocationGPS = (OneSelectionButton) scrollView.findViewById(R.id.locationGPs);
        btnZoneCode = (OneSelectionButton) scrollView.findViewById(R.id.zoneCode);

        btnGarageParking = (OneSelectionButton) scrollView.findViewById(R.id.garage_parking);

        parkingGPSLayout = scrollView.findViewById(R.id.parking_gps_layout);
        scrollView.findViewById(R.id.img_gps_parking).setOnClickListener(this);
        parkingZONELayout = scrollView.findViewById(R.id.parking_zone_layout);

        layoutParkingGPS = scrollView.findViewById(R.id.parking_gps_layout_content);
        txtPkLocation = (TextView) scrollView.findViewById(R.id.txt_parking_gps_location);
        txtPkAddress = (TextView) scrollView.findViewById(R.id.txt_parking_gps_address);
        layoutPkGPSProgressLayout = scrollView.findViewById(R.id.parking_gps_progress_bar_layout);

        txtMessageGpsLocation = (TextView) scrollView.findViewById(R.id.gps_parking_location_message);
        etZoneCode = (MyOrderEditText) scrollView.findViewById(R.id.et_parking_zone_code);

        layoutPkCost = scrollView.findViewById(R.id.parking_cost_layout);
        txtPkCost = (TextView) scrollView.findViewById(R.id.parkingCost);
        txtTransactionCost = (TextView) scrollView.findViewById(R.id.transactionCost);
        txtTotalPkCost = (TextView) scrollView.findViewById(R.id.totalParkingCost);
        btnParking = (Button) scrollView.findViewById(R.id.btnParking);
        txtSelectTime = (TextView) scrollView.findViewById(R.id.txt_start_time);
        txtStartTime = (TextView) scrollView.findViewById(R.id.txt_startTime);
        txtTimerCounter = (TextView) scrollView.findViewById(R.id.txt_timer_counter);
        layoutTime = scrollView.findViewById(R.id.layout_start_time);
        gpsProgressbar = (ProgressBar) scrollView.findViewById(R.id.progress_bar);
        mapLayout = (ViewGroup) scrollView.findViewById(R.id.map_layout);
        scrollView.findViewById(R.id.addLicencePlate).setOnClickListener(this);

        fancyCoverFlow = (FancyCoverFlow) scrollView.findViewById(R.id.fancyCoverFlow);
        mapImage = (ImageView) scrollView.findViewById(R.id.map_image);

        // Initial user from the shared state; replaced by the server copy once getUserDetails or a
        // plate save succeeds.
        user = MyOrderStateChangeManager.getInstance().getState().getUser();

        // Starts empty; getUserDetails fills it in onResume, so setLastSelectedLicence below finds
        // no match on first creation and selects index 0.
        mLicenseplate = new ArrayList<>();
        parkingLicencePlateAdapter = new ParkingLicencePlateAdapter(doneListener, mLicenseplate, getActivity());
        fancyCoverFlow.setAdapter(parkingLicencePlateAdapter);
        // Keeps the adapter's selected position in step with the cover flow, since every read of
        // "the selected plate" goes through the adapter.
        fancyCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parkingLicencePlateAdapter.setSelectedPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        setLastSelectedLicence(ParkingUtils.getLicencePlate());
        btnLocationGPS.setOnClickListener(oneSelectionBtnClickListener);
        // GPS is the default mode and becomes the fallback for the garage button.
        btnLocationGPS.setChecked(true);
        lastSelctedOption = btnLocationGPS;
        btnZoneCode.setOnClickListener(oneSelectionBtnClickListener);
        btnGarageParking.setOnClickListener(oneSelectionBtnClickListener);
        layout_selection_time.setOnClickListener(this);

        layoutTime.setOnClickListener(this);
        btnParking.setOnClickListener(this);

        selectedTabIndex = ParkingSwitchContent.USEGPS.getCode();
        txtMessageGpsLocation.setText(getString(R.string.localizing));
        checkViewSelection(selectedTabIndex);

        gpsProgressbar.setVisibility(View.VISIBLE);
        // The text watcher hides stale cost while editing; the done key triggers the actual price
        // request.
        etZoneCode.addTextChangedListener(watcher);
        etZoneCode.setOnEditorActionListener(new LookUpEditorDoneListener());

        // Lets drags on the scroll view resize the map; see touchListener.
        scrollView.setOnTouchListener(touchListener);

        parkingButtonVisible();

        // Initialises the Maps classes before any MapView or camera update is used.
        MapsInitializer.initialize(getActivity().getApplicationContext());

        // Status is kept so onPause, onDestroy and onResume only forward lifecycle calls to a
        // MapView that was actually created.
        status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status == ConnectionResult.SUCCESS) {
            mMapView = (MapView) scrollView.findViewById(R.id.map);
            mMapView.onCreate(savedInstanceState);
            setUpMapIfNeeded(scrollView); // For setting up the MapView.
        }

        // When the view is rebuilt while the map was expanded, exppandMap clears the flag so its
        // toggle sets it back and resizes to the expanded height.
        if (isExpanded) {
            exppandMap(0);
        }

        caculateMapMaxHeight();

        return scrollView;
    }

    /**
     * Saves the plate under the cover flow selection; nothing happens for a null or empty plate. A
     * plate with a positive id exists on the server and is updated; one without is added.
     */
    private void addUpdateLicensePlate() {

        LicensePlate mLicenseUpdate = parkingLicencePlateAdapter.getItem(parkingLicencePlateAdapter.getSelectedPosition());

        if (mLicenseUpdate != null && !TextUtils.isEmpty(mLicenseUpdate.getLicensePlate())) {
            // Update Exisiting License Plate
            if (mLicenseUpdate.getId() != null && mLicenseUpdate.getId() > 0) {
                updateLicensePlate(mLicenseUpdate);
            } else {
                // Add New License Plate
                addNewLicensePlate(mLicenseUpdate);
            }
        }
    }

    /* Api call to get updated user details for licenseplate*/
    private void getUserDetails() {
        // Loads the user's plates into the cover flow on every resume while the fragment is
        // visible; errors only hide the loading view and keep the current list.
        showLoadingView(true);
        ApiManager.getInstance().getAuthDAO().getUserDetails(new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                showLoadingView(false);
                user = response;
                // With no plates on the server, an empty plate is appended to the current list so
                // the cover flow has one slot to type into.
                if (user != null && user.getLicensePlates() != null && user.getLicensePlates().size() > 0) {
                    mLicenseplate = user.getLicensePlates();
                } else {
                    mLicenseplate.add(new LicensePlate());
                }
                parkingLicencePlateAdapter.updateList(mLicenseplate);
                parkingLicencePlateAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadingView(false);
            }
        }, getActivity());
    }

    /* Update Exisiting Licence Plate */
    private void updateLicensePlate(final LicensePlate licensePlate) {
        // On success the returned user replaces the local one, is pushed to the shared state, and
        // the cover flow is rebuilt and reselects the edited plate; on failure the server message
        // is shown.
        showLoadingView(true);
        ApiManager.getInstance().getAuthDAO().updateLicensePlates(licensePlate, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                showLoadingView(false);
                user = response;
                MyOrderStateChangeManager.getInstance().updateUser(user, false);
                updateParkingLicensePlateAdapter(licensePlate);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadingView(false);
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, getActivity());
    }

    /**
     * Rebuilds the cover flow from the saved user's plates, optionally appends a blank plate,
     * tells the widget that the list changed and then reselects the plate that was just saved.
     */
    private void updateParkingLicensePlateAdapter(@Nullable final LicensePlate selectLicencePlate){
        // Relies on user having been set from the successful response just before this call.
        mLicenseplate = user.getLicensePlates();
        parkingLicencePlateAdapter.updateList(mLicenseplate);

        // Add Empty License Plate After Update
        if (toAddEmptyLicense && mLicenseplate.size() > 0) {
            toAddEmptyLicense = false;
            addEmptyLicenseView();
        }
        updateParkingWidget();

        // The selection is posted to the main thread's queue so it runs after the adapter update
        // has been handled; when a blank plate was appended above, this later selection moves the
        // cover flow back to the saved plate.
        if(selectLicencePlate!=null){
            // Scroll to position after the list update
            Handler handler  = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    selectParkingLicensePlate(selectLicencePlate);
                }
            }, 0);
        }
    }

    /**
     * Finds the plate by exact, case-sensitive text and selects the first match; with no match the
     * selection stays as it was.
     */
    private void selectParkingLicensePlate(LicensePlate selectLicensePlate){
        if(selectLicensePlate!=null && mLicenseplate!=null && mLicenseplate.size()>0){
            for(int i=0;i<mLicenseplate.size();i++){
                LicensePlate licensePlate = mLicenseplate.get(i);

                if(licensePlate.getLicensePlate().equals(selectLicensePlate.getLicensePlate())){
                    fancyCoverFlow.setSelection(i);
                    break;
                }
            }
        }
    }
    /* Add Empty License Plate After Update*/
    private void addEmptyLicenseView() {
        // Appends a blank plate and moves the cover flow selection to the end of the list where it
        // sits.
        mLicenseplate.add(new LicensePlate());
        parkingLicencePlateAdapter.updateList(mLicenseplate);
        fancyCoverFlow.setSelection(parkingLicencePlateAdapter.getListLicensePlates().size());
    }

    /* Api Call to Add a new  License Plate */
    private void addNewLicensePlate(final LicensePlate licensePlate) {
        // Same flow as updateLicensePlate, but creates the plate on the server; the returned user
        // then carries the new plate with its id.
        showLoadingView(true);
        ApiManager.getInstance().getAuthDAO().addLicensePlates(licensePlate, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                showLoadingView(false);
                user = response;
                MyOrderStateChangeManager.getInstance().updateUser(user, false);
                updateParkingLicensePlateAdapter(licensePlate);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadingView(false);
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, getActivity());
    }

    // Caculate MapMaxHeigh
    private void caculateMapMaxHeight() {
        // MapHeight
        DisplayMetrics dm = new DisplayMetrics();
        // Maximum map height is the display height in pixels minus the parking_sub_view_height
        // dimension, e.g. 1920 - 400 = 1520; it is recomputed on every resume.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        maxMapHeight = dm.heightPixels - getResources().getDimensionPixelSize(R.dimen.parking_sub_view_height);
    }

    /**
     * Callers pass ParkingSwitchContent codes, so the GPS code must be 0 for the GPS layout to
     * appear.
     */
    private void checkViewSelection(int selectedTabIndex) {
        if (selectedTabIndex == 0) {
            parkingGPSLayout.setVisibility(View.VISIBLE);
            parkingZONELayout.setVisibility(View.GONE);
        } else {
            parkingGPSLayout.setVisibility(View.GONE);
            parkingZONELayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prices a session at the last looked-up coordinates for the chosen end time, shows the
     * returned address, zone and cost, and reconciles the end time with the server's.
     */
    private void getParkingPriceOnGPSBase() {
        txtMessageGpsLocation.setText(getString(R.string.localizing));
        showLoadingView(true);
        ApiManager.getInstance().getParkingSessionDAO().getParkingPriceByLocation(selectedLatitude, selectedLongitude, getEndTime(), new Response.Listener<ParkingSession>() {
            @Override
            public void onResponse(ParkingSession response) {
                showLoadingView(false);
                // Skips UI work once the fragment is detached, since getString and resource access
                // need an attached activity.
                if (isAdded()) {
                    if (response != null) {
                        parking = response;
                        if (!TextUtils.isEmpty(parking.getMessage())) {
                            txtMessageGpsLocation.setText(Html.fromHtml(parking.getMessage()));
                            parkingButtonVisible();
                        }
                        if (!TextUtils.isEmpty(parking.getAddress())) {
                            txtPkLocation.setText(parking.getAddress());
                        }
                        // The point id must be numeric text here or parseInt throws; "0" leaves
                        // the zone label as it was.
                        if (!TextUtils.isEmpty(parking.getPointId()) && Integer.parseInt(parking.getPointId()) != 0) {
                            txtPkAddress.setText("Zone " + parking.getPointId());
                        }
                        // The server can return a different end time than requested, so after
                        // showing the price doEndTimeCheck may adjust the local end time.
                        showParkingPrice(parking);
                        doEndTimeCheck();
                    } else {
                        // An empty response blocks further GPS price requests until a new lookup
                        // finds parking points.
                        gpsLocationCheck = true;
                        txtMessageGpsLocation.setText(getString(R.string.parkingpointnotfound));
                    }
                }
            }

        }, new Response.ErrorListener() {
            // On failure the cost is hidden and the park button disabled so checkout cannot start
            // without a price.
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadingView(false);
                gpsProgressbar.setVisibility(View.GONE);
                hideLayoutCost();
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
                btnParking.setEnabled(false);

            }
        }, getActivity());
    }

    /**
     * If the session's end time differs from the chosen one, warns the user and adopts the
     * server's time. For example a chosen "14:00" and a server end time of 14:15 show the warning
     * and set the end time to the server's value.
     */
    private void doEndTimeCheck() {

        //Check if endTime is same as in parking meta data
        if (parking.getEndTime() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(parking.getEndTime());

            // Built from the server end time's hour and minute in the same "hour:minute" form that
            // setEndTime stores, so the two can be compared as text.
            String time = CoreDateUtils.getDoubleDigitTime("" + cal.get(Calendar.HOUR_OF_DAY)) + ":" + CoreDateUtils.getDoubleDigitTime("" + cal.get(Calendar.MINUTE));

            if (!getEndTime().equalsIgnoreCase(time)) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.parkingendtimewarning)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();

                dialog.show();
                // Only updates the displayed time; unlike the time picker it does not start
                // another price request.
                setEndTime(time);
            }
        }
    }

    /**
     * Looks up parking points near the given coordinates; the first session found becomes the
     * current one and, if the inputs are complete, is priced at once.
     */
    private void startToGetLocation(double latitude, double longitude, String locationText) {
        // The content stays hidden and the progress layout shown until a lookup returns sessions,
        // which is what timeSetListener checks before a GPS price request.
        layoutParkingGPS.setVisibility(View.GONE);
        layoutPkGPSProgressLayout.setVisibility(View.VISIBLE);
        gpsProgressbar.setVisibility(View.VISIBLE);
        selectedLatitude = latitude;
        selectedLongitude = longitude;
        txtMessageGpsLocation.setText(locationText);

        ApiManager.getInstance().getParkingSessionDAO().getParkingPoints(latitude,
                longitude,
                new Response.Listener<ParkingSessionResponse>() {
                    @Override
                    public void onResponse(ParkingSessionResponse parkingSessionResponse) {
                        // Ignores the response once the fragment has lost its activity.
                        if (getActivity() != null) {
                            gpsProgressbar.setVisibility(View.GONE);

                            if (parkingSessionResponse != null) {
                                // Show the server message.
                                if (!TextUtils.isEmpty(parkingSessionResponse.getMessage())) {
                                    txtMessageGpsLocation.setText(Html.fromHtml(parkingSessionResponse.getMessage()));
                                    parkingButtonVisible();
                                } else {
                                    // A server message takes precedence over any sessions; only a
                                    // response without message and with sessions fills the content
                                    // layout.
                                    if (parkingSessionResponse.getSessions() != null && parkingSessionResponse.getSessions().size() > 0) {
                                        parking = parkingSessionResponse.getSessions().get(0);
                                        layoutParkingGPS.setVisibility(View.VISIBLE);
                                        layoutPkGPSProgressLayout.setVisibility(View.GONE);

                                        if (!TextUtils.isEmpty(parking.getAddress())) {
                                            txtPkLocation.setText(parking.getAddress());
                                        }
                                        if (!TextUtils.isEmpty(parking.getPointId())) {
                                            txtPkAddress.setText("Zone " + parking.getPointId());
                                        }
                                        // Prices through the zone code when the zone mode is
                                        // checked, otherwise through the coordinates.
                                        if (checkValidatation()) {
                                            if (btnZoneCode.isChecked()) {
                                                getParkingPriceOnZoneBase();
                                            } else {
                                                getParkingPriceOnGPSBase();
                                            }
                                        }
                                        // A successful lookup allows GPS price requests again.
                                        gpsLocationCheck = false;
                                    } else {//We have no parkingpoints.
                                        txtMessageGpsLocation.setText(getActivity().getResources().getString(R.string.parkingpointnotfound));
                                        parkingButtonVisible();
                                    }
                                }
                            } else {//We have no parkingpoints.
                                txtMessageGpsLocation.setText(getActivity().getResources().getString(R.string.parkingpointnotfound));
                                parkingButtonVisible();
                            }
                        }
                    }

                },
                new Response.ErrorListener() {
                    // The error text is shown in the message field while the progress layout stays
                    // visible, so GPS price requests stay blocked.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        gpsProgressbar.setVisibility(View.GONE);
                        txtMessageGpsLocation.setText(Html.fromHtml(error.getMessage()));
                    }
                },
                getActivity()
        );
    }

    /**
     * Handles the time fields, location refresh, park button, map size, recentring and the
     * add-plate button.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.time_selection) {
            openTimePicker();
        } else if (v.getId() == R.id.img_gps_parking) {
            // Re-locates: drops the current session and looks up parking points at the device
            // location again.
            updateCurrentLocation(true);

            parking = null;
            hideLayoutCost();
            startToGetLocation(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(), getString(R.string.localizing));
        } else if (v.getId() == R.id.layout_start_time) {
            openTimePicker();
        } else if (v.getId() == R.id.btnParking) {
            String licensePlate = parkingLicencePlateAdapter.getItem(parkingLicencePlateAdapter.getSelectedPosition()).getLicensePlate();

            // A plate of two characters or fewer is rejected: the selected item is flagged,
            // redrawn by setError and an error message shown instead of starting checkout.
            if (TextUtils.isEmpty(licensePlate) || licensePlate.length() <= 2) {
                parkingLicencePlateAdapter.setAnimError(parkingLicencePlateAdapter.getSelectedPosition());
                setError();
                MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.parkingerrorlicenseplate), MONotification.NotificationType.ERROR);
            } else {
                startParkingCheckout();
            }

        } else if (v.getId() == R.id.btnExpandCollapse) {
            // Zero means the resize starts from no explicit current height.
            toggelMapViewHeight(0);

        } else if (v.getId() == R.id.btncurrentLocation) {
            // Recentres only once a map exists; without Play services mMap stays null and the
            // button does nothing.
            if (mMap != null) {
                // update center of map
                LatLng latLng = new LatLng(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE());
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM_LEVEL_FOR_PARKING));
                updateCurrentLocation(true);
            }
        } else if (v.getId() == R.id.addLicencePlate) {
            // The flag makes the next successful save append a blank plate; if the current plate
            // is empty nothing is saved and the flag stays set for a later save.
            toAddEmptyLicense = true;
            addUpdateLicensePlate();
        }
    }

    /**
     * Redraws the selected cover flow item in place so the adapter can show its error state;
     * nothing happens when the selection is scrolled out of view.
     */
    private void setError() {
        int start = fancyCoverFlow.getFirstVisiblePosition();
        int end = fancyCoverFlow.getLastVisiblePosition();
        for (int i = start; i <= end; i++) {
            if (parkingLicencePlateAdapter.getSelectedPosition() == i) {
                // Child views are indexed from the first visible position, e.g. position 5 with
                // first visible 3 is child 2.
                View view = fancyCoverFlow.getChildAt(i - start);
                fancyCoverFlow.getAdapter().getView(i, view, fancyCoverFlow);
                break;
            }
        }
    }


    /**
     * Starts checkout only when a session with a price exists; a price of zero or less shows the
     * free-parking dialog and starts nothing.
     */
    private void startParkingCheckout() {

        if (parking != null && parking.getPrice() != null && parkingLicencePlateAdapter != null) {
            if (parking.getPrice().getAmount() <= 0.0) {
                MOCustomAlertDialog.show(getActivity(), getActivity().getString(R.string.mofparkingfree), getString(R.string.ok));
            } else {
                // Set Last Used Parking Licence Plate
                ParkingUtils.setCurrentlyUsedLicensePlate(parkingLicencePlateAdapter.getItem(parkingLicencePlateAdapter.getSelectedPosition())
                        .getLicensePlate(), getActivity());

                // Update Parking Licence Plate
                String tempLicence = parkingLicencePlateAdapter.getItem(parkingLicencePlateAdapter.getSelectedPosition()).getLicensePlate();
                // The plate save runs asynchronously; checkout below does not wait for it.
                if (!TextUtils.isEmpty(tempLicence)) {
                    addUpdateLicensePlate();
                }

                // Reset Parking Checkout Manger.
                ParkingCheckoutManager.resetCheckoutManager().setLicensePlate(parkingLicencePlateAdapter.getItem(parkingLicencePlateAdapter.getSelectedPosition()).getLicensePlate());
                // The checkout manager is reset and given the plate before the session copy, order
                // type and start, in that order.
                ParkingCheckoutManager.getInstance().setParkingSession(getNewParkingSession(parking));
                ParkingCheckoutManager.getInstance().setOrderType(ParkingCheckoutManager.CheckoutOrderType.PARKING);
                ParkingCheckoutManager.getInstance().startCheckout(getActivity());

                //Save GPS Parking Location
                if (selectedLatitude != 0 && selectedLongitude != 0) {
                    // The coordinates are stored only when both are non-zero; otherwise a null
                    // location is saved.
                    LatLng location = new LatLng(selectedLatitude, selectedLongitude);
                    ParkingActivity.saveCurrentParkingLocation(getActivity(), location);
                } else {
                    ParkingActivity.saveCurrentParkingLocation(getActivity(), null);
                }
            }
        }
    }

    /**
     * Builds the session handed to checkout from the priced session, filling in the zone code
     * field and the selected plate where the session lacks them.
     */
    private ParkingSession getNewParkingSession(ParkingSession parkingSession) {
        ParkingSession newParkingSession = new ParkingSession();

        if (!TextUtils.isEmpty(parkingSession.getAddress())) {
            newParkingSession.setAddress(parkingSession.getAddress());
        }
        // The point id comes from the zone code field, so in GPS mode it is set only if that field
        // still holds text.
        if (!TextUtils.isEmpty(etZoneCode.getText().toString())) {
            newParkingSession.setPointId(etZoneCode.getText().toString());
        }
        if (!TextUtils.isEmpty(parkingSession.getLicensePlate())) {
            newParkingSession.setLicensePlate(parkingSession.getLicensePlate());
        } else {
            newParkingSession.setLicensePlate(parkingLicencePlateAdapter.getItem(parkingLicencePlateAdapter.getSelectedPosition()).getLicensePlate());
        }
        if (parkingSession.getStartTime() != null) {
            newParkingSession.setStartTime(parkingSession.getStartTime());
        }
        if ((parkingSession.getEndTime() != null)) {
            newParkingSession.setEndTime(parkingSession.getEndTime());
        }

        // Id, prices and status are copied as they are, null or not.
        newParkingSession.setId(parkingSession.getId());
        newParkingSession.setPrice(parkingSession.getPrice());
        newParkingSession.setTransactionPrice(parkingSession.getTransactionPrice());
        newParkingSession.setStatus(parkingSession.getStatus());

        return newParkingSession;
    }

    /* Share Intent with widget */
    private void updateParkingWidget() {
        // Broadcast so the home screen widget can reload the plate list; skipped when the fragment
        // is detached.
        Intent intent = new Intent(IntentEnum.ACTION_WIDGET_UPDATE_lICENCE_LIST.getActionString());
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Opens the time picker with the parking interval, past times allowed and no ASAP entry; the
     * result arrives in timeSetListener.
     */
    private void openTimePicker() {

        CustomTimePickerDialog fragmentTime = new CustomTimePickerDialog();
        fragmentTime.setOnTimeSetListener(timeSetListener);
        fragmentTime.setTimePickerInterval(ParkingConstant.PARKING_TIME_INTERVAL);
        fragmentTime.setPastTimeSelectionAllow(true);

        Bundle args = new Bundle();
        args.putBoolean("displayASAP", false);

        fragmentTime.setArguments(args);
        // When an end time exists, it is passed as the picker's minimum time.
        if (getEndTimeInMillis() != null) {
            fragmentTime.setMinTimeTime(getEndTimeInMillis());
        }

        fragmentTime.show(getFragmentManager(), "dialog");

    }

    /**
     * Prices a session for the zone code field and the end time; a server message is shown as an
     * error and leaves the price hidden.
     */
    private void getParkingPriceOnZoneBase() {
        showLoadingView(true);
        ApiManager.getInstance().getParkingSessionDAO().getParkingPriceByPointId(etZoneCode.getText().toString(), getEndTime(), new Response.Listener<ParkingSession>() {
            @Override
            public void onResponse(ParkingSession response) {
                showLoadingView(false);
                // A null response or a detached fragment leaves everything unchanged, including
                // the loading view already hidden.
                if (isAdded() && response != null) {
                    parking = response;
                    // Html.fromHtml(...).toString() strips the markup, since the error
                    // notification takes plain text.
                    if (!TextUtils.isEmpty(parking.getMessage())) {
                        MyOrderStateChangeManager.getInstance().showCustomMessage(Html.fromHtml(parking.getMessage()).toString(), MONotification.NotificationType.ERROR);
                        parkingButtonVisible();
                    } else {
                        showParkingPrice(parking);
                        doEndTimeCheck();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadingView(false);
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);

            }
        }, getActivity());
    }

    /**
     * GPS mode needs only an end time; zone mode also needs a non-empty zone code. Neither mode
     * passes with the garage button, which is never left checked.
     */
    private boolean checkValidatation() {
        return (btnLocationGPS.isChecked() && !TextUtils.isEmpty(getEndTime())) || (btnZoneCode.isChecked() && etZoneCode.getText().length() > 0 && !TextUtils.isEmpty(getEndTime()));
    }

    /**
     * Selects the plate matching the stored text, ignoring case; if several match, the last one
     * wins, and with no match or an empty text index 0 is selected.
     */
    private void setLastSelectedLicence(String licence) {
        List<LicensePlate> licenceList = parkingLicencePlateAdapter.getListLicensePlates();
        boolean found = false;
        for (int i = 0; i <= licenceList.size() - 1; i++) {
            String tempLicence = licenceList.get(i).getLicensePlate();

            if (!TextUtils.isEmpty(licence) && tempLicence.equalsIgnoreCase(licence)) {
                fancyCoverFlow.setSelection(i);
                found = true;
            }
        }
        if (!found) {
            fancyCoverFlow.setSelection(0);
        }
    }

    /**
     * Zone code done key: requests a price for the active mode when inputs are complete, else
     * hides the cost.
     */
    private class LookUpEditorDoneListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (checkValidatation()) {
                    if (btnZoneCode.isChecked()) {
                        getParkingPriceOnZoneBase();
                    } else if (!gpsLocationCheck) {
                        getParkingPriceOnGPSBase();
                    }
                } else {
                    hideLayoutCost();
                }
            }
            // Returns false so the editor's default done handling still runs after the request.
            return false;
        }
    }

    /**
     * Closes the keyboard for whichever view has focus and clears that focus; with no focused view
     * nothing is done.
     */
    private void hideKeyboard() {
        View currentFocus = getActivity().getCurrentFocus();
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            currentFocus.clearFocus();
        }
    }

    /**
     * The park button is enabled only with a session, complete inputs and a price above zero; free
     * or unpriced sessions keep it disabled.
     */
    private void parkingButtonVisible() {

        if (parking == null) {
            btnParking.setEnabled(false);
        } else if (checkValidatation() && parking.getPrice() != null && parking.getPrice().getAmount() > 0.0) {
            btnParking.setEnabled(true);
        } else {
            btnParking.setEnabled(false);
        }
    }

    /**
     * Shows the cost block only when both the parking price and the transaction price are present;
     * otherwise the block keeps its previous visibility.
     */
    private void showParkingPrice(ParkingSession mParking) {

        if (mParking.getPrice() != null && mParking.getTransactionPrice() != null) {
            layoutPkCost.setVisibility(View.VISIBLE);
            parkingButtonVisible();

            // A price of zero or less shows dashes for both costs and the free label as total.
            if (mParking.getPrice().getAmount() <= 0.0) {
                txtPkCost.setText(getString(R.string.dash));
                txtTransactionCost.setText(getString(R.string.dash));
                txtTotalPkCost.setText(getString(R.string.free));
            } else {
                // The total is the rounded sum, e.g. price 2.50 and fee 0.35 give a total from
                // roundNumber of 2.85; the fee itself is shown unrounded via String.valueOf.
                String priceTotal = CoreUtils.roundNumber(mParking.getPrice().getAmount() + mParking.getTransactionPrice().getAmount());
                txtPkCost.setText(CoreUtils.priceFormat(getActivity(), mParking.getPrice().getCurrency(), CoreUtils.roundNumber(mParking.getPrice().getAmount())));
                txtTransactionCost.setText(CoreUtils.priceFormat(getActivity(), mParking.getTransactionPrice().getCurrency(), String.valueOf(mParking.getTransactionPrice().getAmount())));
                txtTotalPkCost.setText(CoreUtils.priceFormat(getActivity(), mParking.getPrice().getCurrency(), priceTotal));
            }
            txtTransactionCost.setTextColor(getResources().getColor(R.color.primary_color));
        }
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Gives the end time on the current day in milliseconds, or null if it is not set or can't be parsed.
     */
    public Long getEndTimeInMillis() {
        // Seconds are not reset, so they come from the current time; e.g. "17:30" gives today at
        // 17:30 with the current second and 0 ms. The date is always today, even when the layout
        // says tomorrow.
        Long endTimeInMillis = null;
        if (!TextUtils.isEmpty(getEndTime())) {
            try {
                String selectedHour = CoreDateUtils.getStringBeforeCol(getEndTime());
                String selectedMin = CoreDateUtils.getStringAfterCol(getEndTime());

                Calendar cal = CoreDateUtils.getCurrentCalendar();
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(selectedHour));
                cal.set(Calendar.MINUTE, Integer.parseInt(selectedMin));
                cal.set(Calendar.MILLISECOND, 000);
                endTimeInMillis = cal.getTimeInMillis();
            } catch (Exception ignored) {
            }
        }
        return endTimeInMillis;
    }

    /**
     * Replaces the time prompt with the chosen time, labelled today or tomorrow by
     * checkForSameDay.
     */
    protected void updateTimeLayout() {
        layout_selection_time.setVisibility(View.GONE);
        layoutStartTime.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(getEndTime())) {
            if (CoreDateUtils.checkForSameDay(getEndTime())) {
                txtStartTime.setText(getString(R.string.today) + ", " + getEndTime());
            } else {
                txtStartTime.setText(getString(R.string.tomorrow) + ", " + getEndTime());
            }
        }
        // Looked up in the activity's views, so this needs an attached activity and a view with
        // that id in the activity layout.
        getActivity().findViewById(R.id.txt_content_parking).setVisibility(View.GONE);
        txtSelectTime.setText(getString(R.string.parkingselectedtime));
    }

    /**
     * Every end-time change goes through here so the displayed time follows; it requests no price
     * itself.
     */
    public void setEndTime(String endTime) {
        this.endTime = endTime;
        updateTimeLayout();
    }

    private void hideLayoutCost() {
        // INVISIBLE keeps the cost block's space in the layout while hiding it.
        layoutPkCost.setVisibility(View.INVISIBLE);
        parkingButtonVisible();
    }

    // Map drag state
    private VelocityTracker velocityTracker;
    /**
     * Raw screen Y of the touch-down that started the current drag.
     */
    private float downY;
    /**
     * Absolute vertical distance of the current drag in pixels.
     */
    private float deltaY;
    /**
     * A downward drag longer than this many pixels snaps the map to full height on release; a
     * shorter one snaps it back to collapsed.
     */
    private int maxScrollToOpen = 400;
    /**
     * Map height when the drag started resizing; 0 means not yet captured, and it is reset on
     * release.
     */
    private int lastHeight = 0;
    /**
     * Set once a touch moves far enough to count as a drag, so the release does not also fire a
     * click.
     */
    private boolean isTouch = false;
    /**
     * Drag direction: 1 down, -1 up, 0 none; while -1, touches over the map are not forwarded to
     * it.
     */
    private int scrollingState = 0;
    /**
     * Movements shorter than this many pixels are ignored as jitter.
     */
    private int minYToScroll = 20;

    /**
     * Sets the flag to true so the toggle flips it to false and resizes to minMapHeight.
     */
    private void collapsMap(int currentHeight) {
        isExpanded = true;
        toggelMapViewHeight(currentHeight);
    }

    /**
     * Sets the flag to false so the toggle flips it to true and resizes to maxMapHeight.
     */
    private void exppandMap(int currentHeight) {
        isExpanded = false;
        toggelMapViewHeight(currentHeight);
    }

    /**
     * Flips isExpanded and animates mapLayout to the matching height from initalHeight; the button
     * image is chosen from the state before the flip.
     */
    private void toggelMapViewHeight(int initalHeight) {

        if (isExpanded) {
            mapExpandCollapse.setBackgroundResource(R.drawable.button_map_press_expand);
        } else {
            mapExpandCollapse.setBackgroundResource(R.drawable.button_map_press_collapse);
        }
        isExpanded = !isExpanded;

        if (isExpanded) {
            resizeView(mapLayout, maxMapHeight, initalHeight);
        } else {
            resizeView(mapLayout, minMapHeight, initalHeight);
        }
    }

    // Play services status
    private int status = 0;

    /**
     * Forwards onDestroy only when Play services were available and the MapView was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (status == ConnectionResult.SUCCESS && mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        // The MapView is detached from its layout and a static map image shown while paused;
        // onResume re-adds it. Errors are printed so super.onPause still runs.
        if (status == ConnectionResult.SUCCESS && mMapView != null) {
            try {

                mapImage.setVisibility(View.VISIBLE);
                mapLayout.removeView(mMapView);
                mMapView.onPause();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Map setup, user details and the default end time run only while the fragment is visible
        // to the user.
        if (getUserVisibleHint()) {
            setTitle(getString(R.string.parking));

            status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (status == ConnectionResult.SUCCESS) {
                // Removing first lets addView succeed, since a view that still has a parent cannot
                // be added again.
                mapLayout.removeView(mMapView);
                mapLayout.addView(mMapView, 0);
                mMapView.onResume();
                mMap = mMapView.getMap();// Get a reference to the map after calling onResume.

                if (mMap != null) {
                    setUpMap(); // Center the map on the current location.
                }
            } else {
                // Without Play services the platform dialog offers a resolution instead of the
                // map.
                GooglePlayServicesUtil.getErrorDialog(status, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }

            // Reloads plates on every visible resume.
            getUserDetails();
            if (parking == null) {
                layoutPkCost.setVisibility(View.INVISIBLE);
                btnParking.setEnabled(false);
            }

            // The default end time is now plus the stored selected duration, or the current hour
            // and minute when no duration is stored.
            if (getEndTimeInMillis() == null) {

                if (ParkingUtils.getParkingSelectedTime() != 0) {
                    long time = ParkingUtils.getParkingSelectedTime() + CoreDateUtils.getCurrentCalendar().getTimeInMillis();
                    setEndTime(CoreDateUtils.getTime(time));
                } else {
                    setEndTime(CoreDateUtils.getHours() + ":" + CoreDateUtils.getMinutes());
                }
            }
        }
        // Runs on every resume, visible or not, as does the location or price refresh below.
        caculateMapMaxHeight();

        // Zone mode reprices from the zone code; GPS mode starts a fresh parking-point lookup,
        // which prices on success.
        if (btnZoneCode.isChecked()) {
            if (checkValidatation()) {
                getParkingPriceOnZoneBase();
            } else {
                hideLayoutCost();
            }
        } else {
            startToGetLocation(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(), getString(R.string.localizing));
        }
    }

    /**
     * Initialize the map if it's not there yet.
     */
    private void setUpMapIfNeeded(View inflatedView) {
        // Only takes the map from the inflated view when none is held yet.
        if (mMap == null) {
            mMap = ((MapView) inflatedView.findViewById(R.id.map)).getMap();
        }
    }

    /**
     * Centres on the device location at the parking zoom, with zoom controls off, and refreshes
     * the current location marker.
     */
    private void setUpMap() {
        // update center of map
        LatLng latLng = new LatLng(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE());
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM_LEVEL_FOR_PARKING));
        updateCurrentLocation(true);
    }

    /**
     * Overrides a base-class hook for a new map location: drops the session, hides the cost and
     * looks up parking points at that position.
     */
    @Override
    public void onLocationChange(LatLng latLng) {
        //Show and get parking costs
        parking = null;
        hideLayoutCost();
        startToGetLocation(latLng.latitude, latLng.longitude, getString(R.string.parkingpointloading));
    }

    /** DRag and Drop For Changing Height of Map*/
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Touches on the map go to the map; vertical drags elsewhere resize it, and a release
        // snaps it to collapsed or full height.
        public boolean onTouch(View v, MotionEvent event) {

            // While dragging upward, forwarding is skipped so the drag keeps shrinking the map
            // instead of panning it.
            if (scrollingState != -1 && mMapView != null) {
                int[] listViewCoords = new int[2];
                mapLayout.getLocationOnScreen(listViewCoords);
                // Raw screen coordinates are made relative to mapLayout so they can be tested
                // against the hit rectangles of its children.
                int x = (int) event.getRawX() - listViewCoords[0];
                int y = (int) event.getRawY() - listViewCoords[1];

                // Touches on the expand/collapse button are left alone so the button receives its
                // click.
                mapExpandCollapse.getHitRect(rect);
                if (!rect.contains(x, y)) {
                    mMapView.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        // Stops the scroll view from scrolling while the map is handling the
                        // gesture.
                        scrollView.scrollable = false;
                        mapLayout.dispatchTouchEvent(event);
                        return true;
                    }
                }
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    // The gesture is consumed only when the map is expanded; when collapsed the
                    // scroll view handles it as usual.
                    return isExpanded;

                case MotionEvent.ACTION_UP:
                    if (velocityTracker != null) {
                        boolean isStopSroll = false;
                        ViewGroup.LayoutParams lp = mapLayout.getLayoutParams();
                        // Upward drag above minimum height collapses; downward drag beyond
                        // maxScrollToOpen and not at full height expands; a shorter downward drag
                        // collapses back. Only the upward case consumes the release.
                        if (scrollingState == -1 && lp.height > minMapHeight) {
                            //up
                            collapsMap(lp.height);
                            isStopSroll = true;
                        } else if (scrollingState == 1 && lp.height != maxMapHeight && deltaY > maxScrollToOpen) {
                            //down
                            exppandMap(lp.height);
                        } else if (scrollingState == 1) {//down
                            collapsMap(lp.height);
                        }
                        // Drag state is reset so the next gesture starts fresh; the tracker is
                        // recycled and cleared.
                        lastHeight = 0;
                        deltaY = 0;
                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000);
                        velocityTracker.recycle();
                        velocityTracker = null;
                        downY = 0;

                        // A release without a drag is passed on as a click on the scroll view.
                        if (!isTouch) {
                            v.performClick();
                        } else {
                            isTouch = false;
                        }
                        scrollingState = 0;
                        return isStopSroll;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Resizing happens only after a touch-down has started tracking.
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = Math.abs(velocityTracker.getXVelocity());
                        float velocityY = Math.abs(velocityTracker.getYVelocity());
                        ViewGroup.LayoutParams lp = mapLayout.getLayoutParams();
                        // Distance is measured from the touch-down point, so the height follows
                        // the total drag rather than each small step.
                        deltaY = Math.abs(event.getRawY() - downY);
                        if ((deltaY < minYToScroll)) {
                            break;
                        }

                        // Moving with equal Y keeps the previous direction.
                        if (downY < event.getRawY()) {
                            scrollingState = 1;
                        } else if (downY > event.getRawY()) {
                            scrollingState = -1;
                        }
                        isTouch = true;
                        // Only mostly vertical movement resizes; horizontal swipes fall through
                        // unconsumed.
                        if (velocityY > velocityX) {
                            // The map moves at half the finger's distance, e.g. a 300 px drag
                            // changes the height by 150 px.
                            float tempDeltaY = deltaY / 2;
                            if (scrollingState == -1 && lp.height > minMapHeight) {
                                //up
                                if (lastHeight == 0) {
                                    lastHeight = lp.height;
                                }
                                // Shrinks from the height at drag start, and continues only while
                                // the current height is above the minimum.
                                lp.height = lastHeight - (int) tempDeltaY;
                                mapLayout.setLayoutParams(lp);
                                return true;
                            } else if (scrollingState == 1 && lp.height < maxMapHeight && lp.height >= minMapHeight) {
                                //down, opening the map
                                if (lastHeight == 0) {
                                    lastHeight = lp.height;
                                }
                                // Grows from the height at drag start while the current height is
                                // between the minimum and the maximum.
                                lp.height = lastHeight + (int) tempDeltaY;
                                mapLayout.setLayoutParams(lp);
                                return true;
                            }
                        }

                    }
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * One rectangle reused for every hit test, so touch handling allocates no new Rect per event.
     */
    private Rect rect = new Rect();

}
