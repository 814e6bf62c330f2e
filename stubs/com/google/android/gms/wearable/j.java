// Stand-in for the Wearable message API, in the shrunk names WearNotifier calls: j, j.a_2 (message
// listener, a(k) being onMessageReceived) and j.b (send result, m_() being getStatus). No watch is
// connected, so a send reports a failed status to its callback and no message ever arrives.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class j {

    public interface a_2 {
        void a(k messageEvent);
    }

    public interface b {
        Status m_();
    }

    private final List<a_2> listeners = new CopyOnWriteArrayList<>();

    j() {
    }

    /** addListener */
    public void a(com.google.android.gms.common.api.e client, a_2 listener) {
        listeners.add(listener);
    }

    /** removeListener */
    public void b(com.google.android.gms.common.api.e client, a_2 listener) {
        listeners.remove(listener);
    }

    /** sendMessage: succeeds only for a node that n.d lists as connected. */
    public PendingResult<b> a(com.google.android.gms.common.api.e client, String nodeId, String path, byte[] data) {
        int code = Status.TARGET_NODE_NOT_CONNECTED;
        if (!client.i()) {
            code = Status.NOT_CONNECTED;
        } else {
            for (l node : n.d.a(client).a().b()) {
                if (node.a().equals(nodeId)) code = Status.SUCCESS;
            }
        }
        final Status status = new Status(code);
        return new PendingResult<b>(new b() {
            @Override
            public Status m_() {
                return status;
            }
        });
    }
}
