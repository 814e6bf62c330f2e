// Stand-in for the Wearable entry point, in the shrunk names WearNotifier calls: n.f (the API to add to
// the client), n.a (data API), n.c (message API), n.d (node API). A device API, plain: no watch is
// connected to this device.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class n {
    public static final Api f = new Api("Wearable.API");
    public static final e a = new e();
    public static final j c = new j();
    public static final m d = new m();

    private n() {
    }
}
