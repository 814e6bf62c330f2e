// Stand-in for a Wearable data event, in the shrunk name WearNotifier calls: a() is getDataItem.
package com.google.android.gms.wearable;

public interface f {
    DataItem a();
}
