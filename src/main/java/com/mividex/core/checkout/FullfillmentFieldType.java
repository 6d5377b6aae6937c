package com.mividex.core.checkout;

/**
 * Type of a field
 */
public enum FullfillmentFieldType {
    /**
     * Ordinals follow declaration order, so appending keeps the existing values.
     */
    TIME,
    TIMEBLOCK,
    DATE,
    NUMBER,
    TEXT
}
