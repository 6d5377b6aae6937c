/*
 * Street-parking checout screen. It embeds the MOWalletFragment UI and shows the payable amount.
 * Before any payment hand-off it asks the server to start the parking session. The isParkingFree
 * argument blocks payment with an error message. Otherwise paymentClick calls startParking with
 * the shared manager's session id and license plate. On success it stamps the returned order id
 * and the session id onto the order, stores that order on both this fragment and
 * ParkingCheckoutManager, and forwards the click to the superclass. A failed request shows the
 * Volley error message in an info dialog.
 */
package com.mividex.parking.checkout;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.ParkingCheckout;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.utils.CoreUtils;
import com.mividex.parking.R;

import java.util.Locale;

import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.ui.v2.wallet.MOWalletFragment;
import nl.mividex.lib.utils.PriceUtils;

public class CheckoutParkingFragment extends MOWalletFragment implements android.content.DialogInterface.OnClickListener {
    private Context mContext;
    /**
     * Extra-info container; it is emptied and made visible on every resume.
     */
    private LinearLayout extraInfoLinearLayout;

    private View checkView;
    private View walletView;
    /**
     * Read from the "isParkingFree" argument and false when there are no arguments. startCheckout
     * puts the same key in its broadcast as true when the session price amount is at most zero.
     */
    private boolean isParkingFree;

    @Override
    public void onResume() {
        super.onResume();
        this.mContext = getActivity();
        extraInfoLinearLayout.removeAllViews();
        extraInfoLinearLayout.setVisibility(View.VISIBLE);
        walletView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GAHelper.logScreen(AnalyticsScreenName.ORDER.getName(), getActivity());

        View view = inflater.inflate(R.layout.checkout_fragment, container, false);

        LinearLayout walletFrame = (LinearLayout) view.findViewById(R.id.wallet_frame);
        // The superclass builds the wallet UI; it is nested in wallet_frame and kept so onResume
        // can show it.
        walletView = super.onCreateView(inflater, container, savedInstanceState);
        walletFrame.addView(walletView);

        if(getArguments() != null){
            isParkingFree = getArguments().getBoolean("isParkingFree",false);
        }

        TextView txtPayableAmount = (TextView) view
                .findViewById(R.id.txtpayableAmount);
        extraInfoLinearLayout = (LinearLayout) view
                .findViewById(R.id.fulFillmentExtraInfo);

        String strTotalAmount = "" + ParkingCheckoutManager.getInstance().getMOOrder().getPrice();
        if (!TextUtils.isEmpty(strTotalAmount)) {
            // The label uses getOrder(): currency symbol from its price, and its display price
            // parsed to double and rounded.
            txtPayableAmount.setText(CoreUtils.priceFormat(getActivity(),
                    PriceUtils.getCurrencySymbol(getOrder().getPrice()
                            .getCurrency()),
                    CoreUtils.roundNumber(Double.valueOf(getOrder().getDisplayPrice()))));
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.paymenttitle));

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.walletContainerLayout) {
            checkView = v;
            MOCustomAlertDialog.show(mContext, null,
                    getString(R.string.walletpayalert),
                    getString(R.string.lblcontinue), getString(R.string.cancel), this, this);
        } else if (v.getId() == R.id.payment_provider_view) {
            // When parking is free, provider taps only show an error; no server call is made.
            if(isParkingFree){
                showError(getString(R.string.mofparkingfree));
            }else{
                paymentClick(v);
            }
        }
    }

    /**
     * Single "Ok" button info dialog with the info title, used for startParking failures.
     */
    private void displayMessageDialog(String message){
        MOCustomAlertDialog.show(mContext, getString(R.string.sidemenuinfo), message, "Ok");
    }

    /**
     * orderId comes from the startParking response; externalId is the parking session id.
     */
    private void passClickListenerToWallet(View v, String orderId,
                                           String externalId) {
        PaymentProvider paymentProvider = (PaymentProvider) v.getTag();
        String selectedPaymentMethodName = paymentProvider.getName();
        // An empty provider name skips recording and analytics, but the order is still updated and
        // the click forwarded.
        if (!TextUtils.isEmpty(selectedPaymentMethodName)) {
            ParkingCheckoutManager.getInstance().setSelectedPaymentMethod(selectedPaymentMethodName);
            // parking payment GA event
            GAHelper.logEvent(AnalyticsEventCategory.PARKING.getName(), AnalyticsEventAction.SELECT_PAYMENT.getName(), selectedPaymentMethodName.toUpperCase(Locale.getDefault()), getActivity());
        }

        // The same order object gets the server ids and is then set on this fragment and the
        // shared manager, so both hold the ids before the superclass handles the click.
        MOOrder moOrder = getOrder();
        moOrder.setId(orderId);
        moOrder.setExternalOrderId(externalId);
        this.setOrder(moOrder);
        ParkingCheckoutManager.getInstance().setMOOrder(moOrder);
        super.onClick(v);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Free parking is checked again after confirmation, so a confirmed wallet tap also
            // ends in the error.
            if(isParkingFree){
                showError(getString(R.string.mofparkingfree));
            }else{
                paymentClick(checkView);
            }
        }
    }

    /**
     * The progress dialog is shown before the request and dismissed in both callbacks. The
     * manager's parking session must be set, because its id is read here and again on success. v
     * is final so the listener can forward it.
     */
    private void paymentClick(final View v) {
        showProgressDialog();
        ApiManager.getInstance().getParkingSessionDAO().startParking(ParkingCheckoutManager.getInstance().getParkingSession().getId(),
                ParkingCheckoutManager.getInstance().getLicensePlate(),
                new Response.Listener<ParkingCheckout>() {
                    @Override
                    public void onResponse(
                            ParkingCheckout response) {
                        dismissProgressDialog();
                        passClickListenerToWallet(v, response.getOrderId(),
                                ParkingCheckoutManager.getInstance().getParkingSession().getId());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(
                            VolleyError error) {
                        dismissProgressDialog();
                        displayMessageDialog(error.getMessage());
                    }
                }, getActivity());
    }

}
