// Stand-in for the Wearable node API, in the shrunk names WearNotifier calls: m, and m.a_2 (the
// connected-nodes result, b() being getNodes). No watch is connected: the node list is empty.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public final class m {

    public interface a_2 {
        List<l> b();
    }

    m() {
    }

    /** getConnectedNodes */
    public PendingResult<a_2> a(com.google.android.gms.common.api.e client) {
        return new PendingResult<a_2>(new a_2() {
            @Override
            public List<l> b() {
                return Collections.emptyList();
            }
        });
    }
}
