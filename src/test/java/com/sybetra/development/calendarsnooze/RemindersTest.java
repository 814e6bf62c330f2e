/*
 * Tests what follows once an alert is on screen: the notification's Dismiss and Snooze actions run
 * through NotificationCallback, the repeat-reminder chain fires remindReceiver by alarm, reminders
 * are spoken through SpeechService, and the tone is held back during a call through CallListener.
 * setUp resets alert screens, grants calendar access and installs the calendar provider; alert()
 * then stores an event and a shown alert row, and remind() schedules and fires the first repeat
 * reminder, so most tests begin with remind(alert(...)). Alarms are read and fired by hand through
 * the shadow alarm manager, and idle() runs the work each send queues.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.sybetra.development.calendarsnooze.stubs.CalendarProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sybetra.development.calendarsnooze.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notification buttons, repeat reminders, speech, calls. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private static final long MIN = 60000L;
    /**
     * Fixed per instance, so every alert and reminder in a test shares one window: it starts two
     * hours ahead and lasts one hour.
     */
    private final long begin = System.currentTimeMillis() + 120 * MIN, end = begin + 60 * MIN;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        resetAlertScreens();
        grantCalendar();
        calendarProvider();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    @Test
    public void notificationSnoozeAndDismiss() throws Exception {
        // The notification's snooze action takes its length from PButtonTime, here 15 minutes.
        prefs.edit().putString("PButtonTime", "15").commit();
        long id = remind(alert("Review"));
        Notification n = shown(id);
        // Dismiss is action 0 and Snooze action 1; their saved intents are replayed into
        // NotificationCallback by callback().
        Intent dismiss = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        Intent snooze = shadowOf(n.actions[1].actionIntent).getSavedIntent();

        long now = System.currentTimeMillis();
        callback(snooze);
        assertEquals(0, col(id, "state"));
        long at = col(id, "alarmTime");
        // The two seconds of slack cover the time between reading now and the snooze.
        assertTrue(at >= now + 15 * MIN && at <= now + 15 * MIN + 2000);
        assertNull(shown(id));
        List<ScheduledAlarm> armed = alarms().getScheduledAlarms();
        assertEquals(1, armed.size());   // the repeat reminder is gone
        assertEquals(at, armed.get(0).triggerAtTime);
        // The one alarm left targets AlertReceiver, so it is the snooze alarm rather than a repeat
        // reminder.
        assertEquals(AlertReceiver.class.getName(), target(armed.get(0)));

        callback(dismiss);
        assertEquals(2, col(id, "state"));

        // a calendar that keeps its reminders: the instance is cancelled by an exception at its start
        Robolectric.buildContentProvider(KeepsReminders.class).create(CalendarContract.AUTHORITY);
        long ev = addEvent("Trip", begin, end, 10);
        // dismissReminderInstance must still return true although deleting reminders removes no
        // rows here.
        assertTrue(Statics.dismissReminderInstance(app(), ev, 1));
        // No instance of the event remains between time 0 and the event's end.
        assertEquals(0, app().getContentResolver().query(Uri.parse("content://com.android.calendar/instances/when/0/" + end), null, null, null, null).getCount());
    }

    /** A calendar whose reminders are not deleted: deleting one removes no rows. */
    public static class KeepsReminders extends CalendarProviderStandIn {
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Zero deleted rows is what drives dismissReminderInstance to the exception path in
            // the test above.
            return 0;
        }
    }

    @Test
    public void repeatChainFollowsSetCounts() throws Exception {
        // Three showings 30 minutes apart in the first set, then two 60 minutes apart.
        prefs.edit().putString("PFirstSetNumber", "3").putString("PFirstSetTime", "30")
                .putString("PSecondSetNumber", "2").putString("PSecondSetTime", "60").commit();
        long id = alert("Review");
        AlarmScheduler.scheduleReminder(app(), 30, begin, end, id, 1);   // as AlertService does
        // Each gap is the rounded minutes from now to the next alarm; the alert itself is the
        // first of the three in the first set, so that set adds two 30-minute reminders and the
        // second set two 60-minute ones, giving 30, 30, 60, 60 and four posts.
        List<Long> gaps = new ArrayList<>();
        int posts = 0;
        // The chain ends when a firing leaves no alarm scheduled.
        while (!alarms().getScheduledAlarms().isEmpty()) {
            ScheduledAlarm a = alarms().getNextScheduledAlarm();
            gaps.add(Math.round((a.triggerAtTime - System.currentTimeMillis()) / (double) MIN));
            fire(a);
            if (shown(id) != null) posts++;
            // Cancelling after each firing means shown() only counts a notification posted by the
            // next reminder.
            CalendarNotifications.cancelAlertNotification(app(), id);
        }
        // the first alert plus 4 reminders = times + times2 showings
        assertEquals(Arrays.asList(30L, 30L, 60L, 60L), gaps);
        assertEquals(4, posts);

        // a reminder for an alert no longer shown (state 2) posts nothing and ends the chain
        ContentValues cv = new ContentValues();
        cv.put("state", 2);
        AlertDatabase db = new AlertDatabase(app());
        db.open();
        db.updateAlert(id, cv);
        db.close();
        // The row is now in state 2, so this reminder must neither post nor arm another.
        remind(id);
        assertNull(shown(id));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderIsSpoken() throws Exception {
        // As the assertion shows, %t gives the title, %la the localised "at" with the event
        // location, and %d starts with the localised "due in".
        prefs.edit().putBoolean("PSpeakReminder", true).putString("PSpeechReminder", "Next %t %la, %d").commit();
        remind(alert("Review"));
        Intent speech = shadowOf(app()).getNextStartedService();
        assertEquals(SpeechService.class.getName(), speech.getComponent().getClassName());
        String text = speech.getStringExtra("text");
        assertTrue(text, text.startsWith("Next Review " + app().getString(R.string.at) + " Room 4, "
                + app().getString(R.string.duein)));

        ServiceController<SpeechService> sc = Robolectric.buildService(SpeechService.class, speech).create();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine is reported ready before the start command delivers the text to speak.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the engine reports ready
        sc.startCommand(0, 1);
        // Waits up to 5 seconds, 500 polls of 10 ms, for the service to stop itself after
        // speaking.
        for (int i = 0; i < 500 && !shadowOf(sc.get()).isStoppedBySelf(); i++) Thread.sleep(10);
        assertEquals(text, tts.getLastSpokenText());

        // "##" titles are not spoken; text after "##" is cut
        long hidden = alert("##private");
        // A title starting with ## gives an empty description, so nothing is spoken.
        assertEquals("", Statics.describeAlert(app(), true, hidden));
        long cut = alert("Lunch ##x");
        assertTrue(Statics.describeAlert(app(), true, cut).startsWith("Next Lunch at"));
    }

    @Test
    public void toneWaitsForHangUp() throws Exception {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // With the phone off hook the reminder waits: no tone on the channel, no alert screen, and
        // CallListener is started instead.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        long id = remind(alert("Review"));
        assertNull(tone(id));
        assertNull(shadowOf(app()).getNextStartedActivity());   // no screen during the call
        Intent listen = shadowOf(app()).getNextStartedService();
        assertEquals(CallListener.class.getName(), listen.getComponent().getClassName());
        Robolectric.buildService(CallListener.class, listen).create().startCommand(0, 1);

        // Once the call state is idle and queued work has run, the alert's channel carries a tone.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertNotNull(tone(id));
    }

    /** An event on the calendar and its alert row, shown (state 1). */
    private long alert(String title) {
        long ev = addEvent(title, begin, end, 10);
        AlertDatabase db = new AlertDatabase(app());
        db.open();
        long now = System.currentTimeMillis();
        long id = db.insertAlert(ev, now, now, now, 1, begin, end, Statics.eventUri(ev).toString(), title, 1, 0, 0, 10);
        db.close();
        return id;
    }

    /** The first repeat reminder fires (remindReceiver posts the notification again). */
    private long remind(long id) throws Exception {
        // The first reminder is set 30 minutes on and numbered 1, as repeatChainFollowsSetCounts
        // also does.
        AlarmScheduler.scheduleReminder(app(), 30, begin, end, id, 1);
        fire(alarms().getNextScheduledAlarm());
        return id;
    }

    private void fire(ScheduledAlarm a) throws Exception {
        // Guards that the alarm taken is a repeat reminder and not a snooze.
        assertEquals(remindReceiver.class.getName(), target(a));
        a.operation.send();
        idle();
    }

    private static void callback(Intent i) {
        Robolectric.buildService(NotificationCallback.class, i).create().startCommand(0, 1);
        idle();
    }

    private static String target(ScheduledAlarm a) {
        return shadowOf(a.operation).getSavedIntent().getComponent().getClassName();
    }

    private static Notification shown(long id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert's notification is looked up under id 3424 plus the alert id; null when it is
        // not shown.
        return shadowOf(nm).getNotification((int) (3424 + id));
    }

    /** The tone the alert's channel plays (from Android O the channel plays it); null: silent. */
    private static android.net.Uri tone(long id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.NotificationChannel c = nm.getNotificationChannel(shown(id).getChannelId());
        // Below default importance a channel makes no sound, so its tone counts as silent.
        return c.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT ? c.getSound() : null;
    }
}
