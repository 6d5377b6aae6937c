/*
 * Collects the state of one checkout in a process-wide singleton: screens fill in the merchant,
 * cart, parking session, garage response, order type and messages through setters, then
 * startCheckout turns them into an MOOrder and an Intent. That Intent is either broadcast within
 * the app's own package for payable-amount actions or handed to the calling context as a fragment
 * change. The built MOOrder stays in the instance, and nothing is cleared until
 * resetCheckoutManager replaces the whole instance.
 */
package com.mividex.core.checkout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.GarageParkingResponse;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.utils.CoreUtils;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;

/**
 * Manager class to handle the checkout process.
 * This will be setting all the values that are needed to perform a checkout action.
 * After a checkout is performed, the CheckoutManager can be reset using {@code resetCheckoutManager()}.
 */
public class CheckoutManager{

    /**
     * Replaced by resetCheckoutManager; code that kept a reference to the old instance still sees
     * the old values.
     */
    private static CheckoutManager self;

    private Merchant selectedMerchant;

    private Order shoppingCart;


    private boolean orderChanged;

    private String licensePlate;

    private ParkingSession parkingSession;

    private boolean eventFromBasket;
    /**
     * Once set, whether by setMOOrderV2 or by startCheckout itself, it makes every later
     * startCheckout send the payable-amount broadcast for this order directly.
     */
    private MOOrder moOrderV2;

    private GarageParkingResponse response;

    private String pumpNumber;

    private CheckoutOrderType orderType;

    /**
     * Has no setter; it is only filled from the basket DAO when startCheckout takes the basket
     * path.
     */
    private FulfillmentMethod selectedFulfillmentMethod;

    private String ticSelectedOrderId;

    public String getPostOrderMessage() {
        return postOrderMessage;
    }

    public void setPostOrderMessage(String postOrderMessage) {
        this.postOrderMessage = postOrderMessage;
    }

    public String getPreOrderMessage() {
        return preOrderMessage;
    }

    public void setPreOrderMessage(String preOrderMessage) {
        this.preOrderMessage = preOrderMessage;
    }

    private String postOrderMessage;
    private String preOrderMessage;

    /**
     * Type of the order you want to checkout for
     */
    public static enum CheckoutOrderType{
        /**
         * startCheckout gives its own path only to PARKING, GARAGE and EVENT; the other values,
         * and a null type, go through the basket total.
         */
        PARKING,
        MY_ORDER,
        TB,
        GARAGE,
        EVENT,
        PARKING_WIDGET,
        FUEL
    }

    private String selectedPaymentMethod;

    // Flag to indicate if a checkout has been initiated.
    private boolean checkoutStarted;

    /**
     * Becomes true at the top of startCheckout, even when that call then returns early, and goes
     * back to false only through resetCheckoutManager.
     */
    public boolean isCheckoutStarted() { return checkoutStarted; }

    private CheckoutManager(){
        
    }

    public MOOrder getMOOrderV2() {

        return moOrderV2;
    }

    public void setMOOrderV2(MOOrder moOrderV2) {
        this.moOrderV2 = moOrderV2;
    }

    public String getPumpNumber() {
        return pumpNumber;
    }

    public void setPumpNumber(String pumpNumber) {
        this.pumpNumber = pumpNumber;
    }

    public FulfillmentMethod getSelectedFulfillmentMethod() {
        return selectedFulfillmentMethod;
    }

    /**
     * Reset an creates a new CheckoutManager instance. Make sure everything is reset and clean for
     * a new checkout process to start.
     * @return the cleared CheckoutManager instance
     */
    public static CheckoutManager resetCheckoutManager(){
        // Dropping the reference lets getInstance build a fresh object with every field at its
        // default.
        self = null;
        return getInstance();
    }

    public static CheckoutManager getInstance(){
        if(self == null){
            self = new CheckoutManager();
        }

        return self;
    }

