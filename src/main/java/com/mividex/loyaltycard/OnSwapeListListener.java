/*
 * Callback that hands a history list of any element type to its implementer.
 */
package com.mividex.loyaltycard;

import java.util.List;

public interface OnSwapeListListener {
    void updateSwapeList(List<?> historyList);
}
