/*
 * Holds one Merchant so that a shop can appear as an item in the home overlay list.
 */
package com.mividex.mooverlay.model;

import com.mividex.core.api.model.Merchant;

/**
 * Overlay item wrapping one shop.
 */
public class MOAHomeOverlayShop {
    private Merchant merchant;

    public MOAHomeOverlayShop(Merchant merchant) {
        this.merchant = merchant;
    }

    public Merchant getMerchant() {
        return merchant;
    }
}
