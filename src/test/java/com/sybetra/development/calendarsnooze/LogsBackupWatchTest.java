/*
 * Drives the app through its reminder broadcast and checks three side paths: file logging and the
 * log viewer, the backup content provider's queries and authorised file opening, and the messages
 * sent to a smartwatch with the replies that snooze or dismiss. Each test first calls
 * TestSupport.grantCalendar and TestSupport.signApp, then uses remind() to deliver the reminder
 * and take the AlertService start it queues. The watch tests read WearNotifier's static message
 * and client, so they reset them and then wait on them. Results are checked through AlertDatabase
 * rows, scheduled alarms and toasts, and preferences written by one step are read by the services
 * started after it.
 */
package com.sybetra.development.calendarsnooze;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.sybetra.development.calendarsnooze.stubs.BackupAppProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Calendar;

import static com.sybetra.development.calendarsnooze.TestSupport.alarms;
import static com.sybetra.development.calendarsnooze.TestSupport.broadcast;
import static com.sybetra.development.calendarsnooze.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Logging to a file and viewing the logs, the backup provider and the watch. */
@RunWith(RobolectricTestRunner.class)
public class LogsBackupWatchTest {
    private final Application app = TestSupport.app();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Taken once per test instance, so every remind() call carries the same time in its URI and
     * alarmTime, and the snooze times below are measured from it.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void phone() {
        TestSupport.grantCalendar();
        TestSupport.signApp();
    }

    /** The calendar's reminder broadcast, delivered to the receiver the manifest resolves it to. */
    private Intent remind() throws InterruptedException {
        // The data URI ends with now and alarmTime repeats it, so the reminder looks like one the
        // calendar raised at this instant.
        Intent i = new Intent("android.intent.action.EVENT_REMINDER", Uri.parse("content://com.android.calendar/" + now))
                .putExtra("alarmTime", now);
        broadcast(i);
        // Peeking leaves the start queued; getNextStartedService then removes it, so each call
        // returns its own start and the next call waits for a new one.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void logLinesWrittenToDailyFileAndShown() throws Exception {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1, and no field is zero-padded: month index 2
        // on day 5 gives a name ending -3-5.txt.
        File log = new File(Environment.getExternalStorageDirectory(), "CalendarSnooze/logs/" + c.get(Calendar.YEAR)
                + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + ".txt");
        // With write permission granted, only the PLog preference decides whether the file is
        // written.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        remind();
        assertFalse(log.exists()); // PLog off

        sp.edit().putBoolean("PLog", true).commit();
        remind();
        AppLog.setFileLogging(false);
        // Each logged line holds a level letter, the tag and the message, and ends in CRLF.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("D/CalendarSnooze: BroadcastReceiver called\r\n"));

        // The settings screen's "logs" entry builds the viewer's intent, and the viewer is started
        // with that same intent.
        preferences settings = Robolectric.buildActivity(preferences.class).setup().get();
        preferences.settingsFragment.findPreference("logs").performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        viewLogs logs = Robolectric.buildActivity(viewLogs.class, open).setup().get();
        TestSupport.draw(logs.getWindow());
        String shown = ((TextView) logs.findViewById(R.id.logText)).getText().toString();
        // The viewer heads each file's text with its name between "===" markers.
        assertTrue(shown.startsWith("=== " + log.getName() + " ==="));
        assertTrue(shown.contains("BroadcastReceiver called"));
    }

