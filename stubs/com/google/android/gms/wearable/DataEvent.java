// Stand-in for a Wearable data event, for the watch API stand-in that WearNotifier calls.
package com.google.android.gms.wearable;

public interface DataEvent {
    DataItem getDataItem();
}
