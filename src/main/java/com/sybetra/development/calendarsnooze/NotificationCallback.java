/*
 * Handles taps on the buttons of an alert notification, reading the alert id and a "Function" code
 * from the starting intent. Every tap first cancels the alert's repeat alarm and its notification,
 * then code 0 dismisses the alert and code 1 snoozes it. Any other code, including a missing
 * extra, does nothing more. Both actions clear the wear notifications, stop the alert's viewEvent
 * instances and stop any speech for the alert.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public class NotificationCallback extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras default to 0, so a tap without "AlertID" acts on alert id 0.
        long alertId = intent.getLongExtra("AlertID", 0);
        long eventEnd = intent.getLongExtra("end", 0);
        long eventBegin = intent.getLongExtra("begin", 0);
        AppLog.verbose(this.getClass().getSimpleName(), "received a button click on the notification with id: 3424"+alertId);

        //cancel the repeat alarm
        AlarmScheduler.cancelReminder(getApplicationContext(), alertId);

        //Remove the notification
        CalendarNotifications.cancelAlertNotification(getApplicationContext(), alertId);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        WearNotifier wearNotifier = AlertService.wearNotifier;
        // A missing "Function" extra defaults to 2, which falls through to the default branch, so
        // only the cancellations above take effect.
        switch (intent.getIntExtra("Function", 2)) {
            case 0:
                //dismiss selected
                dismissFromButton(wearNotifier, alertId, this);
                break;
            case 1:
                //snooze selected
                snoozeFromButton(prefs, wearNotifier, alertId, intent, this);
                break;
            default:
                //original notification body selected or non-supported function
                break;
        }
        // START_NOT_STICKY keeps the system from recreating this service with a null intent after
        // it is killed.
        return Service.START_NOT_STICKY;
    }

    private static void snoozeFromButton(final SharedPreferences prefs,
                                         WearNotifier wearNotifier,
                                         long alertId, Intent intent, Context context) {
        // The preference holds the snooze length in minutes as text, defaulting to "5".
        String buttonTime =prefs.getString("PButtonTime", "5");

        long snoozeuntil = 0;
        // Only plain digits are accepted: "5" gives now + 5 × 60000 = 300000 ms ahead, while a
        // value such as "5m" or "" leaves snoozeuntil at 0.
        if(buttonTime.matches("[0-9]+")) { //looks like just an int
            long minutes = Long.parseLong(buttonTime);
            snoozeuntil = System.currentTimeMillis() + (minutes * DateUtils.MINUTE_IN_MILLIS);
        }
        if(wearNotifier!=null)
            wearNotifier.cancelAllNotifications();

        AppLog.verbose(NotificationCallback.class.getSimpleName(),"calling viewevent to stop all instances with id: "+ alertId);

        viewEvent.stopInstances(alertId);
        //also stop TTS
        SpeechService.stopForAlert(alertId);

        // A zero snoozeuntil skips scheduling, so a non-numeric preference stops the alert without
        // snoozing it.
        if (snoozeuntil != 0)
            Statics.scheduleSnooze(context.getApplicationContext(), snoozeuntil,
                    alertId,
                    intent.getLongExtra("dtStart", 0),
                    intent.getLongExtra("dtEnd", 0));

    }

    /**
     * Dismiss path: it cancels the notification again and records the dismissal through
     * Statics.dismissAlert.
     */
    private static void dismissFromButton(WearNotifier wearNotifier, long alertId, Context context) {
        if(wearNotifier!=null)
            wearNotifier.cancelAllNotifications();
        viewEvent.stopInstances(alertId);
        CalendarNotifications.cancelAlertNotification(context.getApplicationContext(), alertId);
        Statics.dismissAlert(context.getApplicationContext(), alertId);
        SpeechService.stopForAlert(alertId);
    }
}
