// Stand-in for a Wearable data item, as WearNotifier reads it through DataEvent.getDataItem().
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();
}