    /**
     * Starts the checkout process. Depending on the order, either sends a broadcast or asks the
     * given context to change the fragment.
     * @param context the context, which must be a FragmentChangeListener for non-broadcast actions
     */
    public void startCheckout(Context context) {
        checkoutStarted = true;
        if (CoreUtils.getLocationService().isLocationEnable()) {
            // Sends the position as latitude,longitude, e.g. 52.37 and 4.89 give "52.37,4.89";
            // with location disabled null is passed instead.
            MyOrder.getInstance().setLocation(CoreUtils.getLocationService().getNL_LATITUDE() + "" + "," + CoreUtils.getLocationService().getNL_LONGITUDE());
        } else {
            MyOrder.getInstance().setLocation(null);
        }
        Intent intent;
        // Checked first, so an order already built skips the login check and every order-type
        // branch; a second startCheckout after any branch that builds an order resends that same
        // order.
        if (moOrderV2 != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(MOOrder.class.getSimpleName(), getMOOrderV2());
            intent = new Intent(IntentEnum.ACTION_PAYABLE_AMOUNT.getActionString());
            intent.putExtras(bundle);
            // The pre-order message is attached only when non-empty; each branch repeats this
            // rule.
            if (!TextUtils.isEmpty(preOrderMessage))
                intent.putExtra("preOrderMessage", preOrderMessage);
        }else if (!MyOrder.getInstance().isValidLogin()) {
            intent = new Intent(IntentEnum.ACTION_LOGIN.getActionString());
            intent.putExtra("startCheckout", true);
        } else if (CheckoutOrderType.PARKING.equals(orderType)) {
            // Without a session nothing is sent, but checkoutStarted and the location have already
            // been set.
            if (parkingSession == null)
                return;
            Bundle bundle = new Bundle();
            // The amount is the session price plus the transaction price, in the session price's
            // currency, e.g. 2.50 + 0.35 = 2.85.
            MOPrice price = new MOPrice(parkingSession.getPrice().getAmount().doubleValue() + parkingSession.getTransactionPrice().getAmount().doubleValue(),parkingSession.getPrice().getCurrency());
            moOrderV2 = new MOOrder();
            moOrderV2.setPrice(price);
            moOrderV2.setId(parkingSession.getId());
            moOrderV2.setItems(null);
            bundle.putSerializable(MOOrder.class.getSimpleName(), getMOOrderV2());
            intent = new Intent(IntentEnum.ACTION_CHECKOUT_PARKING.getActionString());
            // Judged on the session price alone, so a 0.00 price with a 0.35 fee gives
            // isParkingFree true while the order total is 0.35.
            boolean isParkingFree = parkingSession.getPrice().getAmount().doubleValue() <= 0;
            bundle.putBoolean("isParkingFree", isParkingFree);
            intent.putExtras(bundle);

            if (!TextUtils.isEmpty(preOrderMessage))
                intent.putExtra("preOrderMessage", preOrderMessage);




        } else if (CheckoutOrderType.GARAGE.equals(orderType)) {
            Bundle bundle = new Bundle();
            moOrderV2 = new MOOrder();
            // Needs setGarageParkingResponse to have been called; the amount is taken in MyOrder's
            // default currency and the response's order id fills both the external id and the id.
            MOPrice price = new MOPrice(response.getAmount(), MyOrder.getInstance().getDefaultCurrency());
            moOrderV2.setPrice(price);
            moOrderV2.setExternalOrderId(response.getOrderId());
            moOrderV2.setId(response.getOrderId());
            moOrderV2.setItems(null);
            bundle.putSerializable(MOOrder.class.getSimpleName(), getMOOrderV2());

            intent = new Intent(IntentEnum.ACTION_PAYABLE_AMOUNT.getActionString());
            intent.putExtras(bundle);
            if (!TextUtils.isEmpty(preOrderMessage))
                intent.putExtra("preOrderMessage", preOrderMessage);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Broadcasts and returns here, so garage orders do not reach the shared dispatch at
            // the end.
            context.sendBroadcast(intent.setPackage(context.getPackageName()));
            return;
        } else {
            // A cart without a total sends nothing.
            if (shoppingCart.getTotal() == null)
                return;
            double amount = shoppingCart.getTotal().getAmount();
            // Refreshed on each basket checkout so getSelectedFulfillmentMethod reflects what the
            // basket DAO holds at this moment.
            selectedFulfillmentMethod = ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod();
            // create a bundle with an order for the basket total and pick the intent based on the order type

            Bundle bundle = new Bundle();
            moOrderV2 = new MOOrder();
            MOPrice price = new MOPrice(amount,shoppingCart.getTotal().getCurrency());
            moOrderV2.setPrice(price);
            // The cart id goes in unchanged as the external id and as a String as the order id.
            moOrderV2.setExternalOrderId(shoppingCart.getId());
            moOrderV2.setId(String.valueOf(shoppingCart.getId()));
            moOrderV2.setItems(null);
            bundle.putSerializable(MOOrder.class.getSimpleName(), getMOOrderV2());

            if (CheckoutOrderType.EVENT.equals(orderType)) {
                // Event orders opened from the basket go to the fulfillment step, others straight
                // to the event checkout; both end in a fragment change.
                if (isEventFromBasket()) {
                    intent = new Intent(IntentEnum.ACTION_EVENT_FULFILLMENT.getActionString());
                } else {
                    intent = new Intent(IntentEnum.ACTION_EVENT_CHECKOUT.getActionString());
                }
            }else
                intent = new Intent(IntentEnum.ACTION_PAYABLE_AMOUNT.getActionString());


            intent.putExtras(bundle);
            if (!TextUtils.isEmpty(preOrderMessage))
                intent.putExtra("preOrderMessage", preOrderMessage);

        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the payable-amount action is broadcast, limited to this app's package; every other
        // action needs the context to implement FragmentChangeListener, or the cast throws
        // ClassCastException.
        if(intent.getAction().equals(IntentEnum.ACTION_PAYABLE_AMOUNT.getActionString()))
            context.sendBroadcast(intent.setPackage(context.getPackageName()));
        else
            ((FragmentChangeListener)context).changeFragment(intent);
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public ParkingSession getParkingSession() {
        return parkingSession;
    }

    public void setParkingSession(ParkingSession parkingSession) {
        this.parkingSession = parkingSession;
    }

    public Merchant getSelectedMerchant() {
        return selectedMerchant;
    }

    public void setSelectedMerchant(Merchant selectedMerchant) {
        this.selectedMerchant = selectedMerchant;
    }

    public CheckoutOrderType getOrderType() {
        // Stores MY_ORDER as the default on first read; startCheckout reads the field directly,
        // where null still ends in the basket path.
        if (orderType == null)
            orderType = CheckoutOrderType.MY_ORDER;
        return orderType;
    }

    public void setOrderType(CheckoutOrderType orderType) {
        this.orderType = orderType;
    }

    public String getSelectedPaymentMethod() {
        return selectedPaymentMethod;
    }

    public void setSelectedPaymentMethod(String selectedPaymentMethod) {
        this.selectedPaymentMethod = selectedPaymentMethod;
    }

    public Order getShoppingCart() {
        return shoppingCart;
    }

    public void setShoppingCart(Order shoppingCart) {
        this.shoppingCart = shoppingCart;
    }

    public boolean isOrderChanged() {
        return orderChanged;
    }

    public void setOrderChanged(boolean orderChanged) {
        this.orderChanged = orderChanged;
    }

    public String getTicSelectedOrderId() {
        return ticSelectedOrderId;
    }

    public void setTicSelectedOrderId(String ticSelectedOrderId) {
        this.ticSelectedOrderId = ticSelectedOrderId;
    }

    public GarageParkingResponse getGarageParkingResponse(){
        return response;
    }

    public void setGarageParkingResponse(GarageParkingResponse response){
        this.response = response;
    }

    public boolean isEventFromBasket() {
        return eventFromBasket;
    }

    public void setEventFromBasket(boolean eventFromBasket) {
        this.eventFromBasket = eventFromBasket;
    }
}
