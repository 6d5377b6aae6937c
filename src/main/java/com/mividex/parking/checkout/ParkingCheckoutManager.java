/*
 * Process-wide singleton holding the checkout state that the parking fragments share: order,
 * parking session, license plate, chosen payment method, messages, garage response, order type and
 * extend flag. Callers fill the state through setters and then call startCheckout. That method
 * builds an MOOrder from the parking session for PARKING or from the garage response otherwise. It
 * puts the order and messages into an ACTION_PAYABLE_AMOUNT intent, registers this manager on
 * CoreApplication and broadcasts the intent. resetCheckoutManager discards all of this state.
 */
package com.mividex.parking.checkout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.GarageParkingResponse;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.app.CoreApplication;
import com.mividex.core.utils.CoreUtils;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;

public class ParkingCheckoutManager {

    private static ParkingCheckoutManager self;
    /**
     * Set true at the start of startCheckout, even when it returns early; only a new instance from
     * resetCheckoutManager starts false again.
     */
    private boolean checkoutStarted;
    private MOOrder moOrder;
    private ParkingSession parkingSession;
    private String licensePlate;
    private String selectedPaymentMethod;
    private String preOrderMessage;
    private String postOrderMessage;
    private GarageParkingResponse response;
    private CheckoutOrderType orderType;
    private boolean extend;

    public boolean isCheckoutStarted() {
        return checkoutStarted;
    }

    public MOOrder getMOOrder() {
        return moOrder;

    }

    public void setMOOrder(MOOrder moOrder) {
        this.moOrder = moOrder;
    }

    private ParkingCheckoutManager() {
    }


    /**
     * Any reference to the old instance keeps its old state; the new one has every field null or
     * false.
     */
    public static ParkingCheckoutManager resetCheckoutManager(){
        self = null;
        return getInstance();
    }

    public static ParkingCheckoutManager getInstance() {
        if (self == null) {
            self = new ParkingCheckoutManager();
        }
        return self;
    }

    /**
     * The location is set on MyOrder before the order-type check, so it is updated even when no
     * broadcast follows.
     */
    public void startCheckout(Context mContext) {
        checkoutStarted = true;

        // The location is a "latitude,longitude" string when location is enabled, otherwise null.
        if (CoreUtils.getLocationService().isLocationEnable()) {
            MyOrder.getInstance().setLocation(
                    CoreUtils.getLocationService().getNL_LATITUDE() + ","
                            + CoreUtils.getLocationService().getNL_LONGITUDE());
        } else {
            MyOrder.getInstance().setLocation(null);
        }
        Intent intent = new Intent(IntentEnum.ACTION_PAYABLE_AMOUNT.getActionString());
        // Reads the field directly: an unset orderType takes the else branch, unlike getOrderType,
        // which defaults to PARKING.
        if(CheckoutOrderType.PARKING.equals(orderType)){
            if (parkingSession == null) {
                // With no session, the method ends without registering the manager or
                // broadcasting.
                return;
            }
            Bundle bundle = new Bundle();
            // The total adds the parking price and the transaction price in the parking price's
            // currency; for example 2.50 + 0.35 gives 2.85.
            Double totalPrice = parkingSession.getPrice().getAmount()
                    + parkingSession.getTransactionPrice().getAmount();

            moOrder = new MOOrder();
            moOrder.setPrice(new MOPrice(totalPrice, parkingSession.getPrice().getCurrency()));
            // For street parking the order id is the session id.
            moOrder.setId(parkingSession.getId());
            moOrder.setItems(null);
            bundle.putSerializable(MOOrder.class.getSimpleName(), getMOOrder());
            // Only the parking price decides this flag. Price 0 with transaction 0.35 charges a
            // 0.35 total but still marks the parking free.
            bundle.putBoolean("isParkingFree",parkingSession.getPrice().getAmount() <= 0);
            intent.putExtras(bundle);

            if (!TextUtils.isEmpty(preOrderMessage)) {
                intent.putExtra("preOrderMessage", preOrderMessage);
            }

            intent.putExtras(bundle);

            if (!TextUtils.isEmpty(preOrderMessage)) {
                intent.putExtra("preOrderMessage", preOrderMessage);
            }
        } else {
            Bundle bundle = new Bundle();

            moOrder = new MOOrder();
            // For other types the amount comes from the garage response in the default currency,
            // and both order ids are the response order id.
            moOrder.setPrice(new MOPrice(response.getAmount(), MyOrder.getInstance().getDefaultCurrency()));
            moOrder.setExternalOrderId(response.getOrderId());
            moOrder.setId(response.getOrderId());
            moOrder.setItems(null);

            bundle.putSerializable(MOOrder.class.getSimpleName(), getMOOrder());
            intent.putExtras(bundle);

            if (!TextUtils.isEmpty(preOrderMessage)) {
                intent.putExtra("preOrderMessage", preOrderMessage);
            }

        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((CoreApplication) mContext.getApplicationContext()).setCheckoutManager(this);
        // The manager is registered on the CoreApplication before the broadcast goes out.
        mContext.sendBroadcast(intent);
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

    public String getSelectedPaymentMethod() {
        return selectedPaymentMethod;
    }

    public void setSelectedPaymentMethod(String selectedPaymentMethod) {
        this.selectedPaymentMethod = selectedPaymentMethod;
    }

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

    public GarageParkingResponse getGarageParkingResponse() {
        return response;
    }

    public void setGarageParkingResponse(GarageParkingResponse response) {
        this.response = response;
    }

    public CheckoutOrderType getOrderType() {
        // A missing type is lazily stored as PARKING.
        if(orderType == null){
            orderType = CheckoutOrderType.PARKING;
        }
        return orderType;
    }

    public void setOrderType(CheckoutOrderType orderType) {
        this.orderType = orderType;
    }

    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    /**
     * PARKING builds the order from the parking session; GARAGE and PARKING_WIDGET build it from
     * the garage response.
     */
    public enum CheckoutOrderType {
        PARKING, GARAGE, PARKING_WIDGET
    }
}
