/*
 * Holds alerts while a phone call is in progress and shows them again once the call ends. Each
 * start stores one alert's fields at slot alertCount of parallel arrays and registers a call-state
 * listener. When the state becomes idle, the listener re-posts every stored alert that is still
 * active and stops the service; onDestroy then unregisters the listener.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallListener extends Service {
    /**
     * Slot i of each array belongs to the same alert. There are ten slots; a start past the tenth
     * throws inside onStart, and the catch drops that alert.
     */
    Long[] begins = new Long[10];
    Long[] ends = new Long[10];
    String[] titles = new String[10];
    Long[] alertIds = new Long[10];
    int[] calendarIds = new int[10];
    String[] eventUris = new String[10];
    int alertCount = 0;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AppLog.debug("CalendarSnooze","service stopped");
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        } catch(Exception e) {

        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        AppLog.debug("CalendarSnooze", "service staterd , processing : " + String.valueOf(alertCount));
        try {
            // Missing numeric extras default to 0.
            begins[alertCount] = intent.getLongExtra("begin", 0);
            ends[alertCount] = intent.getLongExtra("end", 0);
            titles[alertCount] =  intent.getStringExtra("title");
            alertIds[alertCount] = intent.getLongExtra("myAlertID",0);
            calendarIds[alertCount] = intent.getIntExtra("calendarID", 0);
            eventUris[alertCount] =  intent.getStringExtra("eventUri");
            AppLog.debug("CSnoozeCallListener", "uri added:" + intent.getStringExtra("eventUri"));
            alertCount++;
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen( phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch(Exception e) {

        }
    }

    private PhoneStateListener phoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(state == TelephonyManager.CALL_STATE_IDLE) {
                AppLog.info("CalendarSnooze", "hangup received..sending notification");
                // Slots are filled from 0 upward, so the first null title ends the scan.
                for(int i = 0;i < 10;) {
                    AppLog.debug("CalendarSnooze", "resending i=" + String.valueOf(i));
                    if( titles[i] == null) {
                        AppLog.debug("CalendarSnooze", "no more , breaking");
                        break;
                    }
                    // Alerts that are no longer active are skipped; the rest are cancelled and
                    // then posted again with their stored times, title, ids and URI.
                    if(Statics.isAlertActive(getApplicationContext(), alertIds[i]) ) {
                        CalendarNotifications.cancelAlertNotification(getApplicationContext(), alertIds[i]);
                        CalendarNotifications.showAlertNotification(getApplicationContext(),
                                begins[i], ends[i],
                                titles[i],
                                alertIds[i], calendarIds[i], Uri.parse(eventUris[i]));

                    }
                    i++;

                }
                // Stopping here leads to onDestroy, which removes the listener.
                stopSelf();
            }

        }
    };
}
