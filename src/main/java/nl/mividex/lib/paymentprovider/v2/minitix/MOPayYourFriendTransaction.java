/*
 * Runs a two-step pay-a-friend payment over the API connection held by MyOrder. start posts the
 * amount, message and recipient address to the start path and keeps the MOVerify that the server
 * returns. confirm copies the user's verify code into that same object and posts it to the
 * fill-wallet path. The caller must set amount, description and toAddress before start, and the
 * verify code before confirm. confirm only sends once a start response has stored verify, and each
 * successful reply overwrites the transaction id.
 */
package nl.mividex.lib.paymentprovider.v2.minitix;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import norvidex.JsonUtils;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.exception.MyOrderAPIException;
import nl.mividex.lib.http.utils.MOJacksonRequest;
import nl.mividex.lib.model.MOPYFriend;
import nl.mividex.lib.model.MOVerify;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;

public class MOPayYourFriendTransaction extends MOTransaction {

    private static final long serialVersionUID = 5812230673659297082L;
    private String description;
    /**
     * Copied unchanged into the start request with no range check, so zero or negative values
     * reach the server as set.
     */
    private int amount;
    private String toAddress;
    /**
     * Only read in confirm, where it is written onto the stored verify object just before that
     * object is sent.
     */
    private String verifyCode;
    /**
     * Server reply from start, kept so confirm can send it back with the code; it stays null until
     * a start response arrives.
     */
    private MOVerify verify;

    public MOPayYourFriendTransaction() {
        super();

        // Both paths are relative and are appended to the connection's base URL; the fill-wallet
        // path serves as the verification endpoint here.
        this.setStartTransactionPath("wallet/pay/friend");
        this.setFillWalletPath("wallet/verify");
    }

    @Override
    public PaymentMethod getInfo() {
        PaymentOption paymentOption = new PaymentOption(PaymentProviderType.PYF.getType(), 6, true, "Pay Your Friend", "Pay Your Friend");
        // Neither a verified email nor a verified phone is demanded for this option.
        paymentOption.setVerifiedEmailRequired(false);
        paymentOption.setVerifiedPhoneRequired(false);
        return paymentOption;
    }


    @Override
    protected void start(

            final Response.Listener responseListener,
            Response.ErrorListener errorListener,
            Context mContext) throws MyOrderAPIException {
        // The base checks run first; if they throw, the exception leaves start and no request is
        // sent.
        super.start(responseListener, errorListener, mContext);

        MOPYFriend moPYFriend = new MOPYFriend();
        moPYFriend.setAmount(this.amount);
        moPYFriend.setMessage(description);
        moPYFriend.setToAddress(toAddress);

        MOJacksonRequest<MOVerify> request =
                new MOJacksonRequest<>(mContext,
                        MyOrder.getInstance().getMoApiConnection().getBaseURL() + this.getStartTransactionPath(),
                        JsonUtils.parseObjectTOJson(moPYFriend),
                        MOVerify.class,
                        MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        new Response.Listener<MOVerify>() {
                            @Override
                            public void onResponse(MOVerify moVerify) {
                                // Stored before the listener runs, so a confirm called from inside
                                // the listener already finds it.
                                verify = moVerify;
                                setTransactionId(verify.getTransactionId());
                                responseListener.onResponse(moVerify);
                            }
                        }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage()


                        , Request.Method.POST);

        MyOrder.getInstance().getMoApiConnection().load(mContext, request);

    }


    @Override
    public void confirm(final Response.Listener responseListener,
                        Response.ErrorListener errorListener,
                        Context mContext) {

        try {
            // A failure here becomes a VolleyError for the error listener and ends confirm without
            // any request.
            this.prepareConfirm();
        } catch (MyOrderAPIException e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getErrorMessage()));
            }
            return;
        }

        // Catches confirm being called before any start response has arrived.
        if (verify == null) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError("Nothing to verify"));
            }
        } else {
            // The stored object itself is changed, so a later confirm resends it with whatever
            // code is set at that time.
            verify.setVerifyCode(verifyCode);

            MOJacksonRequest<MOVerify> request =
                    new MOJacksonRequest<>(mContext,
                            MyOrder.getInstance().getMoApiConnection().getBaseURL() + this.getFillWalletPath(),
                            JsonUtils.parseObjectTOJson(verify),
                            MOVerify.class,
                            MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                            new Response.Listener<MOVerify>() {
                                @Override
                                public void onResponse(MOVerify moVerify) {
                                    // The status becomes Confirmed only after the server answers,
                                    // and the transaction id is replaced by the one in the
                                    // verification reply.
                                    setStatus(MOTransactionStatusEnum.Confirmed);
                                    setTransactionId(moVerify.getTransactionId());
                                    responseListener.onResponse(moVerify);
                                }
                            }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage()


                            , Request.Method.POST);

            MyOrder.getInstance().getMoApiConnection().load(mContext, request);
        }

    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public MOVerify getVerify() {
        return verify;
    }

    public void setVerify(MOVerify verify) {
        this.verify = verify;
    }
}
