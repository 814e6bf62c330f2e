/*
 * Drives the viewEvent alert screen end to end under Robolectric. setUp seeds a calendar event
 * titled "Review" that starts two hours from now. It stores an alert row for that event, schedules
 * the repeat reminder and fires that reminder's alarm, then keeps the activity intent this
 * produces as screen. Each test builds fresh activities from screen through open(), presses
 * snooze, dismiss or list entries, and checks the row's state and alarmTime columns. assertSnoozed
 * also checks the single remaining AlarmManager alarm. The static viewEvent fields openInstances
 * and shownEvent are read after resetAlertScreens has run in setUp.
 */
package com.sybetra.development.calendarsnooze;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;

import static com.sybetra.development.calendarsnooze.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alert screen. */
@RunWith(RobolectricTestRunner.class)
public class AlertScreenTest {
    /**
     * One minute in milliseconds, the unit for every offset such as 5 * MIN.
     */
    private static final long MIN = 60000L;
    /**
     * The event starts 120 minutes ahead and lasts an hour, so codes relative to the start, such
     * as "B5", are still in the future and get offered.
     */
    private final long begin = System.currentTimeMillis() + 120 * MIN, end = begin + 60 * MIN;
    private long id;
    private Intent screen;

    @Before
    public void setUp() throws Exception {
        resetAlertScreens();
        grantCalendar();
        calendarProvider();
        long ev = addEvent("Review", begin, end, 10);
        AlertDatabase db = new AlertDatabase(app());
        db.open();
        long now = System.currentTimeMillis();
        // The fifth argument is the alert state, here 1; the tests expect 0 after a snooze and 2
        // after a dismiss. The uri is the event's content uri.
        id = db.insertAlert(ev, now, now, now, 1, begin, end, Statics.eventUri(ev).toString(), "Review", 1, 0, 0, 10);
        db.close();
        // the repeat reminder brings the screen up, as on the phone
        AlarmScheduler.scheduleReminder(app(), 30, begin, end, id, 1);
        // Sends the reminder's PendingIntent at once instead of letting time pass, and idle() lets
        // the receiver run so the screen is started.
        alarms().getNextScheduledAlarm().operation.send();
        idle();
        // The intent that opened viewEvent, which open() reuses for every activity built in a
        // test.
        screen = shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void showsEventAndSnoozeButtonArmsAlarm() {
        viewEvent v = open();
        TestSupport.draw(v.getWindow());
        String shown = texts(v.getWindow().getDecorView());
        // The title must be followed on the next line by the event's range, formatted with the
        // "UTC" zone argument.
        assertTrue(shown, shown.contains("Review\n" + Statics.formatDateRange(app(), begin, end, false, "UTC")));
        assertTrue(shown, shown.contains("Room 4") && shown.contains("Agenda"));
        // The third snooze button carries the detailed text for "B5", 5 minutes before the start,
        // which exists only because the start is two hours away.
        assertEquals(Statics.describeSnoozeCodeDetailed("B5", begin, end, app()), text(v, R.id.snooze3));
        assertEquals(1, viewEvent.openInstances.size());
        assertEquals("Review", viewEvent.shownEvent);

        // now is taken before the click, so the snooze time can be up to 2000 ms later, which
        // allows for time spent scheduling.
        long now = System.currentTimeMillis();
        v.findViewById(R.id.snooze1).performClick();   // Pextra1 = "5"
        idle();
        assertSnoozed(now + 5 * MIN, now + 5 * MIN + 2000);
        // A snooze finishes the screen.
        assertTrue(v.isFinishing());
    }

    @Test
    public void snoozeListDateTimeAndDuration() {
        ListView list = (ListView) open().findViewById(R.id.snoozeTimes);
        // The last list entry is "E5". It is timed from the event end rather than from now, so the
        // expected alarm is exactly end minus 5 minutes.
        list.performItemClick(null, list.getCount() - 1, 0);   // "E5"
        idle();
        assertSnoozed(end - 5 * MIN, end - 5 * MIN);

        open().findViewById(R.id.snooze5).performClick();      // "U": date, then time
        idle();
        Calendar c = Calendar.getInstance();
        // The picked date is three days ahead in the default zone; the time picker then sets
        // 09:30.
        c.add(Calendar.DAY_OF_MONTH, 3);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        TestSupport.draw(date.getWindow());
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        click(date);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        click(time);
        Calendar got = Calendar.getInstance();
        got.setTimeInMillis(col(id, "alarmTime"));
        assertEquals(c.get(Calendar.DAY_OF_YEAR), got.get(Calendar.DAY_OF_YEAR));
        assertEquals(9 * 60 + 30, got.get(Calendar.HOUR_OF_DAY) * 60 + got.get(Calendar.MINUTE));
        // The chosen date and time give a whole-minute instant with no leftover seconds.
        assertEquals(0, got.getTimeInMillis() % MIN);
        assertSnoozed(got.getTimeInMillis(), got.getTimeInMillis());

        open().findViewById(R.id.snooze4).performClick();      // "F": a duration
        idle();
        // The first dialog offers a choice whose preselected entry leads to the number picker of
        // the second dialog; 20 means a 20-minute snooze.
        click(ShadowDialog.getLatestDialog());                  // "snooze for" is preselected
        Dialog forDialog = ShadowDialog.getLatestDialog();
        TestSupport.draw(forDialog.getWindow());
        ((NumberPicker) forDialog.findViewById(R.id.numPicker)).setValue(20);
        long now = System.currentTimeMillis();
        click(forDialog);
        assertSnoozed(now + 20 * MIN, now + 20 * MIN + 2000);

        // the codes the describe* methods read
        assertEquals(Statics.nextTimeToday(600), viewEvent.snoozeTime("t600", begin, end), 1000);
        assertEquals(Statics.nextWeekdayTime(3, 540), viewEvent.snoozeTime("W3T540", begin, end), 1000);
        assertEquals(Statics.nextMonthlyTime(14, 480), viewEvent.snoozeTime("D14T480", begin, end), 1000);
        assertEquals(Statics.nextDateTime(11, 24, 1200), viewEvent.snoozeTime("M11D24T1200", begin, end), 1000);
        // "B15" is exact, being derived from begin: begin minus 15 minutes.
        assertEquals(begin - 15 * MIN, viewEvent.snoozeTime("B15", begin, end));
        // An unparsable number after the prefix yields -1.
        assertEquals(-1, viewEvent.snoozeTime("Bx", begin, end));
    }

    @Test
    public void dismissThemeAndStopInstances() {
        // The theme is saved with external storage reported as mounted, and save() must succeed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Theme night = new Theme();
        night.setName("night");
        // 0-1439 spans every minute of the day, 0 to 23*60+59, so the theme applies whenever the
        // test runs.
        night.setAt("0-1439");
        try {
            // Slot 2 becomes the label's background and slot 4 its text colour, as the asserts
            // below read them.
            night.setColor(2, Color.RED);
            night.setColor(4, Color.YELLOW);
        } catch (Theme.ThemeKeyException e) {
            throw new AssertionError(e);
        }
        assertTrue(night.save());

        viewEvent v = open();
        assertEquals(Color.RED, ((ColorDrawable) v.findViewById(R.id.label).getBackground()).getColor());
        assertEquals(Color.YELLOW, ((android.widget.TextView) v.findViewById(R.id.label)).getCurrentTextColor());

        viewEvent other = open();
        // Finishes every open screen for this alert id, here the two activities v and other.
        viewEvent.stopInstances(id);
        assertTrue(v.isFinishing() && other.isFinishing());

        viewEvent w = open();
        w.findViewById(R.id.dismiss).performClick();
        idle();
        // Dismissing sets state 2 and leaves no alarm at all, not even the repeat reminder.
        assertEquals(2, col(id, "state"));
        assertTrue(w.isFinishing());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private viewEvent open() {
        // setup() takes the activity through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(viewEvent.class, screen).setup().get();
    }

    /** State 0, alarmTime in range, and one alarm for AlertReceiver at that time (the repeat one gone). */
    private void assertSnoozed(long from, long to) {
        assertEquals(0, col(id, "state"));
        long at = col(id, "alarmTime");
        assertTrue(at + " not in " + from + ".." + to, at >= from && at <= to);
        // Exactly one alarm means the repeat reminder was cancelled, leaving only the snooze
        // alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ScheduledAlarm a = alarms().getNextScheduledAlarm();
        // The alarm must fire at the stored alarmTime and target AlertReceiver.
        assertEquals(at, a.triggerAtTime);
        assertEquals(AlertReceiver.class.getName(),
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
    }

    private static String text(viewEvent v, int viewId) {
        return ((android.widget.TextView) v.findViewById(viewId)).getText().toString();
    }

    private static void click(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
