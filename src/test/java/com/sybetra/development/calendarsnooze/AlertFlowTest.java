/*
 * Robolectric tests that drive the app's start, the permission screen and the ways an alert is
 * raised, checking the results in the alert database, posted notifications, scheduled alarms and
 * started activities. Each test prepares the phone with phone(), adds calendar events through
 * TestSupport, then sends the calendar's reminder broadcast or fires a captured alarm. The
 * AlertService start that follows is awaited and run by hand, with its own looper idled. Stored
 * alert states are read as 0 snoozed, 1 showing and 2 dismissed, the same values snoozeCalendar
 * labels.
 */
package com.sybetra.development.calendarsnooze;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.sybetra.development.calendarsnooze.TestSupport.alarms;
import static com.sybetra.development.calendarsnooze.TestSupport.broadcast;
import static com.sybetra.development.calendarsnooze.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, the permission screen and the ways an alert is raised. */
@RunWith(RobolectricTestRunner.class)
public class AlertFlowTest {
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60000L;
    private final Application app = TestSupport.app();
    /**
     * Begin is ten minutes from the test's start and end an hour after it, so a 10-minute reminder
     * is due right away.
     */
    private final long begin = System.currentTimeMillis() + 10 * MIN, end = begin + 60 * MIN;

    @Test
    public void startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(snoozeCalendar.class.getName(), launch.getComponent().getClassName());
        // Without the permissions the start screen finishes at once and hands over to the
        // permission screen.
        assertTrue(Robolectric.buildActivity(snoozeCalendar.class, launch).setup().get().isFinishing());
        assertEquals(MissingPermission.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        phone(true);
        snoozeCalendar start = Robolectric.buildActivity(snoozeCalendar.class, launch).setup().get();
        assertFalse(start.isFinishing());
        TestSupport.draw(start.getWindow());
        assertNotNull(start.findViewById(R.id.alertList));
        // With the permissions granted, opening the start screen launches nothing further.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void grantMissingPermissions() throws Exception {
        phone(false);
        long event = TestSupport.addEvent("Team meeting", begin, end, 10);
        TestSupport.fireAlert(event, begin, end, 10);
        // The calendar permissions are not granted, so the reminder broadcast has to end up on the
        // permission screen instead of storing the alert.
        broadcast(reminder(begin - 10 * MIN));
        Intent held = awaitStarted(MissingPermission.class);

        MissingPermission screen = Robolectric.buildActivity(MissingPermission.class, held).setup().get();
        TestSupport.draw(screen.getWindow());
        screen.findViewById(R.id.okButton).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).containsAll(List.of(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)));
        TestSupport.grantCalendar();
        // An all-zero results array means every permission was granted, because PERMISSION_GRANTED
        // is 0.
        screen.onRequestPermissionsResult(0, asked, new int[asked.length]);
        assertTrue(screen.isFinishing());
        runService(awaitService());
        // After the grant, the held reminder is processed and exactly one showing alert is stored.
        assertEquals(1, count("state=1"));

        // Built without an intent, as when opened from the start screen, a grant leads back to
        // snoozeCalendar instead of to the alert service.
        MissingPermission fromStart = Robolectric.buildActivity(MissingPermission.class).setup().get();
        fromStart.onRequestPermissionsResult(0, asked, new int[asked.length]);
        assertEquals(snoozeCalendar.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void catchCalendarReminder() throws Exception {
        phone(true);
        long event = TestSupport.addEvent("Team meeting", begin, end, 10);
        Uri providerAlert = raise(event, 10);

        // The stored alert keeps the provider alert's id, and the provider's own alert is marked
        // dismissed so the calendar does not show it again.
        long id = ids("state=1 AND alertID=" + providerAlert.getLastPathSegment())[0];
        Cursor p = app.getContentResolver().query(providerAlert, new String[]{CalendarAlerts.STATE}, null, null, null);
        assertTrue(p.moveToFirst());
        assertEquals(CalendarAlerts.STATE_DISMISSED, p.getInt(0));
        p.close();

        Notification n = shadowOf(nm()).getNotification((int) (3424 + id));
        // The alert's notification carries two actions, the first labelled Dismiss, and one
        // remindReceiver alarm is scheduled.
        assertEquals(2, n.actions.length);
        assertEquals("Dismiss", n.actions[0].title.toString());
        assertEquals(1, scheduled(remindReceiver.class).size());
        Intent view = awaitStarted(viewEvent.class);
        assertEquals("content://calendar/snooze_alerts/" + id, view.getDataString());
        viewEvent screen = Robolectric.buildActivity(viewEvent.class, view).setup().get();
        TestSupport.draw(screen.getWindow());
        assertTrue(TestSupport.texts(screen.getWindow().getDecorView()).contains("Team meeting"));

        // in one scan, a reminder of the event just raised (within 50 s) is skipped, not the rest
        long other = TestSupport.addEvent("Review", begin - 5 * MIN, end, 10);
        TestSupport.fireAlert(other, begin - 5 * MIN, end, 10);
        // The second raise of the first event comes well within 50 s of the first, so its 5-minute
        // reminder is dropped while the other event's alert is still stored.
        raise(event, 5);
        assertEquals(0, count("mins=5"));
        assertEquals(1, count("state=1 AND event_id=" + other));
    }

    @Test
    public void backupAlarm() throws Exception {
        phone(true);
        long event = TestSupport.addEvent("Team meeting", begin, end, 10);
        for (int minutes : new int[]{5, 2}) {
            ContentValues rem = new ContentValues();
            rem.put(CalendarContract.Reminders.EVENT_ID, event);
            rem.put(CalendarContract.Reminders.MINUTES, minutes);
            app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, rem);
        }
        // Eight days ahead, this event lies beyond the range that gets backup alarms.
        TestSupport.addEvent("Next week", begin + 8 * 1440 * MIN, end + 8 * 1440 * MIN, 10);

        // the 10-minute reminder is due now: no backup; the next week's event is too far ahead
        assertTrue(Statics.scheduleBackupAlarms(app));
        List<ScheduledAlarm> alarms = scheduled(AlertReceiver.class);
        assertEquals(2, alarms.size());
        // Each backup fires one second after its reminder time: begin minus 5 minutes plus 1000
        // ms, and begin minus 2 minutes plus 1000 ms.
        assertEquals(begin - 5 * MIN + 1000, alarms.get(0).triggerAtTime);
        assertEquals(begin - 2 * MIN + 1000, alarms.get(1).triggerAtTime);

        fire(alarms.get(0));
        // Firing the first backup raises the 5-minute reminder on its own, without a calendar
        // broadcast.
        assertEquals(1, count("state=1 AND mins=5"));
        // the calendar's own broadcast for that reminder comes a minute late
        age();
        raise(event, 5);
        // Even outside the 50 s window, the late calendar broadcast for a reminder the backup
        // already raised stores no second alert.
        assertEquals(1, count(null));
        // the other reminder: the calendar's broadcast first, then its backup alarm
        age();
        raise(event, 2);
        assertEquals(1, count("state=1 AND mins=2"));
        // each raised alert cancelled its backup alarm
        assertTrue(scheduled(AlertReceiver.class).isEmpty());
        age();
        fire(alarms.get(1));
        // The remaining backup, fired after its reminder was raised, adds nothing, which leaves
        // the 5-minute and 2-minute alerts.
        assertEquals(2, count(null));

        // a backup alarm uri that does not parse still releases the wake lock
        broadcast(new Intent("com.sybetra.development.calendarsnooze.backupalarm", Uri.parse("content://com.sybetra.development.calendarsnooze.backupalarm/" + event))
                .putExtra(CalendarAlerts.ALARM_TIME, begin));
        runService(awaitService());
        // The wake lock must be released even on this failed path.
        assertFalse(AlertReceiver.wakeLock.isHeld());
    }

    @Test
    public void snoozedAlertFiresAgain() throws Exception {
        phone(true);
        long event = TestSupport.addEvent("Team meeting", begin, end, 10);
        ContentValues allDay = new ContentValues();
        allDay.put(CalendarContract.Events.ALL_DAY, 1);
        // Making the event all-day lets the test check that the re-raised notification keeps the
        // all-day text without times.
        app.getContentResolver().update(Statics.eventUri(event), allDay, null, null);
        raise(event, 10);
        shadowOf(app).clearNextStartedActivities();
        long id = ids("state=1")[0];
        CharSequence shown = shadowOf(nm()).getNotification((int) (3424 + id)).extras.getCharSequence(Notification.EXTRA_TEXT);

        Statics.scheduleSnooze(app, System.currentTimeMillis() + 5 * MIN, id, begin, end);
        assertEquals(1, count("state=0"));
        // Snoozing removes the notification and leaves one AlertReceiver alarm for the snooze
        // time.
        assertNull(shadowOf(nm()).getNotification((int) (3424 + id)));
        ScheduledAlarm snooze = scheduled(AlertReceiver.class).get(0);
        fire(snooze);
        assertEquals(1, count("state=1"));
        // shown again as the event is: all-day, without times
        assertEquals(shown.toString(), shadowOf(nm()).getNotification((int) (3424 + id)).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("content://calendar/snooze_alerts/" + id, awaitStarted(viewEvent.class).getDataString());

        assertTrue(Statics.isAlertStored(app, id));
        assertFalse(Statics.isAlertStored(app, id + 1));
        Statics.dismissAlert(app, id);
        // Firing the same snooze alarm after the dismissal must not bring the alert back: the
        // state stays 2 and no notification or screen appears.
        fire(snooze);
        assertEquals(1, count("state=2"));
        assertNull(shadowOf(nm()).getNotification((int) (3424 + id)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The calendar stand-in and the package signature a phone gives; the calendar permissions if granted. */
    private void phone(boolean granted) {
        // The calendar provider and the app's signature are set up in both cases; only the
        // permissions depend on the argument.
        if (granted) TestSupport.grantCalendar();
        TestSupport.calendarProvider();
        TestSupport.signApp();
    }

    /** The calendar fires the event's reminder now; the app handles it. Returns the provider alert's uri. */
    private Uri raise(long event, int minutes) throws Exception {
        ContentValues a = new ContentValues();
        a.put(CalendarAlerts.EVENT_ID, event);
        a.put(CalendarAlerts.BEGIN, begin);
        a.put(CalendarAlerts.END, end);
        // The alarm time lies one second in the past, so the app sees the reminder as already due.
        a.put(CalendarAlerts.ALARM_TIME, System.currentTimeMillis() - 1000);
        a.put(CalendarAlerts.MINUTES, minutes);
        Uri alert = app.getContentResolver().insert(CalendarAlerts.CONTENT_URI, a);
        broadcast(reminder(System.currentTimeMillis() - 1000));
        runService(awaitService());
        return alert;
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        idle();
        runService(awaitService());
    }

    /** The provider's reminder broadcast, as the phone's calendar sends it. */
    private static Intent reminder(long alarmTime) {
        return new Intent(CalendarContract.ACTION_EVENT_REMINDER, Uri.parse("content://com.android.calendar/" + alarmTime))
                .putExtra(CalendarAlerts.ALARM_TIME, alarmTime);
    }

    /** Moves the stored alerts' creation a minute back, out of the 50 s duplicate window. */
    private void age() {
        // Shifts creationTime back 60000 ms, one minute.
        AlertDatabase db = new AlertDatabase(app).open();
        db.execSql("UPDATE alerts SET creationTime=creationTime-60000");
        db.close();
    }

    private Intent awaitService() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and returns null if no service was
        // started.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedService() == null; i++) Thread.sleep(10);
        return shadowOf(app).getNextStartedService();
    }

    private Intent awaitStarted(Class<?> activity) throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) Thread.sleep(10);
        Intent started = shadowOf(app).getNextStartedActivity();
        // Fails the test when the first started activity is not the expected class.
        assertEquals(activity.getName(), started.getComponent().getClassName());
        return started;
    }

    private void runService(Intent intent) {
        assertEquals(AlertService.class.getName(), intent.getComponent().getClassName());
        // The service's private looper is taken by reflection and drained, then the main looper,
        // so the work it posted has finished before the assertions.
        AlertService s = Robolectric.buildService(AlertService.class, intent).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(s, "looper")).idle();
        idle();
    }

    private List<ScheduledAlarm> scheduled(Class<?> receiver) {
        List<ScheduledAlarm> all = new java.util.ArrayList<>(alarms().getScheduledAlarms());
        // Only alarms whose saved intent targets the given receiver are kept, sorted by trigger
        // time so index 0 is the earliest.
        all.removeIf(a -> !receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()));
        all.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        return all;
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The stored alerts' ids that match. */
    private long[] ids(String where) {
        AlertDatabase db = new AlertDatabase(app).open();
        Cursor c = db.queryAlerts(where);
        long[] ids = new long[c.getCount()];
        // Column 0 of queryAlerts is read as the alert id; a null where matches every stored
        // alert.
        for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
        c.close();
        db.close();
        return ids;
    }

    private int count(String where) {
        return ids(where).length;
    }
}
