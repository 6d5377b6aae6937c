/*
 * Builds the fulfillment step of checkout, rendering one input per extra-info field of the
 * selected fulfillment method and turning the filled inputs into orderFieldId/value pairs.
 * initView picks the field list, either from the cached method for TB orders or from a fresh
 * server fetch, and initFulfillmentExtraInfoView builds the inputs, with pickers wired through
 * fields that remember which input was clicked. On continue, onClick validates required fields,
 * refetches the method, and either hands the values straight to the host (TB) or posts them with
 * fulfillmentGroupSelection first. When the view is recreated, the old inputs are read back so
 * that typed values survive.
 */
package com.mividex.checkout;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.FulfillmentExtraInfo;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.LicensePlate;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.User;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.checkout.FullfillmentFieldType;
import com.mividex.core.helper.CheckoutHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.ui.dialog.CustomTimePickerDialog;
import nl.mividex.lib.ui.v2.profile.DatePickerDialogFragment;
import com.mividex.core.ui.dialog.NumberPickerDialog;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.core.widget.MyOrderEditText;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.ui.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.ui.v2.MyOrderFragment;

/**
 * Each input's tag holds its FulfillmentExtraInfo, and validation and value collection read the
 * model back through that tag, so every child added to the container must carry one.
 */
public class CheckoutFulfillmentFragment extends MyOrderFragment implements View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so network callbacks check it for null before using
     * it.
     */
    private OnCheckoutInteractionListener mListener;

    /**
     * The date input last clicked, kept so onDate knows which field to fill; payableDateLabel is
     * stored with it to rebuild that input's prefix.
     */
    private MyOrderEditText payableDate;

    private String payableDateLabel;
    /**
     * Shared by every TIMEBLOCK field and by prepareFulfillmentExtraInfo; each writer replaces it,
     * so it only reflects the most recent field that touched it.
     */
    private List<String> timings;

    /**
     * Label of the TIMEBLOCK input last clicked, used by numberSetListener to rebuild the "label*
     * - " prefix.
     */
    private String payableLabel;

    /**
     * The TIMEBLOCK input that opened the number picker, filled by numberSetListener.
     */
    private View payableTime;
    /**
     * Label of the TIME input last clicked, paired with payableTijdTime for timeSetListener.
     */
    private String payableTijdLabel;

    private View payableTijdTime;

    /**
     * Values read from the previous container, keyed by orderFieldId; when non-null, they override
     * defaults during the next build.
     */
    Map<String, String> orderFieldAndValueMap=null;

    private LinearLayout extraInfoLinearLayout;

    /**
     * The licence input that opened the picker; licences holds the user's saved plates used as
     * that picker's entries.
     */
    private View licenceSelection;
    private List<String> licences;

    public CheckoutFulfillmentFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle starts empty and is later passed unchanged to shouldStartCheckout.
     */
    public static CheckoutFulfillmentFragment newInstance() {
        CheckoutFulfillmentFragment fragment = new CheckoutFulfillmentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout_fulfillment, container, false);
        // Before the fields are rebuilt in the new container, any existing ones in the previous
        // container are read into a map keyed by orderFieldId so their values can be put back.
        // This read runs prepareFulfillmentExtraInfo with all of its side effects: it can save a
        // licence plate, and it writes the default values into the model.
        if (extraInfoLinearLayout != null && extraInfoLinearLayout.getChildCount() > 0) {
            final List<Map<String, String>> fulFillmentValueList = prepareFulfillmentExtraInfo();
            orderFieldAndValueMap = new HashMap<>();
            for (Map<String,String> map: fulFillmentValueList)
                orderFieldAndValueMap.put(map.get("orderFieldId"), map.get("value"));
            // Runs only after the map is filled from the old container and before the container
            // reference is replaced, so it still sees the old inputs.
            CheckoutFragment.keepAsapTimes(extraInfoLinearLayout, orderFieldAndValueMap, getString(R.string.deliveryassoonaspossible));
        }
        // Reassigned only after the old container was read, because the check above depends on the
        // old reference.
        extraInfoLinearLayout = (LinearLayout) view.findViewById(R.id.fulFillmentExtraInfo);
        View btnContinue = view.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(this);

        // initView needs extraInfoLinearLayout already bound to the new layout.
        initView();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context fails at
        // once.
        if (context instanceof OnCheckoutInteractionListener) {
            mListener = (OnCheckoutInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCheckoutInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * TB orders use the cached method's fields directly, while other types fetch the method by id
     * first and fall back to the cached fields if that request fails.
     */
    private void initView() {

        extraInfoLinearLayout.removeAllViews();
        extraInfoLinearLayout.setVisibility(View.VISIBLE);
        final FulfillmentMethod selectedFulfillmentMethod = ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod();


        if (selectedFulfillmentMethod != null) {
            if (CheckoutManager.CheckoutOrderType.TB.equals(CheckoutManager.getInstance().getOrderType())) {
                List<FulfillmentExtraInfo> extraInfos = selectedFulfillmentMethod.getFulFillmentExtraInfo();
                if (extraInfos != null) {
                    initFulfillmentExtraInfoView(extraInfos);
                }

            } else {

                // Each callback below dismisses this dialog before doing anything else.
                showProgressDialog();
                ApiManager.getInstance().getBasketDAO().getFulfillmentMethodByOptionId(selectedFulfillmentMethod.getId(), new Response.Listener<FulfillmentMethod>() {
                    @Override
                    public void onResponse(FulfillmentMethod response) {
                        dismissProgressDialog();
                        // A null context means the fragment is no longer attached, so no views are
                        // built from a late response.
                        if (getContext() == null) {
                            return;
                        }
                        if (response != null) {
                            List<FulfillmentExtraInfo> extraInfos = response.getFulFillmentExtraInfo();
                            if (extraInfos != null) {
                                initFulfillmentExtraInfoView(extraInfos);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        if (getContext() == null) {
                            return;
                        }
                        // After showing the error, the cached field list still gets rendered so
                        // the screen is usable.
                        showError(error.getMessage());

                        List<FulfillmentExtraInfo> extraInfos = selectedFulfillmentMethod.getFulFillmentExtraInfo();
                        if (extraInfos != null) {
                            initFulfillmentExtraInfoView(extraInfos);
                        }
                    }
                }, getActivity());

            }

        } else {
            // With no selected method, the container stays empty and only an error is shown.
            showError(getString(R.string.lbl_fullfillment_not_found));
        }
    }

    /**
     * Values are written in order: type-specific initial text, then the model default or user data
     * for fields with a param, then any restored value, so later sources win.
     */
    private void initFulfillmentExtraInfoView(List<FulfillmentExtraInfo> extraInfos) {
        extraInfoLinearLayout.removeAllViews();
        for (final FulfillmentExtraInfo fulfillmentExtraInfoObj
                : extraInfos) {
            String prefix = null;
            MyOrderEditText editText = new MyOrderEditText(getContext());
            editText.setTag(fulfillmentExtraInfoObj);
            // Pre-fills the car wash plate only when it matches, ignoring case, one of the user's
            // saved plates; the label match here also ignores case.
            if (!TextUtils.isEmpty(ParkingUtils.getCarWashLicencePlate())
                    && fulfillmentExtraInfoObj.getLabel().equalsIgnoreCase("licence plate")) {
                editText.setMaxLines(1);
                User user = MyOrderStateChangeManager.getInstance().getState().getUser();
                if (user != null && user.getLicensePlates() != null && user.getLicensePlates().size() > 0) {
                    for (LicensePlate tLicensePlate : user.getLicensePlates()) {
                        if (tLicensePlate.getLicensePlate().equalsIgnoreCase(ParkingUtils.getCarWashLicencePlate())) {
                            editText.setText(ParkingUtils.getCarWashLicencePlate());
                        }
                    }
                }
            }
            // The asterisk shows only when the field is required and has an orderFieldId, yet
            // validation checks isRequired alone.
            if (fulfillmentExtraInfoObj.isRequired() && !TextUtils.isEmpty(fulfillmentExtraInfoObj.getOrderFieldId())) {
                editText.setHint(fulfillmentExtraInfoObj.getLabel() + "*");
            } else {
                editText.setHint(fulfillmentExtraInfoObj.getLabel());
            }
            editText.setHintTextColor(getContext().getResources().getColor(R.color.hint_text_color));
            // Types are matched against enum names ignoring case; a type that matches none leaves
            // the input with its default settings.
            if (fulfillmentExtraInfoObj.getType().equalsIgnoreCase(FullfillmentFieldType.NUMBER.name())) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (fulfillmentExtraInfoObj.getType().equalsIgnoreCase(FullfillmentFieldType.TEXT.name())
                    && fulfillmentExtraInfoObj.getParam() != null
                    && (fulfillmentExtraInfoObj.getParam().equalsIgnoreCase("LICENSEPLATE") ||
                    fulfillmentExtraInfoObj.getParam().equalsIgnoreCase("KENTEKEN"))) {

                User user = MyOrderStateChangeManager.getInstance().getState().getUser();

                List<String> mLicensePlates = new ArrayList<>();
                if (user != null && user.getLicensePlates() != null
                        && user.getLicensePlates().size() > 0) {

                    for (LicensePlate tLicensePlate : user.getLicensePlates()) {
                        mLicensePlates.add(tLicensePlate.getLicensePlate());
                    }
                }
                // With no saved plates nothing is set here, so the input stays plain and editable.
                if (!mLicensePlates.isEmpty()) {
                    licences = mLicensePlates;
                    // Several plates make the input non-focusable and open a picker; exactly one
                    // is filled in directly.
                    if (licences.size() > 1) {
                        editText.setFocusable(false);
                        editText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The clicked view is stored before the dialog opens, because
                                // licenceSetListener only receives the chosen text.
                                licenceSelection = v;
                                NumberPickerDialog numberPicker = new NumberPickerDialog();
                        /*set call back*/
                                numberPicker.setOnNumberSetListener(licenceSetListener);
                        /*set grid data*/
                                numberPicker.setTimes(licences);
                        /*hide button*/
                                numberPicker.setSecondOpt(false);

                                numberPicker.show(getFragmentManager(),"licenceDialog");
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
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setFocusable(false);
                // The "label- " prefix matches the text onDate writes, so
                // prepareFulfillmentExtraInfo can strip it at the first '-'.
                prefix = fulfillmentExtraInfoObj.getLabel()+"- ";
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
                // The asterisk in this prefix is added regardless of isRequired.
                prefix = fulfillmentExtraInfoObj.getLabel()+"* - ";
                editText.setFocusable(false);
                if (fulfillmentExtraInfoObj.getValues() != null) {
                    timings = fulfillmentExtraInfoObj.getValues();

                    // Removes duplicate timings while keeping first-seen order; the dedup is
                    // applied to the list getValues returned.
                    Set<String> uniqueTimings = new LinkedHashSet<>();
                    uniqueTimings.addAll(timings);
                    timings.clear();
                    timings.addAll(uniqueTimings);

                    if (timings.size() > 0) {
                        // With label "Pickup" and first timing "12:00", the text becomes "Pickup*
                        // - " plus the ASAP text plus " - 12:00".
                        editText.setText(prefix+getString(R.string.deliveryassoonaspossible)+" - "+timings.get(0));
                    }
                } else {
                    editText.setText(prefix+getString(R.string.deliveryassoonaspossible));
                }

                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        payableTime = v;
                        payableLabel = fulfillmentExtraInfoObj.getLabel();
                        // Timings are read again at click time, so the picker shows this field's
                        // values and not another TIMEBLOCK field's.
                        timings = fulfillmentExtraInfoObj.getValues();
                        NumberPickerDialog numberPicker = new NumberPickerDialog();
                        /*set call back*/


                        numberPicker.setOnNumberSetListener(numberSetListener);

                        if (timings != null && timings.size() > 0) {
                            numberPicker.setTimes(timings);
                        }else {
                            // Without values, the picker is given a single empty entry.
                            timings = new ArrayList<>();
                            timings.add(new String());
                            numberPicker.setTimes(timings);
                        }
                        numberPicker.setSecondOpt(true);
                        numberPicker.show(getFragmentManager(),"numberDialog");
                    }
                });

            } else if (fulfillmentExtraInfoObj.getType().equalsIgnoreCase(FullfillmentFieldType.TIME.name())) {
                editText.setFocusable(false);
                prefix =  fulfillmentExtraInfoObj.getLabel()+"* - ";
                // Starts in the ASAP state; prepareFulfillmentExtraInfo later turns this text into
                // a real time for non-TB orders.
                editText.setText( prefix+" "+getString(R.string.deliveryassoonaspossible) + "-"+getString(R.string.now));
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        payableTijdTime = v;
                        payableTijdLabel = fulfillmentExtraInfoObj.getLabel();
                        CustomTimePickerDialog fragmentTime = new CustomTimePickerDialog();
                        fragmentTime.setOnTimeSetListener(timeSetListener);
                        // The picker takes its step and preparation time from this field's model,
                        // with past times disabled and an ASAP option flagged in its arguments.
                        fragmentTime.setTimePickerInterval(fulfillmentExtraInfoObj.getTimeInterval());
                        fragmentTime.setPreparationTime(fulfillmentExtraInfoObj.getPreparationTime());
                        fragmentTime.setPastTimeSelectionAllow(false);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("displayASAP", true);

                        fragmentTime.setArguments(bundle);
                        fragmentTime.show(getFragmentManager(), "dialog");
                    }
                });
            }
            // A field with a param prefers its default value, which re-adds the prefix; otherwise
            // user data from CheckoutHelper is set without a prefix.
            if (fulfillmentExtraInfoObj.getParam() != null) {
                if (!TextUtils.isEmpty(fulfillmentExtraInfoObj.getDefaultValue())) {
                    if(!TextUtils.isEmpty(prefix)){
                        editText.setText(prefix+fulfillmentExtraInfoObj.getDefaultValue());
                    }else {
                        editText.setText(fulfillmentExtraInfoObj.getDefaultValue());
                    }

                } else {
                    String value = CheckoutHelper.checkUserData(fulfillmentExtraInfoObj.getParam(), MyOrderStateChangeManager.getInstance().getState().getUser());
                    if (!TextUtils.isEmpty(value)) {
                        editText.setText(value);
                    }
                }
            }

            // adding value that are already fill by user if user get back to fullfilment screen from checkout screen
            if(orderFieldAndValueMap !=null && orderFieldAndValueMap.containsKey(fulfillmentExtraInfoObj.getOrderFieldId())) {
                // Restored values were stored with their prefix stripped, so it is re-added here
                // for picker-type fields.
                if(!TextUtils.isEmpty(prefix)){
                    editText.setText(prefix+orderFieldAndValueMap.get(fulfillmentExtraInfoObj.getOrderFieldId()));
                }else {
                    editText.setText(orderFieldAndValueMap.get(fulfillmentExtraInfoObj.getOrderFieldId()));
                }
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Ten pixels of bottom margin separate consecutive inputs.
            lp.setMargins(0,0,0,10);
            editText.setLayoutParams(lp);
            extraInfoLinearLayout.addView(editText);
        }
    }

    /**
     * Passes today's date as the initial date and the current time as minDate.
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
     * monthOfYear counts from zero, hence the +1; day 5 with monthOfYear 2 gives "label- 5-3-"
     * followed by the year.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private DatePickerDialog.OnDateSetListener onDate = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            payableDate.setText(payableDateLabel+"- "+dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
        }
    };

    /**
     * Writes the chosen plate into the input stored by the licence click handler, with no prefix.
     */
    private NumberPickerDialog.OnNumberSetListener licenceSetListener = new NumberPickerDialog.OnNumberSetListener() {
        @Override
        public void onNumberSet(String number) {
            ((EditText)licenceSelection).setText(number);
        }
    };

    /**
     * Rebuilds the TIMEBLOCK text as "label* - " plus the chosen entry, the same form that
     * prepareFulfillmentExtraInfo strips.
     */
    private NumberPickerDialog.OnNumberSetListener numberSetListener = new NumberPickerDialog.OnNumberSetListener() {
        @Override
        public void onNumberSet(String number) {
            ((EditText)payableTime).setText(payableLabel+"* - "+number);
        }
    };

    /**
     * Uses the same "label* - " form as TIMEBLOCK, so both field types are parsed alike.
     */
    private CustomTimePickerDialog.OnTimeSetListener timeSetListener = new CustomTimePickerDialog.OnTimeSetListener() {
        @Override
        public void setTime(String time) {

            ((EditText)payableTijdTime).setText(payableTijdLabel+"* - "+time);
        }
    };

    /**
     * Stops at the first required input that is empty, shows its label with the required-field
     * text, marks it and returns false; picker fields pass because they always carry prefixed
     * text.
     */
    private boolean validateFulfillmentExtraInfo() {
        boolean valis = true;
        int extraInfoChild = extraInfoLinearLayout.getChildCount();
        for (int i = 0; i < extraInfoChild; i++) {
            if (extraInfoLinearLayout.getChildAt(i) instanceof EditText) {
                MyOrderEditText extraInfoEdit = (MyOrderEditText) extraInfoLinearLayout.getChildAt(i);
                FulfillmentExtraInfo extraInfo = (FulfillmentExtraInfo) extraInfoEdit.getTag();
                if (extraInfo.isRequired()) {
                    if (TextUtils.isEmpty(extraInfoEdit.getText().toString())) {
                        showError(extraInfo.getLabel() + " "+getString(R.string.requiredfield));
                        dismissProgressDialog();
                        extraInfoEdit.setError(true);
                        return false;
                    }
                }

            }
        }
        return valis;
    }

    /**
     * Returns one map per input, holding orderFieldId and trimmed value, in container order; it
     * also saves a non-empty licence plate remotely and locally, and writes each value back into
     * the model as its default.
     */
    private List<Map<String, String>> prepareFulfillmentExtraInfo() {
        int extraInfoChild = extraInfoLinearLayout.getChildCount();
        List<Map<String, String>> params = new ArrayList<>();

        for (int i = 0; i < extraInfoChild; i++) {
            if (extraInfoLinearLayout.getChildAt(i) instanceof EditText) {
                EditText extraInfoEdit = (EditText) extraInfoLinearLayout.getChildAt(i);
                FulfillmentExtraInfo extraInfo = (FulfillmentExtraInfo) extraInfoEdit.getTag();
                // This label check is exact and case-sensitive, unlike the check used while
                // building the inputs.
                if (extraInfo.getLabel().equals("licence plate") && !TextUtils.isEmpty(extraInfoEdit.getText().toString())) {
                    LicensePlate licensePlate =  new LicensePlate();
                    licensePlate.setLicensePlate(extraInfoEdit.getText().toString().trim());
                    addNewLicensePlate(licensePlate);
                    ParkingUtils.setCarWashLicencePlate(licensePlate.getLicensePlate(), MyOrderApplication.getAppContext());
                }
                Map<String,String> info = new HashMap<>();
                String extraFieldValue =extraInfoEdit.getText().toString();
                // && binds before ||, so the text is stripped for TIME, TIMEBLOCK or DATE fields
                // only when it contains a '-'.
                if((extraInfo.getType().equalsIgnoreCase(FullfillmentFieldType.TIME.name()) || extraInfo.getType().equalsIgnoreCase(FullfillmentFieldType.TIMEBLOCK.name()))  && extraFieldValue.contains("-")
                        || (extraInfo.getType().equalsIgnoreCase(FullfillmentFieldType.DATE.name()) && extraFieldValue.contains("-"))) {
                    // Keeps everything after the first '-': "Pickup* - 12:00" becomes " 12:00",
                    // later trimmed to "12:00".
                    extraFieldValue = extraFieldValue.substring(extraFieldValue.indexOf('-')+1, extraFieldValue.length());
                    if(extraFieldValue.contains(getString(R.string.deliveryassoonaspossible))){
                        // TB orders send the lbl_asap text. Other order types send a concrete
                        // value: for TIME, the current time plus the field's preparation time; for TIMEBLOCK, the
                        // first entry after sorting.
                        if(CheckoutManager.getInstance().getOrderType().equals(CheckoutManager.CheckoutOrderType.TB)) {
                            extraFieldValue = getString(R.string.lbl_asap);
                        }else{
                            if(extraInfo.getType().equalsIgnoreCase(FullfillmentFieldType.TIME.name())) {
                                extraFieldValue = DateUtils.getTimeWithSomeExtensionTime(extraInfo.getPreparationTime());
                            }else if(extraInfo.getType().equalsIgnoreCase(FullfillmentFieldType.TIMEBLOCK.name()) && (extraInfo.getValues() != null && extraInfo.getValues().size() > 0)) {

                                // Sorts the values and takes the smallest; the shared timings
                                // field now points at this list.
                                timings = extraInfo.getValues();
                                Collections.sort(timings);
                                extraFieldValue =timings.get(0);


                            }
                        }
                    }
                }

                info.put("orderFieldId",extraInfo.getOrderFieldId());
                info.put("value",extraFieldValue.trim());
                // Storing the cleaned value as the default means a rebuild from the same model
                // shows it again, with the prefix re-added.
                extraInfo.setDefaultValue(extraFieldValue.trim());
                params.add(info) ;

            }
        }
        return params;
    }

    /**
     * Fires the request without waiting; success updates the stored user, failure shows an error
     * notification, and neither affects the values returned by prepareFulfillmentExtraInfo.
     */
    private void addNewLicensePlate(LicensePlate mLicenseplate) {
        ApiManager.getInstance().getAuthDAO().addLicensePlates(mLicenseplate, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                MyOrderStateChangeManager.getInstance().updateUser(response, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);

            }
        }, getActivity());
    }

    /**
     * Dropping the listener keeps late network callbacks from reaching a detached host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Nothing happens unless validation passes and a method is selected; the method is fetched
     * again before values are collected.
     */
    @Override
    public void onClick(View v) {

        if (this.validateFulfillmentExtraInfo() && ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod() != null) {

            ApiManager.getInstance().getBasketDAO().getFulfillmentMethodByOptionId(ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod().getId(), new Response.Listener<FulfillmentMethod>() {
                @Override
                public void onResponse(FulfillmentMethod response) {
                    // Clears any earlier dialog, then shows one that the TB branch dismisses right
                    // away and the other branch leaves for sendFulFillmentWithParameter's
                    // callbacks.
                    dismissProgressDialog();
                    showProgressDialog();
                    if (CheckoutManager.CheckoutOrderType.TB.equals(CheckoutManager.getInstance().getOrderType())) {
                        dismissProgressDialog();
                        if(mListener != null){
                            mListener.shouldStartCheckout(getArguments(), prepareFulfillmentExtraInfo());
                        }
                    } else {
                        // Non-TB orders must register the values on the server before checkout
                        // starts.
                        sendFulFillmentWithParameter(null, ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod().getId(), prepareFulfillmentExtraInfo());
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    showError(error.getMessage());
                }
            }, getActivity());
        }
    }

    /**
     * Posts the method id and field values; the host is told to start checkout only on a non-null
     * order, and errors just show a message.
     */
    private void sendFulFillmentWithParameter(View v, String selectedMethodId, final List<Map<String, String>> params) {

        ApiManager.getInstance().getBasketDAO().fulFillmentGroupSelection(selectedMethodId, params, new Response.Listener<Order>() {
            @Override
            public void onResponse(Order response) {
                dismissProgressDialog();
                if (response != null) {
                    if (mListener != null) {
                        mListener.shouldStartCheckout(getArguments(), params);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                showError(error.getMessage());
            }
        }, getActivity());

    }


    /**
     * Implemented by the host activity; receives the fragment's arguments and the
     * orderFieldId/value list.
     */
    public interface OnCheckoutInteractionListener {
        void shouldStartCheckout(Bundle bundle, List<Map<String, String>> fulFillmentExtraInfoList);
    }
}
