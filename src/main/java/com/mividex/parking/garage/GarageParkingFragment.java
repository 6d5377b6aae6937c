/*
 * Scans a garage ticket code with the camera, sends it to the server with the location id for the
 * current environment, and shows the returned entry time, end time, duration, cost and address.
 * handleResult filters repeated scans through lastResult and emptyResultCounter before loadDeatils
 * sends the request. The response is kept in the response field, which initParkingDetails renders
 * and onClick passes to the GARAGE checkout. The camera starts in onResume and after a granted
 * permission, and stops in onPause. It also restarts when a scan is ignored or when a request
 * fails while the fragment is resumed.
 */
package com.mividex.parking.garage;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.Result;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Address;
import com.mividex.core.api.model.GarageParkingResponse;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import com.mividex.core.utils.CoreUtils;
import nl.mividex.lib.permission.PermissionUtil;
import com.mividex.parking.BaseParkingFragment;
import com.mividex.parking.R;
import com.mividex.parking.checkout.ParkingCheckoutManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MONotification;

public class GarageParkingFragment extends BaseParkingFragment implements View.OnClickListener, ZXingScannerView.ResultHandler, ActivityCompat.OnRequestPermissionsResultCallback {

    private ZXingScannerView mScannerView;
    private LinearLayout resultLayout, startLayout;
    private GarageParkingResponse response;
    private TextView startTime, endTime, addressLine1, parkingCost, parkingTime;
    /**
     * Text of the last processed code; the same text, ignoring case, is not sent again until the
     * reset below clears it.
     */
    private String lastResult;
    /**
     * After three null results in a row, lastResult is forgotten so the same ticket can be scanned
     * again.
     */
    private final static int RESULT_RESET_COUNT = 3;
    private int emptyResultCounter;
    private static final String inputFormat = "HH:mm";
    /**
     * Formats times as 24-hour hour:minute in Locale.US, for example 14:05.
     */
    public final static SimpleDateFormat inputParser = new SimpleDateFormat(
            inputFormat, Locale.US);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.garage_parking_fragment,
                container, false);
        GAHelper.logScreen(AnalyticsScreenName.PARKING_Q_PARK.getName(), getActivity());
        // Asks for camera permission each time the view is created; refreshCamera starts the
        // camera only once permission is held.
        PermissionUtil.requestCameraPermission(getActivity());
        startLayout = (LinearLayout) rootView.findViewById(R.id.start_view);
        resultLayout = (LinearLayout) rootView.findViewById(R.id.result_layout);
        addressLine1 = (TextView) rootView.findViewById(R.id.address_line_1);
        startTime = (TextView) rootView.findViewById(R.id.startTime);
        endTime = (TextView) rootView.findViewById(R.id.endTime);
        parkingTime = (TextView) rootView.findViewById(R.id.parkingTime);
        parkingCost = (TextView) rootView.findViewById(R.id.parkingCost);
        rootView.findViewById(R.id.btn_stop_parking_and_pay).setOnClickListener(this);
        mScannerView = (ZXingScannerView) rootView.findViewById(R.id.cameraView);
        // Accepts every barcode format the scanner library supports.
        mScannerView.setFormats(ZXingScannerView.ALL_FORMATS);
        return rootView;
    }

    @Override
    public void handleResult(final Result rawResult) {
        // Example: null, null, null brings the count to 3 and clears lastResult; any non-null
        // result sets the count back to 0.
        if (rawResult == null) {
            emptyResultCounter++;
        } else {
            emptyResultCounter = 0;
        }
        if (emptyResultCounter >= RESULT_RESET_COUNT) {
            lastResult = null;
        }
        // Only non-null text that differs from lastResult, ignoring case, is sent; every other
        // case calls startCamera so scanning continues.
        if (rawResult != null && !rawResult.getText().equalsIgnoreCase(lastResult)) {
            lastResult = rawResult.getText();
            loadDeatils(rawResult.getText());
        } else {
            mScannerView.startCamera();
        }
    }

    private void loadDeatils(String resultText) {
        String locationId;
        // The location id sent with the ticket depends only on whether the app runs in the live
        // environment.
        if (MyOrder.getInstance().getEnvironment().equals(MyOrder.MyOrderEnvironment.MyOrderEnvironmentLive)) {
            locationId = "990698074";
        } else {
            locationId = "992017010";
        }
        showLoadingView(true);
        ApiManager.getInstance().getParkingSessionDAO().processGarageParkingTicket(locationId, resultText, new Response.Listener<GarageParkingResponse>() {
            @Override
            public void onResponse(final GarageParkingResponse garageParkingResponse) {
                // isAdded keeps getString and the views from being used once the fragment is
                // detached; the loading view is hidden either way.
                if (garageParkingResponse != null && isAdded()) {
                    response = garageParkingResponse;
                    MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.parkingoperationsucceeded), MONotification.NotificationType.SUCCESS);
                    initParkingDetails();
                }
                showLoadingView(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                showLoadingView(false);
                // VolleyError's message is shown as it is and can be null.
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
                // A paused screen starts the camera again in onResume.
                if (isResumed()) {
                    mScannerView.startCamera();
                }
            }
        }, getActivity());
    }

    private void initParkingDetails() {
        if (response != null) {
            resultLayout.setVisibility(View.VISIBLE);
            startLayout.setVisibility(View.GONE);
            Calendar cal = Calendar.getInstance();
            // The entry time is the start, and entry plus the duration in seconds is the end; for
            // example, entry 09:30 with 5400 s gives 11:00.
            cal.setTime(response.getEntryTime());
            startTime.setText(inputParser.format(cal.getTime()));
            cal.add(Calendar.SECOND, response.getDuration());
            endTime.setText(inputParser.format(cal.getTime()));
            // The amount is in hundredths and divided as a float, so 1250 becomes 12.5 before
            // rounding and formatting in the default currency.
            BigDecimal finalprice = new BigDecimal(response.getAmount() / 100.0f);
            parkingCost.setText(CoreUtils.priceFormat(getActivity(), MyOrder.getInstance().getDefaultCurrency(), CoreUtils.roundNumber(finalprice.doubleValue())));
            parkingTime.setText(getDuration(response.getDuration()));

            if (response.getLocation() != null && response.getLocation().getAddress() != null) {
                Address address = response.getLocation().getAddress();
                // Joins street, a space, house number, a comma and city, skipping empty parts; for
                // example, street Main, number 5 and a city give "Main 5, " followed by the city.
                StringBuilder strAddress = new StringBuilder();
                if (!TextUtils.isEmpty(address.getStreet())) {
                    strAddress.append(address.getStreet()).append(" ");
                }
                if (!TextUtils.isEmpty(address.getHouseNumber())) {
                    strAddress.append(address.getHouseNumber()).append(", ");
                }

                if (!TextUtils.isEmpty(address.getCity())) {
                    strAddress.append(address.getCity());
                }
                addressLine1.setText(strAddress);
            }
        } else {
            // Until a ticket has been processed, the start view is shown instead of the result.
            resultLayout.setVisibility(View.GONE);
            startLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Splits seconds into whole hours and leftover minutes; 5400 s gives 1 hour and 30 minutes,
     * and remaining seconds are dropped.
     */
    private String getDuration(int seconds) {
        return getResources().getString(R.string.duration, TimeUnit.SECONDS.toHours(seconds), TimeUnit.SECONDS.toMinutes(seconds)
                - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)));
    }

    @Override
    public void onResume() {
        setTitle(R.string.locationviascan);
        // Re-renders any stored response, so a result stays visible across pause and resume while
        // this fragment instance lives.
        initParkingDetails();
        refreshCamera();
        super.onResume();
    }

    private void refreshCamera() {
        // Without camera permission neither the handler nor the camera is set, so no scans arrive.
        if (PermissionUtil.hasSelfPermission(getActivity(), Manifest.permission.CAMERA)) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    public void onClick(final View v) {
        // Does nothing until a ticket has been processed; this listener is attached only to the
        // stop-and-pay button.
        if (response != null) {
            ParkingCheckoutManager.resetCheckoutManager().setGarageParkingResponse(response);
            ParkingCheckoutManager.getInstance().setOrderType(ParkingCheckoutManager.CheckoutOrderType.GARAGE);
            ParkingCheckoutManager.getInstance().startCheckout(getActivity());
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while paused; onResume starts it again through refreshCamera.
        mScannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Restarts the camera only when the camera permission request returns exactly one granted
        // result.
        if (requestCode == PermissionUtil.CAMERA_PERMISSION_REQUEST_CODE && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshCamera();
        }
    }
}
