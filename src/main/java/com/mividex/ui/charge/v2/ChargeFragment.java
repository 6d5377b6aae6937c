/*
 * Wallet screen built on MOWalletFragment that hides the pay-your-friend row, shows a one-time
 * confirmation message, and can open a payment option passed in through its arguments. In onResume
 * the "initPaymentOption" argument is read and cleared. If the phone or email is verified, it is
 * processed at once. Otherwise the user is sent to email update or registration verification with
 * request code 1111, and the option is processed when that activity returns RESULT_OK. Provider
 * clicks are logged to analytics before default handling.
 */
package com.mividex.ui.charge.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsEventLabel;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;

import java.util.Locale;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.minitix.MOPayYourFriendTransaction;
import nl.mividex.lib.paymentprovider.v2.withdraw.MOWithdrawTransaction;
import nl.mividex.lib.ui.v2.MOUpdateEmailActivity;
import nl.mividex.lib.ui.v2.register.MORegisterVerificationActivity;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.ui.v2.wallet.MOWalletFragment;

/**
 * Wallet screen based on MOWalletFragment that hides the pay-your-friend
 * option and handles a preselected payment option.
 */
public class ChargeFragment extends MOWalletFragment {

    /**
     * The host activity, set in onAttach, which receives the preselected option and its flow
     * bundle.
     */
    private MOPaymentStateListener mCallback;
    /**
     * Kept after its argument is cleared so that onActivityResult can still process it once
     * verification succeeds.
     */
    private String paymentOption;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(activity instanceof MOPaymentStateListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement MOPaymentStateListener");
        }
        mCallback = (MOPaymentStateListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen view is logged before the parent builds its view.
        GAHelper.logScreen(AnalyticsScreenName.WALLET.getName(), MyOrderApplication.getAppContext());
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // If a transaction confirmation message
        // was passed as a parameter, show it.
        if (getArguments() != null) {
            String confirmation = getArguments().getString("ConfirmationMessage");
            if (!TextUtils.isEmpty(confirmation)) {
                MyOrderStateChangeManager.getInstance().showCustomMessage(confirmation, MONotification.NotificationType.SUCCESS);
                // Shown once, not again when the view is recreated on returning to this screen.
                getArguments().putString("ConfirmationMessage", null);
            }
        }

        // The pay-your-friend row is hidden only when the inflated layout contains it.
        View pyf = view.findViewById(R.id.payYourFriendLayout);
        if (pyf != null)
            pyf.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getArguments() != null) {
            // The argument is cleared right after reading, so each passed option is handled once
            // and not on every resume.
            paymentOption = getArguments().getString("initPaymentOption");
            getArguments().putString("initPaymentOption", null);

            if (!TextUtils.isEmpty(paymentOption)) {
                if (MyOrder.getInstance().isPhoneVerified() || MyOrder.getInstance().isEmailVerified()) {
                    //Process each payment option in its specific way, according to the given option.
                    processPreselectedPaymentOption();
                } else if ("UNKNOWN".equalsIgnoreCase(MyOrder.getInstance().getMOSession().getUserStatus())) {
                    // Users whose session status is "UNKNOWN" are sent to the email update screen
                    // with an explanatory text, and all other unverified users go to registration
                    // verification.
                    Intent emailIntent = new Intent(getActivity(), MOUpdateEmailActivity.class);
                    emailIntent.putExtra("EMAIL_INFO_TEXT", getString(R.string.smartwalletverifytransferdetail));
                    startActivityForResult(emailIntent, 1111);
                } else {
                    startActivityForResult(new Intent(getActivity(), MORegisterVerificationActivity.class), 1111);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 1111 continues the flow, and only while the
        // fragment still has an activity.
        if (resultCode == Activity.RESULT_OK && requestCode == 1111) {
            if (getActivity() != null) {
                //Process each payment option in its specific way, according to the given option.
                processPreselectedPaymentOption();
            }
        }
    }

    /**
     * Process each payment option in its specific way, according to the given option.
     */
    private void processPreselectedPaymentOption() {
        // Only PYF and WITHDRAW are handled, so any other type, or a name that does not match one,
        // does nothing.
        PaymentProviderType option = PaymentProviderType.fromName(paymentOption);
        PaymentMethod paymentMethod;
        Bundle paymentOptionFlowInfoBundle;
        if (option == PaymentProviderType.PYF) {
            MOPayYourFriendTransaction transaction = new MOPayYourFriendTransaction();
            paymentMethod = transaction.getInfo();
            paymentOptionFlowInfoBundle = new Bundle();
            paymentOptionFlowInfoBundle.putString("screenTitle", paymentMethod.getDisplayName());
            paymentOptionFlowInfoBundle.putString(PaymentProvider.class.getSimpleName(), paymentMethod.getType());
            // The flow fragment is named after the class of a new transaction for this type plus
            // "Fragment", e.g. a class named Foo gives "FooFragment".
            paymentOptionFlowInfoBundle.putString("FragmentClass", MyOrder.getInstance().newTransactionForOption(paymentMethod.getType()).getClass().getSimpleName() + "Fragment");
            mCallback.onPaymentOptionSelect((PaymentOption) paymentMethod, paymentOptionFlowInfoBundle);
        } else if (option == PaymentProviderType.WITHDRAW) {
            MOWithdrawTransaction transaction = new MOWithdrawTransaction();
            paymentMethod = transaction.getInfo();
            paymentOptionFlowInfoBundle = new Bundle();
            paymentOptionFlowInfoBundle.putString("screenTitle", paymentMethod.getDisplayName());
            paymentOptionFlowInfoBundle.putString(PaymentProvider.class.getSimpleName(), paymentMethod.getType());
            paymentOptionFlowInfoBundle.putString("FragmentClass", MyOrder.getInstance().newTransactionForOption(paymentMethod.getType()).getClass().getSimpleName() + "Fragment");
            mCallback.onPaymentOptionSelect((PaymentOption) paymentMethod, paymentOptionFlowInfoBundle);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payment_provider_view:
            case R.id.walletContainerLayout:
                // Only tagged provider rows are logged to analytics, with the name upper-cased in
                // a locale-neutral way. The tag must be a PaymentProvider.
                if (v.getTag() == null)
                    super.onClick(v);
                else {
                    String moPaymentProviderName = ((PaymentProvider) v.getTag()).getName();
                    if (!TextUtils.isEmpty(moPaymentProviderName)) {
                        GAHelper.logEvent(AnalyticsEventCategory.CHARGE.getName(), moPaymentProviderName.toUpperCase(Locale.ROOT), AnalyticsEventLabel.CHARGE.getName(), MyOrderApplication.getAppContext());
                    }
                    super.onClick(v);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
