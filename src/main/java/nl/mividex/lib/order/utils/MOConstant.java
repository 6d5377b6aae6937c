/*
 * Shared string and int constants for the order module, held as interface fields, which are
 * implicitly public, static and final.
 */
package nl.mividex.lib.order.utils;

/**
 * 订单模块常量
 */
public interface MOConstant {

    String SHOW_HOME = "showHome";

    String SESSION_ERROR = "SESSION_ERROR";

    String LIST_OBJECT = "listObject";

    String DIALOG_TITLE = "title";

    String IDEAL_RETURN_URL_HOST = "ideal_return_url";

    String IDEAL_RETURN_URL_HOST_V2 = "ideal_return_urlv2";

    String PAYMENT_PROVIDER_CARD = "Card";

    String PAYMENT_PROVIDER_IDEAL = "iDeal";

    String PAYMENT_PROVIDER_PAYPAL = "PayPal";

    String PAYMENT_PROVIDER_AUTO = "AUTO";

    String PAYMENT_PROVIDER_WALLET = "Smart Wallet";

    String PAYMENT_PROVIDER_WITHDRAW = "Withdraw";

    String PAYMENT_PROVIDER_PAY_YOUR_FRIEND = "PayYourFriend";

    String PAYMENT_PROVIDER_CREDITCARD = "CreditCard";

    /**
     * WALLET differs from PAYMENT_PROVIDER_WALLET, whose value is Smart Wallet; the two strings
     * are not interchangeable.
     */
    String PAYMENT_WALLET = "WALLET";

    String MIN_DATE = "minDate";

    int REQUEST_FOR_FIRST_UPGRADE = 2001;

    int REQUEST_FOR_SECOND_UPGRADE = 2002;
}
