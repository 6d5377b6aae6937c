package com.mividex.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mividex.R;
import com.mividex.core.IntentEnum;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.parking.checkout.CheckoutGarageParkingFragment;
import com.mividex.parking.checkout.CheckoutParkingFragment;
import com.mividex.ui.charge.v2.ChargeFragment;

import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.ui.v2.providers.MOIdealTransactionFragment;
import nl.mividex.lib.ui.v2.wallet.MOWalletActivity;

/**
 * The app's payment screen: the checkout of the current order type, or the wallet when the intent
 * names ChargeFragment or asks to charge first ("forceCharge"). A paid order goes on to
 * ACTION_PAYMENT_DONE; a wallet payment shows the wallet again with its confirmation.
 */
public class MOPaymentActivity extends MOWalletActivity implements MyOrderStateChangeListener {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no payment
     * screen exists.
     */
    private static MOPaymentActivity sActivity = null;

    private boolean payPalPaymentRunning;

    public static MOPaymentActivity getInstance() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("forceCharge", false)) {
            // Charging the wallet comes first; the order is paid afterwards from the checkout.
            intent.putExtra(FULL_QUALIFIED_NAME_OF_WALLET_FRAGMENT, ChargeFragment.class.getName());
            intent.removeExtra(MOOrder.class.getSimpleName());
        } else if (TextUtils.isEmpty(intent.getStringExtra(FULL_QUALIFIED_NAME_OF_WALLET_FRAGMENT))) {
            intent.putExtra(FULL_QUALIFIED_NAME_OF_WALLET_FRAGMENT, getCheckoutFragmentClass().getName());
        }
        super.onCreate(savedInstanceState);
        sActivity = this;

        final String preOrderMessage = intent.getStringExtra("preOrderMessage");
        if (!TextUtils.isEmpty(preOrderMessage)) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onWarning(preOrderMessage);
                }
            });
        }
    }

    private static Class<? extends Fragment> getCheckoutFragmentClass() {
        switch (CheckoutManager.getInstance().getOrderType()) {
            case FUEL:
                return CheckoutFuelFragment.class;
            case PARKING:
                return CheckoutParkingFragment.class;
            case GARAGE:
                return CheckoutGarageParkingFragment.class;
            case EVENT:
                return EventCheckoutFragment.class;
            default:
                return CheckoutFragment.class;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sActivity == this) {
            sActivity = null;
        }
    }

    @Override
    protected void onStart() {
        MyOrderStateChangeManager.getInstance().registerListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        MyOrderStateChangeManager.getInstance().unRegisterListener(this);
        super.onStop();
    }

    /**
     * Shared messages, such as a changed cart or the wallet confirmation, are shown here while
     * this screen is started.
     */
    @Override
    public void onStateChange(MyOrderState state, int eventType) {
        MONotification notification = state.getNotification();
        if (eventType == MyOrderStateChangeManager.EVENT_MESSAGE_SHOW && notification != null) {
            switch (notification.getNotificationType()) {
                case ERROR:
                    onError(notification.getMessage(), notification.getOnClickIntent());
                    break;
                case WARNING:
                    onWarning(notification.getMessage());
                    break;
                default:
                    onSuccess(notification.getMessage());
                    break;
            }
        }
    }

    /**
     * Called when the bank's return reaches the app elsewhere during an iDEAL payment shown here. A
     * return to this screen itself resumes the iDEAL fragment, which checks the status then.
     */
    public void checkIdealStatus() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment instanceof MOIdealTransactionFragment) {
            ((MOIdealTransactionFragment) fragment).checkStatus();
        }
    }

    @Override
    public boolean isPayPalPaymentRunning() {
        return payPalPaymentRunning;
    }

    @Override
    public void onInitiatePaypalPayment() {
        payPalPaymentRunning = true;
    }

    @Override
    public void onPaymentStart(PaymentProvider provider, boolean selectPaymentOption, Bundle arg, boolean addtoBackStack) {
        payPalPaymentRunning = false;
        super.onPaymentStart(provider, selectPaymentOption, arg, addtoBackStack);
    }

    @Override
    public void onPaymentSuccess(PaymentMethod paymentMethod, Bundle extras, String message) {
        payPalPaymentRunning = false;
        dismissProgressDialog();
        if (isWallet()) {
            Bundle arguments = paymentArguments();
            arguments.putString("ConfirmationMessage", message);
            showPaymentFragment(arguments);
        } else {
            Intent paymentDone = new Intent(IntentEnum.ACTION_PAYMENT_DONE.getActionString());
            if (extras != null) {
                paymentDone.putExtras(extras);
            }
            paymentDone.putExtra("stringText", message);
            startActivity(paymentDone);
            finish();
        }
    }

    @Override
    public void onPaymentFailed(PaymentMethod paymentMethod, String message, Bundle extras) {
        payPalPaymentRunning = false;
        dismissProgressDialog();
        onError(message);
        showPaymentFragment(paymentArguments());
    }

    @Override
    public void onPaymentCancelled(PaymentMethod paymentMethod, Bundle extras) {
        payPalPaymentRunning = false;
        dismissProgressDialog();
        onError(getString(R.string.transactioncancelled));
        showPaymentFragment(paymentArguments());
    }

    private boolean isWallet() {
        return ChargeFragment.class.getName().equals(getIntent().getStringExtra(FULL_QUALIFIED_NAME_OF_WALLET_FRAGMENT));
    }

    /**
     * The intent's extras without the option the wallet was opened on, which has been handled.
     */
    private Bundle paymentArguments() {
        Bundle arguments = new Bundle(getIntent().getExtras());
        arguments.remove("initPaymentOption");
        return arguments;
    }

    /**
     * Puts a new checkout or wallet fragment in place of the payment flow that ended. A checkout
     * under a provider's screens comes back itself, as the wallet activity puts its fragment back,
     * and cancels its open checkout on resume.
     */
    private void showPaymentFragment(Bundle arguments) {
        if (!isWallet() && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            clearBackStack();
            return;
        }
        clearBackStack();
        Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(FULL_QUALIFIED_NAME_OF_WALLET_FRAGMENT), arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss();
    }
}