    @Test
    public void backupProviderAnswersAndOpensFilesOnlyWhenAuthorised() throws Exception {
        // After authorize(7) on this provider, requests carrying 7 are no longer refused, as the
        // null results before it show.
        BackupAppProviderStandIn backupApp = Robolectric.buildContentProvider(BackupAppProviderStandIn.class)
                .create(BackupAppProviderStandIn.AUTHORITY).get();
        ContentResolver cr = app.getContentResolver();
        // The path picks the request: MyBackupQuery lists files, MyBackupQueryVersion/<n> asks
        // whether version n is compatible, and getfile<i>/<token> and putfile<i>/<token> open a
        // file for reading or writing.
        String base = "content://com.sybetra.development.calendarsnooze.MyBackupPro/";

        Cursor q = cr.query(Uri.parse(base + "MyBackupQuery"), null, null, null, null);
        // Two files are listed, the last one named file1.
        assertEquals(2, q.getCount());
        q.moveToLast();
        assertEquals("file1", q.getString(q.getColumnIndex("URI_NAME")));
        Cursor v = cr.query(Uri.parse(base + "MyBackupQueryVersion/3"), null, null, null, null);
        v.moveToFirst();
        assertEquals(1, v.getInt(v.getColumnIndex("VERSION_COMPATIBLE")));

        // Unauthorised opens give null rather than throwing, for reads and writes alike.
        assertNull(cr.openFileDescriptor(Uri.parse(base + "getfile0/7"), "r"));
        assertNull(cr.openFileDescriptor(Uri.parse(base + "putfile1/7"), "rw"));
        // authorised, getfile0 opens the database at the path written in the provider; this host
        // has no /data/data, so there it is not found
        backupApp.authorize(7);
        // fail() catches an open that returns without throwing; only a FileNotFoundException
        // naming the database path counts as passing.
        try {
            cr.openFileDescriptor(Uri.parse(base + "getfile0/7"), "r");
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage().contains("/data/data/com.sybetra.development.calendarsnooze/databases/snoozeCalendar.db"));
        }
    }

    @Test
    public void watchGetsOptionsAndSnoozesOrDismisses() throws Exception {
        TestSupport.calendarProvider();
        // The event starts an hour ahead and lasts 30 minutes, so it is still to come when the
        // alert is raised.
        long begin = now + 3600000, end = begin + 1800000;
        long ev = TestSupport.addEvent("Review", begin, end, 70);
        TestSupport.fireAlert(ev, begin, end, 70);
        // Worked through the rules checked below: 5 stays, 400 is dropped for being over 360, B15
        // and E5 stay, and D is put first, giving D@##%5@##%B15@##%E5.
        sp.edit().putString("PSnoozeTimes", "5,400,B15,E5").commit();
        // Cleared so the waits below see only the notifier and client this service run creates,
        // not ones left by another test.
        AlertService.wearNotifier = null;
        WearNotifier.apiClient = null;

        Robolectric.buildService(AlertService.class, remind()).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && WearNotifier.apiClient != null);
        waitFor(() -> WearNotifier.apiClient.isConnected()); // the message was accepted and the watch client connects
        // Fields are split on #%#@: 1 is the title, 2 the time or day text, 4 the button labels
        // and 5 the option codes, each list split again on @##%.
        String[] fields = WearNotifier.message.split("#%#@");
        assertEquals("Review", fields[1]);
        // free edition: plain minutes up to 360 only; Dismiss first
        assertEquals("D@##%5@##%B15@##%E5", fields[5]);
        assertEquals(app.getString(R.string.dismissLabel), fields[4].split("@##%")[0]);

        AlertDatabase db = new AlertDatabase(app).open();
        // The alert just raised is the only row in state 1.
        Cursor a = db.queryAlerts("state=1");
        assertTrue(a.moveToFirst());
        long id = a.getLong(0);
        a.close();
        // The reply SnzMsg#%#@5 snoozes by 5 minutes: the row goes to state 0 and its alarmTime
        // lands between now+300000 and now+360000 ms, the extra minute covering time spent in the
        // test.
        AlertService.wearNotifier.onMessageReceived(() -> "SnzMsg#%#@5".getBytes());
        a = db.getAlert(id);
        assertEquals(0, a.getInt(a.getColumnIndex("state")));
        long at = a.getLong(a.getColumnIndex("alarmTime"));
        assertTrue(at >= now + 300000 && at < now + 360000);
        a.close();
        boolean armed = false;
        for (ScheduledAlarm s : alarms().getScheduledAlarms())
            armed |= s.getTriggerAtMs() == at && ("content://calendar/snooze_alerts/" + id).equals(shadowOf(s.operation).getSavedIntent().getDataString());
        assertTrue(armed);
        assertEquals("Snoozed for " + Statics.formatDuration(5L, app) + " from smartwatch", ShadowToast.getTextOfLatestToast());

        // The DISMISSED reply moves the row to state 2.
        AlertService.wearNotifier.onMessageReceived(() -> "DISMISSED".getBytes());
        a = db.getAlert(id);
        assertEquals(2, a.getInt(a.getColumnIndex("state")));
        a.close();
        db.close();

        // an all-day event raised by its backup alarm reaches the watch as its day, without times
        long day = (now / 86400000L + 3) * 86400000L;
        // day is midnight UTC three days on: now / 86400000 drops the part day, so a now 1.5 days
        // after the epoch gives 1, and day becomes 4 × 86400000.
        ContentValues allDay = new ContentValues();
        allDay.put(CalendarContract.Events.ALL_DAY, 1);
        app.getContentResolver().update(Statics.eventUri(TestSupport.addEvent("Holiday", day, day + 86400000L, 60)), allDay, null, null);
        // Only alarms whose data mentions backupalarm are sent; sending one queues the
        // AlertService start taken below.
        assertTrue(Statics.scheduleBackupAlarms(app));
        for (ScheduledAlarm s : alarms().getScheduledAlarms())
            if (shadowOf(s.operation).getSavedIntent().getDataString().contains("backupalarm")) s.operation.send();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(AlertService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> WearNotifier.message.contains("Holiday"));
        // For an all-day event field 2 holds the date with its weekday instead of a time range.
        assertEquals(DateUtils.formatDateTime(app, day, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY),
                WearNotifier.message.split("#%#@")[2]);

        // an empty option (doubled comma) is left out
        AlertService.wearNotifier.showNotification("Holiday", "", "", "", "5", "5,,10");
        // Dismiss still leads the list, followed by 5 and 10.
        assertEquals("D@##%5@##%10", WearNotifier.message.split("#%#@")[5]);
    }

    @Test
    public void snoozedAlertReachesWatchWithItsOwnEvent() throws Exception {
        TestSupport.calendarProvider();
        long begin = now + 3600000, end = begin + 1800000;
        long ev = TestSupport.addEvent("Snoozed one", begin, end, 70);
        AlertDatabase db = new AlertDatabase(app).open();
        // The fifth argument is the state; 0 is what a row holds after a snooze, as the watch test
        // shows.
        long id = db.insertAlert(ev, now, now, now, 0, begin, end, Statics.eventUri(ev).toString(), "Snoozed one", 1, -1, -1, 70);
        db.close();
        TestSupport.fireAlert(TestSupport.addEvent("Review", begin, end, 70), begin, end, 70);
        // Cleared so the first wait sees only messages from this service.
        WearNotifier.message = null;

        // one service raises Review, then the snoozed alert fires
        ServiceController<AlertService> s = Robolectric.buildService(AlertService.class, remind()).create().startCommand(0, 1);
        waitFor(() -> WearNotifier.message != null && WearNotifier.message.contains("Review"));
        // The same service instance gets a second start, id 2, carrying the snoozed alert's URI;
        // the message must then name that alert's own title, not the Review alert shown before.
        s.withIntent(new Intent().putExtra("uri", "content://calendar/snooze_alerts/" + id)).startCommand(0, 2);
        waitFor(() -> WearNotifier.message.contains("Snoozed one"));
    }
}
