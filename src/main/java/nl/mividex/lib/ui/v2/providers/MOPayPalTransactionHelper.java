/*
 * Runs a PayPal payment through Braintree for a MyOrder transaction. The constructor reads the
 * provider type and order from the arguments bundle and creates the transaction. startTransaction
 * first calls the server through performTransaction, and only on success does configurePaypal
 * build a BraintreeFragment from the transaction's getMobtData() token and open PayPal's one-time
 * payment flow. When Braintree hands back a nonce, postNonceToServer attaches collected device
 * data and confirms the transaction. Each outcome reaches mCallback as an initiation, success,
 * failure or cancellation, and every step reads and updates the same transaction field.
 */
package nl.mividex.lib.ui.v2.providers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.PaymentButton;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOErrorResponse;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.paymentprovider.v2.paypal.MOPayPalTransaction;
import nl.mividex.lib.ui.v2.MOBaseActivityInterface;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.utils.MOAnalyticsActionName;
import nl.mividex.lib.utils.MOAnalyticsCategoryName;
import nl.mividex.lib.utils.MOAnalyticsLableName;

public class MOPayPalTransactionHelper {

    /**
     * Receives every payment outcome this class reports: onInitiatePaypalPayment,
     * onPaymentSuccess, onPaymentFailed and onPaymentCancelled.
     */
    private MOPaymentStateListener mCallback;
    /**
     * Used for the network check before each server call and for reporting a device data encoding
     * failure.
     */
    private MOBaseActivityInterface baseCallback;
    private FragmentActivity activity;
    private MOPayPalTransaction transaction;
    private MOOrder order;
    private String providerType;
    /**
     * Created in configurePaypal; Braintree delivers nonce, error and cancel events through the
     * listeners added to it, and device data collection also runs on it.
     */
    private BraintreeFragment mBraintreeFragment;
    private PaymentButton paymentButton;
    private DataCollector mBraintreeData = null;

    /**
     * Without a fragmentArguments bundle, order, providerType and transaction all stay null, so
     * the bundle must be present before startTransaction is called.
     */
    public MOPayPalTransactionHelper(FragmentActivity context, Bundle fragmentArguments, MOPaymentStateListener callback, MOBaseActivityInterface baseCallback) {
        activity = context;
        this.baseCallback = baseCallback;
        mCallback = callback;

        if (fragmentArguments != null) {
            providerType = fragmentArguments.getString(PaymentProvider.class.getSimpleName());
            order = (MOOrder) fragmentArguments.getSerializable(MOOrder.class.getSimpleName());
            if (transaction == null) {
                // The cast needs newTransactionForProvider to return a MOPayPalTransaction for
                // this provider type; any other type throws ClassCastException here.
                transaction = (MOPayPalTransaction) MyOrder.getInstance().newTransactionForProvider(providerType);
            }
        }
    }

