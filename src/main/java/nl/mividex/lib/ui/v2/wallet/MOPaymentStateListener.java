/*
 * Callbacks through which payment screens drive their host. They cover starting a payment with a
 * provider, choosing a payment option, the three outcomes (failure, success and cancellation), and
 * the start of a PayPal payment. MOWalletActivity implements it and swaps its fragments in
 * response.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.os.Bundle;

import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.PaymentProvider;

public interface MOPaymentStateListener {

    void onPaymentStart(PaymentProvider provider, boolean selectPaymentOption,Bundle arg,boolean addtoBackStack);
    void onPaymentStart(PaymentProvider provider, boolean selectPaymentOption,Bundle arg);
    void onPaymentOptionSelect(PaymentOption options, Bundle extra);
    void onPaymentFailed(PaymentMethod provider,String errorMessage,Bundle extras);
    void onPaymentSuccess(PaymentMethod provider, Bundle extras, String message);
    void onPaymentCancelled(PaymentMethod provider,Bundle extras);
    void onInitiatePaypalPayment();
}
