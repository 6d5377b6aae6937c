package com.mividex.profile.utils;

/**
 * Any data keyed by these strings is found only by the exact text, so editing a value, not just a
 * constant's name, stops those lookups matching.
 */
public interface ProfileConstant {
    // touch id
    String TOUCH_ID_ENABLE = "touchIdEnable";
    String USER_NAME_KEY = "user_name";

    //Show warning icons on profile and manage address settings cards
    String SHOW_PROFILE_WARNING_ICON = "showProfileWarningIcon";
    String SHOW_ADDRESS_WARNING_ICON = "showAddressWarningIcon";

    // security reset pin code
    String RESET_PIN_CODE = "reSetPinCodeIssue";
    String TIMESTAMP = "timeStamp";
    String PIN_CODE = "pinCodeIssue";
    String PIN_SCREEN_SHOWN_TIME = "APPBACKGROUNDTIMESTAMP";
    String LOGIN_ATTEMPT_COUNT = "count";
    String LOGIN_ATTEMPT_TIME = "time";
    String SECURITY_HINT_DISMISSED = "securityHintDismissed";
    String MERCHANT_PREFERENCE_KEY = "myorder_merchant_pref";
}
