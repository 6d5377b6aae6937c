/*
 * Stand-in for Google Play services (common): not served. The stand-in services answer at once,
 * so the result is already there when the call returns.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
