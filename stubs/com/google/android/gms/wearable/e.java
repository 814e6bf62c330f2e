// Stand-in for the Wearable data API, in the shrunk names WearNotifier calls: e, and e.a_2 (its data
// listener, a(g) being onDataChanged). With no watch connected, no data item ever changes, so listeners
// are kept but never called.
package com.google.android.gms.wearable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class e {

    public interface a_2 {
        void a(g dataEvents);
    }

    private final List<a_2> listeners = new CopyOnWriteArrayList<>();

    e() {
    }

    /** addListener */
    public void a(com.google.android.gms.common.api.e client, a_2 listener) {
        listeners.add(listener);
    }

    /** removeListener */
    public void b(com.google.android.gms.common.api.e client, a_2 listener) {
        listeners.remove(listener);
    }
}
