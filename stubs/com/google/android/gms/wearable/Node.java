// Stand-in for a Wearable node (a connected watch), for the watch API stand-in that WearNotifier calls.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
