/*
 * Lets the user pick a new end time for an active parking session, asks the server to price that
 * extension, and then hands the session to the checkout flow. The session arrives as a serialized
 * argument in onCreate, and onCreateDialog builds the window and fills the location text from it.
 * Choosing a time in the picker calls setEndTime and then extendParking. Its response replaces the
 * session, shows the price, re-enables the extend button and may correct the shown end time.
 * Pressing extend either starts checkout or, for a zero price, notifies the target fragment, and
 * then dismisses the dialog.
 */
package com.mividex.parking.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.ui.dialog.CustomTimePickerDialog;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.parking.R;
import com.mividex.parking.checkout.ParkingCheckoutManager;

import java.util.Calendar;

public class ExtendParkingDialog extends DialogFragment implements View.OnClickListener {

    private Context mContext;
    private Dialog dialog;
    private ProgressBar spinner;
    private TextView txtStartTime;
    private LinearLayout layoutStartTime;
    private LinearLayout layout_selection_time;
    private RelativeLayout layoutPkCost;
    private TextView txtPkCost;
    private TextView txtTransactionCost;
    private TextView txtTotalPkCost;
    private Button btnExtend;
    private String licensePlate;
    private String endTime;
    private ParkingSession mParking;


    /**
     * Extend is disabled before the request so it cannot be pressed while the chosen time is still
     * being priced; only the success path enables it again.
     */
    private CustomTimePickerDialog.OnTimeSetListener timeSetListener = new CustomTimePickerDialog.OnTimeSetListener() {

        @Override
        public void setTime(String time) {
            setEndTime(time);
            btnExtend.setEnabled(false);
            extendParking();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the PARKING_OBJECT argument mParking stays null, so the time picker and checkout
        // both do nothing.
        if (getArguments() != null) {
            mParking = (ParkingSession) getArguments().getSerializable("PARKING_OBJECT");
            if (mParking != null) {
                licensePlate = mParking.getLicensePlate();
            }

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate and onCreateDialog, so mContext is set by the time the
        // dialog is built.
        mContext = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(mContext);
        // requestFeature has to be called before setContentView, or the window throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.parking_extend_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.custom_rounded_corner_gray);
        dialog.findViewById(R.id.parking_gps_layout_content).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.parking_gps_progress_bar_layout).setVisibility(View.GONE);
        spinner = (ProgressBar) dialog.findViewById(R.id.progress);
        TextView txtParkingAdd = (TextView) dialog.findViewById(R.id.txt_parking_gps_address);
        TextView txtParkingLocation = (TextView) dialog.findViewById(R.id.txt_parking_gps_location);
        layout_selection_time = (LinearLayout) dialog.findViewById(R.id.time_selection);
        layoutStartTime = (LinearLayout) dialog.findViewById(R.id.start_time_layout);
        txtStartTime = (TextView) dialog.findViewById(R.id.txt_startTime);
        layoutPkCost = (RelativeLayout) dialog.findViewById(R.id.parking_cost_layout);
        txtPkCost = (TextView) dialog.findViewById(R.id.parkingCost);
        txtTransactionCost = (TextView) dialog.findViewById(R.id.transactionCost);
        txtTotalPkCost = (TextView) dialog.findViewById(R.id.totalParkingCost);
        dialog.findViewById(R.id.btn_cancel_parking).setOnClickListener(this);
        btnExtend = (Button) dialog.findViewById(R.id.btn_extend_parking);
        btnExtend.setOnClickListener(this);
        txtStartTime.setOnClickListener(this);
        layout_selection_time.setOnClickListener(this);
        // Extend stays disabled until a priced response for a chosen end time arrives.
        btnExtend.setEnabled(false);

        if (mParking != null) {
            if (!TextUtils.isEmpty(mParking.getAddress())) {
                txtParkingLocation.setText(CoreUtils.beforeCommaString(mParking.getAddress()));
            }
            String address = CoreUtils.afterCommaString(mParking.getAddress());
            if (!TextUtils.isEmpty(mParking.getPointId())) {
                // A point id of 0 leaves the address line unset. Otherwise the zone label and
                // point id are shown, preceded by the address part and a comma when that part is
                // not blank. For example, point id 12 with a blank address part gives the zone
                // label, a space and 12. A non-numeric point id makes Long.valueOf throw
                // NumberFormatException.
                if (Long.valueOf(mParking.getPointId()) != 0 && address != null && !TextUtils.isEmpty(address.trim())) {
                    txtParkingAdd.setText(address + ","
                            + getString(R.string.zone)
                            + " " + mParking.getPointId());
                } else if (Long.valueOf(mParking.getPointId()) != 0) {
                    txtParkingAdd.setText(getString(R.string.zone)
                            + " " + mParking.getPointId());
                }

            }
        }
        return dialog;
    }


    @Override
    public void onClick(View view) {
        // Both the time text and the selection placeholder open the same picker; setEndTime hides
        // the placeholder and shows the time row.
        if (view.getId() == R.id.txt_startTime) {
            openTimePicker();
        } else if (view.getId() == R.id.time_selection) {
            openTimePicker();
        } else if (view.getId() == R.id.btn_cancel_parking) {
            dialog.dismiss();
        } else if (view.getId() == R.id.btn_extend_parking) {
            // The dialog is dismissed whether or not checkout started, including when no end time
            // was chosen.
            extentParkingParkingCheckout();
            dialog.dismiss();
        }
    }

    private void extentParkingParkingCheckout() {

        // Nothing happens without a session or a chosen end time.
        if (mParking != null && !TextUtils.isEmpty(getEndTime())) {
            // A price of zero or less needs no payment. The target fragment gets request code 1337
            // with RESULT_CANCELED and no data, so a target fragment must have been set.
            if (mParking.getPrice().getAmount() <= 0) {
                getTargetFragment().onActivityResult(1337, Activity.RESULT_CANCELED, null);
                dismiss();
            } else {
                // The session handed over is the one returned by the last extend call, so checkout
                // charges the newly priced session. Plate, session, order type PARKING and the
                // extend flag are all set before startCheckout runs.
                ParkingCheckoutManager.resetCheckoutManager().setLicensePlate(licensePlate);
                ParkingCheckoutManager.getInstance().setParkingSession(mParking);
                ParkingCheckoutManager.getInstance().setOrderType(ParkingCheckoutManager.CheckoutOrderType.PARKING);
                ParkingCheckoutManager.getInstance().setExtend(true);
                ParkingCheckoutManager.getInstance().startCheckout(mContext);
            }
        }
    }

    private void openTimePicker() {
        if (mParking != null) {
            CustomTimePickerDialog fragmentTime = new CustomTimePickerDialog();
            fragmentTime.setOnTimeSetListener(timeSetListener);
            // The picker steps in five minutes: 5 * 60 * 1000 = 300000 ms.
            fragmentTime.setTimePickerInterval(5 * 60 * 1000L);
            fragmentTime.setPastTimeSelectionAllow(true);
            // The current session end is the earliest selectable time, so an extension cannot
            // shorten the session; with no end time, no minimum is set.
            if (mParking.getEndTime() != null) {
                fragmentTime.setMinTimeTime(mParking.getEndTime().getTime());
            }

            Bundle args = new Bundle();
            args.putBoolean("displayASAP", false);
            fragmentTime.setArguments(args);
            fragmentTime.show(getFragmentManager(), "dialog");
        }
    }


    private void extendParking() {
        // mParking.getId() is used without a null check; the picker that leads here only opens
        // when mParking is set.
        if (!TextUtils.isEmpty(getEndTime())) {
            spinner.setVisibility(View.VISIBLE);
            ApiManager.getInstance().getParkingSessionDAO().extendParkingSessionTime(mParking.getId(), getEndTime(), new Response.Listener<ParkingSession>() {
                @Override
                public void onResponse(final ParkingSession response) {
                    // A null response leaves the spinner visible and extend disabled.
                    if (response != null) {
                        // The server's session replaces the local one, so the shown price and end
                        // time, and what checkout later receives, all come from this response.
                        mParking = response;
                        showParkingPrice();
                        btnExtend.setEnabled(true);
                        // Runs after mParking is replaced, so it compares the requested time with
                        // the end time the server actually set.
                        doEndTimeCheck();
                        spinner.setVisibility(View.GONE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    // On failure extend stays disabled; picking another time sends a new request.
                    btnExtend.setEnabled(false);
                    spinner.setVisibility(View.GONE);
                }
            }, getActivity());
        }
    }

    private void doEndTimeCheck() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mParking.getEndTime());
        // Builds an hour:minute string from the server end time, each part passed through
        // getDoubleDigitTime, so it can be compared with the picker's string. For example, an end
        // at 17:45 yields "17:45".
        String time = CoreDateUtils.getDoubleDigitTime("" + cal.get(Calendar.HOUR_OF_DAY))
                + ":" + CoreDateUtils.getDoubleDigitTime("" + cal.get(Calendar.MINUTE));
        // If the server set a different end time than requested, the user is warned and the shown
        // time switches to the server's value; matching times show nothing.
        if (!getEndTime().equalsIgnoreCase(time)) {
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity()).setMessage(R.string.parkingendtimewarning)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dialog.show();
            // setEndTime also refreshes the today or tomorrow label for the corrected time.
            setEndTime(time);
        }
    }


