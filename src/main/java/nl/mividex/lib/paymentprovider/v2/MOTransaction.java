/*
 * Abstract base for payment transactions, tracking their status, the order being paid, a
 * transaction id and the server paths each action uses. fillWallet and placeOrder record which
 * mode is active, check that the matching path is set, and call start. start moves the status to
 * InProgress only when the provider is open or the user has a valid login. Failures reach the
 * caller as a VolleyError through the error listener. The remaining request methods build
 * MOJacksonRequests against the base URL of MyOrder's API connection and pass them to its load, so
 * results arrive only through the listeners.
 */
package nl.mividex.lib.paymentprovider.v2;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.io.Serializable;
import java.util.List;

import norvidex.JsonUtils;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.exception.MyOrderAPIException;
import nl.mividex.lib.http.utils.MOJacksonRequest;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOOrderItem;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.model.MOTransactionStatus;
import nl.mividex.lib.model.MOVerify;
import nl.mividex.lib.model.MOWalletSetting;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentProvider;

/**
 * Base class for different types of transaction.
 */
public abstract class MOTransaction implements Serializable {
    private static final long serialVersionUID = 3955037989902544865L;

    private MOTransactionStatusEnum status = MOTransactionStatusEnum.NotStarted; // current status
    private String description; // Optional description
    /**
     * Order lines, taken from the order by populatePlaceOrderParams or set directly.
     */
    private List<MOOrderItem> items;
    /**
     * Total price for this order
     */
    protected MOPrice price;

    private String SAVE_EXTERNAL_ORDER_PATH = "order/external";
    private String startTransactionPath;
    /**
     * Stays null until setFillWalletPath is called, and fillWallet reports an error while it is
     * null.
     */
    private String fillWalletPath;
    private String placeOrderPath;
    /**
     * Set by placeOrder and cleared to null by fillWallet.
     */
    private MOOrder order;
    /**
     * Appended to the status URL in getPaymentTransactionStatus, so it must be set before that
     * call.
     */
    private String transactionId;
    private boolean isOrder; // true when placing an order, false when filling the wallet




    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * The base methods move NotStarted to InProgress in start, InProgress to Confirmed in confirm,
     * and any state to Canceled in cancel.
     */
    public enum MOTransactionStatusEnum {
        NotStarted, InProgress, Confirmed, Canceled, Finished, Error
    }



    public MOTransaction() {
        // Gives placeOrder a default path; the fill-wallet and start-transaction paths stay null
        // until set.
        setPlaceOrderPath("payment/pay");
    }

    /**
     * Base description used by isOpen. This generic provider is not open, so unless a subclass
     * overrides it, start succeeds only with a valid login.
     */
    public PaymentMethod getInfo () {
        return new PaymentProvider(false, false, "Generic",
                0, false, "Generic transaction", "Generic transaction", false);
    }

