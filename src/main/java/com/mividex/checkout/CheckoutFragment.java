/*
 * Runs a checkout screen. It puts the parent wallet's payment view inside its own layout, shows
 * the order total, and builds a form of extra fulfillment fields for the selected fulfillment
 * method. Tapping a payment provider checks the required fields, fetches the fulfillment method
 * again, validates the user session, sends the field values and checks out the cart, then passes
 * the click to the parent wallet. The CheckoutManager singleton holds the state shared across
 * these steps: the selected payment method, the shopping cart and the wallet order. When a payment
 * method is still selected on resume or on error, the checkout is cancelled on the server and the
 * form is rebuilt, keeping the values already entered.
 */
package com.mividex.checkout;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.FulfillmentExtraInfo;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.LicensePlate;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.User;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.checkout.FullfillmentFieldType;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.helper.CheckoutHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.ui.dialog.CustomTimePickerDialog;
import nl.mividex.lib.ui.v2.profile.DatePickerDialogFragment;
import com.mividex.core.ui.dialog.NumberPickerDialog;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.widget.MyOrderEditText;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.ui.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.ui.v2.wallet.MOWalletFragment;

/**
 * Listens to view clicks for the payment providers and the wallet container, and to button clicks
 * of the wallet confirmation alert.
 */
public class CheckoutFragment extends MOWalletFragment implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Layout resource inflated by onCreateView. It is only assigned in onCreate, so onCreate must
     * run before any view is created.
     */
    @LayoutRes
    protected Integer layout;
    /**
     * View built by the parent wallet fragment and placed inside wallet_frame. initView makes it
     * visible each time the form is rebuilt.
     */
    protected View walletView;
    /**
     * Holds one MyOrderEditText for each FulfillmentExtraInfo, with that info object as the view's
     * tag. Validation, value collection and keepAsapTimes all read the field definitions back from
     * these tags.
     */
    private LinearLayout extraInfoLinearLayout;
    private TextView txtPayableAmount;
    private TextView txtOrderInfoTag;

    /**
     * Receives the date picked for the DATE field that was clicked last.
     */
    private DatePickerDialog.OnDateSetListener onDate = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // monthOfYear is zero-based, so it gets one added. Label "Date", day 5 and monthOfYear
            // 2 produce "Date- 5-3-" followed by the year. On submission only the text after the
            // first dash is sent.
            payableDate.setText(payableDateLabel + "- " + dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);

        }
    };

    /**
     * Target of the date picker. A DATE field's click handler sets it just before the picker
     * opens, so onDate writes into the right field.
     */
    private MyOrderEditText payableDate;
    private String payableDateLabel;
    /**
     * Labels and target views for the pickers. Each click handler fills them in right before it
     * shows its dialog, and the listeners read them afterwards.
     */
    private String payableTijdLabel;
    private String payableLabel;
    private View payableTime;
    private View payableTijdTime;
    private View licenceSelection;
    private Activity mActivity;
    /**
     * Writes the chosen time into the TIME field as "label* - time". This keeps the shape that
     * prepareFulfillmentExtraInfo splits on the first dash.
     */
    private CustomTimePickerDialog.OnTimeSetListener timeSetListener = new CustomTimePickerDialog.OnTimeSetListener() {
        @Override
        public void setTime(String time) {
            ((EditText) payableTijdTime).setText(payableTijdLabel + "* - " + time);
        }
    };
    /**
     * Writes the chosen timing into the TIMEBLOCK field with the same "label* - value" shape.
     */
    private NumberPickerDialog.OnNumberSetListener numberSetListener = new NumberPickerDialog.OnNumberSetListener() {
        @Override
        public void onNumberSet(String number) {
            ((EditText) payableTime).setText(payableLabel + "* - " + number);
        }
    };

    /**
     * Writes the chosen plate with no label prefix. The field is TEXT type, so its whole text is
     * sent as it stands.
     */
    private NumberPickerDialog.OnNumberSetListener licenceSetListener = new NumberPickerDialog.OnNumberSetListener() {
        @Override
        public void onNumberSet(String licence) {
            ((EditText) licenceSelection).setText(licence);
        }
    };
    /**
     * Refers directly to a field definition's own values list, not to a copy. Removing duplicates
     * in initFulfillmentExtraInfoView and sorting in prepareFulfillmentExtraInfo change that list
     * in place.
     */
    private List<String> timings;
    /**
     * The signed-in user's plates, collected while building the most recent licence plate field
     * and shown by its picker.
     */
    private List<String> licences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onCreateView inflates it.
        layout = R.layout.checkout_fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context for building fields, which can happen inside network callbacks.
        mActivity = activity;
    }

    /**
     * Any error shown while a payment method is selected also cancels the checkout. cancelCheckout
     * clears the method first, so an error from the cancel request itself does not start another
     * cancel.
     */
    @Override
    public void showError(String message) {
        super.showError(message);
        if (!TextUtils.isEmpty(CheckoutManager.getInstance().getSelectedPaymentMethod())) {
            cancelCheckout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The analytics category is FUEL for the fuel subclass and ORDER otherwise.
        GAHelper.logScreen((this instanceof CheckoutFuelFragment ? AnalyticsEventCategory.FUEL.getName() : AnalyticsEventCategory.ORDER.getName()),
                MyOrderApplication.getAppContext());
        View view = inflater.inflate(layout, container, false);

        LinearLayout walletFrame = (LinearLayout) view.findViewById(R.id.wallet_frame);
        // The parent creates the wallet view, and this fragment adds it to its own frame.
        walletView = super.onCreateView(inflater, container, savedInstanceState);
        walletFrame.addView(walletView);
        txtPayableAmount = (TextView) view.findViewById(R.id.txtpayableAmount);
        txtOrderInfoTag = (TextView) view.findViewById(R.id.txtInformationTag);
        extraInfoLinearLayout = (LinearLayout) view.findViewById(R.id.fulFillmentExtraInfo);
        // Needs txtPayableAmount, so it runs only after the views are looked up.
        updatePrice();
        postOnCreateView();
        return view;
    }

    /**
     * Hook for subclasses, called once all views are bound and the price is shown.
     */
    protected void postOnCreateView() {
        //For Child
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.paymenttitle));

    }

    @Override
    public void onResume() {
        super.onResume();

        // A selected payment method at this point means the user has come back from a payment
        // step. The checkout is cancelled, which rebuilds the form on success. It is skipped while
        // PayPal is running and for the fuel subclass. With no method selected, the form is built
        // directly.
        if (!TextUtils.isEmpty(CheckoutManager.getInstance().getSelectedPaymentMethod())) {
            // Casts the host to MOPaymentActivity, so this fragment must be hosted by that
            // activity.
            if (!((MOPaymentActivity) getActivity()).isPayPalPaymentRunning() && !(this instanceof CheckoutFuelFragment)) {
                cancelCheckout();
            }
        } else {
            initView();
        }

    }

    /**
     * Public entry point that lets the host trigger the same cancel flow.
     */
    public void cancelOrder() {

        cancelCheckout();

    }

    /**
     * Time fields still showing ASAP keep the ASAP text in the captured values, so it is resolved
     * again on submission.
     */
    static void keepAsapTimes(LinearLayout fields, Map<String, String> values, String asap) {
        // Example: a TIMEBLOCK field reading "Pickup* - " + ASAP + " - 10:00" stores "ASAP -
        // 10:00", with ASAP standing for the ASAP text. It replaces the resolved time that
        // prepareFulfillmentExtraInfo put in the map. The rebuilt field then shows ASAP again
        // rather than a fixed time.
        for (int i = 0; i < fields.getChildCount(); i++) {
            View child = fields.getChildAt(i);
            if (child instanceof EditText) {
                String text = ((EditText) child).getText().toString();
                FulfillmentExtraInfo info = (FulfillmentExtraInfo) child.getTag();
                if ((info.getType().equalsIgnoreCase(FullfillmentFieldType.TIME.name())
                        || info.getType().equalsIgnoreCase(FullfillmentFieldType.TIMEBLOCK.name()))
                        && text.contains(asap) && text.contains("-")) {
                    // Takes the text after the first dash, which is the one following the label,
                    // and trims it. Adding the prefix back when the field is rebuilt gives the
                    // same text again.
                    values.put(info.getOrderFieldId(), text.substring(text.indexOf('-') + 1).trim());
                }
            }
        }
    }

    private void cancelCheckout() {
        // Logged before the method is cleared, so the event records which payment method was
        // abandoned.
        GAHelper.logEvent((this instanceof CheckoutFuelFragment ? AnalyticsEventCategory.FUEL.getName() : AnalyticsEventCategory.ORDER.getName()),
                AnalyticsEventAction.CANCELLED.getName(), CheckoutManager.getInstance().getSelectedPaymentMethod(), MyOrderApplication.getAppContext());
        // Clearing the method first stops showError and onResume from starting another cancel
        // while this one is pending.
        CheckoutManager.getInstance().setSelectedPaymentMethod(null);
        showProgressDialog();
        // On success the server returns the updated cart. It replaces the stored cart and the
        // current order state, and the price and form are refreshed. A null response only hides
        // the progress dialog.
        ApiManager.getInstance().getBasketDAO()
                .cancelCheckout(CheckoutManager.getInstance().getShoppingCart().getId(), new Response.Listener<Order>() {
                    public void onResponse(Order response) {
                        dismissProgressDialog();
                        if (response != null) {
                            CheckoutManager.getInstance().setShoppingCart(response);
                            MyOrderStateChangeManager.getInstance().updateCurrentOrder(response);
                            updatePrice();
                            initView();
                        }

                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showError(error.getMessage());
                    }
                }, getActivity());

    }

    private void updatePrice() {
        Order shoppingCartOrder = CheckoutManager.getInstance().getShoppingCart();
        // The text is cleared first, so a missing cart or total leaves it blank instead of showing
        // an old amount.
        txtPayableAmount.setText("");

        // The currency comes from the cart's total, but the amount comes from the wallet order
        // kept in CheckoutManager.
        if (shoppingCartOrder != null && shoppingCartOrder.getTotal() != null)
            txtPayableAmount.setText(CoreUtils.priceFormat(getActivity(), shoppingCartOrder.getTotal().getCurrency(),
                    CoreUtils.roundNumber(CheckoutManager.getInstance().getMOOrderV2().getPrice().getAmount())));
    }

    /**
     * Snapshot of the field values, keyed by order field id, taken before the form is cleared. It
     * stays null until a rebuild finds fields present, and afterwards it is only replaced by a
     * newer snapshot.
     */
    Map<String, String> orderFieldAndValueMap = null;

    private void initView() {

        // The first build has no fields, so it takes no snapshot. prepareFulfillmentExtraInfo also
        // stores each value as the field's default and may register a licence plate, so this
        // snapshot has those side effects too.
        if (extraInfoLinearLayout.getChildCount() > 0) {
            List<Map<String, String>> fulFillmentValueList = prepareFulfillmentExtraInfo();
            orderFieldAndValueMap = new HashMap<>();
            for (Map<String, String> map : fulFillmentValueList) {
                orderFieldAndValueMap.put(map.get("orderFieldId"), map.get("value"));
            }
            // Must come after the map is filled, so that the raw ASAP text overwrites the resolved
            // time for TIME and TIMEBLOCK fields.
            keepAsapTimes(extraInfoLinearLayout, orderFieldAndValueMap, getString(R.string.deliveryassoonaspossible));

        }
        extraInfoLinearLayout.removeAllViews();
        extraInfoLinearLayout.setVisibility(View.VISIBLE);
        walletView.setVisibility(View.VISIBLE);

        // The fuel subclass has no fulfillment form and never uses this method.
        final FulfillmentMethod selectedFulfillmentMethod = ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod();
        if (selectedFulfillmentMethod != null && !(this instanceof CheckoutFuelFragment)) {
            // TB orders use the extra info already cached on the selected method. Other order
            // types fetch the method again by id to get its current fields.
            if (CheckoutManager.CheckoutOrderType.TB.equals(CheckoutManager.getInstance().getOrderType())) {

                List<FulfillmentExtraInfo> extraInfos = selectedFulfillmentMethod.getFulFillmentExtraInfo();
                if (extraInfos != null) {
                    initFulfillmentExtraInfoView(extraInfos);
                }
            } else {
                showProgressDialog();
                ApiManager.getInstance().getBasketDAO()
                        .getFulfillmentMethodByOptionId(selectedFulfillmentMethod.getId(), new Response.Listener<FulfillmentMethod>() {
                            public void onResponse(FulfillmentMethod response) {
                                dismissProgressDialog();
                                if (response != null) {
                                    List<FulfillmentExtraInfo> extraInfos = response.getFulFillmentExtraInfo();
                                    if (extraInfos != null) {
                                        initFulfillmentExtraInfoView(extraInfos);
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            // After showing the error, the form falls back to the cached field
                            // list so the user can still fill it in.
                            public void onErrorResponse(VolleyError error) {
                                dismissProgressDialog();
                                showError(error.getMessage());
                                List<FulfillmentExtraInfo> extraInfos = selectedFulfillmentMethod.getFulFillmentExtraInfo();
                                if (extraInfos != null) {
                                    initFulfillmentExtraInfoView(extraInfos);
                                }
                            }
                        }, getActivity());
            }
        } else {
            // Shows an error when no fulfillment method is selected. The fuel subclass is exempt.
            if (!(this instanceof CheckoutFuelFragment)) {
                showError(getString(R.string.lbl_fullfillment_not_found));
            }
        }
    }

    /**
     * Text is set in rising priority: first the type's initial text, then the param's default
     * value or user data, then the snapshot map. A later step overwrites an earlier one. The info
     * tag set on each field is what later reads rely on.
     */
    private void initFulfillmentExtraInfoView(List<FulfillmentExtraInfo> extraInfos) {
        if (extraInfos.size() > 0) {
            // Shown when there are fields. This method never hides it again.
            txtOrderInfoTag.setVisibility(View.VISIBLE);
        }
        extraInfoLinearLayout.removeAllViews();

        for (final FulfillmentExtraInfo fulfillmentExtraInfoObj : extraInfos) {
            String prefix = null;
            MyOrderEditText editText = new MyOrderEditText(mActivity);
            editText.setTag(fulfillmentExtraInfoObj);

            // The stored car-wash plate is filled in only if it matches one of the user's saved
            // plates, ignoring case.
            if (!TextUtils.isEmpty(ParkingUtils.getCarWashLicencePlate()) &&
                    fulfillmentExtraInfoObj.getLabel().equalsIgnoreCase("licence plate")) {
                editText.setMaxLines(1);
                User user = MyOrderStateChangeManager.getInstance().getState().getUser();
                if (user != null && user.getLicensePlates() != null && user.getLicensePlates().size() > 0) {
                    for (LicensePlate tLicensePlate : user.getLicensePlates()) {
                        if (tLicensePlate.getLicensePlate().equalsIgnoreCase(ParkingUtils.getCarWashLicencePlate()))
                            editText.setText(ParkingUtils.getCarWashLicencePlate());
                    }
                }
            }
            //Assign values
            if (fulfillmentExtraInfoObj.isRequired() && !TextUtils.isEmpty(fulfillmentExtraInfoObj.getOrderFieldId())) {
                // Gets the asterisk only when the field is required and has an order field id.
                // Validation looks at isRequired alone.
                editText.setHint(fulfillmentExtraInfoObj.getLabel() + "*");
            } else {
                editText.setHint(fulfillmentExtraInfoObj.getLabel());
            }
            editText.setHintTextColor(mActivity.getResources().getColor(R.color.hint_text_color));
            // Types are matched to enum names ignoring case, and the first matching branch wins. A
            // TEXT field whose param is LICENSEPLATE or KENTEKEN is caught before the plain TEXT
            // branch.
            if (fulfillmentExtraInfoObj.getType().equalsIgnoreCase(FullfillmentFieldType.NUMBER.name())) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (fulfillmentExtraInfoObj.getType().equalsIgnoreCase(FullfillmentFieldType.TEXT.name())
                    && (fulfillmentExtraInfoObj.getParam().equalsIgnoreCase("LICENSEPLATE") || fulfillmentExtraInfoObj.getParam().equalsIgnoreCase("KENTEKEN"))) {

                User user = MyOrderStateChangeManager.getInstance().getState().getUser();
                List<String> mLicenseList = new ArrayList<>();
                if (user != null && user.getLicensePlates() != null && user.getLicensePlates().size() > 0) {
                    for (LicensePlate tLicensePlate : user.getLicensePlates()) {
                        mLicenseList.add(tLicensePlate.getLicensePlate());
                    }
                }
                // With no saved plates the field stays free text with default input settings. With
                // one plate it is filled in. With several, typing is turned off and a picker is
                // used instead.
                if (!mLicenseList.isEmpty()) {
                    licences = mLicenseList;
                    if (licences.size() > 1) {
                        editText.setFocusable(false);

                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                licenceSelection = v;
                                NumberPickerDialog numberPicker = new NumberPickerDialog();
                                numberPicker.setOnNumberSetListener(licenceSetListener);
                                numberPicker.setTimes(licences);
                                numberPicker.setSecondOpt(false);
                                numberPicker.show(getFragmentManager(), "licenceDialog");
                            }
                        });

                    } else {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.setText(licences.get(0));
                    }
                }
            } else if (fulfillmentExtraInfoObj.getType().equalsIgnoreCase(FullfillmentFieldType.TEXT.name())) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (fulfillmentExtraInfoObj.getType().equalsIgnoreCase(FullfillmentFieldType.DATE.name())) {
                // Only a click can set the date. The "label- " prefix matches what onDate writes,
                // so restored values keep the same shape.
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setFocusable(false);
                prefix = fulfillmentExtraInfoObj.getLabel() + "- ";
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        payableDate = (MyOrderEditText) v;
                        payableDateLabel = fulfillmentExtraInfoObj.getLabel();
                        showDatePicker();
                    }
                });

            } else if (fulfillmentExtraInfoObj.getType().equalsIgnoreCase(FullfillmentFieldType.TIMEBLOCK.name())) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                prefix = fulfillmentExtraInfoObj.getLabel() + "* - ";
                editText.setFocusable(false);
                // Removes duplicate timings in place and keeps their order. For example [10:00,
                // 10:00, 10:30] becomes [10:00, 10:30].
                if (fulfillmentExtraInfoObj.getValues() != null) {
                    timings = fulfillmentExtraInfoObj.getValues();
                    Set<String> uniqueTimings = new LinkedHashSet<>(timings);
                    timings.clear();
                    timings.addAll(uniqueTimings);
                    if (timings.size() > 0) {
                        // Starts as "Pickup* - " + ASAP + " - 10:00". On submission the part after
                        // the first dash contains the ASAP text, so it gets replaced.
                        editText.setText(prefix + getString(R.string.deliveryassoonaspossible) + " - " + timings.get(0));
                    }
                } else {
                    editText.setText(prefix + getString(R.string.deliveryassoonaspossible));
                }

                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        payableTime = v;
                        payableLabel = fulfillmentExtraInfoObj.getLabel();
                        // Reads the values list again on each click. An empty or missing list is
                        // replaced by a single empty entry so the picker always has one option.
                        timings = fulfillmentExtraInfoObj.getValues();
                        NumberPickerDialog numberPicker = new NumberPickerDialog();
                        numberPicker.setOnNumberSetListener(numberSetListener);
                        if (timings != null && timings.size() > 0) {
                            numberPicker.setTimes(timings);
                        } else {
                            timings = new ArrayList<>();
                            timings.add(new String());
                            numberPicker.setTimes(timings);
                        }
                        numberPicker.setSecondOpt(true);
                        numberPicker.show(getFragmentManager(), "numberDialog");
                    }
                });

            } else if (fulfillmentExtraInfoObj.getType().equalsIgnoreCase(FullfillmentFieldType.TIME.name())) {
                editText.setFocusable(false);
                prefix = fulfillmentExtraInfoObj.getLabel() + "* - ";
                // Starts as "label* -  " + ASAP + "-" + now text. Because it contains the ASAP
                // text, submission resolves it to the current time plus the preparation time, or
                // to lbl_asap for TB orders.
                editText.setText(prefix + " " + getString(R.string.deliveryassoonaspossible) + "-" + getString(R.string.now));
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        payableTijdTime = v;
                        payableTijdLabel = fulfillmentExtraInfoObj.getLabel();
                        CustomTimePickerDialog fragmentTime = new CustomTimePickerDialog();
                        fragmentTime.setOnTimeSetListener(timeSetListener);
                        // The picker gets the field's interval and preparation time, is not
                        // allowed to pick past times, and receives a displayASAP flag in its
                        // arguments.
                        fragmentTime.setTimePickerInterval(fulfillmentExtraInfoObj.getTimeInterval());
                        fragmentTime.setPreparationTime(fulfillmentExtraInfoObj.getPreparationTime());
                        fragmentTime.setPastTimeSelectionAllow(false);
                        Bundle args = new Bundle();
                        args.putBoolean("displayASAP", true);
                        fragmentTime.setArguments(args);
                        fragmentTime.show(getFragmentManager(), "dialog");
                    }
                });
            }
            // A non-empty default value wins and gets the picker prefix if there is one. Otherwise
            // the value is looked up from the user's data and set with no prefix.
            // prepareFulfillmentExtraInfo stores each submitted value as the default, so on a
            // rebuild this shows the last values sent.
            if (fulfillmentExtraInfoObj.getParam() != null) {
                if (!TextUtils.isEmpty(fulfillmentExtraInfoObj.getDefaultValue())) {
                    if (!TextUtils.isEmpty(prefix)) {
                        editText.setText(prefix + fulfillmentExtraInfoObj.getDefaultValue());
                    } else {
                        editText.setText(fulfillmentExtraInfoObj.getDefaultValue());
                    }
                } else {
                    String value = CheckoutHelper.checkUserData(fulfillmentExtraInfoObj.getParam(),
                            MyOrderStateChangeManager.getInstance().getState().getUser());
                    if (!TextUtils.isEmpty(value)) {
                        editText.setText(value);
                    }
                }
            }

            // Values the user entered before the rebuild take priority over all earlier text.
            // Picker fields get their prefix put back.
            if (orderFieldAndValueMap != null && orderFieldAndValueMap.containsKey(fulfillmentExtraInfoObj.getOrderFieldId())) {
                if (!TextUtils.isEmpty(prefix)) {
                    editText.setText(prefix +
                            orderFieldAndValueMap.get(fulfillmentExtraInfoObj.getOrderFieldId()));
                } else {
                    editText.setText(orderFieldAndValueMap.get(fulfillmentExtraInfoObj.getOrderFieldId()));
                }
            }

            // Full width with a 10 pixel bottom margin between fields.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 10);
            editText.setLayoutParams(lp);
            extraInfoLinearLayout.addView(editText);
        }
    }

    /**
     * Opens on today's date. minDate carries the current moment as the lower bound. The dialog is
     * shown through the activity's support fragment manager.
     */
    private void showDatePicker() {
        DatePickerDialogFragment datePickerDialog = new DatePickerDialogFragment();
        Calendar cal = CoreDateUtils.getCurrentCalendar();
        Bundle args = new Bundle();
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putInt("month", cal.get(Calendar.MONTH));
        args.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
        args.putLong("minDate", cal.getTimeInMillis());

        datePickerDialog.setArguments(args);
        datePickerDialog.setCallBack(onDate);
        datePickerDialog.show(getActivity().getSupportFragmentManager(), "Date Picker");
    }

    /**
     * Stops at the first required field that is empty. It shows the error, hides any progress
     * dialog, marks the field and returns false. Fields that start with prefixed text pass this
     * check even before a choice is made.
     */
    private boolean validateFulfillmentExtraInfo() {
        boolean valid = true;
        int extraInfoChild = extraInfoLinearLayout.getChildCount();

        for (int i = 0; i < extraInfoChild; i++) {
            if (extraInfoLinearLayout.getChildAt(i) instanceof EditText) {
                // The cast relies on every child having been created by
                // initFulfillmentExtraInfoView.
                MyOrderEditText extraInfoEdit = (MyOrderEditText) extraInfoLinearLayout.getChildAt(i);
                FulfillmentExtraInfo extraInfo = (FulfillmentExtraInfo) extraInfoEdit.getTag();
                if (extraInfo.isRequired() && TextUtils.isEmpty(extraInfoEdit.getText().toString())) {
                    showError(extraInfo.getLabel() + " " + getString(R.string.requiredfield));
                    dismissProgressDialog();
                    extraInfoEdit.setError(true);
                    return false;
                }
            }
        }
        return valid;
    }

    /**
     * Returns one map per field, in layout order, each with the keys orderFieldId and value. Side
     * effects: it stores each value as the field's default value and may register a licence plate.
     */
    private List<Map<String, String>> prepareFulfillmentExtraInfo() {
        int extraInfoChild = extraInfoLinearLayout.getChildCount();
        List<Map<String, String>> params = new ArrayList<>();
        for (int i = 0; i < extraInfoChild; i++) {
            if (extraInfoLinearLayout.getChildAt(i) instanceof EditText) {
                EditText extraInfoEdit = (EditText) extraInfoLinearLayout.getChildAt(i);
                FulfillmentExtraInfo extraInfo = (FulfillmentExtraInfo) extraInfoEdit.getTag();
                // The label is compared case-sensitively here, while initFulfillmentExtraInfoView
                // ignores case.
                if (extraInfo.getLabel().equals("licence plate")) {

                    if (!TextUtils.isEmpty(extraInfoEdit.getText().toString())) {
                        LicensePlate licensePlate = new LicensePlate();
                        licensePlate.setLicensePlate(extraInfoEdit.getText().toString().trim());
                        // Adds the plate to the user's account in the background and saves it as
                        // the car-wash plate, so the next form can fill it in.
                        addNewLicensePlate(licensePlate);
                        ParkingUtils.setCarWashLicencePlate(licensePlate.getLicensePlate(), MyOrderApplication.getAppContext());
                    }
                }
                Map<String, String> info = new HashMap<String, String>();
                String extraFieldValue = extraInfoEdit.getText().toString();
                // Only TIME, TIMEBLOCK and DATE text containing a dash is cut after the first
                // dash. For example "Date- 5-3-" plus the year becomes "5-3-" plus the year once
                // trimmed. Other field types are sent whole.
                if (((extraInfo.getType().equalsIgnoreCase(FullfillmentFieldType.TIME.name()) ||
                        extraInfo.getType().equalsIgnoreCase(FullfillmentFieldType.TIMEBLOCK.name())) && extraFieldValue.contains("-")) ||
                        (extraInfo.getType().equalsIgnoreCase(FullfillmentFieldType.DATE.name()) && extraFieldValue.contains("-"))) {
                    extraFieldValue = extraFieldValue.substring(extraFieldValue
                            .indexOf('-') + 1, extraFieldValue.length());
                    if (extraFieldValue.contains(getString(R.string.deliveryassoonaspossible))) {
                        // The ASAP marker is replaced before submission. TB orders send the
                        // lbl_asap text. TIME sends now plus the field's preparation time.
                        // TIMEBLOCK sends the field's earliest timing.
                        if (CheckoutManager.getInstance().getOrderType().equals(CheckoutManager.CheckoutOrderType.TB)) {
                            extraFieldValue = getString(R.string.lbl_asap);
                        } else {
                            if (extraInfo.getType().equalsIgnoreCase(FullfillmentFieldType.TIME.name())) {
                                extraFieldValue = DateUtils.getTimeWithSomeExtensionTime(extraInfo.getPreparationTime());
                            } else if (extraInfo.getType().equalsIgnoreCase(FullfillmentFieldType.TIMEBLOCK.name()) &&
                                    extraInfo.getValues() != null && extraInfo.getValues().size() > 0) {
                                // String order is character order, so "10:00" sorts before
                                // "11:30". This sorts the field's own timings list in place.
                                timings = extraInfo.getValues();
                                Collections.sort(timings);
                                extraFieldValue = timings.get(0);
                            }
                        }
                    }
                }
                // Trimmed once for the request and once for the stored default, so a rebuild shows
                // exactly the value that was sent.
                info.put("orderFieldId", extraInfo.getOrderFieldId());
                info.put("value", extraFieldValue.trim());
                extraInfo.setDefaultValue(extraFieldValue.trim());
                params.add(info);
            }
        }
        return params;
    }

    @Override
    public void onClick(View v) {
        // A provider tap goes straight to payment. A wallet tap first asks for confirmation.
        // blockClick stops a second alert from opening while one is showing, and clickView keeps
        // the view for the dialog callback.
        switch (v.getId()) {
            case R.id.payment_provider_view:

                paymentClick(v);
                break;
            case R.id.walletContainerLayout:
                if (!blockClick) {
                    clickView = v;
                    blockClick = true;
                    MOCustomAlertDialog.show(getActivity(), null, getString(R.string.walletpayalert),
                            getString(R.string.lblcontinue), getString(R.string.cancel), this, this);
                }
                break;
        }
    }

    /**
     * Validates the session, then submits. TB orders check out directly. Other orders first send
     * the fulfillment values. If validation fails but the login is still valid, it goes ahead
     * anyway after showing the error. The progress dialog stays up through the chain of requests
     * until a final step hides it.
     */
    private void startCheckout(final View clickedView) {
        showProgressDialog();
        MyOrder.getInstance().validateUserSession(new Response.Listener<MOSession>() {
            @Override
            public void onResponse(MOSession response) {
                if (CheckoutManager.CheckoutOrderType.TB.equals(CheckoutManager.getInstance().getOrderType())) {
                    checkout(clickedView, prepareFulfillmentExtraInfo());
                } else {
                    sendFulFillmentWithParameter(clickedView, ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod().getId(),
                            prepareFulfillmentExtraInfo());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(error.getMessage());
                if (MyOrder.getInstance().isValidLogin()) {
                    if (CheckoutManager.CheckoutOrderType.TB.equals(CheckoutManager.getInstance().getOrderType())) {
                        checkout(clickedView, prepareFulfillmentExtraInfo());
                    } else {
                        sendFulFillmentWithParameter(clickedView, ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod().getId(),
                                prepareFulfillmentExtraInfo());
                    }
                } else {
                    dismissProgressDialog();
                }
            }
        }, getActivity());

    }

    /**
     * A non-null order moves on to checkout with the same params. A null order only hides the
     * progress dialog.
     */
    private void sendFulFillmentWithParameter(final View v,
                                              String selectedMethodId, final List<Map<String, String>> params) {
        ApiManager.getInstance().getBasketDAO()
                .fulFillmentGroupSelection(selectedMethodId, params, new Response.Listener<Order>() {
                    public void onResponse(Order response) {
                        if (response != null) {
                            checkout(v, params);
                        } else {
                            dismissProgressDialog();
                        }
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showError(error.getMessage());
                    }
                }, getActivity());

    }

    /**
     * Ends the request chain. On a non-null order, it updates the wallet order and passes the
     * click on.
     */
    private void checkout(final View v, final List<Map<String, String>> params) {
        ApiManager.getInstance().getBasketDAO()
                .checkoutShoppingCart(params, new Response.Listener<Order>() {
                    public void onResponse(Order response) {
                        dismissProgressDialog();
                        if (response != null) {
                            passClickListenerToWallet(v, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showError(error.getMessage());
                    }
                }, getActivity());

    }

    /**
     * The clicked view's tag must be a PaymentProvider. Setting the selected method here is what
     * later makes onResume and showError cancel the checkout. The external id is the order number,
     * or the order's external id when the order number is empty. For the TIC target screen with
     * items present, the order id is recorded. The parent's onClick runs last, so it sees the
     * updated order.
     */
    private void passClickListenerToWallet(View v, Order orderObj) {
        String providerName = ((PaymentProvider) v.getTag()).getName();
        if (!TextUtils.isEmpty(providerName)) {
            CheckoutManager.getInstance().setSelectedPaymentMethod(providerName);
            GAHelper.logEvent((this instanceof CheckoutFuelFragment ? AnalyticsEventCategory.FUEL.getName() : AnalyticsEventCategory.ORDER.getName()),
                    AnalyticsEventAction.SELECT_PAYMENT.getName(),
                    providerName.toUpperCase(Locale.getDefault()), MyOrderApplication.getAppContext());
        }
        MOOrder moOrder = getOrder();
        moOrder.setId(orderObj.getId());
        if (orderObj.getTotal() != null) {
            moOrder.setPrice(new MOPrice(orderObj.getTotal()));
        }
        if (TextUtils.isEmpty(orderObj.getOrderNumber())) {
            moOrder.setExternalOrderId(orderObj.getExternalId());
        } else {
            moOrder.setExternalOrderId(orderObj.getOrderNumber());
        }
        setOrder(moOrder);
        CheckoutManager.getInstance().setMOOrderV2(moOrder);
        List<FulfillmentMethod> fulfillmentMethods = orderObj.getFulfillmentMethods();
        if (fulfillmentMethods != null && !fulfillmentMethods.isEmpty()) {
            FulfillmentMethod selectedFulFillment = fulfillmentMethods.get(0);
            if (selectedFulFillment != null && "TIC".equalsIgnoreCase(selectedFulFillment.getTargetScreen())) {
                List<OrderItem> orderItems = orderObj.getOrderItems();
                if (!orderItems.isEmpty()) {
                    CheckoutManager.getInstance().setTicSelectedOrderId(orderObj.getId());
                }
            }
        }

        super.onClick(v);
    }

    /**
     * True while the wallet confirmation alert is open.
     */
    private boolean blockClick;
    private View clickView;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Only the positive button continues to payment, but every button press unblocks further
        // wallet clicks.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            paymentClick(clickView);
        }
        blockClick = false;

    }

    /**
     * The fuel subclass skips the form and validation and pays with the current cart. Otherwise
     * the fields are validated, the fulfillment method is fetched again, and on success the
     * checkout starts. The fetched method itself is not used.
     */
    private void paymentClick(final View v) {
        if (this instanceof CheckoutFuelFragment) {
            passClickListenerToWallet(v, CheckoutManager.getInstance().getShoppingCart());
        } else if (validateFulfillmentExtraInfo()) {
            if (ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod() != null) {
                ApiManager.getInstance().getBasketDAO()
                        .getFulfillmentMethodByOptionId(ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod().getId(),
                                new Response.Listener<FulfillmentMethod>() {
                                    public void onResponse(FulfillmentMethod response) {
                                        dismissProgressDialog();
                                        startCheckout(v);
                                    }
                                }, new Response.ErrorListener() {
                                    public void onErrorResponse(VolleyError error) {
                                        dismissProgressDialog();
                                        showError(error.getMessage());
                                    }
                                }, getActivity());
            } else {
                // Checks the fragment is still attached before reading string resources.
                if (getActivity() != null)
                    showError(getString(R.string.lbl_fullfillment_not_found));
            }
        }
    }

    /**
     * On success the returned user replaces the one in the app state. Failures appear as an error
     * notification rather than through showError, so they never cancel the checkout.
     */
    private void addNewLicensePlate(LicensePlate mLicenseplate) {
        ApiManager.getInstance().getAuthDAO().addLicensePlates(mLicenseplate,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User response) {
                        MyOrderStateChangeManager.getInstance().updateUser(response, false);
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
                                MONotification.NotificationType.ERROR);
                    }
                }, getActivity());
    }

}
