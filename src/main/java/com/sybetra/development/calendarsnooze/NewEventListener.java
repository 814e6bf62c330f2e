/*
 * Reacts to content-provider change broadcasts by calling Statics.startBackgroundCheck, but only
 * when the changed URI is the calendar provider root, compared without regard to case; any other
 * URI is only logged.
 */
package com.sybetra.development.calendarsnooze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NewEventListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("NewEventListener", "received provider change with uri: "+intent.getDataString());
            if(intent.getDataString().equalsIgnoreCase("content://com.android.calendar")) {
                Log.d("NewEventListener","broadcastReceiver called, scheduling backup alarms ");
                Statics.startBackgroundCheck(context);
            } else {
                Log.d("NewEventListener", "broadcastReceiver called, not scheduling alerts.");
            }
        }
}
