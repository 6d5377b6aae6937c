/*
 * Sets up a recurring-mandate payment option. The constructor sets the start and fill-wallet
 * paths. getInfo describes the option as needing a verified email but not a verified phone. start
 * runs the base start, then POSTs a mandate of type "RCUR" and hands the caller's listeners to
 * that request unchanged, so responses and errors reach the caller directly.
 */
package nl.mividex.lib.paymentprovider.v2.auto;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import norvidex.JsonUtils;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.exception.MyOrderAPIException;
import nl.mividex.lib.http.utils.MOJacksonRequest;
import nl.mividex.lib.model.MOMandate;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;

/**
 * MOAutoRechargeTransaction is an extended MOTransaction to manage auto recharge process that includes some
 * payment execution.
 *
 */
public class MOAutoRechargeTransaction extends MOTransaction {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 6077271154819117096L;

    /**
     * Default constructor.
     */
    public MOAutoRechargeTransaction() {
        setStartTransactionPath("wallet/mandate");
        setFillWalletPath("wallet/verify");
    }

    /**
     * Update the transaction status.
     *
     * @param status    status of transaction.
     */
    protected void setStatus(MOTransactionStatusEnum status) {
        super.setStatus(status);
    }

    @Override
    public PaymentMethod getInfo() {
        // The option type comes from PaymentProviderType.AUTO, and the same label is passed for
        // both text arguments.
        PaymentOption outputInfo=new PaymentOption(PaymentProviderType.AUTO.getType(), 7, true, "Auto Reload", "Auto Reload");
        outputInfo.setVerifiedEmailRequired(true);
        outputInfo.setVerifiedPhoneRequired(Boolean.FALSE);
        return outputInfo;
    }

    @Override
    protected void start(final Response.Listener responseListener, final Response.ErrorListener errorListener,
                         final Context mContext) throws MyOrderAPIException {
        // If the base start throws MyOrderAPIException, it propagates to the caller through the
        // throws clause, and no mandate request is built or sent.
        super.start(responseListener, errorListener, mContext);
        MOMandate mandate = new MOMandate();
        mandate.setMandateType("RCUR");
        // The URL uses the literal "wallet/mandate" rather than getStartTransactionPath(), so
        // changing the start path set in the constructor does not change where this request goes.
        MOJacksonRequest<MOMandate> moWalletMandateRequest =
                new MOJacksonRequest<MOMandate>(mContext,
                        MyOrder.getInstance().getMoApiConnection().getBaseURL() + "wallet/mandate",
                        JsonUtils.parseObjectTOJson(mandate), MOMandate.class,
                        MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        responseListener,
                        errorListener,
                        MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                        Request.Method.POST);
        // The request is queued through the shared API connection, and start returns before any
        // response arrives.
        MyOrder.getInstance().getMoApiConnection().load(mContext, moWalletMandateRequest);
    }

}
