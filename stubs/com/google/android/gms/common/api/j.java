// Stand-in for the Play services result callback, in the shrunk name WearNotifier calls (j; a(R) is
// onResult), for the watch API stand-in.
package com.google.android.gms.common.api;

public interface j<R> {
    void a(R result);
}
