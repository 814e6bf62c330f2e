/*
 * Tests the two settings activities: preferences, with its nested preset screen and swipe options,
 * and calendarPreferences, which switches between one settings tree shared by all calendars and a
 * tree per calendar. Both keep a screenStack of shown screens: clicking a nested screen shows it
 * in the fragment and adds it to the stack, onBackPressed goes back one screen, and only with the
 * root left does Back finish the activity. Values are checked in the default shared preferences,
 * where the per-calendar copies in this test carry the suffix 1. Each chain of choices is followed
 * through dialog(), the latest dialog shown.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.sybetra.development.calendarsnooze.TestSupport.app;
import static com.sybetra.development.calendarsnooze.TestSupport.draw;
import static com.sybetra.development.calendarsnooze.TestSupport.idle;
import static com.sybetra.development.calendarsnooze.TestSupport.signApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings and the calendar settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void settingsScreensPresetsAndSwipe() {
        signApp();
        preferences act = Robolectric.buildActivity(preferences.class, new Intent(app(), preferences.class)).setup().get();
        draw(act.getWindow());
        // settingsFragment is static on preferences, so it is read from the class rather than the
        // instance.
        PreferencesFragment f = preferences.settingsFragment;
        PreferenceScreen root = f.getPreferenceScreen();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertNotNull(f.findPreference("PEnabled"));
        // Only the root is on the stack at first.
        assertEquals(1, act.screenStack.size());
        // the free edition adds the upgrade entry
        assertEquals(upgrade.class.getName(), root.getPreference(root.getPreferenceCount() - 1)
                .getIntent().getComponent().getClassName());

        // nested screen opens from its entry, Back returns to the root
        PreferenceScreen presets = (PreferenceScreen) f.findPreference("presets");
        presets.performClick();
        idle();
        // The fragment now shows the nested screen itself, and the stack grows to two.
        assertSame(presets, f.getPreferenceScreen());
        draw(act.getWindow());
        assertEquals(2, act.screenStack.size());

        // a preset button edits its code through the dialog and shows its description
        Preference extra2 = f.findPreference("Pextra2");
        // Pextra2 starts at code 60, summarised by describeSnoozeCode.
        assertEquals(Statics.describeSnoozeCode("60", act), extra2.getSummary());
        extra2.performClick();
        // Confirming the preselected type opens the duration picker read below.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog forDialog = dialog();
        draw(forDialog.getWindow());
        ((NumberPicker) forDialog.findViewById(R.id.numPicker)).setValue(3);
        ((RadioGroup) forDialog.findViewById(R.id.radioGroup)).check(R.id.radioD);
        forDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Three with radioD gives 3 × 24 × 60 = 4320 minutes, and the summary follows the new
        // code.
        assertEquals("4320", prefs.getString("Pextra2", null));
        assertEquals(Statics.describeSnoozeCode("4320", act), extra2.getSummary());

        Preference buttonTime = f.findPreference("PButtonTime");
        // PButtonTime's summary reflects code 5.
        assertEquals(Statics.describeSnoozeCode("5", act), buttonTime.getSummary());

        // Back from the nested screen returns to the root without finishing.
        act.onBackPressed();
        idle();
        assertSame(root, f.getPreferenceScreen());
        assertEquals(1, act.screenStack.size());
        assertFalse(act.isFinishing());

        // swipe to dismiss and swipe to snooze exclude each other
        CheckBoxPreference dismiss = (CheckBoxPreference) f.findPreference("PSwipeToDismiss");
        CheckBoxPreference snooze = (CheckBoxPreference) f.findPreference("PSwipeToSnooze");
        dismiss.performClick();
        assertTrue(prefs.getBoolean("PSwipeToDismiss", false));
        // Turning snooze on clears dismiss, and turning dismiss on again clears snooze.
        snooze.performClick();
        assertTrue(prefs.getBoolean("PSwipeToSnooze", false));
        assertFalse(prefs.getBoolean("PSwipeToDismiss", true));
        dismiss.performClick();
        assertFalse(prefs.getBoolean("PSwipeToSnooze", true));

        act.onBackPressed();
        // At the root Back finishes the activity.
        assertTrue(act.isFinishing());
    }

    @Test
    public void calendarSettings() throws Exception {
        signApp();
        TestSupport.calendarProvider();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Vibration off in the shared settings, to be copied to calendar 1 below.
        prefs.edit().putBoolean("PVibrate", false).commit();
        ActivityController<calendarPreferences> c = Robolectric.buildActivity(calendarPreferences.class,
                new Intent(app(), calendarPreferences.class)).setup();
        calendarPreferences act = c.get();
        draw(act.getWindow());
        CallbackPreferenceFragment f = act.preferenceFragment;
        // shared: one screen for all calendars
        assertEquals(2, f.getPreferenceScreen().getPreferenceCount());
        // Shared mode shows two entries, the second titled for all calendars.
        assertEquals(act.getString(R.string.calendar) + " " + act.getString(R.string.allcalendar),
                f.getPreferenceScreen().getPreference(1).getTitle());

        // per calendar: the tree is rebuilt from the calendars and copying is offered
        f.findPreference("PSameSettings").performClick();
        idle();
        // The calendar list comes from the test calendar provider; its calendar Work takes the
        // second entry.
        assertEquals(act.getString(R.string.calendar) + " Work", f.getPreferenceScreen().getPreference(1).getTitle());
        // Accepting the copy offer copies shared values to the calendar: PVibrate false becomes
        // PVibrate1 false.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("PVibrate1", true));

        // nested screens open, are drawn with their rows, and Back returns
        PreferenceScreen calendar = (PreferenceScreen) f.getPreferenceScreen().getPreference(1);
        calendar.performClick();
        draw(act.getWindow());
        // The calendar screen's first child is a group whose entry 1 opens the reminders screen
        // and entry 0 the notification screen.
        PreferenceGroup calendarGroup = (PreferenceGroup) calendar.getPreference(0);
        calendarGroup.getPreference(1).performClick();
        assertEquals(act.getString(R.string.reminders), f.getPreferenceScreen().getTitle());
        draw(act.getWindow());
        act.onBackPressed();
        PreferenceScreen notification = (PreferenceScreen) calendarGroup.getPreference(0);
        notification.performClick();
        assertSame(notification, f.getPreferenceScreen());
        draw(act.getWindow());

        // ringtone picked through request 89, its duration stored
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registering a 1234 ms duration for the tone lets the stored duration be checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, tone), new ShadowMediaPlayer.MediaInfo(1234, 0));
        f.findPreference("PNotificationTone1").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(89, pick.requestCode);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
        // The picked URI comes back as the activity result and is stored under the tone key.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("PNotificationTone1", null));
        // The duration key holds the 1234 ms from the media info.
        assertEquals(1234, prefs.getInt("DurationPNotificationTone1", 0));

        // a pattern is played as preview; "custom" opens the editor, whose OK stores the pattern
        ListPreference pattern = (ListPreference) f.findPreference("PVibPatern1");
        // Setting a concrete pattern plays it at once through the Vibrator.
        pattern.setValue("0,500,250,500");
        assertArrayEquals(new long[]{0, 500, 250, 500},
                shadowOf((Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        pattern.setValue("custom");
        draw(dialog().getWindow());
        // The editor's OK stores its default pattern both under the key and under its bu copy.
        dialog().findViewById(R.id.ok).performClick();
        assertEquals("0,1000,500,1000", prefs.getString("PVibPatern1", null));
        assertEquals("0,1000,500,1000", prefs.getString("PVibPatern1bu", null));

        // Two Backs leave the notification screen and the calendar screen and return to the root.
        act.onBackPressed();
        act.onBackPressed();
        assertSame(act.screenStack.get(0), f.getPreferenceScreen());
        assertEquals(1, act.screenStack.size());

        // leaving recreates the notification channels with the calendar's settings
        c.pause();
        // The channel does not exist at once, so it is polled up to 100 times at 50 ms, 5 seconds
        // in all.
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = null;
        for (int i = 0; i < 100 && ch == null; i++) {
            Thread.sleep(50);
            ch = nm.getNotificationChannel("com.sybetra.development.calendarsnooze.notifications.calendar.1.0");
        }
        // The channel takes calendar 1's tone, and with PVibrate1 false its pattern is only 0.
        assertEquals(tone, ch.getSound());
        assertArrayEquals(new long[]{0}, ch.getVibrationPattern());

        // back to shared settings (no copy offered): "custom" still opens the editor
        c.resume();
        // Switching back to shared settings rebuilds the tree without a copy offer, which the next
        // lines rely on.
        f.findPreference("PSameSettings").performClick();
        draw(act.getWindow());
        ((ListPreference) f.findPreference("PVibPatern")).setValue("custom");
        dialog().findViewById(R.id.ok).performClick();
        assertEquals("0,1000,500,1000", prefs.getString("PVibPatern", null));

        // per calendar again, the copy offer dismissed with Back: "custom" still opens the editor
        f.findPreference("PSameSettings").performClick();
        // Cancelling the copy offer works like Back: nothing is copied, but the per-calendar tree
        // stays.
        dialog().cancel();
        idle();
        ((ListPreference) f.findPreference("PVibPatern1")).setValue("custom");
        // The editor opens even though the offer was cancelled.
        assertNotNull(dialog().findViewById(R.id.ok));
    }
}
