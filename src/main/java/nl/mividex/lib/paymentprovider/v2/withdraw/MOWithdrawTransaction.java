/*
 * Describes a withdraw payment and sends it to the API. getInfo offers it as a withdraw payment
 * option that needs no verified email or phone. start() posts the inherited price as JSON to the
 * withdraw path and parses the reply as MOVerify for the caller's listeners. The base URL,
 * headers, error message and request queue all come from the shared API connection held by
 * MyOrder.
 */
package nl.mividex.lib.paymentprovider.v2.withdraw;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import norvidex.JsonUtils;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.exception.MyOrderAPIException;
import nl.mividex.lib.http.utils.MOJacksonRequest;
import nl.mividex.lib.model.MOPayment;
import nl.mividex.lib.model.MOVerify;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;

public class MOWithdrawTransaction extends MOTransaction {
    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = -5494700932129422468L;

    public MOWithdrawTransaction() {
        // The start path is joined to the connection's base URL in start(), so it must stay
        // relative, with no leading slash.
        setStartTransactionPath("wallet/withdraw");
        setFillWalletPath("wallet/verify");
    }

    @Override
    public PaymentMethod getInfo() {
        PaymentOption option = new PaymentOption(PaymentProviderType.WITHDRAW.getType(), 8, true, "Withdraw", "Withdraw");
        option.setVerifiedEmailRequired(false);
        option.setVerifiedPhoneRequired(false);
        return option;
    }

    @Override
    protected void start(Response.Listener responseListener, Response.ErrorListener errorListener, Context mContext) throws MyOrderAPIException {
        // The superclass start runs before the request is built, so anything it prepares is in
        // place before the price is read.
        super.start(responseListener, errorListener, mContext);
        MOPayment payment = new MOPayment();
        payment.setPrice(price);
        // POST request whose body is the payment serialized by JsonUtils; the listeners get an
        // MOVerify on success or the connection's error handling on failure.
        MOJacksonRequest<MOVerify> request = new MOJacksonRequest<>(mContext, MyOrder.getInstance().getMoApiConnection().getBaseURL() + getStartTransactionPath(),
                JsonUtils.parseObjectTOJson(payment), MOVerify.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener,
                errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

        MyOrder.getInstance().getMoApiConnection().load(mContext, request);
    }

}
