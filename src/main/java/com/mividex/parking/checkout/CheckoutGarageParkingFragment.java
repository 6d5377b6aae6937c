/*
 * Garage-parking checkout screen that places the wallet UI built by MOWalletFragment inside its
 * own checkout layout and shows the order's rounded display price with its currency symbol. A tap
 * on the wallet container first asks for confirmation in a dialog. A tap on a payment provider
 * goes straight to the hand-off. Confirming the dialog leads to the same hand-off. The hand-off
 * records the chosen provider name in the shared ParkingCheckoutManager, logs an analytics event
 * and then passes the click to the superclass handler. checkView carries the tapped view from
 * onClick to the dialog callback.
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

import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.utils.CoreUtils;
import com.mividex.parking.R;

import java.util.Locale;

import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.ui.v2.wallet.MOWalletFragment;
import nl.mividex.lib.utils.PriceUtils;

public class CheckoutGarageParkingFragment extends MOWalletFragment implements android.content.DialogInterface.OnClickListener {
    /**
     * Assigned from getActivity() on every resume and used as the dialog context, so onClick
     * depends on onResume having run first.
     */
    private Context mContext;

    /**
     * Wallet container view remembered while the confirmation dialog is open, then read by the
     * dialog's positive-button callback.
     */
    private View checkView;
    /**
     * Root view returned by the superclass; it is set visible again on each resume.
     */
    private View walletView;

    @Override
    public void onResume() {
        super.onResume();
        this.mContext = getActivity();
        walletView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GAHelper.logScreen(AnalyticsScreenName.ORDER.getName(), getActivity());

        View view = inflater.inflate(R.layout.checkout_fragment, container, false);

        LinearLayout walletFrame = (LinearLayout) view.findViewById(R.id.wallet_frame);
        // The superclass builds the wallet UI, and this fragment nests that view in wallet_frame
        // instead of returning it directly.
        walletView = super.onCreateView(inflater, container, savedInstanceState);
        walletFrame.addView(walletView);

        TextView txtPayableAmount = (TextView) view
                .findViewById(R.id.txtpayableAmount);
        View txtInfoOrderAmt = view.findViewById(R.id.fulFillmentExtraInfo);
        txtInfoOrderAmt.setVisibility(View.GONE);

        // The text is built from the shared manager's order, while the label reads this fragment's
        // getOrder(): currency symbol from its price, amount from its display price parsed to
        // double and rounded.
        String strTotalAmount = "" + ParkingCheckoutManager.getInstance().getMOOrder().getDisplayPrice();
        if (!TextUtils.isEmpty(strTotalAmount)) {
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
            // This fragment is passed as both button listeners; the dialog callback acts only on
            // the positive button.
            MOCustomAlertDialog.show(mContext, null,
                    getString(R.string.walletpayalert),
                    getString(R.string.lblcontinue), getString(R.string.cancel), this, this);
        } else if (v.getId() == R.id.payment_provider_view) {
            passClickListenerToWallet(v);
        }
    }

    private void passClickListenerToWallet(View v) {
        // The provider view's tag must hold a PaymentProvider. When its name is empty, nothing is
        // recorded or logged, but the click is still forwarded.
        PaymentProvider paymentProvider = (PaymentProvider) v.getTag();
        String selectedPaymentMethodName = paymentProvider.getName();
        if (!TextUtils.isEmpty(selectedPaymentMethodName)) {
            ParkingCheckoutManager.getInstance().setSelectedPaymentMethod(selectedPaymentMethodName);
            // parking payment GA event
            GAHelper.logEvent(AnalyticsEventCategory.PARKING.getName(), AnalyticsEventAction.SELECT_PAYMENT.getName(), selectedPaymentMethodName.toUpperCase(Locale.getDefault()), getActivity());
        }
        super.onClick(v);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel or any other button drops the pending click, and checkView keeps its last value.
        if (which == DialogInterface.BUTTON_POSITIVE){
            passClickListenerToWallet(checkView);
        }
    }
}
