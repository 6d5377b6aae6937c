/*
 * Pays an order or tops up the wallet through iDEAL. confirm posts an IDEAL payment holding the
 * chosen issuer id and a return URL that getReturnUrl builds once and then caches. The same
 * wallet-or-order branching decides the target path and whether the order id and location are
 * added. placeOrder and fillWallet each run their base step and then confirm, so both send the
 * payment at once. getIssuers fetches the issuer list separately. The overridden setStatus turns
 * Finished into Confirmed for orders when no payment parameters are present.
 */
package nl.mividex.lib.paymentprovider.v2.ideal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import norvidex.JsonUtils;
import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.exception.MyOrderAPIException;
import nl.mividex.lib.http.utils.MOJacksonListRequest;
import nl.mividex.lib.http.utils.MOJacksonRequest;
import nl.mividex.lib.model.MOIdealInfo;
import nl.mividex.lib.model.MOIdealIssuer;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPayment;
import nl.mividex.lib.model.MOPaymentResponse;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;

/**
 * MOIdealTransaction is an extended MOTransaction to manage transaction by ideal.
 *
 */
public class MOIdealTransaction extends MOTransaction {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -5987902600569861654L;

    private List<MOIdealIssuer> issuers;
    /**
     * The null state of this map takes part in the status mapping in setStatus.
     */
    private Map<String, Object> paymentParams;
    private String issuerId;
    private String issuerUrl;
    private String returnUrl;
    /**
     * Defaults to empty; it is inserted into the return URL only when an order is present.
     */
    private String customReturnUrlPart = "";
    /**
     * Adds "auto" to the return URL scheme when set, but only if it is set before the URL is first
     * built and cached.
     */
    private boolean addAutoInReturnUrl;

    private Number expirationMinutes;

    /**
     * Default constructor.
     */
    public MOIdealTransaction() {
        setStartTransactionPath(null);
        setFillWalletPath("wallet/charge");
        setPlaceOrderPath("payment/pay");
        // Without a later setExpirationMinutes call, the expiration stays at 15.
        expirationMinutes = 15;
    }

    @Override
    public PaymentProvider getInfo() {
        return new PaymentProvider(true, true, PaymentProviderType.IDEAL.getType(), 2, true, "With iDEAL you directly debit" +
                " from your bank account. Also, iDEAL can be used to put money safely in your MiniTix wallet of Rabobank",
                "iDEAL",false);
    }

    /**
     * Update the transaction status.
     *
     * @param transactionStatus    status of transaction.
     */
    protected void setStatus(MOTransactionStatusEnum transactionStatus) {
        // For example, with an order set, Finished requested and paymentParams null, the stored
        // status is Confirmed. With no order, or with parameters present, Finished is kept. Every
        // status other than Finished passes through unchanged.
        super.setStatus(getOrder() != null && transactionStatus == MOTransactionStatusEnum.Finished && paymentParams == null?
                MOTransactionStatusEnum.Confirmed: transactionStatus);
    }

