/*
 * Callback signalling that cards changed, optionally requesting a list reload.
 */
package com.mividex.loyaltycard;

public interface LoyaltyCardChangeListener {


    public void onLoyaltyCardChangeListener(boolean reloadList);


}
