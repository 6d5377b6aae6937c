/*
 * Pays an order or tops up the wallet with a credit card. start runs the base start, then GETs the
 * start path and keeps the returned MOBTData for getMobtData. The caller then fills in card fields
 * through the setters and calls confirm. confirm posts a payment whose card info depends on
 * whether a CVC was given: without one it sends a nonce plus the save flag, with one it sends a
 * stored alias plus the CVC. With no order, the payment method is WALLET and the fill-wallet path
 * is used; with an order, it is CREDITCARD and the place-order path is used. A success marks the
 * transaction Confirmed.
 */
package nl.mividex.lib.paymentprovider.v2.creditcard;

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
import nl.mividex.lib.model.MOCreditCardInfo;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPayment;
import nl.mividex.lib.model.MOPaymentResponse;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import java.util.Locale;

/**
 * MOCreditCardTransaction is an extended MOTransaction to manage transaction by Credit Card.
 *
 */
public class MOCreditCardTransaction extends MOTransaction {

    /**
     * Holds the MOBTData from the last successful start request; it stays null until then.
     */
    private MOBTData mobtData;
    /**
     * Whether this is empty decides the card mode in confirm.
     */
    private String cvcNumber;
    private String number;
    /**
     * Sent as the payment nonce when no CVC is set, and as the card alias when a CVC is set.
     */
    private String paymentNonce;
    private String deviceData;
    /**
     * Only sent in nonce mode, that is, when cvcNumber is empty.
     */
    private boolean saveAlias;

    /**
     * Default constructor.
     */
    public MOCreditCardTransaction() {
        setStartTransactionPath("payment/braintree/data");
        setFillWalletPath("wallet/charge/card");
        setPlaceOrderPath("payment/pay");
    }

    @Override
    public PaymentProvider getInfo() {
        return new PaymentProvider(Boolean.FALSE, Boolean.TRUE, PaymentProviderType.CC.getType(), 4,
                Boolean.FALSE, "Pay using your Visa or Mastercard. You can also use your credit card to put money safely in "
                + "your MiniTix wallet of Rabobank", "CreditCard",false);
    }

    @Override
    protected void start(final Response.Listener responseListener, final Response.ErrorListener errorListener,
                         final Context mContext) throws MyOrderAPIException {
        // A base start failure goes to errorListener and the method returns, so no MOBTData
        // request is made for that call.
        try {
            super.start(responseListener, errorListener, mContext);
        } catch (MyOrderAPIException apiException) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(apiException.getErrorMessage()));
            }
            return;
        }
        // This is a GET with a null body to the start path set in the constructor, and the reply
        // is parsed into MOBTData.
        MOJacksonRequest<MOBTData> moBtDataRequest =
                new MOJacksonRequest<MOBTData>(mContext, MyOrder.getInstance().getMoApiConnection().getBaseURL()
                        + getStartTransactionPath(), null, MOBTData.class,
                        MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        new Response.Listener<MOBTData>() {

                            @Override
                            public void onResponse(MOBTData response) {
                                // The data is stored before the caller is notified, so getMobtData
                                // already returns it inside the listener.
                                MOCreditCardTransaction.this.mobtData = response;
                                responseListener.onResponse(mobtData);
                            }

                        }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                        Request.Method.GET);

        MyOrder.getInstance().getMoApiConnection().load(mContext, moBtDataRequest);
    }


    @Override
    public void placeOrder(MOOrder order, Response.Listener responseListener, Response.ErrorListener errorListener, Context mContext) {
        // After the base placeOrder, this calls the base start, not this class's start, so no
        // MOBTData request is made here and nothing is sent. confirm has to be called separately
        // to pay the order.
        super.placeOrder(order, responseListener, errorListener, mContext);
        try {
            super.start(responseListener, errorListener, mContext);
        } catch (MyOrderAPIException apiException) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(apiException.getErrorMessage()));
            }
        }
    }

    @Override
    public void confirm(final Response.Listener responseListener, final Response.ErrorListener errorListener,
                        final Context mContext) {
        try {
            prepareConfirm();
        } catch (MyOrderAPIException apiException) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(apiException.getErrorMessage()));
            }
            return;
        }
        String targetServicePath;
        MOPayment moPayment = new MOPayment();
        moPayment.setDescription(MyOrder.getInstance().getDefaultMerchantDescription());
        moPayment.setPrice(price);
        MOCreditCardInfo moCreditCardInfo = new MOCreditCardInfo();
        // For example, with no CVC, card info gets the nonce and saveAlias. With CVC "123", it
        // gets paymentNonce as the card alias plus CVC "123", and saveAlias is not sent.
        if (TextUtils.isEmpty(cvcNumber)) {
            moCreditCardInfo.setPaymentNonce(paymentNonce);
            moCreditCardInfo.setSaveAlias(saveAlias);
        } else {
            moCreditCardInfo.setCcAlias(paymentNonce);
            moCreditCardInfo.setCreditCardCvc(cvcNumber);
        }
        // The masked number and device data are attached in both modes; each is null if its setter
        // was never called.
        moCreditCardInfo.setMaskedNumber(number);
        moCreditCardInfo.setDeviceData(deviceData);

        moPayment.setCreditCardInfo(moCreditCardInfo);

        if (getOrder() == null) {
            // A top-up carries payment method "WALLET" to the fill-wallet path. An order payment
            // below carries "CREDITCARD", the order id, and the location when it is non-empty.
            moPayment.setPaymentMethod(("Wallet").toUpperCase());
            targetServicePath = getFillWalletPath();
        } else {
            moPayment.setPaymentMethod(("CreditCard").toUpperCase(Locale.ROOT));
            moPayment.setOrderId(getOrder().getId());
            targetServicePath = getPlaceOrderPath();
            if (!TextUtils.isEmpty(MyOrder.getInstance().getLocation())) {
                moPayment.setLocation(MyOrder.getInstance().getLocation());
            }
        }

        MOJacksonRequest<MOPaymentResponse> moCreditCardRequest =
                new MOJacksonRequest<MOPaymentResponse>(mContext, MyOrder.getInstance().getMoApiConnection().getBaseURL()
                        + targetServicePath, JsonUtils.parseObjectTOJson(moPayment), MOPaymentResponse.class,
                        MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<MOPaymentResponse>() {

                    @Override
                    public void onResponse(MOPaymentResponse moPaymentResponse) {
                        // The status is set to Confirmed and the transaction id stored before the
                        // caller's listener runs, and that listener is called without a null
                        // check.
                        setStatus(MOTransaction.MOTransactionStatusEnum.Confirmed);
                        setTransactionId(moPaymentResponse.getTransactionId());
                        responseListener.onResponse(moPaymentResponse);
                    }

                }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                        Request.Method.POST);

        MyOrder.getInstance().getMoApiConnection().load(mContext, moCreditCardRequest);
    }

    public void setDeviceData(String deviceData) {
        this.deviceData = deviceData;
    }

    public void setCvcNumber(String cvcNumber) {
        this.cvcNumber = cvcNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPaymentNonce(String paymentNonce) {
        this.paymentNonce = paymentNonce;
    }

    public void setSaveAlias(boolean saveAlias) {
        this.saveAlias = saveAlias;
    }


    /**
     * Returns null until start has received a response.
     */
    public MOBTData getMobtData() {
        return mobtData;
    }
}