    /**
     * Only the success path continues to configurePaypal; a missing network or a server error ends
     * at mCallback.onPaymentFailed inside performTransaction.
     */
    public void startTransaction() {
        performTransaction(transaction, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                configurePaypal();
            }
        });
    }

    private void configurePaypal() {

        try {
            // newInstance throws InvalidArgumentException when Braintree rejects the activity or
            // token; that case is reported as a failed payment in the catch block below.
            mBraintreeFragment = BraintreeFragment.newInstance(activity, transaction.getMobtData().getToken());

            // register a Paymentcallback to receive the paymentNonce for later processing
            mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                @Override
                public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                    transaction.setConfirmationKey(paymentMethodNonce.getNonce());
                    postNonceToServer((paymentMethodNonce.getNonce()));

                }
            });

            // register a errorCallback to handle button payments
            mBraintreeFragment.addListener(new BraintreeErrorListener() {
                @Override
                public void onError(Exception error) {
                    Bundle arg = new Bundle();
                    arg.putSerializable(MOTransaction.class.getName(), transaction);
                    mCallback.onPaymentFailed(transaction.getInfo(), error.getMessage(), arg);
                }
            });

            // register a cancelListener to handle button payments
            mBraintreeFragment.addListener(new BraintreeCancelListener() {
                @Override
                public void onCancel(int requestCode) {
                    Bundle arg = new Bundle();
                    arg.putSerializable(MOTransaction.class.getName(), transaction);
                    mCallback.onPaymentCancelled(transaction.getInfo(), arg);
                }
            });
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            Bundle arg = new Bundle();
            arg.putSerializable(MOTransaction.class.getName(), transaction);
            mCallback.onPaymentFailed(transaction.getInfo(), e.getMessage(), arg);
            // Returning here keeps PayPal from being requested on a fragment that was never
            // created.
            return;
        }

        // Tells the listener that the PayPal flow is about to open, before the request is sent.
        mCallback.onInitiatePaypalPayment();

        // The order amount is rounded to two decimals and concatenated into text; for example
        // 9.999 rounds to 10.0 and is sent as "10.0", while 12.5 stays "12.5". Currency and locale
        // are fixed to EUR and en_US.
        PayPalRequest request = new PayPalRequest("" + round(transaction.getOrder().getPrice().getAmount().doubleValue(), 2)).currencyCode("EUR").localeCode("en_US");

        // Opens the PayPal flow; its outcome arrives later through the nonce, error or cancel
        // listener registered on the fragment above.
        PayPal.requestOneTimePayment(mBraintreeFragment, request);
    }

    /**
     * Rounds half up at the given scale through BigDecimal and converts back to double; a negative
     * places value throws IllegalArgumentException.
     */
    private double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    private void postNonceToServer(final String paymentMethodNonce) {

        transaction.setConfirmationKey(paymentMethodNonce);

        // Device data is collected asynchronously through the fragment, and confirmation waits for
        // its callback so the data is already on the transaction when confirm is sent.
        DataCollector.collectDeviceData(mBraintreeFragment, new BraintreeResponseListener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    // The device data string is UTF-8 encoded, then Base64 encoded in URL-safe
                    // form without padding, so + and / become - and _, and 4 input bytes give 6
                    // characters instead of 8 ending in "==".
                    String kountData = new String(Base64.encode(s.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING));
                    transaction.setDeviceData(kountData);
                    confirmTransaction(transaction, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            // Analytics are optional: the event is logged only when a listener is
                            // set.
                            if (MyOrder.getInstance().getPaymentAnalyticsListener() != null) {
                                MyOrder.getInstance().getPaymentAnalyticsListener().logEvent(MOAnalyticsCategoryName.ORDER.getName(), MOAnalyticsActionName.PAYMENT_AGREED.getName(), MOAnalyticsLableName.PAYPAL.getName());
                            }
                            Bundle arg = new Bundle();
                            arg.putSerializable(MOTransaction.class.getName(), transaction);
                            mCallback.onPaymentSuccess(transaction.getInfo(), arg, activity.getString(R.string.paymentcompleted));
                        }
                    });

                } catch (UnsupportedEncodingException ex) {
                    // On an encoding failure the message goes to the base callback and the screen
                    // is left by back navigation, so confirm is never sent.
                    baseCallback.onError(ex.getMessage());
                    activity.onBackPressed();
                }
            }
        });
    }

    /**
     * Without network it fails at once with null arguments and never calls responseListener; a
     * server error is reported with the error's type stored in args under "type".
     */
    public void confirmTransaction(MOTransaction transaction, Response.Listener responseListener) {

        if (!baseCallback.isNetworkAvailable()) {
            mCallback.onPaymentFailed(transaction.getInfo(), MyOrder.getInstance().getMoApiConnection().getInternetNotAvailableMessage(), null);
        } else {
            transaction.confirm(responseListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Bundle args = new Bundle();
                    args.putString("type", ((MOErrorResponse) error).getType());
                    mCallback.onPaymentFailed(transaction.getInfo(), error.getMessage(), args);
                }
            }, activity);
        }
    }

    /**
     * Chooses the server call: placeOrder when an order came in the arguments, otherwise
     * fillWallet. Both report success to responseListener and failure to onPaymentFailed with the
     * error type, and without network neither runs.
     */
    public void performTransaction(MOTransaction transaction, Response.Listener responseListener) {

        if (!baseCallback.isNetworkAvailable()) {
            mCallback.onPaymentFailed(transaction.getInfo(), MyOrder.getInstance().getMoApiConnection().getInternetNotAvailableMessage(), null);
        } else if (order != null) {
            transaction.placeOrder(order, responseListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Bundle args = new Bundle();
                    args.putString("type", ((MOErrorResponse) error).getType());
                    mCallback.onPaymentFailed(transaction.getInfo(), error.getMessage(), args);
                }
            }, activity);
        } else {
            transaction.fillWallet(responseListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Bundle args = new Bundle();
                    args.putString("type", ((MOErrorResponse) error).getType());
                    mCallback.onPaymentFailed(transaction.getInfo(), error.getMessage(), args);
                }
            }, activity);
        }
    }
}
