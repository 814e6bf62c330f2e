/*
 * Exercises the app's background paths through broadcasts: package update and boot re-arming
 * alarms, the periodic check, and notification channel rebuilding. phone() signs the app and seeds
 * a "Standup" event starting 7200000 ms (2 h) ahead and ending 9000000 ms (2.5 h) ahead. alert()
 * writes rows for that event straight into AlertDatabase. alarmFor() and started() then inspect
 * the scheduled alarms and started services by the alert's data uri.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;


import static com.sybetra.development.calendarsnooze.TestSupport.alarms;
import static com.sybetra.development.calendarsnooze.TestSupport.broadcast;
import static com.sybetra.development.calendarsnooze.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot and update, the background check and the notification channels. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Prefix shared by the ids of all the app's notification channels.
     */
    private static final String CH = "com.sybetra.development.calendarsnooze.notifications.";
    private final Application app = TestSupport.app();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Taken once per test instance; the event times and the alert times are offsets from it.
     */
    private final long now = System.currentTimeMillis();
    private long event;
    private int fired;

    @Before
    public void phone() {
        TestSupport.grantCalendar();
        TestSupport.calendarProvider();
        TestSupport.signApp();
        event = TestSupport.addEvent("Standup", now + 7200000, now + 9000000, 10);
    }

    private long alert(long alarmTime, int state) {
        // Writes a row for the seeded event with the given alarm time and state, and returns the
        // row id.
        AlertDatabase db = new AlertDatabase(app).open();
        long id = db.insertAlert(event, alarmTime, now, 0, state, now + 7200000, now + 9000000,
                "content://com.android.calendar/events/" + event, "Standup", 1, 1, 0, 10);
        db.close();
        return id;
    }

    /** Trigger time of the alarm whose intent has this data uri, or null. */
    private Long alarmFor(String data) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Uri u = shadowOf(a.operation).getSavedIntent().getData();
            // A prefix match, so that uris with further path segments, like the backup alarm's,
            // are found too.
            if (u != null && u.toString().startsWith(data)) return a.getTriggerAtMs();
        }
        return null;
    }

    private int started(String data) {
        int n = 0;
        Intent i;
        // Each call empties the queue of started services, so counts from repeated calls must be
        // summed by the caller, as the waitFor loops do with fired.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (data.equals(i.getStringExtra("uri"))) n++;
        return n;
    }

    @Test
    public void bootRearmsSnoozedRepostsShownAndMigratesSpeech() throws Exception {
        sp.edit().putString("PPreSpeech", "Hey").putBoolean("inviteNotificationSent", true).commit();
        // missed is a minute overdue, later is due in 10 minutes, and shown has state 1.
        long missed = alert(now - 60000, 0), later = alert(now + 600000, 0), shown = alert(now - 1000, 1);

        // an update of another package is not ours
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.other")));
        // PPreSpeech still being present shows that the update handling did not run.
        assertTrue(sp.contains("PPreSpeech"));

        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));

        long missedAt = alarmFor("content://calendar/snooze_alerts/" + missed);
        // The overdue alert is re-armed 10 to 20 seconds from now rather than at its past time.
        assertTrue(missedAt >= now + 10000 && missedAt < now + 20000);
        // A future alert keeps its exact time.
        assertEquals(now + 600000, (long) alarmFor("content://calendar/snooze_alerts/" + later));
        assertNull(alarmFor("content://calendar/snooze_alerts/" + shown));
        // A state-1 alert gets no alarm; its notification is posted again under 3424 plus its row
        // id.
        assertNotNull(shadowOf(nm).getNotification((int) (3424 + shown)));
        // The old PPreSpeech value is merged in front of PSpeech. PSpeechReminder gets the same
        // tail without it, and the old key is removed.
        assertEquals("Hey %T %LA %D", sp.getString("PSpeech", null));
        assertEquals(" %T %LA %D", sp.getString("PSpeechReminder", null));
        assertFalse(sp.contains("PPreSpeech"));
        // the signature check stays in force: a test key is not the release key, so the
        // insistent, uncleared notification is posted
        Notification warn = shadowOf(nm).getNotification(566);
        assertNotNull(warn);
        assertTrue((warn.flags & Notification.FLAG_NO_CLEAR) != 0);

        // without PFireMissed a missed alert is skipped
        sp.edit().putBoolean("PFireMissed", false).commit();
        long skipped = alert(now - 60000, 0);
        // With PFireMissed false, a boot leaves the overdue alert without an alarm.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarmFor("content://calendar/snooze_alerts/" + skipped));
    }

    @Test
    public void updateUpgradesOldAlertDatabase() throws Exception {
        // before version 4 the old alerts are dropped and the table made anew
        oldDatabase(3, "_id INTEGER PRIMARY KEY, event_id INTEGER", "1, " + event);
        // The first row inserted after the upgrade gets id 1 again, which shows the version-3 row
        // was dropped and the table rebuilt.
        assertEquals(1, alert(now, 1));
        // Deleted so the version-5 case starts from nothing.
        app.deleteDatabase("snoozeCalendar.db");
        // from version 5 the alerts are kept, an event without a title too
        long untitled = TestSupport.addEvent(null, now + 7200000, now + 9000000, 10);
        oldDatabase(5, "_id INTEGER PRIMARY KEY, event_id INTEGER, alarmTime INTEGER, creationTime INTEGER, notifyTime INTEGER,"
                + " state INTEGER, beginTime INTEGER, endTime INTEGER, alert_id INTEGER, uri TEXT", "7, " + untitled + ", " + (now + 600000) + ", 0, 0, 0, 0, 0, 1, ''");
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        // An alarm at the stored time for row 7 shows the row was kept through the upgrade.
        assertEquals(now + 600000, (long) alarmFor("content://calendar/snooze_alerts/7"));
    }

    private void oldDatabase(int version, String columns, String row) {
        // The database directory is created first, because nothing may have opened a database yet.
        app.getDatabasePath("snoozeCalendar.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("snoozeCalendar.db"), null);
        db.execSQL("CREATE TABLE alerts (" + columns + ")");
        db.execSQL("INSERT INTO alerts VALUES (" + row + ")");
        // The schema version is set by hand, so the app's helper meets an older database on its
        // next open.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void backgroundCheckInvitesOnceArmsBackupsFiresMissedAndNextCheck() throws Exception {
        // Turns the periodic check on with a 15-minute interval.
        sp.edit().putBoolean("PCheck", true).putString("PCheckInterval", "15").commit();
        final String missed = "content://calendar/snooze_alerts/" + alert(now - 60000, 0);

        broadcast(new Intent("com.sybetra.development.calendarsnooze.performcheck"));
        // each missed alert starts AlertService twice: directly and through AlertReceiver
        waitFor(() -> (fired += started(missed)) >= 2 && sp.getLong("nextCheck", 0) > 0);
        // The invite notification, id -187, is posted on the first check.
        assertNotNull(shadowOf(nm).getNotification(-187));
        // The backup alarm for the event is set to its start, minus 600000 ms (10 minutes), plus
        // 1000 ms.
        assertEquals(now + 7200000 - 600000 + 1000,
                (long) alarmFor("content://com.sybetra.development.calendarsnooze.backupalarm/" + event + "/"));
        long next = sp.getLong("nextCheck", 0);
        // The next check is 15 minutes out, within one more minute for the time the check took.
        assertTrue(next >= now + 15 * 60000 && next < now + 16 * 60000);
        // Waits until a performcheck alarm exists at exactly that stored time.
        waitFor(() -> {
            for (ScheduledAlarm a : alarms().getScheduledAlarms())
                if ("com.sybetra.development.calendarsnooze.performcheck".equals(shadowOf(a.operation).getSavedIntent().getAction())
                        && a.getTriggerAtMs() == next) return true;
            return false;
        });

        // a calendar change runs the check again: the missed alert fires again, the invite does not
        nm.cancel(-187);
        broadcast(new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://com.android.calendar")));
        // A total of 4 means two more starts for the missed alert from this second check.
        waitFor(() -> (fired += started(missed)) >= 4);
        assertNull(shadowOf(nm).getNotification(-187));
        // A check started by a calendar change leaves nextCheck as it was.
        assertEquals(next, sp.getLong("nextCheck", 0));
    }

    @Test
    public void channelsRenumberedWithSettings() {
        sp.edit().putBoolean("PVibrate", false).putString("PLedColor", "#FF0000").commit();
        CalendarNotifications.recreateChannels(app);
        // Called twice: afterwards only the ".1" channel exists and the ".0" one has been removed.
        CalendarNotifications.recreateChannels(app);
        assertNotNull(nm.getNotificationChannel(CH + "other"));
        assertNull(nm.getNotificationChannel(CH + "calendar.all.0"));
        NotificationChannel all = nm.getNotificationChannel(CH + "calendar.all.1");
        // With vibration off the pattern is just {0}.
        assertArrayEquals(new long[]{0}, all.getVibrationPattern());
        // "#FF0000" is read as ARGB 0xFFFF0000, with full alpha.
        assertEquals(0xFFFF0000, all.getLightColor());
        assertEquals("Alerts: " + app.getString(R.string.allcalendar), all.getName().toString());

        // per-calendar settings: "all" channels go, calendar 1 gets its own with its own pattern
        sp.edit().putBoolean("PSameSettings", false).putBoolean("PVibrate1", true).putString("PVibPatern1", "0,100,200").commit();
        CalendarNotifications.recreateChannels(app);
        assertNull(nm.getNotificationChannel(CH + "calendar.all.1"));
        NotificationChannel cal = nm.getNotificationChannel(CH + "calendar.1.1");
        // Calendar 1 is named "Work" by the seeded provider.
        assertEquals("Alerts: Work", cal.getName().toString());
        assertTrue(cal.shouldVibrate());
        assertArrayEquals(new long[]{0, 100, 200}, cal.getVibrationPattern());
        assertEquals(1, sp.getInt("ALL-COUNT", -1));
        int others = 0;
        // Three rebuilds still leave a single "other" channel.
        for (NotificationChannel c : nm.getNotificationChannels())
            if (c.getId().endsWith("other")) others++;
        assertEquals(1, others);

        // a simple notification (invite, loading) leaves the calendar's channel and its alerts alone
        CalendarNotifications.showSimpleNotification(app, "Invite", "", false, -187, null);
        assertNotNull(nm.getNotificationChannel(CH + "calendar.1.1"));
    }
}
