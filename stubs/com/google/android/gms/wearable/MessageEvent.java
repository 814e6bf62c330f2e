// Stand-in for a Wearable message event (a message from a watch), for the watch API stand-in that
// WearNotifier calls.
package com.google.android.gms.wearable;

public interface MessageEvent {
    byte[] getData();
}
