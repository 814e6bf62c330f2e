// Stand-in for the phone's calendar provider (content://com.android.calendar), for runs and tests; it
// is not in the app's manifest. Tests and the start register it with
// Robolectric.buildContentProvider(CalendarProviderStandIn.class).create(CalendarProviderStandIn.AUTHORITY).
// SQLite-backed (in memory, one database per registered instance), with the URIs and CalendarContract
// columns the app uses: calendars, events, instances/when/<begin>/<end>, reminders, calendar_alerts,
// calendar_alerts/by_instance and exception/<event id>. Each event has one instance, from dtstart to
// dtend, with the event's _id (no recurrence expansion); a cancelled exception for an event hides the
// instance it names.
package com.sybetra.development.calendarsnooze.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = CalendarContract.AUTHORITY;

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, INSTANCES = 5,
            REMINDERS = 6, REMINDER_ID = 7, ALERTS = 8, ALERT_ID = 9, ALERTS_BY_INSTANCE = 10, EXCEPTION = 11;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "reminders/#", REMINDER_ID);
        MATCHER.addURI(AUTHORITY, "calendar_alerts", ALERTS);
        MATCHER.addURI(AUTHORITY, "calendar_alerts/#", ALERT_ID);
        MATCHER.addURI(AUTHORITY, "calendar_alerts/by_instance", ALERTS_BY_INSTANCE);
        MATCHER.addURI(AUTHORITY, "exception/#", EXCEPTION);
        MATCHER.addURI(AUTHORITY, "exception/#/#", EXCEPTION);
    }

    /**
     * Instances here have begin, end and event_id plus the event's columns, but not the startDay,
     * endDay, startMinute or endMinute columns of the real Instances table, so a projection naming
     * those fails.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                    + " calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1,"
                    + " calendar_timezone TEXT, ownerAccount TEXT)",
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                    + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                    + " allDay INTEGER DEFAULT 0, rrule TEXT, hasAlarm INTEGER DEFAULT 0, eventTimezone TEXT,"
                    + " eventColor INTEGER, eventStatus INTEGER, selfAttendeeStatus INTEGER DEFAULT 0,"
                    + " original_id INTEGER, originalInstanceTime INTEGER)",
            "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                    + " minutes INTEGER, method INTEGER DEFAULT 0)",
            "CREATE TABLE CalendarAlerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                    + " \"begin\" INTEGER, \"end\" INTEGER, alarmTime INTEGER, creationTime INTEGER,"
                    + " receivedTime INTEGER, notifyTime INTEGER, state INTEGER DEFAULT 0, minutes INTEGER)",
            "CREATE TRIGGER calendar_cleanup DELETE ON Calendars BEGIN"
                    + " DELETE FROM Events WHERE calendar_id=old._id; END",
            "CREATE TRIGGER event_cleanup DELETE ON Events BEGIN"
                    + " DELETE FROM Reminders WHERE event_id=old._id;"
                    + " DELETE FROM CalendarAlerts WHERE event_id=old._id;"
                    + " DELETE FROM Events WHERE original_id=old._id; END",
            "CREATE VIEW view_events AS SELECT Events.*, Calendars.calendar_displayName AS calendar_displayName,"
                    + " Calendars.calendar_color AS calendar_color,"
                    + " Calendars.calendar_access_level AS calendar_access_level, Calendars.visible AS visible"
                    + " FROM Events LEFT JOIN Calendars ON Events.calendar_id=Calendars._id",
            // One instance per event that is not cancelled and has no cancelled exception at its start.
            "CREATE VIEW view_instances AS SELECT e._id AS event_id, e.dtstart AS \"begin\","
                    + " CAST(COALESCE(e.dtend, e.dtstart) AS INTEGER) AS \"end\", e.* FROM view_events e"
                    + " WHERE COALESCE(e.eventStatus, 0)!=2 AND NOT EXISTS (SELECT 1 FROM Events x"
                    + " WHERE x.original_id=e._id AND x.originalInstanceTime=e.dtstart AND x.eventStatus=2)",
            "CREATE VIEW view_alerts AS SELECT a._id AS _id, a.event_id AS event_id, a.\"begin\" AS \"begin\","
                    + " a.\"end\" AS \"end\", a.alarmTime AS alarmTime, a.creationTime AS creationTime,"
                    + " a.receivedTime AS receivedTime, a.notifyTime AS notifyTime, a.state AS state,"
                    + " a.minutes AS minutes, e.title AS title, e.description AS description,"
                    + " e.eventLocation AS eventLocation, e.allDay AS allDay, e.calendar_id AS calendar_id,"
                    + " e.selfAttendeeStatus AS selfAttendeeStatus, e.eventStatus AS eventStatus,"
                    + " e.dtstart AS dtstart, e.dtend AS dtend, e.rrule AS rrule, e.hasAlarm AS hasAlarm,"
                    + " e.eventTimezone AS eventTimezone, e.calendar_color AS calendar_color"
                    + " FROM CalendarAlerts a LEFT JOIN view_events e ON a.event_id=e._id",
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = selection;
        String[] args = selectionArgs;
        String groupBy = null;
        int match = MATCHER.match(uri);
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID:
                table = "Calendars";
                break;
            case EVENTS:
            case EVENT_ID:
                table = "view_events";
                break;
            case REMINDERS:
            case REMINDER_ID:
                table = "Reminders";
                break;
            case ALERTS:
            case ALERT_ID:
                table = "view_alerts";
                break;
            case ALERTS_BY_INSTANCE:
                table = "view_alerts";
                groupBy = "event_id,\"begin\",minutes";
                break;
            case INSTANCES:
                // Instances that overlap the range instances/when/<begin>/<end>.
                table = "view_instances";
                List<String> segments = uri.getPathSegments();
                where = and("\"begin\"<=CAST(? AS INTEGER) AND \"end\">=CAST(? AS INTEGER)", selection);
                args = concat(new String[]{segments.get(3), segments.get(2)}, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == CALENDAR_ID || match == EVENT_ID || match == REMINDER_ID || match == ALERT_ID) {
            where = and("_id=?", selection);
            args = concat(new String[]{uri.getLastPathSegment()}, selectionArgs);
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where, args, groupBy, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri base;
        long id;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                base = CalendarContract.Calendars.CONTENT_URI;
                id = db.insertOrThrow("Calendars", null, values);
                break;
            case EVENTS:
                base = CalendarContract.Events.CONTENT_URI;
                // Events go in as given; the real provider throws IllegalArgumentException for an
                // event without calendar_id, dtstart or eventTimezone.
                id = db.insertOrThrow("Events", null, values);
                break;
            case REMINDERS:
                base = CalendarContract.Reminders.CONTENT_URI;
                id = db.insertOrThrow("Reminders", null, values);
                break;
            case ALERTS:
                base = CalendarContract.CalendarAlerts.CONTENT_URI;
                id = db.insertOrThrow("CalendarAlerts", null, values);
                break;
            case EXCEPTION:
                // A new event that stands for one instance of event <id>, copied from it and changed by
                // values (for example eventStatus cancelled and originalInstanceTime).
                base = CalendarContract.Events.CONTENT_URI;
                // originalInstanceTime is not required here, while the real provider throws
                // IllegalArgumentException for an exception that lacks it.
                String originalId = uri.getPathSegments().get(1);
                ContentValues exception = new ContentValues();
                Cursor original = db.query("Events", null, "_id=?", new String[]{originalId}, null, null, null);
                try {
                    if (!original.moveToFirst()) return null;
                    for (String column : new String[]{"calendar_id", "title", "description", "eventLocation",
                            "dtstart", "dtend", "allDay", "eventTimezone", "eventColor"}) {
                        int index = original.getColumnIndex(column);
                        if (original.getType(index) == Cursor.FIELD_TYPE_INTEGER)
                            exception.put(column, original.getLong(index));
                        else
                            exception.put(column, original.getString(index));
                    }
                } finally {
                    original.close();
                }
                exception.putAll(values);
                exception.put("original_id", Long.parseLong(originalId));
                id = db.insertOrThrow("Events", null, exception);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Only the URI written to is notified; the real provider notifies the authority's root URI
        // after a change.
        notifyChange(uri);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri, selection, selectionArgs);
        int count = helper.getWritableDatabase().update(target[0], values, target[1], Arrays.copyOfRange(target, 2, target.length));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri, selection, selectionArgs);
        // Rows are removed at once, with their reminders, alerts and exceptions by trigger; for an
        // event of a synced account the real provider only marks it deleted for its sync adapter
        // to remove.
        int count = helper.getWritableDatabase().delete(target[0], target[1], Arrays.copyOfRange(target, 2, target.length));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the real provider gives a MIME type per URI, such as
        // vnd.android.cursor.dir/event for events.
        return null;
    }

    /** Table, where clause and its arguments for an update or delete at uri. */
    private static String[] target(Uri uri, String selection, String[] selectionArgs) {
        String table;
        int match = MATCHER.match(uri);
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID:
                table = "Calendars";
                break;
            case EVENTS:
            case EVENT_ID:
                table = "Events";
                break;
            case REMINDERS:
            case REMINDER_ID:
                table = "Reminders";
                break;
            case ALERTS:
            case ALERT_ID:
                table = "CalendarAlerts";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = selection;
        String[] args = selectionArgs;
        if (match == CALENDAR_ID || match == EVENT_ID || match == REMINDER_ID || match == ALERT_ID) {
            where = and("_id=?", selection);
            args = concat(new String[]{uri.getLastPathSegment()}, selectionArgs);
        }
        return concat(new String[]{table, where}, args);
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) context.getContentResolver().notifyChange(uri, null);
    }

    private static String and(String clause, String selection) {
        return (selection == null || selection.isEmpty()) ? clause : clause + " AND (" + selection + ")";
    }

    private static String[] concat(String[] first, String[] second) {
        List<String> all = new ArrayList<>(Arrays.asList(first));
        if (second != null) all.addAll(Arrays.asList(second));
        return all.toArray(new String[0]);
    }
}
