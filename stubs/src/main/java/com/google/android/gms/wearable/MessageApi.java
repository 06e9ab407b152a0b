// Stand-in (a small working replacement) for Google Play services' MessageApi, written for this
// project. A message to this app's own node (the only connected one) goes to every
// WearableListenerService the app's manifest registers for BIND_LISTENER, each called on the main
// looper; a message to null or to any other node id reaches nobody and its status is a failure.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class MessageApi {

    /** Status code when the target node is not connected (or no listener took the message). */
    static final int TARGET_NODE_NOT_CONNECTED = 4000;

    public static final class SendMessageResult implements Result {
        private final Status mStatus;

        SendMessageResult(Status status) {
            mStatus = status;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }
    }

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
            final String path, byte[] data) {
        Context app = client.getContext();
        if (nodeId == null || !nodeId.equals(NodeApi.LOCAL_NODE.getId())) {
            return new PendingResult<>(new SendMessageResult(new Status(TARGET_NODE_NOT_CONNECTED)));
        }
        List<String> services = WearableListenerService.findListenerServices(app);
        if (services.isEmpty()) {
            return new PendingResult<>(new SendMessageResult(new Status(TARGET_NODE_NOT_CONNECTED)));
        }
        final MessageEvent event = new MessageEvent(path, data == null ? null : data.clone());
        WearableListenerService.post(app, services, new WearableListenerService.Call() {
            @Override
            public void on(WearableListenerService service) {
                service.onMessageReceived(event);
            }
        });
        return new PendingResult<>(new SendMessageResult(new Status(0)));
    }
}
