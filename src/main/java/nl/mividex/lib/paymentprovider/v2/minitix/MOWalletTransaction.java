/*
 * Pays an existing order directly from the wallet. placeOrder hands the order to the base class
 * and then runs start, which only performs the base checks and reports their failure to the error
 * listener instead of throwing. It goes on to confirm only when start reported nothing. confirm
 * posts a payment with the inherited price, the default merchant description, the WALLET method
 * and the order id to the place-order path. It marks the transaction Confirmed when the server
 * replies, and without an order it sends nothing and reports an error.
 */
package nl.mividex.lib.paymentprovider.v2.minitix;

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
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPayment;
import nl.mividex.lib.model.MOPaymentResponse;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;

public class MOWalletTransaction extends MOTransaction {


    private static final long serialVersionUID = 2171994652582609921L;


    @Override
    public PaymentProvider getInfo() {

        return new PaymentProvider(true, true, PaymentProviderType.WALLET.getType(), 1, false, "Pay your order directly from your app with your MiniTix wallet from Rabobank. Safe and fast payment!", "Smart Wallet", true);
    }

    /**
     * Declared to throw, but every MyOrderAPIException from the base start is caught and passed to
     * the error listener, so callers learn of a failure only through that listener.
     */
    @Override
    protected void start(
            Response.Listener responseListener,
            Response.ErrorListener errorListener,
            Context mContext) throws MyOrderAPIException {


        try {
            super.start(responseListener, errorListener, mContext);

        } catch (MyOrderAPIException e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getErrorMessage()));
            }
        }

    }

    @Override
    public void placeOrder(MOOrder order,
                           Response.Listener responseListener,
                           final Response.ErrorListener errorListener,
                           Context mContext) {

        super.placeOrder(order, responseListener, errorListener, mContext);
        // One-element array because the anonymous listener can only capture effectively final
        // locals, yet it must record the failure.
        final boolean[] startFailed = {false};
        try {
            // start reports its own failures instead of throwing, so they are noted here to
            // keep confirm from running after a failed start.
            start(responseListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Set synchronously inside start, so it is already true by the time start
                    // returns after a failed check.
                    startFailed[0] = true;
                    if (errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }
                }
            }, mContext);
        } catch (MyOrderAPIException e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getErrorMessage()));
            }
            return;
        }


        // A failed start ends the flow here; the wrapping listener has already forwarded the
        // error.
        if (startFailed[0]) {
            return;
        }

        // Runs right after start on the same thread; nothing waits for a server reply between the
        // two.
        confirm(responseListener, errorListener, mContext);

    }


    @Override
    public void confirm(final Response.Listener responseListener,
                        Response.ErrorListener errorListener,
                        Context mContext) {

        try {
            // A failed check becomes a VolleyError for the error listener and no payment is sent.
            this.prepareConfirm();
        } catch (MyOrderAPIException e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getErrorMessage()));
            }
            return;
        }

        MOPayment payment = new MOPayment();
        // The amount is the price held by the base transaction, not a value read from the order.
        payment.setPrice(this.price);
        payment.setDescription(MyOrder.getInstance().getDefaultMerchantDescription());

        String path;

        // Wallet payments need an order; without one the error is reported and no request is
        // built.
        if (this.getOrder() == null) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError("Wallet operation is not allowed with selected paymentProvider"));
            }

        } else {

            // The enum constant's name, upper-cased, is sent as the payment method.
            payment.setPaymentMethod(PaymentProviderType.WALLET.name().toUpperCase());
            payment.setOrderId(this.getOrder().getId());

            path = this.getPlaceOrderPath();
            // Location is only added when it is set and non-empty, so an empty string counts as no
            // location.
            if (!TextUtils.isEmpty(MyOrder.getInstance().getLocation())) {
                payment.setLocation(MyOrder.getInstance().getLocation());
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
                                    // Confirmed is set before the listener runs, so the listener
                                    // sees the final status and the server's transaction id.
                                    setStatus(MOTransactionStatusEnum.Confirmed);
                                    setTransactionId(moPaymentResponse.getTransactionId());
                                    responseListener.onResponse(moPaymentResponse);
                                }
                            }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage()


                            , Request.Method.POST);

            MyOrder.getInstance().getMoApiConnection().load(mContext, request);
        }

    }

}
