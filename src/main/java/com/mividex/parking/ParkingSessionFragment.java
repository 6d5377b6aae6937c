/*
 * Displays one active parking session: the licence plate, location and zone, the end time, a live
 * countdown and a map marker, with buttons to extend or stop it. A session arrives through
 * setParking, which redraws the view, and onResume redraws it again and then replays any action
 * picked from a notification. The countdown timer and the sessionExpired flag are shared by the
 * timer callback, onResume and the stop flow, so an expiry that happens while the fragment is not
 * resumed waits until the next onResume. Stopping first asks for confirmation, then calls the API;
 * the reply cancels the timer, updates the widget by broadcast and shows the final cost.
 */
package com.mividex.parking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.utils.Log;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.timer.CountDownChangeListener;
import com.mividex.core.timer.MOCountDownTimer;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.widget.MyOrderEditText;
import com.mividex.parking.enums.ParkingNotificationActionEnum;
import com.mividex.parking.extend.ExtendParkingDialog;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.parking.wearable.SenderWearService;

import java.util.List;

import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.utils.MyOrderUtils;

public class ParkingSessionFragment extends BaseParkingFragment implements View.OnClickListener {

    /**
     * Rebuilt on every redraw of an unexpired session and set to null once a stop succeeds.
     */
    private MOCountDownTimer parkingCountDownTimer;
    private TextView txtPkLocation, txtPkAddress;
    private TextView txtEndTime, txtTimerCounter;
    private MyOrderEditText etLicence;
    private Button btnExtendParking, btnStopParking;
    private View layoutTime;
    private MapView mMapView;
    /**
     * Holds the pending action read from ParkingUtils; the pending value there is cleared as soon
     * as it has been handled.
     */
    private ParkingNotificationActionEnum parkingNotificationAction;

    private static final boolean AUTO_EXTEND = false;
    private static final boolean AUTO_STOP = false;

    private ParkingSession parking;

    private static final int TIME_INTERVAL = 1000;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 3333;
    /**
     * Set by sessionExpire and cleared only when the expiry could be shown on a resumed fragment,
     * so onResume can replay an expiry that was missed.
     */
    private boolean sessionExpired = false;

    /**
     * Set when onResume runs without an activity, so that onAttach shows the pending notification
     * action instead.
     */
    private boolean showInAttach;

    private static final int DEFAULT_ZOOM_LEVEL_FOR_PARKING = 16;

    /**
     * Play services status, rechecked on each resume.
     */
    private int status = ConnectionResult.SUCCESS;
    private ViewGroup mapLayout;
    /**
     * Shared by both stop-confirmation dialogs, from the button and from a notification: the
     * positive button stops the session and logs the analytics event, and the negative button only
     * dismisses the dialog.
     */
    private DialogInterface.OnClickListener parkingStop = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                stopParking();
                ParkingUtils.setGAParking(AnalyticsEventAction.STOP_PARKING
                        .getName(), getActivity());
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        GAHelper.logScreen(AnalyticsScreenName.PARKING_ACTIVE.getName(), getActivity());
        View rootView = View
                .inflate(getActivity(), R.layout.parking_session_fragment, null);
        // The shared layout has map controls that this screen does not use, so they are hidden
        // here.
        rootView.findViewById(R.id.btncurrentLocation).setVisibility(View.GONE);
        rootView.findViewById(R.id.btnExpandCollapse).setVisibility(View.GONE);
        rootView.findViewById(R.id.stretchIndicatior).setVisibility(View.INVISIBLE);
        etLicence = (MyOrderEditText) rootView.findViewById(R.id.et_parking_licence);
        // The plate is shown read-only because it belongs to a session that is already running.
        etLicence.setEnabled(false);
        txtPkLocation = (TextView) rootView.findViewById(R.id.txt_parking_gps_location);
        txtPkAddress = (TextView) rootView.findViewById(R.id.txt_parking_gps_address);
        txtEndTime = (TextView) rootView.findViewById(R.id.txt_endTime);
        txtTimerCounter = (TextView) rootView.findViewById(R.id.txt_timer_counter);
        btnStopParking = (Button) rootView.findViewById(R.id.btn_stop_parking);
        btnExtendParking = (Button) rootView.findViewById(R.id.btn_extend_parking);
        layoutTime = rootView.findViewById(R.id.layout_start_time);
        mapLayout = (ViewGroup) rootView.findViewById(R.id.map_layout);

