/*
 * Stand-in for Google Play services (wearable): not served. A message can only reach a connected
 * node; with no watch paired there is none, so every send reports that nothing was delivered.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class MessageApi {

    private static final int NOT_DELIVERED = 1;

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        return new PendingResult<>(new SendMessageResult(new Status(NOT_DELIVERED)));
    }

    public static class SendMessageResult {

        private final Status status;

        SendMessageResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }
}