    public void fillWallet(final  Listener responseListener, final ErrorListener errorListener, Context mContext) {
        // Clearing the order and the mode keeps a wallet fill from carrying over order data left
        // by an earlier placeOrder on the same object.
        order = null;
        isOrder = false;
        if (getFillWalletPath() == null) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError("can not find the url for fill wallet"));
            }
        } else {
            try {
                start(responseListener, errorListener,mContext);
            } catch(MyOrderAPIException apiException ) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(new VolleyError(apiException.getErrorMessage()));
                }
            }

        }
    }

    public void placeOrder(MOOrder order, final Listener responseListener,
                           final ErrorListener errorListener,
                           Context mContext) {
        isOrder = true;
        // The order is stored before the path check, so items and price are kept even when the
        // error branch is taken. A null order fails here with a NullPointerException.
        populatePlaceOrderParams(order);
        if (getPlaceOrderPath() == null) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError("can not find the url for place order"));
            }
        } else {
            try {
                start(responseListener, errorListener, mContext);
            } catch(MyOrderAPIException apiException ) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(new VolleyError(apiException.getErrorMessage()));
                }
            }
        }

    }

    public  void populatePlaceOrderParams(MOOrder order) {
        this.order = order;
        items = order.getItems();
        price = order.getPrice();
    }


    /**
     * Confirm payment (client-side) step if any necessary.
     * Overriden by transactions that perform this step.
     */
    public void confirm(final Listener responseListener,
                             final ErrorListener errorListener,
                             Context mContext) {
        // Only a transaction in progress can be confirmed. On success the status becomes Confirmed
        // and neither listener is called.
        if (status != MOTransactionStatusEnum.InProgress) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError("No transaction in progress"));
            }
        } else {
            setStatus(MOTransactionStatusEnum.Confirmed);
        }
    }

    /**
     * Throwing form of the check in confirm, which leaves error reporting to the caller.
     */
    protected void prepareConfirm() throws MyOrderAPIException {
        if (status != MOTransactionStatusEnum.InProgress) {
            throw new MyOrderAPIException("No transaction in progress");
        }
    }

    /**
     * Cancel transaction
     */
    public void cancel()  {
        // Applies from any status, including NotStarted and Finished, with no server call.
        setStatus(MOTransactionStatusEnum.Canceled);
    }

    /**
     * Start transaction with initial params
     *
     * @throws MyOrderAPIException if the transaction is not open and there is no valid login
     */
    protected void start(final Listener responseListener,
                         final ErrorListener errorListener, Context mContext) throws MyOrderAPIException {
        // isOpen already covers the no-login case, so this test reduces to "provider open or login
        // valid". For example, a closed provider with no valid login throws SESSION_ERROR.
        if (isOpen() || MyOrder.getInstance().isValidLogin()) {
            // Passing through NotStarted leaves the status InProgress whatever it was before, so a
            // canceled or confirmed transaction can be started again.
            setStatus(MOTransactionStatusEnum.NotStarted);
            setStatus(MOTransactionStatusEnum.InProgress);
        } else {
            throw new MyOrderAPIException("SESSION_ERROR", "User does not exist or session has expired.");
        }
    }



    public MOTransactionStatusEnum getStatus() { return status; }

    public void setStartTransactionPath(String startTransactionPath) {
        this.startTransactionPath = startTransactionPath;
    }

    public void setFillWalletPath(String fillWalletPath) {
        this.fillWalletPath = fillWalletPath;
    }

    public void setPlaceOrderPath(String placeOrderPath) {
        this.placeOrderPath = placeOrderPath;
    }

    public boolean isOpen() {
        // True only for an open provider when no valid login exists. Once the user is logged in,
        // the transaction counts as not open even if the provider is open.
        Boolean isOpen =  getInfo().isOpen();
        return isOpen  && (!MyOrder.getInstance().isValidLogin());
    }

    public String getStartTransactionPath() {
        return (startTransactionPath == null) ? null : startTransactionPath;
    }

    public String getFillWalletPath() {
        return (fillWalletPath == null) ? null : fillWalletPath;
    }

    public String getPlaceOrderPath() {
        return (placeOrderPath == null) ? null : placeOrderPath;
    }

    public MOPrice getPrice() {
        return price;
    }

    public void setPrice(MOPrice price) {
        this.price = price;
    }

    public List<MOOrderItem> getItems() {
        return items;
    }

    public void setItems(List<MOOrderItem> items) {
        this.items = items;
    }

    public MOOrder getOrder() {
        return order;
    }

    protected void setStatus(MOTransactionStatusEnum status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // Request method: 0 = GET, 1 = POST
    public void getPaymentTransactionStatus(final Listener<MOTransactionStatus> responseListener, final ErrorListener errorListener,
                                            final Context context) {
        // Polls GET payment/status/ plus the transaction id, using the connection's basic headers.
        // A null id puts the text "null" in the URL.
        MOJacksonRequest<MOTransactionStatus> request = new MOJacksonRequest<>(context,
                                                         MyOrder.getInstance().getMoApiConnection().getBaseURL() + "payment/status/" + transactionId,
                                                         null, MOTransactionStatus.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(context),
                                                         responseListener, errorListener,
                                                         MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
        MyOrder.getInstance().getMoApiConnection().load(context, request);
    }

    public void getAccountSettings(final Listener<MOWalletSetting> responseListener, final ErrorListener errorListener, Context mContext) {
        // Fetches the wallet account settings with GET and no body.
        MOJacksonRequest<MOWalletSetting> request = new MOJacksonRequest<>(mContext,
                        MyOrder.getInstance().getMoApiConnection().getBaseURL() + "wallet/account", null, MOWalletSetting.class,
                        MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        responseListener, errorListener,
                        MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);
        MyOrder.getInstance().getMoApiConnection().load(mContext, request);
    }

    public void updateAccountSettings(MOWalletSetting moWalletSetting, final Listener<MOTransactionStatus> responseListener,
                                      final ErrorListener errorListener, Context mContext) {
        // Sends the settings as a JSON body to the same wallet/account path with POST. The
        // response is parsed as a transaction status rather than as settings.
        MOJacksonRequest<MOTransactionStatus> request = new MOJacksonRequest<>(mContext,
                        MyOrder.getInstance().getMoApiConnection().getBaseURL() + "wallet/account", JsonUtils.parseObjectTOJson(moWalletSetting),
                        MOTransactionStatus.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        responseListener, errorListener,
                        MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);
        MyOrder.getInstance().getMoApiConnection().load(mContext, request);
    }

    public void verifyAccountUpdate(MOVerify verify, final Listener responseListener,
                                      final ErrorListener errorListener, Context mContext) {
        // Posts the verification object to wallet/verify and parses the reply back into an
        // MOVerify.
        MOJacksonRequest<MOVerify> request = new MOJacksonRequest<>(mContext,
                        MyOrder.getInstance().getMoApiConnection().getBaseURL() + "wallet/verify", JsonUtils.parseObjectTOJson(verify),
                        MOVerify.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        responseListener, errorListener,
                        MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);
        MyOrder.getInstance().getMoApiConnection().load(mContext, request);
    }
}
