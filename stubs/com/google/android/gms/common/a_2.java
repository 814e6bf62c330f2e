// Stand-in for the Play services connection result, in the shrunk name WearNotifier calls (a_2).
// Watch API stand-in: the client always connects, so a result never has a resolution to start.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class a_2 {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public a_2(int statusCode) {
        this.statusCode = statusCode;
    }

    /** hasResolution */
    public boolean a() {
        return false;
    }

    /** startResolutionForResult: there is nothing to resolve. */
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }

    /** isSuccess */
    public boolean b() {
        return statusCode == SUCCESS;
    }
}