        mMapView = (MapView) rootView.findViewById(R.id.map);
        // MapView needs its host's lifecycle calls forwarded to it, starting with onCreate;
        // onResume, onPause and onDestroy below do the same.
        mMapView.onCreate(savedInstanceState);

        btnExtendParking.setOnClickListener(this);
        btnStopParking.setOnClickListener(this);
        layoutTime.setOnClickListener(this);

        // Initialised before any BitmapDescriptorFactory use, which the marker drawing later in
        // this class depends on.
        MapsInitializer.initialize(getActivity().getApplicationContext());
        status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        setUpMapIfNeeded(rootView);

        return rootView;
    }

    private void setUpMapIfNeeded(View inflatedView) {
        // The map is fetched only once; setUpMap checks it again because getMap can return null,
        // for example when Play services are unavailable.
        if (mMap == null) {

            mMap = ((MapView) inflatedView.findViewById(R.id.map)).getMap();
            setUpMap();
        }
    }

    private void setUpMap() {
        if (mMap != null) {
            mMap.getUiSettings().setZoomControlsEnabled(Boolean.FALSE);
            mMap.setMyLocationEnabled(true);

        }
    }

    /**
     * Lets outside callers run the same path as tapping Extend; it does nothing before
     * onCreateView has bound the button.
     */
    public void extendParkingSession() {
        if (btnExtendParking != null)
            btnExtendParking.performClick();
    }

    /**
     * Same as extendParkingSession, but for Stop, so the confirmation dialog is still shown.
     */
    public void stopParkingSession() {
        if (btnStopParking != null)
            btnStopParking.performClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays an expiry that sessionExpire recorded while the fragment was not resumed.
        if (sessionExpired && parking != null) {
            sessionExpire();
        }
        mMapView.onResume();
        // Rechecked on every resume so the error dialog appears again until the user resolves the
        // problem.
        status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(status, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
        displayParkingSessionView();
        // The notification action needs an activity for its dialogs; without one it is deferred to
        // onAttach.
        if (getActivity() != null) {
            showParkingNotificaitonAction();
        } else {
            showInAttach = true;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (showInAttach) {
            showInAttach = false;
            showParkingNotificaitonAction();
        }
    }

    @Override
    public void onClick(View v) {
        // Stop always asks for confirmation first; Extend opens its dialog straight away.
        if (v.getId() == R.id.btn_stop_parking) {
            MOCustomAlertDialog.show(getActivity(), null,
                    getString(R.string.parkingstopalertmessage),
                    getString(R.string.stopparking),
                    getString(R.string.cancel), parkingStop, parkingStop);
        } else if (v.getId() == R.id.btn_extend_parking) {
            parkingExtend();
            ParkingUtils.setGAParking(AnalyticsEventAction.EXTEND_PARKING
                    .getName(), getActivity());
        }

    }

    private void displayParkingSessionView() {

        // Nothing is drawn before onCreateView has bound the views, so a setParking call that
        // comes early only stores the session and onResume draws it later.
        if (parking != null && etLicence != null) {


            long sTime = parking.getStartTime().getTime();
            long endTime = parking.getEndTime().getTime();

            ParkingUtils.checkParkingSession(parking, false, getActivity());

            etLicence.setText(parking.getLicensePlate());
            getActivity().findViewById(R.id.txt_content_parking).setVisibility(
                    View.VISIBLE);

            String eTime = CoreDateUtils.getTime(endTime);
            // Any end date that is not today gets the tomorrow label; for example, an end time of
            // 00:30 after midnight shows as "<tomorrow>, 00:30".
            if (CoreDateUtils.isTodayDate(endTime)) {
                txtEndTime
                        .setText(getString(R.string.today) + ", " + eTime);
            } else {
                txtEndTime
                        .setText(getString(R.string.tomorrow) + ", " + eTime);
            }

            // The location line is the part of the address returned by beforeCommaString and is
            // hidden when there is no address; the address line uses afterCommaString.
            if (!TextUtils.isEmpty(parking.getAddress())) {

                txtPkLocation.setText(CoreUtils.beforeCommaString(parking
                        .getAddress()));
                txtPkLocation.setVisibility(View.VISIBLE);
            } else {
                txtPkLocation.setVisibility(View.GONE);
            }
            String address = CoreUtils.afterCommaString(parking
                    .getAddress());

            // The zone is shown only when pointId is non-zero, for example "Town, <zone> 12" with
            // an address or "<zone> 12" without one; with pointId 0 the address text is left
            // unchanged.
            if ((Long.valueOf(parking.getPointId()) != 0) && address != null
                    && !TextUtils.isEmpty(address)) {

                txtPkAddress
                        .setText(address + ", " + getString(R.string.zone)
                                + " " + parking.getPointId());
            } else if (Long.valueOf(parking.getPointId()) != 0) {
                txtPkAddress.setText(getString(R.string.zone) + " "
                        + parking.getPointId());
            }

            // The session counts as expired only when both date checks fail; otherwise a countdown
            // is started and the map is drawn.
            if (!CoreDateUtils.isEndTimeInFuture(endTime)
                    && !CoreDateUtils.checkSameDate(endTime)) {

                sessionExpire();
            } else {
                // The old timer is detached and cancelled before it is replaced, so two timers
                // never tick into the same text view or both call sessionExpire.
                if (parkingCountDownTimer != null) {

                    parkingCountDownTimer.removeListener();
                    parkingCountDownTimer.cancel();
                    parkingCountDownTimer = null;
                }
                // Counts down from now to the end time in steps of TIME_INTERVAL (1000 ms), writes
                // into txtTimerCounter and calls sessionExpire when it finishes.
                parkingCountDownTimer = new MOCountDownTimer(
                        CoreDateUtils
                                .getTimeInterval(System.currentTimeMillis(),
                                        endTime),
                        TIME_INTERVAL, getActivity(), txtTimerCounter,
                        new CountDownChangeListener() {
                            @Override
                            public void onTimerFinish() {

                                sessionExpire();
                            }

                        });
                parkingCountDownTimer.start();

                // The position comes from geocoding the stored address first, and from the
                // location kept by ParkingActivity when geocoding gives nothing.
                LatLng latLng = getLocationFromAddress(parking.getAddress());

                if (latLng == null) {
                    latLng = ParkingActivity.getCurrentParkingLocation(getActivity());

                }

                // clear removes earlier markers so that a redraw leaves exactly one marker,
                // centred at zoom level 16.
                if (latLng != null && mMap != null) {
                    MarkerOptions option = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_locations_marker));
                    mMap.clear();
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM_LEVEL_FOR_PARKING));
                    onLocationChange(latLng);
                    mMap.addMarker(option);
                }
            }

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the countdown when the fragment leaves its activity, so no tick or expiry runs
        // without a host.
        if (parkingCountDownTimer != null) {
            parkingCountDownTimer.cancel();
            parkingCountDownTimer.removeListener();
            parkingCountDownTimer.onFinish();
        }

    }

    /**
     * Asks the Geocoder for up to 5 matches and uses only the first; the call runs synchronously
     * on the calling thread. It returns null when there is no match or when any exception is
     * thrown, and the exception message is logged.
     */
    public LatLng getLocationFromAddress(String strAddress) {

        Geocoder geocoder = new Geocoder(getActivity());

        List<Address> address;
        LatLng latLng = null;
        try {
            address = geocoder.getFromLocationName(strAddress, 5);
            if (address == null || address.size() == 0) {
                return null;
            }
            Address activeAddress = address.get(0);
            double latitude = activeAddress.getLatitude();
            double longitude = activeAddress.getLongitude();
            latLng = new LatLng(activeAddress.getLatitude(),
                    activeAddress.getLongitude());

        } catch (Exception e) {
            Log.e("error", e.getMessage());

        }
        return latLng;
    }

    /**
     * Can be called before the view exists; in that case displayParkingSessionView does nothing
     * and onResume draws the session later.
     */
    public void setParking(ParkingSession parking) {
        this.parking = parking;
        displayParkingSessionView();
    }

    /**
     * The flag is set first and cleared only when the fragment is resumed with an activity; in
     * that case the timer shows a dash and both buttons are disabled. Navigation home happens only
     * when the session has a price.
     */
    private synchronized void sessionExpire() {
        sessionExpired = true;
        if (getActivity() != null && isResumed()) {
            sessionExpired = false;
            txtTimerCounter.setText(getActivity().getResources().getString(R.string.dash));
            btnStopParking.setEnabled(false);
            btnExtendParking.setEnabled(false);
            if (parking != null && parking.getPrice() != null) {
                Intent parkingStopIntent = new Intent(
                        IntentEnum.ACTION_HOME
                                .getActionString());
                ((FragmentChangeListener) getActivity()).changeFragment(parkingStopIntent);

            }
        }

    }

    /**
     * Reads the action left by a notification, matches it by name containment against STOP or
     * EXTEND, and then clears it so a later resume does not run it again.
     */
    public void showParkingNotificaitonAction() {

        parkingNotificationAction = ParkingUtils.getSelectedParkingAction();

        if (parkingNotificationAction != null) {
            if (parkingNotificationAction.getName().contains(
                    ParkingNotificationActionEnum.STOP.getName())) {

                MOCustomAlertDialog.show(getActivity(), null,
                        getString(R.string.parkingstopalertmessage),
                        getString(R.string.stopparking),
                        getString(R.string.cancel), parkingStop, parkingStop);
            } else if (parkingNotificationAction.getName().contains(
                    ParkingNotificationActionEnum.EXTEND.getName())) {
                parkingExtend();
                ParkingUtils.setGAParking(AnalyticsEventAction.EXTEND_PARKING
                        .getName(), getActivity());
            }
            ParkingUtils.setSelectedParkingAction(null);

        }

    }

    /**
     * Passes the session serialised under "PARKING_OBJECT" and makes this fragment the target, so
     * the dialog's result arrives in onActivityResult.
     */
    private void parkingExtend() {
        ExtendParkingDialog dialog = new ExtendParkingDialog();
        Bundle args = new Bundle();
        args.putSerializable("PARKING_OBJECT", parking);
        dialog.setArguments(args);
        // 1337 is the request code of the extend dialog
        dialog.setTargetFragment(ParkingSessionFragment.this,
                1337);
        dialog.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the extend dialog's request code is handled here; every other code goes to the
        // superclass.
        if (requestCode == 1337) {
            // RESULT_CANCELED: the extension was free
            if (resultCode == Activity.RESULT_CANCELED) {
                showError(getString(R.string.mofparkingfree));

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The request starts only once getAvailableActivity hands over an activity, and that activity
     * is used for the notification and wear calls.
     */
    private void stopParking() {
        getAvailableActivity(new CoreFragment.IActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                if (ParkingSessionFragment.this.parking != null) {
                    // The loading view is hidden again in both the success listener and the error
                    // listener.
                    showLoadingView(true);
                    ApiManager
                            .getInstance()
                            .getParkingSessionDAO()
                            .stopParkingSession(
                                    parking.getId(),
                                    new Response.Listener<ParkingSession>() {
                                        @Override
                                        public void onResponse(
                                                ParkingSession response) {
                                            showLoadingView(false);
                                            // The session's alarm notification is removed and the
                                            // wearable is told that parking has stopped.
                                            ParkingUtils
                                                    .deleteParkingAlarmNotification(
                                                            parking.getId(),
                                                            activity);
                                            SenderWearService.startActionsParkingStopped(activity);
                                            final Intent newIntent = new Intent(
                                                    IntentEnum.ACTION_HOME
                                                            .getActionString());
                                            // From here on the server's reply replaces the local
                                            // session, and a null reply skips the timer, widget
                                            // and cost steps.
                                            parking = response;
                                            if (parking != null) {
                                                // The timer is stopped and set to null so that no
                                                // later tick can overwrite the 00:00:00 display or
                                                // trigger sessionExpire.
                                                if (parkingCountDownTimer != null) {

                                                    parkingCountDownTimer
                                                            .cancel();
                                                    parkingCountDownTimer
                                                            .removeListener();
                                                    parkingCountDownTimer
                                                            .onFinish();
                                                    parkingCountDownTimer = null;
                                                }
                                                txtTimerCounter
                                                        .setText("00:00:00");
                                                // The widget receives the stopped session serialised
                                                // under "parkingSerializeObj".
                                                Intent parkingWigetAction = new Intent(IntentEnum.ACTION_WIDGET_PARKING_SESSION_UPDATE.getActionString());
                                                parkingWigetAction.putExtra("parkingSerializeObj",parking);
                                                activity.getApplicationContext().sendBroadcast(parkingWigetAction);

                                                // The cost is the price plus the transaction price
                                                // when one exists; for example, 2.50 + 0.35 shows as
                                                // the currency symbol followed by 2.85. A delayed
                                                // refund selects the other message.
                                                if (parking.getPrice() != null && getActivity() != null) {
                                                    double parkingCost = parking.getPrice().getAmount();
                                                    if(parking.getTransactionPrice() != null && parking.getTransactionPrice().getAmount() != null) {
                                                        parkingCost += parking.getTransactionPrice().getAmount();
                                                    }
                                                    MOCustomAlertDialog.show(
                                                            getActivity(), null,
                                                            getString(Boolean.TRUE.equals(parking.getDelayedRefund()) ?
                                                                    R.string.parkingstopdelayedrefundmessage :
                                                                            R.string.parkingstopmessage,
                                                                    CoreUtils
                                                                            .getCurrencySymbol(
                                                                                    getActivity(),
                                                                                    parking.getPrice()
                                                                                            .getCurrency())
                                                                            + MyOrderUtils.getFormattedValue(getActivity(), parkingCost)),
                                                            getString(R.string.ok), null,
                                                            new DialogInterface.OnClickListener() {
                                                                // OK returns to the home screen and finishes this
                                                                // activity.
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    dialog.dismiss();
                                                                    Intent newIntent = new Intent(IntentEnum.ACTION_HOME.getActionString());
                                                                    startActivity(newIntent);
                                                                    getActivity().finish();
                                                                }
                                                            }, null);

                                                }
                                            }

                                            // Assumes the host activity is ParkingActivity; this
                                            // runs whether or not the reply contained a session.
                                            if (getActivity() != null) {
                                                ((ParkingActivity) getActivity()).onNotification(getString(R.string.parkingstoptitle), true);
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(
                                                VolleyError error) {
                                            // On failure the loading view is hidden and the error
                                            // message is shown as an error notification.
                                            showLoadingView(false);

                                            MyOrderStateChangeManager
                                                    .getInstance()
                                                    .showCustomMessage(
                                                            error.getMessage(),
                                                            MONotification.NotificationType.ERROR);

                                        }
                                    }, getActivity());
                }

            }
        });
    }

}
