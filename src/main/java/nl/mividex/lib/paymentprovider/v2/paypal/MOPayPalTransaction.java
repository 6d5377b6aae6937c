/*
 * Handles PayPal payments with a client data fetch and a payment post. start performs the base
 * checks and then GETs client data from the start path, keeping it in mobtData for the caller. The
 * caller then supplies the confirmation key and device data through the setters. confirm posts a
 * payment carrying those two values, either as an order payment to the place-order path or, when
 * no order is set, as a wallet top-up to the fill-wallet path. placeOrder registers the order and
 * runs only the base checks, so the caller must still call confirm.
 */
package nl.mividex.lib.paymentprovider.v2.paypal;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import norvidex.JsonUtils;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.exception.MyOrderAPIException;
import nl.mividex.lib.http.utils.MOJacksonRequest;
import nl.mividex.lib.model.MOBTData;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPayPalInfo;
import nl.mividex.lib.model.MOPayment;
import nl.mividex.lib.model.MOPaymentResponse;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;

public class MOPayPalTransaction extends MOTransaction {

    /**
     * Filled by the start response and exposed through getMobtData; null until that response
     * arrives.
     */
    private MOBTData mobtData;
    /**
     * This value and confirmationKey are only read in confirm, where they are wrapped into the
     * payment's MOPayPalInfo without any null check.
     */
    private String deviceData;
    private String confirmationKey;

    public MOPayPalTransaction() {
        super();

        this.setStartTransactionPath("payment/braintree/data");
        this.setFillWalletPath(null);
        this.setPlaceOrderPath("payment/pay");
    }


    // For an order payment, Finished is reported as Confirmed
    @Override
    protected void setStatus(MOTransactionStatusEnum status) {
        // Example: with an order set, setStatus(Finished) stores Confirmed; without an order, or
        // for any other status, the value passes through unchanged.
        super.setStatus(getOrder() != null && status == MOTransactionStatusEnum.Finished ? MOTransactionStatusEnum.Confirmed : status);
    }

    @Override
    public PaymentProvider getInfo() {
        return new PaymentProvider(false, true, PaymentProviderType.PP.getType(), 3, true, "Use your PayPal account to pay for orders. You only have to login once. Also, PayPal can be used to put money safely in your MiniTix wallet of Rabobank", "PayPal", false);
    }

    @Override
    protected void start(
            final Response.Listener responseListener,
            Response.ErrorListener errorListener,
            Context mContext) throws MyOrderAPIException {

        // A failed check returns early, so the data request is only sent after the base checks
        // pass.
        try {
            super.start(responseListener, errorListener, mContext);

        } catch (MyOrderAPIException e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getErrorMessage()));
            }
            return;
        }

        // A GET with no body whose reply is parsed as MOBTData.
        MOJacksonRequest<MOBTData> request =
                new MOJacksonRequest<>(mContext,
                        MyOrder.getInstance().getMoApiConnection().getBaseURL() + this.getStartTransactionPath(),
                        null,
                        MOBTData.class,
                        MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        new Response.Listener<MOBTData>() {
                            @Override
                            public void onResponse(MOBTData btData) {
                                // Stored before forwarding, so getMobtData already returns the
                                // data inside the listener.
                                mobtData = btData;
                                responseListener.onResponse(mobtData);
                            }
                        }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage()
                        , Request.Method.GET);

        MyOrder.getInstance().getMoApiConnection().load(mContext, request);


    }

    @Override
    public void placeOrder(MOOrder order,
                           Response.Listener responseListener,
                           Response.ErrorListener errorListener,
                           Context mContext) {

        super.placeOrder(order, responseListener, errorListener, mContext);


        try {
            // Calls the inherited start directly, so the data request of this class's start is not
            // sent from here; only the base checks run.
            super.start(responseListener, errorListener, mContext);
        } catch (MyOrderAPIException e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getErrorMessage()));
            }
        }


    }


    @Override
    public void confirm(final Response.Listener responseListener,
                        Response.ErrorListener errorListener,
                        Context mContext) {

        try {
            // A failed check is turned into a VolleyError for the error listener and nothing is
            // posted.
            this.prepareConfirm();
        } catch (MyOrderAPIException e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getErrorMessage()));
            }
            return;
        }

        MOPayment payment = new MOPayment();
        payment.setPrice(this.price);

        MOPayPalInfo info = new MOPayPalInfo();

        String path;
        payment.setDescription(MyOrder.getInstance().getDefaultMerchantDescription());

        // Both values come from the setters; if the setters were never called, the info carries
        // nulls.
        info.setConfirmationKey(confirmationKey);
        info.setDeviceData(deviceData);
        payment.setPayPalInfo(info);

        // With no order, the payment tops up the wallet: it uses the WALLET method and the
        // fill-wallet path, and sends no order id or location.
        if (this.getOrder() == null) {

            payment.setPaymentMethod(PaymentProviderType.WALLET.name().toUpperCase());
            path = this.getFillWalletPath();
        } else {


            // Upper-casing the literal yields PAYPAL as the method name for order payments.
            payment.setPaymentMethod("PayPal".toUpperCase());
            payment.setOrderId(this.getOrder().getId());

            path = this.getPlaceOrderPath();
            // Only a non-empty location is sent; an empty string is treated the same as an unset
            // one.
            if (!TextUtils.isEmpty(MyOrder.getInstance().getLocation())) {
                payment.setLocation(MyOrder.getInstance().getLocation());
            }
        }


        MOJacksonRequest<MOPaymentResponse> request =
                new MOJacksonRequest<>(mContext,
                        MyOrder.getInstance().getMoApiConnection().getBaseURL() + path,
                        JsonUtils.parseObjectTOJson(payment),
                        MOPaymentResponse.class,
                        MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        new Response.Listener<MOPaymentResponse>() {
                            @Override
                            public void onResponse(MOPaymentResponse moPaymentResponse) {
                                // Confirmed passes through the setStatus override unchanged, and
                                // the server's transaction id replaces any earlier one.
                                setStatus(MOTransactionStatusEnum.Confirmed);
                                setTransactionId(moPaymentResponse.getTransactionId());
                                responseListener.onResponse(moPaymentResponse);
                            }
                        }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage()


                        , Request.Method.POST);

        MyOrder.getInstance().getMoApiConnection().load(mContext, request);


    }


    public void setConfirmationKey(String confirmationKey) {
        this.confirmationKey = confirmationKey;
    }


    public void setDeviceData(String deviceData) {
        this.deviceData = deviceData;
    }

    /**
     * Returns null until the start request has answered.
     */
    public MOBTData getMobtData() {
        return mobtData;
    }


}
