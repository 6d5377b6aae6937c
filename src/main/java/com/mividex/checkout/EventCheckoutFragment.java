/*
 * Embeds the inherited wallet view in a layout with a payable-amount label, and puts a server
 * checkout in front of each wallet payment click. A provider click, or a wallet container click
 * confirmed in a dialog, validates the session, checks out the basket, records the chosen
 * provider, gives the MOOrder the returned order id and only then passes the click to the base
 * class. The selected payment method in CheckoutManager serves as the in-progress marker. If an
 * error is shown, or the fragment resumes, while it is set, cancelCheckout clears it, cancels on
 * the server and refreshes the cached cart and price.
 */
package com.mividex.checkout;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.ui.v2.wallet.MOWalletFragment;

public class EventCheckoutFragment extends MOWalletFragment implements View.OnClickListener, DialogInterface.OnClickListener{

    /**
     * Filled only by updatePrice, from the MOOrderV2 display price.
     */
    private TextView txtPayableAmount;
    /**
     * Keeps the clicked wallet view until the confirm dialog answers, so the dialog callback can
     * hand it to paymentClick.
     */
    private View clickView;

    //Block multiple wallet click
    private boolean blockClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        GAHelper.logScreen(AnalyticsScreenName.ORDER.getName(), getActivity());

        View view = inflater.inflate(R.layout.stc_checkout_fragment_layout, container, false);

        //Add the MyOrder wallet view to the wallet frame
        LinearLayout walletFrame = (LinearLayout)view.findViewById(R.id.wallet_frame);
        View walletView = super.onCreateView(inflater, container, savedInstanceState);
        walletFrame.addView(walletView);

        // Must be bound before updatePrice runs, because updatePrice writes to this label without
        // a null check.
        txtPayableAmount = (TextView) view.findViewById(R.id.txtpayableAmount);

