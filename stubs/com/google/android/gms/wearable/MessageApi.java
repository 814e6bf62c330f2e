// Stand-in for the Wearable message API, for the watch API stand-in that WearNotifier calls. No watch is
// connected, so a send reports a failed status to its callback and no message ever arrives.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult {
        Status getStatus();
    }

    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    MessageApi() {
    }

    public void addListener(GoogleApiClient client, MessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
        listeners.remove(listener);
    }

    /** Succeeds only for a node that the node API lists as connected. */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        // Path and data go nowhere: only connection state and node id set the status, where the
        // real call delivers them to the node.
        int code = Status.TARGET_NODE_NOT_CONNECTED;
        if (!client.isConnected()) {
            code = Status.API_NOT_CONNECTED;
        } else {
            for (Node node : Wearable.NodeApi.getConnectedNodes(client).await().getNodes()) {
                if (node.getId().equals(nodeId)) code = Status.SUCCESS;
            }
        }
        final Status status = new Status(code);
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
