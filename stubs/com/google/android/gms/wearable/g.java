// Stand-in for a Wearable data event buffer, in the shrunk name WearNotifier iterates (g).
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class g implements Iterable<f> {
    private final List<f> events;

    public g(List<f> events) {
        this.events = new ArrayList<>(events);
    }

    @Override
    public Iterator<f> iterator() {
        return events.iterator();
    }
}
