// Stand-in for the Play services result callback, for the watch API stand-in that WearNotifier calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
