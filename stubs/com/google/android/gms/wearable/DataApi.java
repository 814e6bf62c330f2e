// Stand-in for the Wearable data API, for the watch API stand-in that WearNotifier calls. With no watch
// connected, no data item ever changes, so listeners are kept but never called.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    private final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    DataApi() {
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }
}
