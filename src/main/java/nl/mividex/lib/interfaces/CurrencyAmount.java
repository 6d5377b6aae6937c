/*
 * Read-only pairing of a Double amount with its currency string.
 */
package nl.mividex.lib.interfaces;

public interface CurrencyAmount {
    Double getAmount();
    String getCurrency();
}
