package com.sybetra.development.calendarsnooze;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.sybetra.development.calendarsnooze.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 (settings) and 16 (calendar settings). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone signs every installed package (any signature here: the free edition). */
    static void sign() {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .signatures = new Signature[]{new Signature("3082")};
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void job13_settingsScreensPresetsAndSwipe() {
        sign();
        preferences act = Robolectric.buildActivity(preferences.class, new Intent(app(), preferences.class)).setup().get();
        idle();
        PreferencesFragment f = preferences.settingsFragment;
        PreferenceScreen root = f.getPreferenceScreen();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertNotNull(f.findPreference("PEnabled"));
        assertEquals(1, act.screenStack.size());
        // the free edition adds the upgrade entry
        assertEquals(upgrade.class.getName(), root.getPreference(root.getPreferenceCount() - 1)
                .getIntent().getComponent().getClassName());

        // nested screen opens from its entry, Back returns to the root
        PreferenceScreen presets = (PreferenceScreen) f.findPreference("presets");
        presets.performClick();
        idle();
        assertSame(presets, f.getPreferenceScreen());
        assertEquals(2, act.screenStack.size());

        // a preset button edits its code through the dialog and shows its description
        Preference extra2 = f.findPreference("Pextra2");
        assertEquals(Statics.describeSnoozeCode("60", act), extra2.getSummary());
        extra2.performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog forDialog = dialog();
        ((NumberPicker) forDialog.findViewById(R.id.numPicker)).setValue(3);
        ((RadioGroup) forDialog.findViewById(R.id.radioGroup)).check(R.id.radioD);
        forDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("4320", prefs.getString("Pextra2", null));
        assertEquals(Statics.describeSnoozeCode("4320", act), extra2.getSummary());

        Preference buttonTime = f.findPreference("PButtonTime");
        assertEquals(Statics.describeSnoozeCode("5", act), buttonTime.getSummary());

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
        snooze.performClick();
        assertTrue(prefs.getBoolean("PSwipeToSnooze", false));
        assertFalse(prefs.getBoolean("PSwipeToDismiss", true));
        dismiss.performClick();
        assertFalse(prefs.getBoolean("PSwipeToSnooze", true));

        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
