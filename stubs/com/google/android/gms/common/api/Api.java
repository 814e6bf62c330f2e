// Stand-in for a Play services API token (the type of Wearable.API), for the watch API
// stand-in that WearNotifier calls.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
