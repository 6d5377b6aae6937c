/*
 * Persists two boolean flags, the loyalty card view status and the old loyalty card status, each
 * in its own private SharedPreferences file, and keeps a static copy of each for quick reads. Each
 * preference object is created once from the application context and reused.
 */
package com.mividex.loyaltycard.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class LCCUtils {

    private static boolean loyaltyCardStatus;
    private static boolean oldLoyaltyCardStatus;
    private static SharedPreferences loyaltyCardPreference;
    private static SharedPreferences oldLoyaltyCardPreference;
    private static SharedPreferences loyalty_card_pref;
    private static SharedPreferences old_card_pref;

    /**
     * Prevents instantiation
     */
    private LCCUtils() {
    }

    /**
     * Loads both stored flags into the static copies, defaulting to false. Until this or a setter
     * runs, the getters return false whatever is stored.
     */
    public static void isShowLoyaltyCardView(Context mContext) {
        loyalty_card_pref = getLoyaltyCardPreference(mContext);
        loyaltyCardStatus = loyalty_card_pref.getBoolean(LCConstant.PREF_LOYALTY_CARD_VIEW, false);
        old_card_pref = getOldLoyaltyCardPreference(mContext);
        oldLoyaltyCardStatus = old_card_pref.getBoolean(LCConstant.OLD_LOYALTY_CARD_STATUS, false);

    }

    /**
     * commit writes synchronously before the cached copy is updated, so the file and the getter
     * agree once this returns.
     */
    public static synchronized void setLoyaltycardStatus(boolean loyaltycardStatus, Context mContext) {
        getLoyaltyCardPreference(mContext).edit().putBoolean(LCConstant.PREF_LOYALTY_CARD_VIEW, loyaltycardStatus).commit();
        LCCUtils.loyaltyCardStatus = loyaltycardStatus;
    }

    public static boolean getLoyaltyCardStatus() {
        return loyaltyCardStatus;
    }

    /**
     * Uses the application context so the cached object does not keep the caller's activity alive.
     */
    public static synchronized SharedPreferences getLoyaltyCardPreference(Context mContext) {
        if (loyaltyCardPreference == null) {
            loyaltyCardPreference = mContext.getApplicationContext().getSharedPreferences(LCConstant.LOYALTYCARD_PREFERENCE_KEY, Context.MODE_PRIVATE);
        }

        return loyaltyCardPreference;
    }

    public static synchronized SharedPreferences getOldLoyaltyCardPreference(Context mContext) {
        if (oldLoyaltyCardPreference == null) {
            oldLoyaltyCardPreference = mContext.getApplicationContext().getSharedPreferences(LCConstant.OLD_LOYALTYCARD_PREFERENCE_KEY, Context.MODE_PRIVATE);
        }

        return oldLoyaltyCardPreference;
    }

    public static synchronized void setOldLoyaltycardStatus(boolean oldLoyaltycardStatus, Context mContext) {
        getOldLoyaltyCardPreference(mContext).edit().putBoolean(LCConstant.OLD_LOYALTY_CARD_STATUS, oldLoyaltycardStatus).commit();
        LCCUtils.oldLoyaltyCardStatus = oldLoyaltycardStatus;
    }

    public static boolean getOldLoyaltyCardStatus() {
        return oldLoyaltyCardStatus;
    }
}
