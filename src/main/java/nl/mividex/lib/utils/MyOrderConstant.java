/*
 * Shared string keys and values: error markers, screen settings, excluded payment providers, the
 * last selected iDEAL bank and its name and image, and short week and month keys.
 */
package nl.mividex.lib.utils;

public interface MyOrderConstant {
    String ERROR = "ERROR";
    String PHONE_ERROR = "PHONE_ERROR";
    String MYORDER_CARDIO_APP_TOKEN = "YOUR_CARDIO_APP_TOKEN";
    String SCREEN_TITLE = "screenTitle";
    String SHOW_DETAILS_SCREEN = "showDetailsScreen";

    String EXCLUDED_PAYMENT_PROVIDERS = "excludedPaymentProviders";

    String IDEAL_SELECTED_BANK = "lastSelectedBank";
    String SELECTD_BANK_NAME = "lastSelectedBankName";
    String SELECTED_BANK_IMAGE = "lastSelectedBankURL";

    String KEY_WEEK = "wk";
    String KEY_MONTH = "mnd";
}
