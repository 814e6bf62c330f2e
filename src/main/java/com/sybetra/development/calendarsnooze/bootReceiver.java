/*
 * Handles boot and app-replacement broadcasts. It restarts background checking and runs a
 * signature and hook-class check that can raise a persistent notification. It then migrates stored
 * preferences and alert rows, and rebuilds state from the alert database: alerts in state 0 get
 * their alarms re-registered with AlarmManager, and alerts in state 1 have their notifications
 * shown again. The preferences and the database are opened and released within each onReceive
 * call.
 */
package com.sybetra.development.calendarsnooze;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

public class bootReceiver extends BroadcastReceiver {
    final String logTag = "CalendarSnooze";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only PACKAGE_REPLACED broadcasts for other packages are dropped. The data string is read
        // only when the action matches, and any other action, such as boot, falls through.
        if ((intent.getAction().startsWith("android.intent.action.PACKAGE_REPLACED") && !intent.getDataString().equals("package:com.sybetra.development.calendarsnooze"))) {
            return;
        } else {
            AppLog.debug(logTag, "Boot or upgrade received");
        }

        // Runs first, so background checking is restarted even if a later step throws.
        Statics.startBackgroundCheck(context);

        try {
            PackageManager pm = context.getPackageManager();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The derived signature value is logged only when PSnoozeTimes starts with the given
            // prefix; the default "ff" never does.
            if (sp.getString("PSnoozeTimes", "ff").startsWith("qwerty")) {
                AppLog.debug(logTag, String.valueOf((pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().hashCode()/2+48) & 0x6a955));
            }
            Boolean shf = false;
            // shf becomes true only if the named class can be loaded; any exception, including
            // class-not-found, leaves it false.
            try {
                Class c = Class.forName("SmaliHook");
                c.getMethods().toString();
                AppLog.warning(logTag, "shf");
                shf=true;
            } catch (Exception e) {
                /* Ignore */
            }
            // show a persistent notification when the signature check fails or a hook class is present
            if ((((pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().hashCode()/2+48) & 0x6a955) != 270596 && ((pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString().hashCode()/2+48) & 0x6a955) != 2113) | shf) {
                AppLog.debug(logTag, "ir");
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String notTitle = null, notText = null;
                // A decoding failure is only printed: title or text stays null and the
                // notification is still built and posted.
                try {
                    HexDecoder hd = new HexDecoder();
                    notTitle = new String(hd.decrypt("88d49ffe78b971c6a72810a3394df22f2fc41d89cf1fbec36ef3a014429c67a8"));
                    new String(hd.decrypt("811013bba2d50b504c8286581cdef2f6"));
                    notText = new String(hd.decrypt("0cdd066245e6708881481c942f9cea3d5d0e308e080b1808f64a70da9af4a827fd2813bf3b5118f54a3335c14d1c56002e2f4fdcb1837f86b1630aa826b29f1d65002d85e117fe32b294ec8cdb0ba1a7"));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                // The PendingIntent to launch our activity if the user selects this notification
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0,new Intent(context, snoozeCalendar.class), 0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification).setContentTitle(notTitle).setContentText(notText).setContentIntent(contentIntent);
                Notification n = mBuilder.build();          // build the notification
                n.defaults |= Notification.DEFAULT_SOUND;    //add sound
                // Vibrates immediately for 5 s, pauses 200 ms, and repeats for three 5-second
                // buzzes in all.
                long[] pattern = {0, 5000, 200, 5000, 200, 5000};
                n.vibrate =  pattern; // vibrate
                n.defaults |= Notification.DEFAULT_LIGHTS;   // blinking lights
                n.flags |= Notification.FLAG_INSISTENT;      // sound repeats until the notification is cancelled
                n.flags |= Notification.FLAG_NO_CLEAR;       // notification cannot be cleared

                // Pass the Notification to the NotificationManager:
                mNotificationManager.notify(566, n);

                new AlertDatabase(context);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            // If package info cannot be read, the check is skipped and the remaining boot work
            // still runs.
            e1.printStackTrace();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored API level defaults to 8 when absent, and it is rewritten only when it differs
        // from the running one.
        int currAPI = Integer.parseInt(Build.VERSION.SDK);
        int lastAPI = sp.getInt("lastUsedApi", 8);
        if (currAPI != lastAPI) {
            SharedPreferences.Editor e = sp.edit();
            e.putInt("lastUsedApi", currAPI);
            e.commit();
        }

        if (currAPI == 8 && lastAPI < 8) {
            AlertDatabase db = new AlertDatabase(context);
            db.open();
            db.execSql("UPDATE alerts SET eventUri='content://com.android.calendar/events/'||CAST(event_id as varchar(5))");
            db.close();
        }

        // A one-time move of the legacy speech settings: " %T %LA %D" is appended to each old
        // value, the results are stored under the new keys, and the old keys are removed so this
        // never repeats. A missing PPreSpeechReminder becomes just " %T %LA %D".
        if (sp.contains("PPreSpeech")) {
            SharedPreferences.Editor e = sp.edit();
            e.putString("PSpeech", sp.getString("PPreSpeech", "") + " %T %LA %D");
            e.putString("PSpeechReminder", sp.getString("PPreSpeechReminder", "") + " %T %LA %D");
            e.remove("PPreSpeech");
            e.remove("PPreSpeechReminder");
            e.commit();
        }

        AlertDatabase db = new AlertDatabase(context);
        db.open();

        // Rows in state 0 are alerts still waiting to fire; their alarms must be re-registered
        // after a reboot.
        Cursor c = db.queryAlerts("state=0");
        Long currentTimeMillis = System.currentTimeMillis();
        if (c.moveToFirst()) {

            do {

                long alertTime = c.getLong(c.getColumnIndex("alarmTime"));
                int calID = c.getInt(c.getColumnIndex("calendar_id"));

                // if alarm time is in the past, set it right ahead and remind user (only when "fire missed alarm" is set)
                // do not remind the user about events from calendars which are disabled
                if (alertTime < currentTimeMillis && sp.getBoolean("PFireMissed", true) && PreferenceHelper.getBooleanPref("PCalEnabled", calID, true, sp)) {
                    alertTime = currentTimeMillis + 10000L;
                } else if (alertTime < currentTimeMillis) {
                    alertTime = 0;
                }

                AppLog.debug(logTag, "setting boot alert for : " + Long.toString(c.getLong(c.getColumnIndex("_id"))) + " alertime=" + Long.toString(alertTime) + Boolean.toString(sp.getBoolean("PFireMissed", true)));
                if (alertTime != 0) {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    Intent i = new Intent(context, AlertReceiver.class);
                    i.putExtra("mMyAlertID", c.getLong(c.getColumnIndex("_id")));
                    i.putExtra("beginTime", c.getLong(c.getColumnIndex("beginTime")));
                    i.putExtra("endTime", c.getLong(c.getColumnIndex("endTime")));
                    // The per-alert data URI and the request code 3424+_id (for example, 3429 for
                    // _id 5) keep each alert's PendingIntent distinct. FLAG_UPDATE_CURRENT
                    // refreshes the extras of one that already exists.
                    i.setData(Uri.parse("content://calendar/snooze_alerts/" + Long.toString(c.getLong(c.getColumnIndex("_id")))));

                    PendingIntent pi = PendingIntent.getBroadcast(context, (int) (3424 + c.getLong(c.getColumnIndex("_id"))), i, PendingIntent.FLAG_UPDATE_CURRENT);
                    // From API 23 on, setExactAndAllowWhileIdle lets the alarm fire at the exact
                    // time even in idle mode; older levels use the plain set.
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertTime, pi);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, pi);
                    }
                }
            } while (c.moveToNext());
        }
        c.close();

        // Rows in state 1 get their notification rebuilt from the stored columns, since
        // notifications do not survive a reboot. The eventUri column is parsed back into a Uri.
        c = db.queryAlerts("state=1");
        if (c.moveToFirst()) {
            do {
                CalendarNotifications.showAlertNotification(context, c.getLong(c.getColumnIndex("beginTime")), c.getLong(c.getColumnIndex("endTime")), c.getString(c.getColumnIndex("title")), c.getLong(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("calendar_id")), Uri.parse(c.getString(c.getColumnIndex("eventUri"))));
            } while (c.moveToNext());
        }
        c.close();

        // Closed only after both cursors are closed.
        db.close();
    }
}
