/*
 * Shows one meal's order screen. It reads the meal id, quantity, unit price, title and an
 * on-request flag from the fragment arguments, fills the quantity and price labels, and sends the
 * order through the DAO from ApiManager when the order button is clicked. With the on-request flag
 * above zero, the button starts disabled and a date label is shown. Picking a date through the
 * date dialog stores day, month and year and enables the button, and the order then carries that
 * date. Both order paths show a loading view first, hide it in either listener, and on success
 * show a notification and go back.
 */
package com.mividex.ui.ta;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.core.CoreFragment;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.MealOrder;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.v2.profile.DatePickerDialogFragment;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.HoricaUtils;

import java.util.Calendar;

import nl.mividex.lib.model.MONotification;

/**
 * View to order a meal, either directly or on request for a picked date.
 */
public class OrderMealDetailFragment extends CoreFragment implements View.OnClickListener {
	/**
	 * Quantity used when the arguments carry no quantity, and the unit count for the
	 * single-portion price label.
	 */
	private static final int DEFAULT_QTY = 1;
	private String mealId = null;
	private int quantity;
	private Double price;
	private String title = null;
	private Button btnOrder;
	/**
	 * Above zero means the meal is ordered on request for a picked date; zero, also the default,
	 * means a direct order.
	 */
	private int mealRequest = 0;
	private TextView txtPicker;

	// Selected pickup date
	private int selectedDay;
	/**
	 * Month is stored one-based, and all three stay zero until the date listener runs, which also
	 * enables the order button.
	 */
	private int selectedMonth;
	private int selectedYear;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = null;
        view = inflater.inflate(R.layout.order_meal_detail, container, false);

        GAHelper.logScreen(AnalyticsScreenName.TA_ORDER.getName(), getActivity());

        if (getArguments() != null) {
            mealId = getArguments().getString("mealId");
            // getInt falls back to DEFAULT_QTY when the key is absent.
            quantity = getArguments().getInt("quantity", DEFAULT_QTY);
            // A missing price key yields 0.0 from getDouble, which is then autoboxed into the
            // Double field.
            price = getArguments().getDouble("price");
            title = getArguments().getString("title");
            mealRequest = getArguments().getInt("mealRequest", 0);
        }

        final TextView txtQuantity = (TextView) view.findViewById(R.id.txtQuantity);
        final TextView txtQuantityPrice = (TextView) view.findViewById(R.id.txtQuantityPrice);
        final TextView txtTotalAmount = (TextView) view.findViewById(R.id.txtGrandTotal);
        btnOrder = (Button) view.findViewById(R.id.btnOrder);
        btnOrder.setOnClickListener(this);
        txtPicker = (TextView) view.findViewById(R.id.txtPicker);

        // The meal_name string receives quantity and title as format arguments, in that order.
        txtQuantity.setText(getString(R.string.meal_name, quantity, title));

        // The first label is priced for one unit and the second for the ordered quantity; a null
        // formatted string leaves that label as laid out.
        String formattedPrice = HoricaUtils.getLocaleString(DEFAULT_QTY, price);
        if (formattedPrice != null) {
            txtQuantityPrice.setText(CoreUtils.priceFormat(getActivity(), getActivity().getResources().getString(R.string.euro), formattedPrice));
        }
        formattedPrice = HoricaUtils.getLocaleString(quantity, price);
        if (formattedPrice != null) {
            txtTotalAmount.setText(CoreUtils.priceFormat(getActivity(), getActivity().getResources().getString(R.string.euro), formattedPrice));
        }

        // In on-request mode the button stays disabled until a date is set, so this button cannot
        // start orderMealOnRequest while the date fields still hold zeros.
        if (mealRequest > 0) {
            // order on request
            btnOrder.setEnabled(false);
            txtPicker.setVisibility(View.VISIBLE);
        } else {
            // simply order
            btnOrder.setEnabled(true);
            txtPicker.setVisibility(View.GONE);
        }
        txtPicker.setOnClickListener(this);

        return view;
    }

	@Override
	public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnOrder:
                // The loading view is hidden again in both the success and the error listener of
                // each order path.
                showLoadingView(true);
                if (mealRequest > 0) {
                    orderMealOnRequest();
                } else {
                    orderMeal();
                }
                break;
            case R.id.txtPicker:
                showDatePicker();
                break;
            default:
                break;
        }
    }

	private void orderMeal() {
        // A non-null order shows a success notification and pops this screen; a null order only
        // hides the loading view and leaves the screen open.
        ApiManager.getInstance().getThuisAfgehaaldDAO().orderMeal(mealId, quantity, new Response.Listener<MealOrder>() {
            @Override
            public void onResponse(final MealOrder response) {
                showLoadingView(false);
                if (response != null) {
                    MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.mealorderplacedsuccessfully), MONotification.NotificationType.SUCCESS);
                    getActivity().onBackPressed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                showLoadingView(false);
                // The error notification shows the Volley error's message text as it is.
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, getActivity());
    }

	private void orderMealOnRequest() {
        final int year = selectedYear;
        final int month = selectedMonth;
        final int day = selectedDay;
        // The date is sent as year, month and day joined by hyphens with no zero padding, so a
        // one-digit month or day stays one digit.
        ApiManager.getInstance().getThuisAfgehaaldDAO().orderMealOnRequest(mealId, quantity, year + "-" + month + "-" + day, new Response.Listener<MealOrder>() {
            @Override
            public void onResponse(final MealOrder response) {
                showLoadingView(false);
                if (response != null) {
                    MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.mealorderplacedsuccessfully), MONotification.NotificationType.SUCCESS);
                    getActivity().onBackPressed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                showLoadingView(false);
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, getActivity());
    }

	/**
	 * on Date set
	 */
	private DatePickerDialog.OnDateSetListener onDate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            btnOrder.setEnabled(true);
            // DatePicker reports months from zero, so one is added before the month is stored and
            // shown.
            selectedMonth = monthOfYear + 1;
            selectedDay = dayOfMonth;
            selectedYear = year;

            // The label shows day/month/year, also without zero padding.
            txtPicker.setText(selectedDay + "/" + selectedMonth + "/" + selectedYear);
        }
    };

	/**
	 * Method the display the {@link DatePickerDialogFragment}
	 */
	private void showDatePicker() {
        final DatePickerDialogFragment datePickerDialog = new DatePickerDialogFragment();
        final Calendar cal = CoreDateUtils.getCurrentCalendar();

        final Bundle args = new Bundle();
        // The dialog opens on today's date from CoreDateUtils, and the current time is passed as
        // the minimum date.
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putInt("month", cal.get(Calendar.MONTH));
        args.putInt("day", cal.get(Calendar.DATE));
        args.putLong("minDate", cal.getTimeInMillis());

        datePickerDialog.setArguments(args);
        // The callback writes the chosen date back into this fragment's fields and enables
        // ordering.
        datePickerDialog.setCallBack(onDate);
        datePickerDialog.show(getActivity().getSupportFragmentManager(), "Date Picker");
    }
}
