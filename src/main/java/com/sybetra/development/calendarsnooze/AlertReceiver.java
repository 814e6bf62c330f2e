/*
 * Receives calendar alert broadcasts and passes each one to AlertService, or to the
 * MissingPermission screen when calendar access is not granted. onReceive claims the broadcast,
 * checks the PEnabled preference and runs dispatchAlert on a new thread. dispatchAlert copies the
 * incoming extras, action and data URI into a new intent. startAlertService holds a shared partial
 * wake lock while the service starts, and stopAndReleaseWakeLock lets the service drop that lock
 * when it ends, so lock and wakeLock are state shared by both sides.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

public class AlertReceiver extends BroadcastReceiver {
    /**
     * Monitor for every read or change of wakeLock, since startAlertService and
     * stopAndReleaseWakeLock can run on different threads.
     */
    static final Object lock = new Object();
    /**
     * Created lazily on the first start and then reused by every later alert in the process.
     */
    static PowerManager.WakeLock wakeLock = null;
    private final static String[] calendarPermissions = {"android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR"};

    public static final String[] idProjection =
            new String[]{
                    "_id",
            };

    public void onReceive(final Context context, final Intent intent) {
        AppLog.setFileLogging(AppLog.canLogToFile(context));
        AppLog.debug("CalendarSnooze", "BroadcastReceiver called");

        // Stops lower-priority receivers from getting an ordered alert broadcast; for a normal
        // broadcast there is nothing to abort, so the call is skipped.
        if(isOrderedBroadcast()) { abortBroadcast(); }
        AppLog.debug("CalendarSnooze", "OrderedBroadcast: " + Boolean.toString(isOrderedBroadcast()));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean appEnabled = prefs.getBoolean("PEnabled", true);
        if (appEnabled == false) {
            AppLog.debug("CalendarSnooze", "App not enabled, quitting");
            // Undoes the abort above so that, when the app is switched off, the broadcast still
            // reaches the other receivers.
            clearAbortBroadcast();

        } else {
            Runnable dispatchAlertAction = new Runnable() {
                @Override
                public void run() {
                    dispatchAlert(context, intent);
                }


            };
            Thread thread = new Thread(dispatchAlertAction);
            thread.start();
        }
    }

    /**
     * The backupalarm action only changes the log message; both actions take the same path below.
     */
    public static void dispatchAlert(Context context, Intent intent) {
        if(intent.getAction() != null)
            if (intent.getAction().equals("com.sybetra.development.calendarsnooze.backupalarm")) {
                AppLog.debug("CalendarSnooze", "original intent not received, backup alarm fired, running 1 sec late.");
            } else {
                AppLog.debug("CalendarSnooze", "original intent received, running on time");
            }

        Boolean missingPermission = false;
        // Both calendar permissions must be granted; one denial is enough to route the alert to
        // MissingPermission.
        for(String permission : calendarPermissions) {
            int result = ContextCompat.checkSelfPermission(context, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermission = true;
            }
        }


        if(missingPermission) {
            Intent missingPermissionIntent = new Intent();
            missingPermissionIntent.setClass(context, MissingPermission.class);
            // putExtras(Intent) copies every extra of the incoming alert; the NoExtras marker is
            // added when there were none.
            if (intent.getExtras() != null)
                missingPermissionIntent.putExtras(intent);
            else
                missingPermissionIntent.putExtra("NoExtras", "");
            missingPermissionIntent.putExtra("action", intent.getAction());
            // MissingPermission.forwardIntent looks for this extra to send the intent on to
            // AlertService after permission is granted, instead of opening the main screen.
            missingPermissionIntent.putExtra("CurrentlyReminding", true);
            missingPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is only started when the alert has a data URI; without one the alert
            // ends here.
            if(intent.getData() != null) {
                missingPermissionIntent.putExtra("uri", intent.getData().toString());
                AppLog.info("CalendarSnooze", "received uri:"+intent.getData().toString()+" Time: "+String.valueOf(System.currentTimeMillis()) + " and sent it to alertService through MissingPermission");
                context.startActivity(missingPermissionIntent);
            }
        } else {
            // create intent for service ////////


            Uri uri = intent.getData();
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(context, AlertService.class);
            if (intent.getExtras() != null)
                serviceIntent.putExtras(intent);
            else
                serviceIntent.putExtra("NoExtras", "");
            serviceIntent.putExtra("action", intent.getAction());

            if(uri != null) {
                serviceIntent.putExtra("uri", uri.toString());

                AppLog.info("CalendarSnooze", "received uri:"+uri.toString()+" Time: "+String.valueOf(System.currentTimeMillis()/1000));

            }
            startAlertService(context, serviceIntent);
        }
    }
    /**
     * Takes the shared wake lock before starting AlertService, so the device stays awake until
     * stopAndReleaseWakeLock runs or the timeout ends.
     */
    public static void startAlertService(Context context, Intent intent) {

        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CalendarSnoozeAlertService");
                // With reference counting off, one release frees the lock however many times
                // acquire was called.
                wakeLock.setReferenceCounted(false);
            }

            // Each acquire restarts a 5*60*1000 = 300000 ms timeout, so the lock cannot stay held
            // if the service never releases it.
            wakeLock.acquire(5*60*1000L); // safety: specify timeout here

            try {
                // When startService is refused with IllegalStateException, the retry marks the
                // intent with foregroundService so AlertService can tell how it was started.
                context.startService(intent);
            } catch(IllegalStateException i) { // service start refused: start it as a foreground service
                intent.putExtra("foregroundService", true);
                ContextCompat.startForegroundService(context, intent);
            }
        }
    }

    /**
     * stopSelfResult returns true only when id is the most recent start id, so the lock stays held
     * while newer alerts are still being handled.
     */
    public static void stopAndReleaseWakeLock(Service context, int id) {
        synchronized (lock) {
            if (wakeLock != null) {
                if(context.stopSelfResult(id)) {
                    wakeLock.release();
                }
            }
        }
    }

}
