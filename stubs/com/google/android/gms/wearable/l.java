// Stand-in for a Wearable node (a connected watch), in the shrunk name WearNotifier calls: a() is getId.
package com.google.android.gms.wearable;

public interface l {
    String a();
}
