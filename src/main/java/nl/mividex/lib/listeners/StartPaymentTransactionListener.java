/*
 * Single-method callback that is handed a transaction id string.
 */
package nl.mividex.lib.listeners;

public interface StartPaymentTransactionListener {
    void startTransaction(String transactionId);
}
