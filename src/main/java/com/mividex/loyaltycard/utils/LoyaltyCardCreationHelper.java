/*
 * Keeps the LoyaltyCardModel being created so screens can share it; the template list sets a fresh
 * model before each creation flow starts.
 */
package com.mividex.loyaltycard.utils;

public class LoyaltyCardCreationHelper {
    private static LoyaltyCardCreationHelper instance;
    private LoyaltyCardModel currentModel;

    /**
     * Creates the instance on the first call.
     */
    public static LoyaltyCardCreationHelper getInstance() {
        if (instance == null) {
            instance = new LoyaltyCardCreationHelper();
        }
        return instance;
    }

    private LoyaltyCardCreationHelper() {

    }

    public LoyaltyCardModel getCurrentModel() {
        return currentModel;
    }

    public void setCurrentModel(LoyaltyCardModel currentModel) {
        this.currentModel = currentModel;
    }
}
