/*
 * Pays with a charge card code, either to top up the wallet or to pay an order. confirm builds a
 * CHARGECARD payment from the code given to setCode and the default merchant description, then
 * POSTs it. With no order the payment goes to the fill-wallet path; with an order it goes to the
 * place-order path, carrying the order id. On success the status becomes Confirmed and the
 * response's transaction id is stored before the caller's listener runs. fillWallet runs the base
 * fill and then confirm.
 */
package nl.mividex.lib.paymentprovider.v2.card;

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
import nl.mividex.lib.model.MOChargeCardInfo;
import nl.mividex.lib.model.MOPayment;
import nl.mividex.lib.model.MOPaymentResponse;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;

/**
 * MOCardTransaction is an extended MOTransaction to manage transaction by Card.
 *
 *
 */
public class MOCardTransaction extends MOTransaction {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -5593113616799180124L;

    /**
     * Charge card code.
     */
    private String code;

    /**
     * Default constructor.
     */
    public MOCardTransaction() {
        // There is no start request for this provider, and the place-order path also starts as
        // null, so only the fill-wallet path has a value by default.
        setStartTransactionPath(null);
        setFillWalletPath("wallet/charge");
        setPlaceOrderPath(null);
    }

    @Override
    public PaymentProvider getInfo() {
        return new PaymentProvider(true, false, PaymentProviderType.CARD.getType(), 5,
                Boolean.FALSE, "Here you can charge your MiniTix wallet. Enter the code from a MyOrder charge card below.",
                "Card",false);
    }

    @Override
    public void confirm(final Response.Listener responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            // A prepareConfirm failure becomes a VolleyError carrying the exception's message, and
            // the early return stops any request. If errorListener is null, the failure is dropped
            // silently.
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
        MOChargeCardInfo moChargeCardInfo = new MOChargeCardInfo();
        // The card code is sent as it stands; if setCode was never called, the card info carries
        // null.
        moChargeCardInfo.setCardCode(code);
        moPayment.setChargeCardInfo(moChargeCardInfo);
        moPayment.setPaymentMethod("CHARGECARD");

        // The presence of an order decides the target. Null means a wallet top-up to
        // getFillWalletPath(). Otherwise the order id is attached, the place-order path is used,
        // and the location is added only when it is non-empty.
        if (getOrder() == null) {
            targetServicePath = getFillWalletPath();
        } else {
            moPayment.setOrderId(getOrder().getId());
            targetServicePath = getPlaceOrderPath();
            if (!TextUtils.isEmpty(MyOrder.getInstance().getLocation())) {
                moPayment.setLocation(MyOrder.getInstance().getLocation());
            }
        }
        MOJacksonRequest<MOPaymentResponse> moWalletChargeCardRequest =
                new MOJacksonRequest<MOPaymentResponse>(mContext, MyOrder.getInstance().getMoApiConnection().getBaseURL()
                        + targetServicePath, JsonUtils.parseObjectTOJson(moPayment), MOPaymentResponse.class,
                        MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        new Response.Listener<MOPaymentResponse>() {
                            @Override
                            public void onResponse(MOPaymentResponse moPaymentResponse) {
                                // Status and transaction id are set before the caller is notified,
                                // so the listener already sees the confirmed state.
                                // responseListener is called without a null check, so callers must
                                // supply one.
                                setStatus(MOTransactionStatusEnum.Confirmed);
                                setTransactionId(moPaymentResponse.getTransactionId());
                                responseListener.onResponse(moPaymentResponse);
                            }
                        }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                        Request.Method.POST);

        // The request is queued and confirm returns at once; the outcome arrives only through the
        // listeners.
        MyOrder.getInstance().getMoApiConnection().load(mContext, moWalletChargeCardRequest);
    }

    @Override
    public void fillWallet(Response.Listener responseListener, Response.ErrorListener errorListener, Context mContext) {
        super.fillWallet(responseListener, errorListener, mContext);
        // The base fillWallet runs first and then confirm sends the charge. Any failure inside
        // confirm is reported to errorListener, not thrown.
        confirm(responseListener, errorListener, mContext);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
