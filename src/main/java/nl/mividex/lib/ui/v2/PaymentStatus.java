package nl.mividex.lib.ui.v2;

/**
 * Cancellation has three constants and expiration two; code matching an outcome must check every
 * spelling.
 */
public enum PaymentStatus {
    /** This constant represents success payment*/
    SUCCESS,
    /** This constant represents Cancellation by user.*/
    CANCELATION,
    /** This constant represents Cancellation by user.*/
    CANCELLED,
    /** This constant represents Cancellation by user.*/
    CANCELLATION,
    /** This constant represents failure payment*/
    FAILURE,
    /** This constant represents expiration of payment*/
    EXPIRATION,
    /** This constant represents expiration of payment*/
    EXPIRED,
    /** This constant represents an authorized payment*/
    AUTHORIZED,
    /** This constant represents a pending payment*/
    PENDING
}