    private void showParkingPrice() {

        layoutPkCost.setVisibility(View.VISIBLE);
        // The total is the parking amount plus the transaction amount, rounded once and shown in
        // the parking price currency. For example, 2.50 plus 0.35 gives 2.85.
        String priceTotal = CoreUtils.roundNumber((mParking.getPrice().getAmount() + mParking
                .getTransactionPrice().getAmount()));
        txtPkCost.setText(CoreUtils.priceFormat(mContext, mParking.getPrice().getCurrency(), CoreUtils
                .roundNumber(mParking.getPrice().getAmount())));
        // The transaction cost is passed through String.valueOf without roundNumber, unlike the
        // other two amounts.
        txtTransactionCost.setText(CoreUtils.priceFormat(mContext, mParking
                .getTransactionPrice().getCurrency(), String.valueOf(mParking
                .getTransactionPrice().getAmount())));
        txtTransactionCost.setTextColor(mContext.getResources().getColor(
                R.color.primary_color));
        txtTotalPkCost.setText(CoreUtils.priceFormat(mContext, mParking
                .getPrice().getCurrency(), priceTotal));
    }

    /**
     * Must run only after onCreateDialog, because it updates views created there.
     */
    public void setEndTime(String endTime) {
        this.endTime = endTime;
        layout_selection_time.setVisibility(View.GONE);
        layoutStartTime.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(getEndTime())) {
            // Any end time that checkForSameDay does not place on today is labelled tomorrow.
            if (CoreDateUtils.checkForSameDay(getEndTime())) {
                txtStartTime.setText(mContext.getResources().getString(R.string.today) + ", " + getEndTime());
            } else {
                txtStartTime.setText(mContext.getResources().getString(R.string.tomorrow) + ", " + getEndTime());
            }
        }
    }

    public String getEndTime() {
        return endTime;
    }
}
