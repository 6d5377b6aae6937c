/*
 * Stand-in for braintree PaymentButton: in no served braintree version; the app only declares a
 * field of this type and never creates or calls one.
 */
package com.braintreepayments.api;

public class PaymentButton {
}
