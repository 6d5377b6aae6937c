/*
 * Holds the app's shared string keys for bundle arguments, intents and SharedPreferences, the
 * activity request codes, and a few fixed values such as store links.
 */
package com.mividex.ui.utils;

public interface AppConstant {

    String STC_EVENT_DETAIL_OBJECT = "stcEventDetailObj";
    String SELECTED_DATE = "selectedDate";
    String SELECTED_TIME = "selectedTime";
    String SHOW_TITLE = "showTitle";
    String KEY_VALUE = "value";
    String HOME_SECTION_ID = "homeSectionId";
    String TRANSACTION_CONFIRMATION_MSG = "ConfirmationMessage";
    String FRAGMENT_CLASS_ARGS = "FragmentClass";
    String MEAL_REQUEST = "mealRequest";
    String TICKET_DETAILS = "ticketDeatails";
    String MOVIE_NAME = "filmName";
    int DEFAULT_LINES_FIVE = 5;
    int DEFAULT_LINES_THREE = 3;
    String SELECTED_CITY_FILTER = "selectedCityFilter";
    String SELECTED_DATE_FILTER = "selectedDateTimeFilter";
    // Facebook
    String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    // Plot
    String PLOT_ENABLED_BY_USER = "plotEnabledByUser";
    String PLOTSETUPDONE = "plotSetUpDone";
    // App rating
    String PREF_ORDER_COUNT = "placedOrderCount";
    /**
     * This value and REMIND_NO_THANKS are plain integers; nothing in this interface says which
     * counter or preference they apply to.
     */
    int REMIND_LATER = 2;
    int REMIND_NO_THANKS = 10;
    /**
     * Key for the order count that AppUtils uses as the rating threshold; it reads 5 when the key
     * is absent.
     */
    String PREF_MAX_ORDER_COUNT_FOR_NOTIFICATION = "maxPlacedOrderCountForNotification";
    String PREF_HIDE_RATE_NOTIFICATION = "hideRateAppNotification";

    String FROM_PAYEE_SCREEN = "fromPayeeScreen";
    String VERSION_FRAGMENT_TAG = "version_check_dialog";
    /**
     * These request codes (login, register, smart wallet, confirm) are distinct values, so an
     * activity result can be routed by its code.
     */
    int REGISTER_REQUEST_CODE = 32345;
    int LOGIN_REQUEST_CODE = 22345;
    String NOTIFICATION_SOURCE="notificationSource";
    String SEEN_PUSHPLOTCONFIGURATION_NOTIFICATION="seenPushPlotConfigurationNotification";

    // Device details
    String DEVICE_TYPE = "GCM";
    int CREATE_SMARTWALLET_REQUEST_CODE = 33524;
    /**
     * Written by AppUtils.registerDeviceKey: true after a successful registration, false after a
     * failed one.
     */
    String PUSH_NOTIFICATION_REGISTRATION_DONE = "pushNotificationRegistrationDone";
    /**
     * Holds the push token, stored only when registration succeeds; a failure leaves any earlier
     * token in place.
     */
    String DEVICE_TOKEN_KEY = "deviceTokenKey";

    String TITLE = "title";
    String PRICE = "price";
    String QUANTITY = "quantity";
    int REGISTER_COFIRM_CODE = 2345;
    String URL_ThuisafgehaaldRegister = "http://www.home-meals.example/registreren/item7";

    String PLOTCONFIGURATION = "plotConfigured";
    float FADE_DEGREE = 0.35f;
    String ITEM_CHECKED = "itemChecked";
    /**
     * Application's constants
     */
    String APP_PACKAGE_NAME = "com.mividex";
    String APP_URI = "market://details?id=" + APP_PACKAGE_NAME;
    String APP_URI_PLAYSTORE = "http://play.google.com/store/apps/details?id=" + APP_PACKAGE_NAME;

    String PAY_YOUR_FRIEND_KEY="PayYourFriend";
    String BEACONCONFIGURATION="beaconConfiguration";

    String PAYMENT_WITHDRAW="Withdraw";
    String TIC_SELECTED_EXTERNALID="TicSelectedExternalId";
    String TIC_MERCHANTID_TO_OPEN="TicMerchantIdToOpen";

    String LICENCE_PLATE_LABLE="licence plate";

}