    @Override
    protected void start(Response.Listener responseListener, final Response.ErrorListener errorListener, Context mContext)
            throws MyOrderAPIException {
        try {
            // A base start failure is reported to errorListener and not rethrown, and no request
            // follows, so this start sends nothing itself.
            super.start(responseListener, errorListener, mContext);
        } catch (MyOrderAPIException apiException) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(apiException.getErrorMessage()));
            }
        }
    }

    @Override
    public void placeOrder(MOOrder order, Response.Listener responseListener, Response.ErrorListener errorListener, Context mContext) {
        // Order of steps: the base placeOrder records the order, and the base start must succeed.
        // Only then does confirm post the payment, which, with an order present, goes to the
        // place-order path.
        super.placeOrder(order, responseListener, errorListener, mContext);
        try {
            super.start(responseListener, errorListener, mContext);
        } catch (MyOrderAPIException apiException) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(apiException.getErrorMessage()));
            }
            return;
        }
        confirm(responseListener, errorListener, mContext);
    }

    @Override
    public void confirm(final Response.Listener responseListener, final Response.ErrorListener errorListener, final Context mContext) {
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
        // price is the inherited field, sent exactly as it is set at confirm time.
        moPayment.setPrice(price);
        MOIdealInfo moIdealInfo = new MOIdealInfo();
        moPayment.setDescription(MyOrder.getInstance().getDefaultMerchantDescription());
        moIdealInfo.setIssuerId(issuerId);
        // getReturnUrl may build and cache the URL here, so any later change to the custom part or
        // the auto flag no longer affects it.
        moIdealInfo.setReturnUrl(getReturnUrl());
        moPayment.setIdealInfo(moIdealInfo);
        // The payment method is always "IDEAL", whether this is a top-up or an order payment.
        moPayment.setPaymentMethod(("iDeal").toUpperCase(Locale.ROOT));

        if(getOrder() == null) {
            targetServicePath = getFillWalletPath();
        } else {
            moPayment.setOrderId(getOrder().getId());
            targetServicePath = getPlaceOrderPath();
            if(!TextUtils.isEmpty(MyOrder.getInstance().getLocation())) {
                moPayment.setLocation(MyOrder.getInstance().getLocation());
            }
        }
        MOJacksonRequest<MOPaymentResponse> moIDEALRequest =
                new MOJacksonRequest<MOPaymentResponse>(mContext, MyOrder.getInstance().getMoApiConnection().getBaseURL() +
                        targetServicePath, JsonUtils.parseObjectTOJson(moPayment), MOPaymentResponse.class,
                        MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        new Response.Listener<MOPaymentResponse>() {

                            @Override
                            public void onResponse(MOPaymentResponse response) {
                                // This call passes through the override above, which only rewrites
                                // Finished, so Confirmed is stored unchanged.
                                setStatus(MOTransactionStatusEnum.Confirmed);
                                setTransactionId(response.getTransactionId());
                                responseListener.onResponse(response);
                            }

                        }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                        Request.Method.POST);

        MyOrder.getInstance().getMoApiConnection().load(mContext, moIDEALRequest);
    }

    @Override
    public void fillWallet(Response.Listener responseListener, Response.ErrorListener errorListener, Context mContext) {
        super.fillWallet(responseListener, errorListener, mContext);
        // The base fillWallet runs first, then confirm posts the top-up to the fill-wallet path
        // because no order is set.
        confirm(responseListener,errorListener,mContext);
    }

    /**
     * Retrieve a list of the available IDEAL issuers.
     *
     * @param responseListener  listener that receives the list of issuers.
     * @param errorListener     listener to get the Volley error.
     * @param mContext          context of the application.
     */
    public void getIssuers(Response.Listener<List> responseListener, final Response.ErrorListener errorListener,
                           final Context mContext) {
        try {
            // A GET to "payment/ideal/issuers". The reply is parsed through the TypeReference into
            // an ArrayList of MOIdealIssuer, and the list goes only to responseListener.
            MOJacksonListRequest<List> moIdealIssuerRequest =
                    new MOJacksonListRequest<List>(mContext, MyOrder.getInstance().getMoApiConnection().getBaseURL() +
                            "payment/ideal/issuers",null, List.class,
                            MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener,
                            MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET,
                            new TypeReference<ArrayList<MOIdealIssuer>>() {});
            // Unlike the other requests, this one is queued straight on MobHttpVolley rather than
            // through the API connection's load.
            MobHttpVolley.getInstance(mContext,null).addToRequestQueue(moIdealIssuerRequest);
        } catch (Exception apiException) {
            // Exceptions thrown while building or queuing the request are only logged;
            // errorListener is not called for them.
            Log.e("error", apiException.getMessage());
            apiException.printStackTrace();
        }
    }

    public String getReturnUrl() {
        if (TextUtils.isEmpty(returnUrl)) {
            returnUrl = MyOrder.getInstance().getUrlScheme() +
                    (getOrder() != null? customReturnUrlPart: "") +
                    (addAutoInReturnUrl? "auto" : "") +
                    "://" + "ideal_return_urlv2";
        }
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        // Passing null or an empty string makes the next getReturnUrl rebuild the URL from the
        // current scheme, order, custom part and auto flag.
        this.returnUrl = returnUrl;
    }

    public String getIssuerId() {
        return issuerId;
    }

    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    public String getIssuerUrl() {
        return issuerUrl;
    }

    public Number getExpirationMinutes() {
        return expirationMinutes;
    }

    public void setExpirationMinutes(Number expirationMinutes) {
        // Replaces the default of 15 set in the constructor.
        this.expirationMinutes = expirationMinutes;
    }

    public Map<String, Object> getPaymentParams() {
        return paymentParams;
    }

    public void setAddAutoInReturnUrl(boolean addAutoInReturnUrl) {
        this.addAutoInReturnUrl = addAutoInReturnUrl;
    }

    public void setCustomReturnUrlPart(String customReturnUrlPart) {
        // Takes effect only if set before the return URL is first built, and only when an order is
        // present at that time.
        this.customReturnUrlPart = customReturnUrlPart;
    }
}
