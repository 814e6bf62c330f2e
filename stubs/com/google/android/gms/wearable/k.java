// Stand-in for a Wearable message event (a message from a watch), in the shrunk name WearNotifier
// calls: a() is getData.
package com.google.android.gms.wearable;

public interface k {
    byte[] a();
}
