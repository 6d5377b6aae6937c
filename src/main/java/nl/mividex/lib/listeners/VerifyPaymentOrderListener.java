/*
 * Single-method callback; verifyOrder takes a StartPaymentTransactionListener as its argument.
 */
package nl.mividex.lib.listeners;

public interface VerifyPaymentOrderListener {
    void verifyOrder(StartPaymentTransactionListener startPaymentTransactionListener);
}