        updatePrice();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.paymenttitle));
    }

    @Override
    public void showError(String errorString)
    {
        super.showError(errorString);

        // A non-empty method means a checkout was started, so an error rolls it back. Calling
        // cancelCheckout from its own error listener does not loop, because it clears the method
        // first.
        if(!TextUtils.isEmpty(CheckoutManager.getInstance().getSelectedPaymentMethod()))
        {
            cancelCheckout();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host activity is a MOPaymentActivity. The checkout is kept while
        // that activity reports isPayPalPaymentRunning.
        if(!TextUtils.isEmpty(CheckoutManager.getInstance().getSelectedPaymentMethod()) && !((MOPaymentActivity)getActivity()).isPayPalPaymentRunning())
        {
            cancelCheckout();
        }
    }

    private void cancelCheckout()
    {
        // Read before clearing so the analytics event still carries the cancelled method name.
        String cancelledPaymentMethod = CheckoutManager.getInstance().getSelectedPaymentMethod();
        CheckoutManager.getInstance().setSelectedPaymentMethod(null);

        showProgressDialog();

        GAHelper.logEvent(AnalyticsEventCategory.ORDER.getName(), AnalyticsEventAction.CANCELLED.getName(), cancelledPaymentMethod, getActivity());

        //Cancel checkout
        ApiManager.getInstance().getBasketDAO().cancelCheckout(CheckoutManager.getInstance().getShoppingCart().getId(), new Response.Listener<Order>() {
            @Override
            public void onResponse(Order response) {

                dismissProgressDialog();

                // A null response only dismisses the dialog; the cached cart and label keep their
                // old values.
                if (response != null) {
                    CheckoutManager.getInstance().setShoppingCart(response);
                    //Update cached order
                    MyOrderStateChangeManager.getInstance().updateCurrentOrder(response);
                    updatePrice();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dismissProgressDialog();

                showError(error.getMessage());
            }
        },getActivity());
    }

    private void updatePrice() {
        Order shoppingCartOrder = CheckoutManager.getInstance().getShoppingCart();

        // Cleared first so a missing cart or total leaves the label empty instead of stale.
        txtPayableAmount.setText("");

        if(shoppingCartOrder!=null)
        {
            if(shoppingCartOrder.getTotal()!=null)
            {
                // The currency comes from the cart total but the amount from the MOOrderV2 display
                // price, parsed with Double.valueOf and rounded. A null MOOrderV2 or a non-numeric
                // price string throws here.
                txtPayableAmount.setText(CoreUtils.priceFormat(getActivity(), shoppingCartOrder.getTotal().getCurrency(), CoreUtils.roundNumber(Double.valueOf(CheckoutManager.getInstance().getMOOrderV2().getDisplayPrice()))));
            }
        }
    }

    /**
     * Overriden this method since base class methods have to be called before payment
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // A provider row goes to checkout at once, with no confirmation.
            case R.id.payment_provider_view:

                paymentClick(v);
                break;

            case R.id.walletContainerLayout:

                // blockClick stays set until the dialog answers, so repeated taps open only one
                // dialog. The fragment listens to both buttons.
                if(!blockClick) {
                    blockClick = true;
                    clickView = v;

                    MOCustomAlertDialog.show(getActivity(), null, getString(R.string.walletpayalert), getString(R.string.lblcontinue), getString(R.string.cancel), this, this);
                }
                break;

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any answer clears blockClick; only the positive button continues with the stored view.
        if(which == DialogInterface.BUTTON_POSITIVE)
        {
            paymentClick(clickView);
        }

        blockClick = false;
    }

    private void paymentClick(View v)
    {
        startCheckout(v);
    }

    private void startCheckout(final View clickedView)
    {
        // Dismissed by checkout's listeners, or in the failure branch below when the login is no
        // longer valid.
        showProgressDialog();

        //Check valid user
        MyOrder.getInstance().validateUserSession(new com.android.volley.Response.Listener<MOSession>() {
            @Override
            public void onResponse(MOSession response) {
                checkout(clickedView, null);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {

                // The error is shown, but checkout still goes ahead when isValidLogin holds. The
                // progress dialog stays up for checkout to dismiss.
                showError(error.getMessage());

                //Continue checkout if the login is still valid
                if (MyOrder.getInstance().isValidLogin()) {
                    checkout(clickedView, null);
                } else {
                    dismissProgressDialog();
                }
            }
        }, getActivity());
    }

    /**
     * Both calls in this class pass null for additionalInfo.
     */
    private void checkout(final View v, List<Map<String, String>> additionalInfo) {

        ApiManager.getInstance().getBasketDAO().checkoutShoppingCart(additionalInfo, new Response.Listener<Order>() {
            @Override
            public void onResponse(Order response) {
                dismissProgressDialog();

                // A null order dismisses the dialog without notifying the wallet, so no payment
                // starts.
                if (response != null) {
                    passClickListenerToWallet(v, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                dismissProgressDialog();

                showError(error.getMessage());
            }
        }, getActivity());
    }

    private void passClickListenerToWallet(View v, Order orderObj)
    {
        // The view tag must be a PaymentProvider: another type throws ClassCastException and a
        // null tag throws NullPointerException.
        String providerName = ((PaymentProvider)v.getTag()).getName();

        if(!TextUtils.isEmpty(providerName))
        {
            // Setting this marks the checkout in progress that onResume and showError later
            // cancel.
            CheckoutManager.getInstance().setSelectedPaymentMethod(providerName);
            GAHelper.logEvent(AnalyticsEventCategory.ORDER.getName(), AnalyticsEventAction.SELECT_PAYMENT.getName(), providerName.toUpperCase(Locale.getDefault()), getActivity());
        }

        //Update MOOrder object with shopping cart.
        MOOrder moOrder = getOrder();
        moOrder.setId(orderObj.getId());
        //Set empty item list
        moOrder.setItems(new ArrayList<>());
        setOrder(moOrder);
        // Stored so that updatePrice reads the display price of this same order.
        CheckoutManager.getInstance().setMOOrderV2(moOrder);

        //save Order ID for TIC status call
        List<FulfillmentMethod> fulfillmentMethods = orderObj.getFulfillmentMethods();
        if (fulfillmentMethods != null && !fulfillmentMethods.isEmpty()) {
            // Only the first fulfillment method is checked for the TIC target screen.
            FulfillmentMethod selectedFulFillment = fulfillmentMethods.get(0);
            if (selectedFulFillment != null) {
                if ("TIC".equalsIgnoreCase(selectedFulFillment.getTargetScreen())) {
                    List<OrderItem> orderItems = orderObj.getOrderItems();
                    // getOrderItems must be non-null here. An empty list skips saving the id.
                    if (!orderItems.isEmpty()) {
                        CheckoutManager.getInstance().setTicSelectedOrderId(orderObj.getId());
                    }
                }
            }
        }

        // Runs last, after the order and selected method are set, so the base class sees the
        // checked-out order.
        super.onClick(v);
    }
}
