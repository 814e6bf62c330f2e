/*
 * Sets and clears one wake-up alarm per calendar alert, each delivered as a broadcast to
 * remindReceiver. scheduleReminder and cancelReminder build the PendingIntent from the same
 * receiver class, the same per-alert data URI and the same request code, 3424 plus the alert id,
 * which is how a later cancel finds the alarm set earlier.
 */
package com.sybetra.development.calendarsnooze;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

public class AlarmScheduler {
    /**
     * minutesToReminder is the interval in minutes, as PFirstSetTime and PSecondSetTime hold it.
     */
    public static void scheduleReminder(Context context, int minutesToReminder,
                                        long dtStart, long dtEnd, long myAlertID, int fired) {
        AppLog.debug("CalendarSnooze", "New reminder scheduled for myID " + String.valueOf(myAlertID) + " over " + String.valueOf(minutesToReminder) + " min, fired : " + String.valueOf(fired));

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, remindReceiver.class);
        intent.putExtra("myAlertID",myAlertID);
        intent.putExtra("beginTime",dtStart);
        intent.putExtra("endTime",dtEnd);
        intent.putExtra("fired", fired);
        intent.setData(Uri.parse("content://calendar/snooze_alerts/" + Long.toString(myAlertID)));
        // FLAG_UPDATE_CURRENT makes a reschedule for the same alert reuse the existing
        // PendingIntent with the new extras, so the alarm manager replaces the old alarm instead
        // of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(context, (int)(3424+myAlertID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From Android M, setAndAllowWhileIdle lets the alarm fire during Doze, and older versions
        // use plain set. The trigger is wall-clock now plus the minutes, e.g. 10 minutes adds
        // 600000 ms.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutesToReminder * DateUtils.MINUTE_IN_MILLIS, pending);
        }
        else{
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutesToReminder * DateUtils.MINUTE_IN_MILLIS, pending);
        }
    }
    public static void cancelReminder(Context context, long myAlertID) {
        AppLog.debug("CalendarSnooze", "clearing reminder for alert"+myAlertID);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // need to reset intent to identify alarm
        Intent intent = new Intent(context, remindReceiver.class);
        intent.setData(Uri.parse("content://calendar/snooze_alerts/" + Long.toString(myAlertID)));
        // Extras take no part in PendingIntent matching, so this intent without them still equals
        // the scheduled one.
        PendingIntent pending = PendingIntent.getBroadcast(context, (int)(3424+myAlertID), intent, 0);
        am.cancel(pending);
    }
}
