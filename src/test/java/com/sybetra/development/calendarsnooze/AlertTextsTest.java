/*
 * Checks Statics' snooze-code helpers against fixed examples. The describe methods turn codes into
 * display texts, or "---" when a code is invalid or already past. formatDuration and
 * describeDueTime put spans of time into words. The next*Time methods return the next matching
 * whole-minute instant after now. assertAt reads results back through the default-zone Calendar.
 */
package com.sybetra.development.calendarsnooze;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.*;

/** The snooze codes described and timed as Statics' comments state. */
@RunWith(RobolectricTestRunner.class)
public class AlertTextsTest {
    private static final long MIN = 60000L;

    @Test
    public void snoozeCodesDescribedAndTimed() {
        Context c = TestSupport.app();
        long now = System.currentTimeMillis();

        // descriptions: upper-cased first, bare minutes last, anything else "---"
        assertEquals("Snooze for 1 hour 30 minutes", Statics.describeSnoozeCode("90", c));
        // A lower-case prefix is accepted, because codes are upper-cased before they are read.
        assertEquals("Snooze until 5 minutes before the start", Statics.describeSnoozeCode("b5", c));
        // 125 minutes is 2 hours 5 minutes, counted before the end.
        assertEquals("Snooze until 2 hours 5 minutes before the end", Statics.describeSnoozeCode("E125", c));
        assertEquals(c.getString(R.string.snoozefor2), Statics.describeSnoozeCode("f", c));
        assertEquals(c.getString(R.string.snoozetill), Statics.describeSnoozeCode("U", c));
        // Days are counted from zero, so day 30 is described as the 31st.
        assertEquals("Snooze until next 31st(every month)", Statics.describeSnoozeCode("D30T600", c));
        // With months and days counted from zero, M1D29 is February 30; W7 is past weekdays 0 to
        // 6; 1440 minutes is past 23:59; X is no known prefix.
        for (String bad : new String[]{"M1D29T0", "W7T60", "T1440", "X"})
            assertEquals(bad, "---", Statics.describeSnoozeCode(bad, c));
        // before-start/end codes for a time already (nearly) past are not offered
        assertEquals("-5 min", Statics.describeSnoozeCodeDetailed("B5", now + 60 * MIN, now + 120 * MIN, c));
        // 5 minutes before a start that is 6 minutes away would be a single minute from now, and
        // is refused.
        assertEquals("---", Statics.describeSnoozeCodeDetailed("B5", now + 6 * MIN, now + 120 * MIN, c));
        // 1505 minutes is 1440 plus 65, that is 1 day, 1 hour and 5 minutes, shown after the E
        // prefix.
        assertEquals("E1 d 1 h 5 min", Statics.describeSnoozeCodeDetailed("E1505", now, now + 2000 * MIN, c));
        // 30 minutes before an end 30 minutes away is now itself, so it is not offered.
        assertEquals("---", Statics.describeSnoozeCodeAt("E30", now, now + 30 * MIN, c));
        // four weeks before an event 95 minutes away is past too (minutes * 60000 beyond int)
        assertEquals("---", Statics.describeSnoozeCodeDetailed("B40320", now + 95 * MIN, now + 120 * MIN, c));
        assertEquals("---", Statics.describeSnoozeCodeAt("E40320", now, now + 95 * MIN, c));
        // The argument is in minutes: 1500 is 1440 plus 60. The text keeps a trailing space.
        assertEquals("1 day 1 hour ", Statics.formatDuration(c, 1500L));
        // 150900 ms ahead is about 2.5 minutes and is worded as 3 minutes.
        assertEquals("Due in 3 minutes", Statics.describeDueTime(c, System.currentTimeMillis() + 150900, now + 3600000));
        assertEquals("Started 2 minutes ago", Statics.describeDueTime(c, now - 120000, now + 3600000));

        // times: on the whole minute named, the next one after now
        long t = Statics.nextTimeToday(420);
        assertTrue(t > now && t <= now + 1440 * MIN);
        assertAt(t, -1, -1, 7, 0);
        // Weekday 0 is Monday and 1080 minutes is 18:00, so the result lies within the coming
        // week.
        t = Statics.nextWeekdayTime(0, 1080);
        assertTrue(t > now && t <= now + 7 * 1440 * MIN);
        assertAt(t, -1, -1, 18, 0);
        assertEquals(Calendar.MONDAY, cal(t).get(Calendar.DAY_OF_WEEK));
        // Month 11 and day 24, both counted from zero, are December 25th.
        t = Statics.nextDateTime(11, 24, 1080);
        assertTrue(t > now && t <= now + 366 * 1440 * MIN);
        assertAt(t, Calendar.DECEMBER, 25, 18, 0);
        // The 31st at 615 minutes (10:15) can be up to two months away when the next month is
        // short, hence the 62-day bound.
        t = Statics.nextMonthlyTime(30, 615);
        assertTrue(t > now && t <= now + 62 * 1440 * MIN);
        assertAt(t, -1, 31, 10, 15);
        // February 30 never occurs, so no time is found and -1 is returned.
        assertEquals(-1, Statics.nextDateTime(1, 29, 0));
    }

    private static Calendar cal(long t) {
        Calendar k = Calendar.getInstance();
        k.setTimeInMillis(t);
        return k;
    }

    /** t falls on the month (-1 any) and day (-1 any) at hour:minute:00.000. */
    private static void assertAt(long t, int month, int day, int hour, int minute) {
        Calendar k = cal(t);
        if (month >= 0) assertEquals(month, k.get(Calendar.MONTH));
        if (day >= 0) assertEquals(day, k.get(Calendar.DAY_OF_MONTH));
        assertEquals(hour * 60 + minute, k.get(Calendar.HOUR_OF_DAY) * 60 + k.get(Calendar.MINUTE));
        // t modulo one minute must be zero, so the instant carries no seconds or milliseconds.
        assertEquals("seconds of " + k.getTime(), 0, t % MIN);
    }
}
