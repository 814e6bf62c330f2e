package com.sybetra.development.calendarsnooze;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.sybetra.development.calendarsnooze.stubs.CalendarProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a phone gives the app (the calendar provider with a calendar, permissions, a signature) and the helpers the tests share. */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is queued on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the app with a test key, not the release key: the app stays the free edition. */
    static void signApp() {
        // The signature goes into the package info that the shadow package manager hands out, so
        // later signature checks in the app see it.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .signatures = new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f")};
    }

    /** Sends the intent to the receiver the manifest resolves it to (Robolectric registers manifest receivers by action only). */
    static void broadcast(Intent intent) {
        // Exactly one manifest receiver must match. Its class is then set on the intent, so the
        // broadcast is delivered explicitly to that receiver.
        List<ResolveInfo> r = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, r.size());
        app().sendBroadcast(intent.setClassName(app(), r.get(0).activityInfo.name));
        idle();
    }

    /** Idles the main looper until done holds (10 s at the most), then asserts it. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps. The final idle and assert let a condition
        // that turned true on the last round still pass.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /** The alarm manager's shadow. */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** One column of the stored alert with this id. */
    static long col(long id, String name) {
        // Opens and closes its own database connection, so the call needs no setup and leaves
        // nothing open.
        AlertDatabase db = new AlertDatabase(app());
        db.open();
        Cursor c = db.getAlert(id);
        long v = c.getLong(c.getColumnIndex(name));
        c.close();
        db.close();
        return v;
    }

    /** Clears the alert screens' static state left by an earlier test. */
    static void resetAlertScreens() {
        // These static fields keep values from earlier tests; each one is set back to empty, null
        // or zero here.
        viewEvent.openInstances.clear();
        viewEvent.foregroundCount = 0;
        viewEvent.shownEvent = null;
        remindReceiver.activeViewCount = 0;
    }

    static void grantCalendar() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /** Registers the calendar stand-in with one calendar (id 1). */
    static void calendarProvider() {
        Robolectric.buildContentProvider(CalendarProviderStandIn.class).create(CalendarProviderStandIn.AUTHORITY);
        ContentValues cal = new ContentValues();
        cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
        // An opaque ARGB colour, alpha ff.
        cal.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff3366cc);
        app().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal);
    }

    /** An event on calendar 1 with one reminder; returns the event id. */
    static long addEvent(String title, long begin, long end, int reminderMinutes) {
        ContentResolver cr = app().getContentResolver();
        ContentValues ev = new ContentValues();
        ev.put(CalendarContract.Events.CALENDAR_ID, 1);
        ev.put(CalendarContract.Events.TITLE, title);
        ev.put(CalendarContract.Events.EVENT_LOCATION, "Room 4");
        ev.put(CalendarContract.Events.DESCRIPTION, "Agenda");
        ev.put(CalendarContract.Events.DTSTART, begin);
        ev.put(CalendarContract.Events.DTEND, end);
        ev.put(CalendarContract.Events.HAS_ALARM, 1);
        ev.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        // insert returns the new row's URI; parseId reads the event id from its last segment.
        long id = ContentUris.parseId(cr.insert(CalendarContract.Events.CONTENT_URI, ev));
        ContentValues rem = new ContentValues();
        rem.put(CalendarContract.Reminders.EVENT_ID, id);
        rem.put(CalendarContract.Reminders.MINUTES, reminderMinutes);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, rem);
        return id;
    }

    /** A provider alert row for the event, fired now; returns its id. */
    static long fireAlert(long eventId, long begin, long end, int minutes) {
        ContentValues a = new ContentValues();
        a.put(CalendarContract.CalendarAlerts.EVENT_ID, eventId);
        a.put(CalendarContract.CalendarAlerts.BEGIN, begin);
        a.put(CalendarContract.CalendarAlerts.END, end);
        // The alarm time is begin minus the reminder, e.g. 10 minutes gives begin - 600000 ms.
        a.put(CalendarContract.CalendarAlerts.ALARM_TIME, begin - minutes * 60000L);
        a.put(CalendarContract.CalendarAlerts.MINUTES, minutes);
        a.put(CalendarContract.CalendarAlerts.STATE, CalendarContract.CalendarAlerts.STATE_SCHEDULED);
        Uri uri = app().getContentResolver().insert(CalendarContract.CalendarAlerts.CONTENT_URI, a);
        return ContentUris.parseId(uri);
    }

    /** Lays the window out on a tall phone screen, so that each list binds all its rows, and draws it. */
    static void draw(Window w) {
        // Idles first so that pending layout requests and posted work are applied before
        // measuring.
        idle();
        View v = w.getDecorView();
        // Exact 720x4000 specs so the tall window holds every list row, not just the first
        // screenful.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 4000);
        v.draw(new Canvas(Bitmap.createBitmap(720, 4000, Bitmap.Config.ARGB_8888)));
    }

    /** Every text shown under the view, in order. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; each text ends with a newline, so tests compare against
        // strings like "a\nb\n".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
