/*
 * Turns calendar-provider alerts, backup alarms and snoozed alerts into records in the app's
 * AlertDatabase, then notifies the user according to per-calendar preferences. onStart queues each
 * start request on a HandlerThread. AlertHandler reads the bundle's "uri" extra and routes the
 * work: backup-alarm URIs go to handleBackupAlarm and then queryFiredAlerts, snooze URIs go to
 * fireSnoozedAlert, and calendar-provider URIs go to queryFiredAlerts. Each path checks
 * AlertDatabase for recent or already handled records, inserts or updates a record, cancels its
 * backup alarm and calls notifyAlert. notifyAlert shows the notification, speech, reminder, wear
 * notification and viewEvent activity, or reschedules all-day alerts with AlarmManager. The shared
 * eventBundle carries event details into the wear notification, and the handler finishes by
 * passing the start id to AlertReceiver.stopAndReleaseWakeLock.
 */
package com.sybetra.development.calendarsnooze;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class AlertService extends Service {
    public AlertService() {
    }

    // Can be used for any static functions used elsewhere
    public static Context appContext;

    final String logTag = "CalendarSnooze";

    /**
     * The trailing numbers are the cursor indexes that queryFiredAlerts reads with getLong, getInt
     * and getString, so reordering this array changes which values those reads return.
     */
    public static final String[] ALERT_COLUMNS =
            new String[]{
                    CalendarAlerts._ID,                  // 0
                    CalendarAlerts.EVENT_ID,             // 1
                    CalendarAlerts.STATE,                // 2
                    CalendarAlerts.TITLE,                // 3
                    CalendarAlerts.EVENT_LOCATION,       // 4
                    CalendarAlerts.SELF_ATTENDEE_STATUS, // 5
                    CalendarAlerts.ALL_DAY,              // 6
                    CalendarAlerts.ALARM_TIME,           // 7
                    CalendarAlerts.MINUTES,              // 8
                    CalendarAlerts.BEGIN,                // 9
                    CalendarAlerts.END,                  // 10
            };

    private static final String[] ID_COLUMN =
            new String[]{CalendarAlerts._ID};

    /**
     * Projection passed to InstanceQueries when looking up the instance behind a fired alert; only
     * _ID is read back, and it is read by name.
     */
    private String[] instanceColumns = new String[]{
            Instances.BEGIN,             // 0
            Instances.END,               // 1
            Instances._ID,               // 2
    };


    public static final String[] ID_PROJECTION = new String[]{
            CalendarAlerts._ID
    };

    /**
     * This bundle is reused across alerts and can be replaced by handleBackupAlarm and
     * fireSnoozedAlert. Its contents belong to the alert notified most recently.
     */
    private Bundle eventBundle = new Bundle();

    /**
     * Static and replaced on each notifyAlert call that has wear notifications enabled, so it
     * holds the notifier for the most recently notified alert.
     */
    public static WearNotifier wearNotifier = null;

    /**
     * Field used by queryFiredAlerts; handleBackupAlarm declares a local cursor of the same name,
     * which shadows this field.
     */
    private Cursor alertCursor;

    /**
     * handler and looper are set in onCreate on the main thread and read by onStart and onDestroy,
     * so both are volatile.
     */
    private volatile AlertHandler handler;
    private volatile Looper looper;

    /**
     * Constant false; if it were true, handleMessage would log a warning 100 times and return
     * before routing snooze or provider alerts, and the wake lock would not be released.
     */
    private static final Boolean normalAlertsDisabled = false;

    /**
     * Holds the event id parsed from the most recent backup-alarm URI in handleMessage; it is
     * reset there on every backup alarm.
     */
    public long backupEventId = -1;


    /**
     * Selects provider alerts that are fired or scheduled and whose alarm time has passed, sorted
     * newest begin first. For each alert it reads the event row, decides the provider's new state,
     * and writes that state back. Alerts that end up fired are recorded in AlertDatabase and
     * passed to notifyAlert.
     */
    private void queryFiredAlerts(Message msg) {
        ContentResolver cr = getContentResolver();
        // Captured once, so the query cutoff, RECEIVED_TIME and NOTIFY_TIME all use the same
        // instant.
        long timeNow = System.currentTimeMillis();

        AppLog.info(logTag, "working from original broadcast, querying calendar alerts db.");

		    	/*to know which alarms to consider in scenario of an alarm being fired and we choose to snooze it, without dismissing it,
				 * so we need to check alarms which have a state of either have been fired or scheduled
		    	 */
        alertCursor = cr.query(Uri.parse("content://com.android.calendar/calendar_alerts"),
                ALERT_COLUMNS,
                "(" + CalendarAlerts.STATE + "=" + CalendarAlerts.STATE_FIRED + " OR " +
                        CalendarAlerts.STATE + "=" + CalendarAlerts.STATE_SCHEDULED + ") " +
                        "AND " + CalendarAlerts.ALARM_TIME + "<=" + String.valueOf(timeNow),
                null,
                "begin DESC, end DESC");

        // Only a non-empty result starts the background check and the per-alert loop; a null or
        // empty cursor is closed and logged in the else branch.
        if (alertCursor != null && alertCursor.getCount() != 0) {
            Statics.startBackgroundCheck(getApplicationContext());
            AppLog.info(logTag, "alert count:" + alertCursor.getCount());
            // Keyed by event id; put returns null only the first time an event is seen in this
            // pass. Because rows are sorted by begin DESC, the latest-starting alert wins.
            // Example: two alerts for event 7, beginning at 10:00 and 9:00; the 10:00 alert is
            // kept and the 9:00 alert is dismissed as a duplicate.
            HashMap<Long, Long> uniqueAlertMap = new HashMap<Long, Long>();
            try {
                while (alertCursor.moveToNext()) {
                    long myAlertId;
                    long eventId;
                    long alarmtime;
                    long beginTime;
                    long endTime;
                    String title;
                    int minutes;
                    String eventLocation = "";
                    Boolean declined = false;
                    boolean allDay;
                    int myState;
                    // 999 matches the fallback in queryCalendarId. -5 marks "no instance found",
                    // which makes the handled-instance check below skip its AlertDatabase query.
                    int calendarId = 999;
                    long instanceID = -5;
                    String description = "";

                    ContentResolver cr2 = getContentResolver();
                    myAlertId = alertCursor.getLong(0);
                    eventId = alertCursor.getLong(1);
                    minutes = alertCursor.getInt(8);
                    title = alertCursor.getString(3);
                    allDay = (alertCursor.getInt(6) != 0);
                    // True only when the user's own attendee status on this event is declined.
                    declined = alertCursor.getInt(5) ==
                            CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
                    beginTime = alertCursor.getLong(9);
                    endTime = alertCursor.getLong(10);
                    eventLocation = alertCursor.getString(4);

                    // Row URI of this provider alert, used for the state updates and for deleting
                    // the alert when its instance is gone.
                    Uri myAlertUri = Uri.parse("content://com.android.calendar/calendar_alerts/" + String.valueOf(myAlertId));

                    alarmtime = alertCursor.getLong(7);

                    myState = alertCursor.getInt(2);

                    String[] event_projection;
                    // Older providers expose the color column under the literal name "color". Only
                    // DESCRIPTION is read from this cursor, and it is read by name, so both
                    // projections work.
                    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        event_projection = new String[]{
                                Events.TITLE,
                                Events.DTSTART,
                                Events.DTEND,
                                Events.RRULE,
                                Events.HAS_ALARM,
                                Events.EVENT_TIMEZONE,
                                Events.ALL_DAY,
                                "color",
                                Events.EVENT_LOCATION,
                                Events.DESCRIPTION,
                        };
                    } else {
                        event_projection = new String[]{
                                Events.TITLE,                 // 0
                                Events.DTSTART,               // 1
                                Events.DTEND,                 // 2
                                Events.RRULE,                 // 3
                                Events.HAS_ALARM,             // 4
                                Events.EVENT_TIMEZONE,        // 5
                                Events.ALL_DAY,               // 6
                                Events.CALENDAR_COLOR,        // 7
                                Events.EVENT_LOCATION,        // 8
                                Events.DESCRIPTION,           // 9
                        };
                    }

                    Uri eventuri = eventUri(eventId);
                    Cursor eventCursor = cr2.query(eventuri, event_projection, null, null, null);

                    // Normally one row for a single event id; with no rows, the alert gets no
                    // state change or notification in this pass.
                    while (eventCursor.moveToNext()) {
                        description = eventCursor.getString(eventCursor.getColumnIndex(Events.DESCRIPTION));
                        long mytime = System.currentTimeMillis();
                        AppLog.info(logTag, "Current time: " + mytime);
                        AppLog.info(logTag, "Alarm Time: " + alarmtime);
                        AppLog.info(logTag, "time difference: " + (mytime - alarmtime));
                        AppLog.info(logTag, "alarmTime:" + alarmtime + " alertId:" + myAlertId + " eventId:" + eventId + " state: " + myState + " minutes:" + minutes + " declined:" + declined + " beginTime:" + beginTime);

                        // Skips only this row; the remaining alerts in the cursor are still
                        // handled in this pass.
                        if (isDuplicateAlert(eventId)) {
                            AppLog.info(logTag, "recently fired, skipped");
                            continue;
                        }

                        ContentValues values = new ContentValues();
                        int newState = -1;

                        // Do not show declined events
                        if (!declined && (uniqueAlertMap.put(eventId, beginTime) == null)) {
                            if (myState == CalendarAlerts.STATE_SCHEDULED) {
                                newState = CalendarAlerts.STATE_FIRED;
                                values.put(CalendarAlerts.RECEIVED_TIME, timeNow);
                            }
                        } else {
                            // Declined alerts also land here but are not logged as duplicates.
                            newState = CalendarAlerts.STATE_DISMISSED;   // Dismissed

                            if (!declined) {
                                AppLog.info(logTag, "dropping dup alert for event " + eventId);
                            }
                        }

                        // look up the instance of this event; if there is none, the alert is cancelled
                        String whereinstance = "event_id=" + eventId;
                        // Looks for instances of this event inside the alert's own begin..end
                        // window, earliest first; the first row gives the instance id.
                        Cursor instanceCursor = InstanceQueries.InstanceQuery.queryInstances(cr, instanceColumns, beginTime, endTime, whereinstance, "begin ASC");

                        try {
                            // With no instance, the provider alert row is deleted and the state
                            // forced to dismissed, so the alert is not notified.
                            if ((instanceCursor == null) || (!instanceCursor.moveToFirst())) {
                                cr.delete(myAlertUri, null, null);
                                AppLog.info(logTag, "instance not found, alert cancelled");
                                newState = CalendarAlerts.STATE_DISMISSED;
                            } else {
                                instanceID = instanceCursor.getLong(instanceCursor.getColumnIndex(Instances._ID));
                            }
                        } catch (Exception e) {
                            // ignored, the instance id stays unset
                        } finally {
                            if (instanceCursor != null) {
                                instanceCursor.close();
                            }
                        }

                        /*
                         * we query the database used for dismissing/snoozing alerts
                         * checks if reminders have already been handled by the combo of instanceID, minutes and state
                         */
                        boolean duplicate = false;
                        AlertDatabase alertDB = new AlertDatabase(this);

                        // Skipped when no instance id was found. State 1 or 2 matches the
                        // provider's fired and dismissed values, so this finds a reminder with the
                        // same minutes for the same instance that was already shown or dismissed.
                        if (instanceID >= 0) {
                            alertDB.open();
                            Cursor handledCursor = alertDB.queryAlerts("instanceID=" + instanceID + " AND mins=" + minutes + " AND (state=2 OR state=1)");
                            if (handledCursor.moveToFirst()) {
                                duplicate = true;
                            }
                            handledCursor.close();
                        }

                        if (duplicate) {
                            AppLog.info(logTag, "reminder(" + minutes + " minutes before event) for instance " + instanceID + " already handled by CS");
                            //need to close database whenever we open one
                            alertDB.close();
                            // Overrides any earlier decision, including a promotion to fired, so
                            // an already handled reminder is never notified twice.
                            newState = CalendarAlerts.STATE_DISMISSED;   // handled: the provider row is dismissed below
                        }

                        // -1 means no decision was made, so the alert's current provider state is
                        // carried forward unchanged.
                        if (newState != -1) {
                            values.put(CalendarAlerts.STATE, newState);
                        } else {
                            newState = myState;
                        }
                        if (newState == CalendarAlerts.STATE_FIRED) {
                            values.put(CalendarAlerts.NOTIFY_TIME, timeNow);
                        }
                        // Skips the provider write when neither the state nor any timestamp
                        // changed.
                        if (values.size() > 0) {
                            cr2.update(myAlertUri, values, null, null);
                        }

                        // Do not repeat if alert didn't fire,go to next
                        if (newState != CalendarAlerts.STATE_FIRED) {
                            // Covers dismissed alerts and alerts that stayed scheduled; they are
                            // not notified.
                            myState = newState;
                            continue;
                        } else {
							/*
							 * this will be alerts we want to display
							 * so, at this stage set the state to 2 (dismissed)
							 */
                            AppLog.debug(logTag, "all checks cleared");
                            ContentValues updateValues = new ContentValues();
                            updateValues.put(CalendarAlerts.STATE, CalendarAlerts.STATE_DISMISSED);
                            // Once dismissed in the provider, this row no longer matches the
                            // fired-or-scheduled query, so later passes do not pick it up again.
                            getContentResolver().update(myAlertUri, updateValues, null, null);


                            calendarId = queryCalendarId(eventuri);

                            alertDB.open();

							/*
							 * we query alert database by alertID: if it's already handled, don't need to repeat
							 */
                            Cursor mCursor = alertDB.queryAlerts("alertID=" + String.valueOf(myAlertId) + " AND (state=2 OR state=1)");
                            // An existing record for this provider alert id returns from the whole
                            // method, so rows after this one are not processed in this pass.
                            if (mCursor.moveToFirst()) {
                                AppLog.info(logTag, "alertID already handled by CS");
                                mCursor.close();
                                alertDB.close();
                                return;
                            }
                            mCursor.close();

                            // we use a global bundle to store basic event information
                            eventBundle.putString("title", title);
                            // These keys are what notifyAlert's wear notification reads, so they
                            // must be set before notifyAlert is called.
                            eventBundle.putLong("dtStart", beginTime);
                            eventBundle.putLong("dtEnd", endTime);
                            eventBundle.putBoolean("allDay", allDay);
                            eventBundle.putString("eventLocation", eventLocation);
                            eventBundle.putString("description", description);

                            // add the event to the database used for all of our alert handling
                            Long result = alertDB.insertAlert(eventId, alarmtime, System.currentTimeMillis(), System.currentTimeMillis(), 1, beginTime, endTime, eventuri.toString(), title, calendarId, myAlertId, (int) instanceID, minutes);
                            alertDB.close();

                            Statics.cancelBackupAlarm(this.appContext, result);

                            notifyAlert(result, beginTime, endTime, title, calendarId, allDay, eventuri, eventLocation, description, false);
                            myState = newState;
                        }
                    }
                    // Closed after every event row has been handled, including rows skipped with
                    // continue.
                    eventCursor.close();

                }
            } finally {
                // Closes the alert cursor even when a row throws, before the exception leaves the
                // method.
                if (alertCursor != null) {
                    alertCursor.close();
                }
            }
        } else {
            if (alertCursor != null) {
                alertCursor.close();
            }

            AppLog.info(logTag, "No fired or scheduled alerts, alertCursor was empty or null");
        }
    }


    /*
    * @param eventID event ID (not instance ID!) of the event that was affected by the backup alarm
	* @param instanceID instance ID (not event ID!) of the event that was affected by the backup alarm
	* @param expectedBeginTime begin time of the event we want to find, so we can check if the instance still matches
	* @param expectedEndTime end time of the event we want to find, so we can check if the instance still matches
    * */
    private void handleBackupAlarm(long eventID, long instanceID, long expectedBeginTime, long expectedEndTime, long reminderID) {

        // Rebuilds an alert for one specific instance and reminder from the data carried in a
        // backup alarm. It notifies only if the instance still exists at the expected times,
        // within a 2-minute tolerance, and no matching record in AlertDatabase was fired recently
        // or already handled. reminderID is the id of a row in the provider's reminders table.
        AppLog.info(logTag, "event id: " + eventID + ", instance id: " + instanceID + ", reminder id: " + reminderID);

        Statics.startBackgroundCheck(getApplicationContext());

        Cursor instanceCursor;
        Boolean foundInstance = false;

        Uri eventUri = eventUri(eventID);
        // get the event information
        Bundle eventInfo = Statics.readEventBundle(this, eventUri);
        // Without the event bundle there is no title, location or description to show, so nothing
        // is notified.
        if (eventInfo == null) {
            AppLog.error(logTag, "event bundle was null");
        } else {
            // -1 marks "not found"; the loop scans all reminders of the event and keeps the
            // minutes of the row whose id equals reminderID.
            int reminderMinutes = -1;
            String[] reminderColumns = {
                    CalendarContract.Reminders._ID,
                    CalendarContract.Reminders.MINUTES,
            };
            Cursor reminderCursor = CalendarContract.Reminders.query(getContentResolver(), eventID, reminderColumns);
            while (reminderCursor.moveToNext()) {
                long id = reminderCursor.getLong(reminderCursor.getColumnIndex(CalendarContract.Reminders._ID));
                if (id == reminderID) {
                    reminderMinutes = reminderCursor.getInt(reminderCursor.getColumnIndex(CalendarContract.Reminders.MINUTES));
                }
            }
            reminderCursor.close();
            if (reminderMinutes == -1) {
                AppLog.error(logTag, "failed to collect the reminder info!!");
                // Falls back to 10 minutes so that alarmTime and the minute-based duplicate checks
                // still have a value.
                reminderMinutes = 10;
            }

            String title = eventInfo.getString("title");
            // The bundle from readEventBundle stores allDay as an int; it is converted to a
            // boolean here and written back as a boolean before notifying.
            boolean allDay = eventInfo.getInt("allDay") != 0;
            // this instance's times: a recurring event's DTSTART is its first occurrence
            long beginTime = expectedBeginTime;
            long endTime = expectedEndTime;
            String eventLocation = eventInfo.getString("location");
            // Minutes are widened to long by the multiplication. Example: begin 10:00 with a
            // 15-minute reminder gives an alarmTime of 9:45.
            long alarmTime = beginTime - reminderMinutes * DateUtils.MINUTE_IN_MILLIS;
            String description = eventInfo.getString("description");

            long mytime = System.currentTimeMillis();
            AppLog.info(logTag, "Current time: " + mytime);
            AppLog.info(logTag, "Alarm Time: " + alarmTime);
            AppLog.info(logTag, "time difference: " + (mytime - alarmTime));

            AppLog.info(logTag, "alarmTime:" + alarmTime + " eventId:" + eventID + " minutes:" + reminderMinutes + " beginTime:" + beginTime);

            ContentResolver cr = getContentResolver();

            String[] instances_projection = new String[]{Instances._ID, Instances.EVENT_ID, Instances.BEGIN, Instances.END};
            // Queries every instance from time 0 to Long.MAX_VALUE, across all events, so the loop
            // below must match on both the event id and the instance id.
            instanceCursor = Instances.query(cr, instances_projection, 0, Long.MAX_VALUE);

			/*
             * make sure the event and instance we are trying to re-set an alarm for is still on
			 * the same time
			 */
            if (instanceCursor != null && instanceCursor.getCount() != 0) {
                // Scans from the last row backward and stops at the first row whose instance id
                // and event id both match, whether or not its times fit.
                instanceCursor.moveToLast();
                do {
                    int rowEventID = instanceCursor.getInt(instanceCursor.getColumnIndex(Instances.EVENT_ID));
                    if (instanceCursor.getInt(instanceCursor.getColumnIndex(Instances._ID)) == instanceID && eventID == rowEventID) {
                        /*
                         * instance found, check it has the same start/end time as expected
                         * when our backup alarm was set
                         */
                        long rowBegin = instanceCursor.getLong(instanceCursor.getColumnIndex(Instances.BEGIN));
                        long rowEnd = instanceCursor.getLong(instanceCursor.getColumnIndex(Instances.END));

                        // 120000 ms is a 2-minute tolerance. Example: expected begin 10:00:00 and
                        // row begin 10:01:30 differ by 90000, so the instance is accepted; a row
                        // begin of 10:03 is rejected.
                        if (Math.abs(rowBegin - expectedBeginTime) <= 120000 && Math.abs(rowEnd - expectedEndTime) <= 120000) {
                            foundInstance = true;
                        }

                        break;
                    }
                }
                while (instanceCursor.moveToPrevious());

                // Covers both the case where no matching instance was found and the case where it
                // was found but has moved by more than 2 minutes.
                if (!foundInstance) {
                    AppLog.error(logTag, "instance " + instanceID + " not found on the right time, deleted/moved in calendar maybe? not notifying");
                    instanceCursor.close();
                    return;
                }
                instanceCursor.close();

                // if we're here, the instance exists

                // now query the CalendarAlerts for an entry with this minute amount and eventID

                long alertID = -1;
                Cursor alertCursor = null;

                String[] CalendarAlerts_projection = new String[]{
                        CalendarAlerts._ID,
                        CalendarAlerts.MINUTES,
                        CalendarAlerts.BEGIN,
                        CalendarAlerts.END
                };
                String Calendar_Alerts_query = CalendarAlerts.EVENT_ID + "=?";
                // Filters the per-instance alerts view by event id; the loop then narrows the
                // match to the same reminder minutes and times.
                alertCursor = cr.query(CalendarAlerts.CONTENT_URI_BY_INSTANCE, CalendarAlerts_projection, Calendar_Alerts_query, new String[]{"" + eventID}, null);
                if (alertCursor != null && alertCursor.getCount() >= 1) {
                    while (alertCursor.moveToNext()) {
                        AppLog.info(logTag, "found one or more CalendarAlerts");
                        int mins = alertCursor.getInt(alertCursor.getColumnIndex(CalendarAlerts.MINUTES));
                        int foundAlertID = alertCursor.getInt(alertCursor.getColumnIndex(CalendarAlerts._ID));
                        long alertBegin = alertCursor.getLong(alertCursor.getColumnIndex(CalendarAlerts.BEGIN));
                        long alertEnd = alertCursor.getLong(alertCursor.getColumnIndex(CalendarAlerts.END));
                        // Uses the same 2-minute tolerance as the instance check. If nothing
                        // matches, alertID stays -1 and the alert-id duplicate check below is
                        // skipped.
                        if (mins == reminderMinutes && Math.abs(alertBegin - expectedBeginTime) <= 120000 && Math.abs(alertEnd - expectedEndTime) <= 120000) {
                            AppLog.info(logTag, "found the CalendarAlerts entry for the provided data");
                            alertID = foundAlertID;
                            break;
                        }
                    }
                } else {
                    if (alertCursor != null) {
                        alertCursor.close();
                    }
                    AppLog.info(logTag, "didn't find any CalendarAlerts. The device may be in doze mode.");
                }

                if (alertID < 0) {
                    AppLog.info(logTag, "There was no CalendarAlerts entry for the provided data.");
                }
                if (alertCursor != null) {
                    alertCursor.close();
                }

                // Stops if this event already has a record created in AlertDatabase within the
                // last 50 seconds.
                if (isDuplicateAlert(eventID)) {
                    AppLog.info(logTag, "recently fired exit");
                    return;
                }

                AppLog.debug(logTag, "all checks cleared");

                AlertDatabase alertDB = new AlertDatabase(this);
                int calendarId = queryCalendarId(eventUri);
                alertDB.open();
                Cursor mCursor;

                AppLog.info(logTag, "alert id =" + alertID);
                // Only a matched provider alert has an id to look up; with -1, only the
                // instance-and-minutes check runs.
                if (alertID >= 0) {
                    mCursor = alertDB.queryAlerts("alertID=" + alertID + " AND (state=2 OR state=1)");
                    if (mCursor.moveToFirst()) {
                        AppLog.info(logTag, "alertID(" + alertID + ") already handled by CS");
                        alertDB.close();
                        return;
                    }
                }

                AppLog.info(logTag, "instance id =" + instanceID);
                if (instanceID >= 0) {
                    mCursor = alertDB.queryAlerts("instanceID=" + instanceID + " AND mins=" + reminderMinutes + " AND (state=2 OR state=1)");
                    if (mCursor.moveToFirst()) {
                        AppLog.info(logTag, "reminder(" + reminderMinutes + " minutes before event) for instance " + instanceID + " already handled by CS");
                        alertDB.close();
                        return;
                    }
                }

                // buffer; allDay as the boolean that formatEventDateRange reads
                eventInfo.putBoolean("allDay", allDay);
                // Replaces the shared bundle so that notifyAlert's wear notification shows this
                // event instead of the previous alert.
                eventBundle = eventInfo;
                // alertID may be -1 when no provider alert matched; the record is still inserted
                // with state 1.
                Long result = alertDB.insertAlert(eventID, alarmTime, System.currentTimeMillis(), System.currentTimeMillis(), 1, beginTime, endTime, eventUri.toString(), title, calendarId, alertID, (int) instanceID, reminderMinutes);

                alertDB.close();

                Statics.cancelBackupAlarm(this.appContext, result);

                // earlyReminder is false because the backup alarm fires at the reminder's own
                // time.
                notifyAlert(result, beginTime, endTime, title, calendarId, allDay, eventUri, eventLocation, description, false);
            } else {
                if (instanceCursor != null) {
                    instanceCursor.close();
                }
                AppLog.error(logTag, "no instances found, deleted in calendar maybe? not notifying");
            }

        }
    }


    /**
     * @param alertId       id of the alert in the alert database
     * @param earlyReminder should the notification show a indicator that this is early, or not
     */
    public void notifyAlert(Long alertId, Long beginTime, Long endTime, String title, int calendarId, boolean allDay, Uri eventUri, String eventLocation, String description, Boolean earlyReminder) {
        // Applies per-calendar preferences in this order: a disabled calendar marks the record
        // dismissed and stops, and an all-day alert before the reschedule hour is moved to that
        // hour and stops. Otherwise it shows the notification, optional speech, an optional
        // follow-up reminder, and then, when popups apply, the wear notification and the viewEvent
        // activity.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AlertService.this);

        // Cancels the backup alarm here as well, so the alert cannot fire a second time from its
        // backup alarm even if the caller did not cancel it.
        Statics.cancelBackupAlarm(this.appContext, alertId);

        AlertDatabase alertDB = new AlertDatabase(this);
        alertDB.open();
        // Calendars are enabled by default; when disabled, only the AlertDatabase record is marked
        // dismissed and nothing is shown.
        boolean enabled = PreferenceHelper.getBooleanPref("PCalEnabled", calendarId, true, sharedPrefs);
        if (!enabled) {
            ContentValues values = new ContentValues();
            values.put(CalendarAlerts.STATE, CalendarAlerts.STATE_DISMISSED);
            alertDB.open();
            alertDB.updateAlert(alertId, values);
            alertDB.close();
            AppLog.info(logTag, "alert canceled , alert for this calendar are disabled");
            return;
        } else {
            alertDB.close();

            // check for all day preferences
            int rescheduleHour = Integer.parseInt(sharedPrefs.getString("PRescheduleAllDay", "0"));
            if (rescheduleHour != 0 && allDay) {
                Calendar calendar = Calendar.getInstance();
                //  if time is before reschedule hour, reschedule, if not, notify
                if (calendar.get(Calendar.HOUR_OF_DAY) < rescheduleHour) {
                    calendar.set(Calendar.HOUR_OF_DAY, rescheduleHour);
                    calendar.set(Calendar.MINUTE, 0);
                    scheduleAlarm(rescheduleHour, alertId, beginTime, endTime, calendar.getTimeInMillis());
                    AppLog.info(logTag, "Allday event rescheduled to : " + calendar.getTime().toLocaleString());
                    return;
                }
            }
        }

        // display as notification
        CalendarNotifications.showAlertNotification(AlertService.this, beginTime, endTime, title, alertId, calendarId, eventUri);

        // speech alert
        Context context = appContext != null ? appContext : this;
        // The speech delay comes from the notification tone duration preference, which defaults to
        // 0.
        if (PreferenceHelper.getBooleanPref("PSpeak", calendarId, false, sharedPrefs)) {
            Intent speech = new Intent(this, SpeechService.class);
            speech.putExtra("text", Statics.describeAlert(context, false, alertId));
            speech.putExtra("delay", PreferenceHelper.getIntPref("DurationPNotificationTone", calendarId, 0, sharedPrefs));
            speech.putExtra("alertId", alertId);
            startService(speech);
        }

        if (PreferenceHelper.getBooleanPref("PRemind", calendarId, true, sharedPrefs)) {
            // A first-set count of "0" turns the follow-up reminder off; the first-set time, which
            // defaults to "30", is parsed and passed as level 1.
            if (Integer.parseInt(PreferenceHelper.getStringPref("PFirstSetNumber", calendarId, "5", sharedPrefs)) != 0) {
                AlarmScheduler.scheduleReminder(AlertService.this, Integer.parseInt(PreferenceHelper.getStringPref("PFirstSetTime", calendarId, "30", sharedPrefs)), beginTime, endTime, alertId, 1);
            }
        }

        // The popup block runs when self-popups are allowed, or when the count of active views is
        // anything other than exactly 1.
        if (sharedPrefs.getBoolean("PPopUpOnSelf", true) || remindReceiver.activeViewCount != 1) {
            // the call state is only read if READ_PHONE_STATE is granted
            int permissionCheckState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);

            boolean isOnCall = false;
            if (permissionCheckState == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                int phoneState = telephonyManager.getCallState();

                // phone is ringing or in a call
                if (phoneState > TelephonyManager.CALL_STATE_IDLE && PreferenceHelper.getBooleanPref("PDelayWhileOnCall", calendarId, true, sharedPrefs)) {
                    isOnCall = true;
                }
            }

            if (PreferenceHelper.getBooleanPref("PNotifyWear", calendarId, true, sharedPrefs)) {
                wearNotifier = new WearNotifier(this, eventBundle, Uri.parse("content://calendar/snooze_alerts/" + Long.toString(alertId)));
                // A fresh bundle, such as the one fireSnoozedAlert creates, has no dtStart, so it
                // is filled from this call's arguments before the wear text is built.
                if (!eventBundle.containsKey("dtStart")) {
                    eventBundle.putLong("dtStart", beginTime);
                    eventBundle.putLong("dtEnd", endTime);
                    eventBundle.putString("description", description);
                    eventBundle.putString("title", title);
                }
                wearNotifier.showNotification(eventBundle.getString("title"), Statics.formatEventDateRange(this, eventBundle), eventBundle.getString("description"), eventLocation, "5", sharedPrefs.getString("PSnoozeTimes", "B5,5,10,30,60,180,360,1440,2880,10080,E5"));
            }

            boolean showViewEvent = PreferenceHelper.getBooleanPref("PShowAlert", calendarId, true, sharedPrefs);
            // The activity is suppressed while the phone is ringing or in a call, but the
            // notification above has already been shown.
            if (showViewEvent && !isOnCall) {
                // Tells viewEvent whether one of its instances is already in the foreground.
                boolean foreground = viewEvent.foregroundCount > 0 ? true : false;
                AppLog.info(logTag, "Foreground = " + foreground);
                Intent intent = new Intent();
                intent.setClass(this, viewEvent.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("beginTime", beginTime);
                intent.putExtra("endTime", endTime);
                intent.putExtra("early", earlyReminder);
                intent.putExtra("foreground", foreground);

                // Uses the same snooze URI form that handleMessage routes to fireSnoozedAlert,
                // which keeps each alert's intent distinct.
                intent.setData(Uri.parse("content://calendar/snooze_alerts/" + Long.toString(alertId)));

                startActivity(intent);
            }
        }
    }


    /**
     * Marks the record as scheduled (state 0) at the new alarm time, then sets a wakeup alarm
     * whose broadcast goes to AlertReceiver with the alert id and event times.
     */
    private void scheduleAlarm(int rescheduleHour, Long alertId, Long beginTime, Long endTime, long alarmTime) {
        AlertDatabase alertDB = new AlertDatabase(this);
        alertDB.open();
        ContentValues values = new ContentValues();
        values.put("alarmTime", alarmTime);
        values.put("state", 0L);
        alertDB.updateAlert(alertId, values);
        alertDB.close();

        // use the alarm manager to schedule the rescheduled alarm
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlertReceiver.class);

        intent.putExtra("mMyAlertID", alertId);
        intent.putExtra("beginTime", beginTime);
        intent.putExtra("endTime", endTime);

        intent.setData(Uri.parse("content://calendar/snooze_alerts/" + Long.toString(alertId)));

        // The request code is 3424 + alertId narrowed to int; for example, alert 5 uses 3429.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // creating a second one.
        PendingIntent sender = PendingIntent.getBroadcast(this, (int) (3424 + alertId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M onward this alarm also fires while the device is in doze, which plain
            // set does not.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, sender);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
        }
    }

    /**
     * Re-shows a snoozed alert. msg.obj carries the "uri" whose last path segment is the
     * AlertDatabase id, plus the "early" flag. A missing or dismissed record does nothing, and a
     * fired record is skipped if it is already on screen. Otherwise the record is stamped fired
     * and passed to notifyAlert with the event's description and location.
     */
    private void fireSnoozedAlert(Message msg) {
        Bundle bundle = (Bundle) msg.obj;
        Uri uri = Uri.parse(bundle.getString("uri"));
        Boolean early = bundle.getBoolean("early");
        Long alertId = Long.parseLong(uri.getLastPathSegment());

        // query the alert db to see if it isn't dismissed yet
        AlertDatabase embeddedalertDB = new AlertDatabase(this);
        embeddedalertDB.open();

        Cursor mCursor = embeddedalertDB.getAlert(alertId);
        if (mCursor.moveToFirst()) {
            int state = mCursor.getInt(mCursor
                    .getColumnIndex("state"));

            // check to make sure the alert hasnt been dismissed
            if (state == 2) {

                AppLog.info(logTag, "alertID already dismissed.");
                mCursor.close();
                embeddedalertDB.close();
            } else {

                // Already fired (state 1): the alert is aborted only if an open viewEvent or an
                // active notification already shows it.
                if (state == 1) {
                    Boolean duplicate = false;
                    if (viewEvent.openInstances != null) {
                        for (viewEvent event : viewEvent.openInstances) {
                            if (event != null && event.alertId != null && event.alertId.equals(alertId)) {
                                duplicate = true;
                            }
                        }
                    }


                    if (CalendarNotifications.getActiveNotificationIds(this).contains(alertId)) {
                        duplicate = true;
                    }

                    if (duplicate == true) {
                        AppLog.info(logTag, "alertID(" + alertId + ") already fired and found in notifications or viewevent instance list, aborting...");
                        mCursor.close();
                        embeddedalertDB.close();
                        return;
                    }
                    AppLog.info(logTag, "alertID(" + alertId + ") already fired but not found in notifications or viewevent instance list, not aborting.");
                }

                // Moves back to the first row before reading, since the duplicate checks above do
                // not rely on the cursor position.
                if (mCursor.moveToFirst()) {
                    String title = mCursor.getString(mCursor
                            .getColumnIndex("title"));
                    Long beginTime = mCursor.getLong(mCursor
                            .getColumnIndex("beginTime"));
                    Long endTime = mCursor.getLong(mCursor
                            .getColumnIndex("endTime"));
                    int calendarId = mCursor.getInt(mCursor.getColumnIndex("calendar_id"));
                    long eventID = mCursor.getLong(mCursor.getColumnIndex("event_id"));

                    mCursor.close();

                    ContentValues cv = new ContentValues();
                    cv.put("notifyTime", System.currentTimeMillis());

                    // Records the alert as fired again, with a fresh notify time.
                    cv.put("state", CalendarAlerts.STATE_FIRED);
                    embeddedalertDB.updateAlerts("_id=" + alertId, cv);

                    embeddedalertDB.close();

                    String[] event_projection;
                    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        event_projection = new String[]{
                                Events.TITLE,
                                Events.DTSTART,
                                Events.DTEND,
                                Events.RRULE,
                                Events.HAS_ALARM,
                                Events.EVENT_TIMEZONE,
                                Events.ALL_DAY,
                                "color",
                                Events.EVENT_LOCATION,
                                Events.DESCRIPTION,
                        };
                    } else {
                        event_projection = new String[]{
                                Events.TITLE,                 // 0
                                Events.DTSTART,               // 1
                                Events.DTEND,                 // 2
                                Events.RRULE,                 // 3
                                Events.HAS_ALARM,             // 4
                                Events.EVENT_TIMEZONE,        // 5
                                Events.ALL_DAY,               // 6
                                Events.CALENDAR_COLOR,        // 7
                                Events.EVENT_LOCATION,        // 8
                                Events.DESCRIPTION,           // 9
                        };
                    }

                    Uri eventuri = eventUri(eventID);
                    Cursor eventCursor = getContentResolver().query(eventuri, event_projection, null,
                            null, null);

                    // The cursor is closed inside the loop, so the isClosed check ends the loop
                    // after the first row and notifyAlert runs at most once.
                    while (eventCursor != null && !eventCursor.isClosed() && eventCursor.moveToNext()) {
                        // take description
                        String description = eventCursor.getString(eventCursor.getColumnIndex(Events.DESCRIPTION));
                        String eventLocation = "";
                        // EVENT_LOCATION is at index 8 in both projections, so this test passes
                        // whenever the column is present.
                        if (eventCursor.getColumnIndex(Events.EVENT_LOCATION) > 0) {
                            eventLocation = eventCursor.getString(eventCursor.getColumnIndex(Events.EVENT_LOCATION));
                        }

                        eventCursor.close();

                        Statics.cancelBackupAlarm(this.appContext, alertId);

                        // The shared bundle still holds the alert notified before; notifyAlert
                        // fills the new one with this alert's title, times and description.
                        eventBundle = new Bundle();
                        // allDay is passed as false, so the all-day reschedule in notifyAlert
                        // never applies to a snoozed alert.
                        notifyAlert(alertId, beginTime, endTime, title, calendarId, false, eventuri, eventLocation, description, early);
                    }

                } else {
                    AppLog.error(logTag, "myalert not found, maybe deleted");
                    mCursor.close();
                    embeddedalertDB.close();
                }
            }
        } else {
            mCursor.close();
            embeddedalertDB.close();
        }
    }

    /**
     * Returns true when AlertDatabase holds any record for this event created in the last 50000
     * ms. Example: at time 1000000 the cutoff is 950000, so a record created at 960000 counts as a
     * duplicate.
     */
    private Boolean isDuplicateAlert(Long eventID) {
        // make sure we aren't firing the same event within 50s of it being fired
        AlertDatabase alertDB = new AlertDatabase(this);
        alertDB.open();
        Cursor recentCursor = alertDB.queryAlerts("event_id=" + eventID + " AND creationTime>" + String.valueOf(System.currentTimeMillis() - 50000));

        if (recentCursor != null && recentCursor.getCount() != 0) {
            recentCursor.close();
            alertDB.close();

            AppLog.debug(logTag, "duplicate alert found, killing the alert");
            return true;
        } else {
            if (recentCursor != null) {
                recentCursor.close();
            }

            alertDB.close();
            return false;
        }
    }

    /**
     * Content URI of a single event row, used both for queries and as the event link stored in
     * AlertDatabase.
     */
    private Uri eventUri(Long eventID) {
        return Uri.parse("content://com.android.calendar/events/" + Long.toString(eventID));
    }

    /**
     * Returns 999 when the query is null or empty; if there are several rows, the last one wins.
     */
    private int queryCalendarId(Uri eventUri) {
        ContentResolver cr = getContentResolver();
        String[] calendar_projection = new String[]{
                Events.CALENDAR_ID             // 0
        };
        int calendarId = 999;

        Cursor calendarCursor = cr.query(eventUri, calendar_projection, null, null, null);
        if (calendarCursor != null) {
            calendarId = 999;
            while (calendarCursor.moveToNext()) {
                calendarId = calendarCursor.getInt(calendarCursor.getColumnIndex(Events.CALENDAR_ID));
            }
            calendarCursor.close();
        }
        return calendarId;
    }

    @Override
    public void onCreate() {
        // Static, so that other classes and the backup-alarm cancel calls can reach an application
        // context.
        this.appContext = getApplicationContext();
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("AlertService", Process.THREAD_PRIORITY_DEFAULT);
        thread.start();

        looper = thread.getLooper();
        handler = new AlertHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // startId travels in arg1 so that handleMessage can release the wake lock for this exact
        // start request.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;

        if (intent != null) {
            // Without extras, msg.obj stays null and handleMessage does nothing except release the
            // wake lock.
            if (!intent.hasExtra("NoExtras")) {
                msg.obj = intent.getExtras();
            }

            // Runs the service in the foreground with the loading notification, id -43, while the
            // work is processed.
            if (intent.hasExtra("foregroundService")) {
                Notification loading = CalendarNotifications.showSimpleNotification(this, getString(R.string.loadingNotification), "", true, -43, null);
                startForeground(-43, loading);
            }
        }
        handler.sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // we do not support binding to this
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the worker thread; messages still in the queue are not handled.
        looper.quit();
    }

    // Handler that receives messages from the thread
    private final class AlertHandler extends Handler {
        public AlertHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // msg.obj is the start intent's extras bundle, or null when there were no extras or
            // "NoExtras" was sent.
            Bundle bundle = (Bundle) msg.obj;
            if (bundle != null) {
                Uri uri = Uri.parse(bundle.getString("uri"));
                AppLog.info(logTag, "handling message from uri: " + uri.toString());

                Boolean done = false;

                try {
                    /* this is where we're getting the event ID from the backup alarm intent;
                       the data we're trying to get back is saved in the URI,
                       if it was modified, this will throw an exception
                     */
                    if (uri.toString().startsWith("content://com.sybetra.development.calendarsnooze.backupalarm/")) {

                        // parse event ID...
                        String prefix = uri.toString().replace("content://com.sybetra.development.calendarsnooze.backupalarm/", "");
                        String[] parts = prefix.split("/");

                        backupEventId = Integer.parseInt(parts[0]);

                        String instanceDetails = parts[1];
                        String[] instanceDetailParts = instanceDetails.split("-");
                        int instanceID = Integer.parseInt(instanceDetailParts[0]);
                        long expectedBeginTime = Long.parseLong(instanceDetailParts[1]);
                        long expectedEndTime = Long.parseLong(instanceDetailParts[2]);

                        int reminderID = Integer.parseInt(parts[2]);

                        // collect event and instance info
                        if (uri.toString().contains("content://com.sybetra.development.calendarsnooze.backupalarm/" + backupEventId + "/" + instanceID + "-" + expectedBeginTime + "-" + expectedEndTime + "/" + reminderID)) {
                            AppLog.info(logTag, "found event id " + backupEventId);
                            done = true;
                            handleBackupAlarm(backupEventId, instanceID, expectedBeginTime, expectedEndTime, reminderID);
                        } else {
                            AppLog.error(logTag, "failed to correctly parse info from backup alarm uri " + uri.toString());
                        }
                    }
                } catch (Exception e) {
                    // Any parse error, such as a missing segment or a non-numeric part, releases
                    // the wake lock and ends this message.
                    AppLog.error(logTag, "failed to get info from backup alarm uri " + uri.toString() + "because of error: ");
                    e.printStackTrace();
                    AlertReceiver.stopAndReleaseWakeLock(AlertService.this, msg.arg1);
                    return;
                }

                if (normalAlertsDisabled) {
                    for (int i = 0; i < 100; i++) {
                        AppLog.error(logTag, "WARNING: NORMAL ALERTS DISABLED, ENABLE BEFORE VERSION IS RELEASED TO PRODUCTION!! (" + i + ")");
                    }
                    return;
                }

                // Without a backup alarm, the URI alone picks the path; a URI matching neither
                // form is ignored.
                if (!done) {
                    if (uri.toString().contains("content://calendar/snooze_alerts")) {
                        fireSnoozedAlert(msg);
                    } else if (uri.toString().contains("content://com.android.calendar")) {
                        queryFiredAlerts(msg);
                    }
                } else {
                    try {
                        // After a backup alarm, the provider's fired alerts are also processed; if
                        // that throws, the message is handed to the snooze path instead.
                        queryFiredAlerts(msg);
                    } catch (Exception e) {
                        // fail over to the snoozed alert handling
                        fireSnoozedAlert(msg);
                    }
                }
            }

            // Releases the wake lock for this start id once processing is done.
            AlertReceiver.stopAndReleaseWakeLock(AlertService.this, msg.arg1);
        }
    }

}
