/*
 * Holds one fuel purchase in progress as a process-wide singleton and starts payment by
 * broadcasting it inside the app. Callers set the shopping cart, the fuel order and, optionally,
 * the pump number on getInstance(), then call startCheckout. startCheckout builds an MOOrder from
 * the cart total, stores the manager on the application object and sends an intent limited to this
 * package. resetCheckoutManager drops the current instance, so the next getInstance() starts with
 * empty state.
 */
package com.mividex.mofuel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Order;
import com.mividex.core.app.CoreApplication;
import com.mividex.core.utils.CoreUtils;

import java.util.ArrayList;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.paymentprovider.PaymentProvider;

public class FuelCheckoutManager {

    private Order shoppingCart;

    public Order getShoppingCart() {
        return shoppingCart;
    }

    public void setShoppingCart(Order shoppingCart) {
        this.shoppingCart = shoppingCart;
    }

    private FuelOrder fuelOrder;
    /**
     * Single shared instance, created lazily by getInstance and cleared by resetCheckoutManager.
     */
    private static FuelCheckoutManager self;
    private String pumNumber;
    /**
     * Built by startCheckout; getMOOrder returns null before the first checkout.
     */
    private MOOrder moOrder;


    /**
     * empty constructor.
     */
    private FuelCheckoutManager() {
    }

    /**
     * trying to reset the singleton
     *
     * @return FuelCheckoutManager
     */
    public static FuelCheckoutManager resetCheckoutManager() {
        // References that callers already hold still point at the old instance; only later
        // getInstance calls see the new one.
        self = null;

        return getInstance();
    }


    /**
     * The singleton
     *
     * @return FuelCheckoutManager
     */
    public static FuelCheckoutManager getInstance() {
        if (self == null) {
            self = new FuelCheckoutManager();
        }

        return self;
    }


    /**
     * start checkout by creating an intent and broadcast it to other receivers.
     *
     * @param mContext
     */
    public void startCheckout(final Context mContext) {
        // Location is sent as "latitude,longitude", or as null when location services are off.
        if (CoreUtils.getLocationService().isLocationEnable()) {
            MyOrder.getInstance().setLocation(CoreUtils.getLocationService().getNL_LATITUDE() + "," + CoreUtils.getLocationService().getNL_LONGITUDE());
        } else {
            MyOrder.getInstance().setLocation(null);
        }

        final Intent intent = new Intent(IntentEnum.ACTION_PAYABLE_AMOUNT.getActionString());
        final Bundle extra = new Bundle();

        moOrder = new MOOrder();
        // Both shoppingCart and fuelOrder must be set before this call, because both are
        // dereferenced without checks.
        moOrder.setPrice(new MOPrice(shoppingCart.getTotal().getAmount().doubleValue(),
                shoppingCart.getTotal().getCurrency()));
        moOrder.setId(shoppingCart.getId());
        // Items are left null, so only the total price and the id describe the order.
        moOrder.setItems(null);

        // The exclusion list is added only when the station has one with at least one entry, so
        // receivers must handle a missing key.
        if (fuelOrder.getStation() != null && fuelOrder.getStation().getExcludedPaymentProviders() != null && !fuelOrder.getStation().getExcludedPaymentProviders().isEmpty()) {
            final ArrayList<String> excludedPaymentMethods = new ArrayList<String>();
            for (PaymentProvider prov : fuelOrder.getStation().getExcludedPaymentProviders())
                excludedPaymentMethods.add(prov.getType());
            extra.putStringArrayList("excludedPaymentProviders", excludedPaymentMethods);
        }

        // Extras are keyed by simple class name: "MOOrder", "FuelOrder" and "FuelStation".
        extra.putSerializable(MOOrder.class.getSimpleName(), moOrder);
        extra.putSerializable(FuelOrder.class.getSimpleName(), fuelOrder);
        extra.putSerializable(FuelStation.class.getSimpleName(), fuelOrder.getStation());

        intent.putExtras(extra);

        ((CoreApplication) mContext.getApplicationContext()).setCheckoutManager(this);

        // setPackage limits delivery to receivers in this app.
        mContext.sendBroadcast(intent.setPackage(mContext.getPackageName()));

    }

    public MOOrder getMOOrder() {
        return moOrder;
    }

    public String getPumNumber() {
        return pumNumber;
    }

    public void setPumNumber(String pumNumber) {
        this.pumNumber = pumNumber;
    }

    public FuelOrder getFuelOrder() {
        return fuelOrder;
    }

    public void setFuelOrder(FuelOrder fuelOrder) {
        this.fuelOrder = fuelOrder;
    }
}
