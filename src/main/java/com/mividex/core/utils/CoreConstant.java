package com.mividex.core.utils;

/**
 * CoreConstant holds values of various types of constants
 */
public interface CoreConstant {

    /**
     * global constant for merchant type object
     */
    String MERCHANT_TYPE_OBJECT = "merchantTypeObject";

    /**
     * global constant for environment name key
     */
    String ENVIRONMENT_NAME_KEY = "environmentName";

    /**
     * Name used for notification intent key
     */
    String NOTIFICATION_INTENT_MESSAGE_KEY = "notificationIntentMessage";

    /**
     * FRAGMENT tag Constant
     */
    String START_CHECKOUT = "startCheckout";

    /**
     * FRAGMENT clearFragment stack
     */
    String CLEAR_FRAGMENT_STACK = "clearFragmentStack";

    /**
     * FRAGMENT allowToAddBackStack on not
     */
    String ALLOW_TO_ADD_BACK_STACK = "allowToAddBackStack";

    /**
     * FRAGMENT object list Constant
     */
    String LIST_OBJECT = "listObject";

    /**
     * parking intent tags
     */
    String PARKING_INTENT_TAG = "parkingIntent";

    /**
     * The key string must differ from PARKING_INTENT_TAG so that both parking extras can sit in
     * the same bundle without overwriting each other.
     */
    String PARKING_INTENT_TAG_STRING = "parkingIntentString";

    /**
     * id string constant
     */
    String ID = "id";

    /**
     * This is a preference file name. Renaming it leaves values stored under the old name unread.
     */
    String APP_STORE_PREF = "app_store_prefs";

    /**
     * if this variable is set to true then image should be combo image(i.e. logo as well as content) else only content image
     */
    String IMAGE_EDIT_IS_LOGO = "imageEditIsLogo";

    /**
     * FRAGMENT : image edit type variable
     */
    String IMAGE_EDIT_TYPE = "imageEditType";

    /**
     * FRAGMENT : imageType global constants
     */
    String IMAGE_TYPE = "imageType";

    /**
     * pump_no constant
     */
    String PUMP_NUMBER = "pump_number";

    /**
     * stringText constant
     */
    String STRING_TEXT = "stringText";

    /**
     * Variable for sellection of DATE TIME
     */
    String DATE_VALUES = "isValueDate";

    /**
     * Global FIELD for Checking parking free
     */
    String ISPARKINGFREE = "isParkingFree";

    /**
     * For unique notification Integer Value constant
     */
    int REQUEST_CODE_PENDING_INTENT = 95786;

    /**
     * Resize anim duration
     */
    long RESIZE_ANIM_DURATIOM = 300;

    /**
     * This is an extra key for an order object. Sender and receiver must both use this constant,
     * because a typed literal that differs silently yields no value.
     */
    String ORDER_OBJECT = "orderObject";

    /**
     * image uri
     */
    String IMAGE_URI = "imageUri";

    /**
     * message time out in milliseconds
     */
    int MESSAGE_TIMEOUT = 5000;

    /**
     * to show the time out info
     */
    int MESSAGE_TIMEOUT_FOR_INFO = 7000;

    /**
     * object list
     */
    String OBJECT_LIST = "object_list";

    /**
     * KEY of user preferences
     */
    String USER_PREFERENCE_KEY = "myorder_user_pref";

    /**
     * KEY to display as soon as possible
     */
    String TO_DISPLAY_ASAP = "displayASAP";

    /**
     * KEY manually logged out
     */
    String MANUALLY_USER_LOGOUT = "manuallyUserLogout";

    /**
     * KEY of dialog title
     */
    String DIALOG_TITLE = "title";

    /**
     * KEY of fuel order
     */
    String FUEL_ORDER = "fuel_order";

    /**
     * KEY of parking dialog value
     */
    String DIALOG_VALUE = "product_value";

}
