/*
 * Tests the theme list activity, the theme preview and the minute-range helpers. A theme's active
 * range is stored as minutes of the day in "start-end" form and may wrap past midnight. The
 * default theme "def" gets the minutes the others leave free, so every change is also checked on
 * "def". The main test is one sequence whose state carries over: permission, new theme, ranges,
 * rename, deactivate, remove, preview. Rows are built through the ListView's adapter, and context
 * menu items carry a hand-made menu info.
 */
package com.sybetra.development.calendarsnooze;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static com.sybetra.development.calendarsnooze.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The theme list (themeEditor.themeList) and the theme preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThemesTest.TextToast.class)
public class ThemesTest {
    /** A phone gives a text toast of a targetSdk 28 app its view (ShadowToast gives none). */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected View getView() {
            // Falls back to a blank view only when the shadow gives none.
            return super.getView() != null ? super.getView() : new View(TestSupport.app());
        }
    }

    private themeEditor.themeList act;

    @Before
    public void phone() {
        // the phone's side: a signed package, mounted storage, no storage permission yet
        TestSupport.signApp();
        // Runs before each test, so every test starts with storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void themeListManagesThemes() throws Exception {
        ActivityController<themeEditor.themeList> c = Robolectric.buildActivity(themeEditor.themeList.class,
                new Intent(TestSupport.app(), themeEditor.themeList.class)).setup();
        // first open asks for the storage permission; after the grant def and dark are listed
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String[] asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(TestSupport.app()).grantPermissions(asked);
        // The grant is recorded and then passed to the activity's result callback directly.
        c.get().onRequestPermissionsResult(19, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        act = c.get();
        TestSupport.draw(act.getWindow());
        // The test signature keeps the free edition, which shows an ad view.
        assertTrue(act.findViewById(R.id.adView) instanceof AdView);       // free edition
        // Rows are ordered by name, so "Dark" comes before "Default".
        assertEquals("Dark\nNot active\n", TestSupport.texts(row(0)));
        assertEquals("Default\nActive all day\n", TestSupport.texts(row(1)));

        shadowOf(act).clickMenuItem(R.id.action_new_theme);
        // The new theme gets the first free "Custom Theme" name and sorts to the top.
        assertEquals("Custom Theme 1", theme(0).name);

        menu(0, 2);                                                      // active 08:00-12:00
        // 8:00 to 12:00 is minutes 480 to 720, so "def" keeps 721 through 479, wrapping past
        // midnight.
        pick(8 * 60, 12 * 60).findViewById(R.id.ok).performClick();
        assertEquals("480-720", Theme.loadTheme("Custom Theme 1").getAt());
        assertEquals("721-479", Theme.loadTheme("def").getAt());
        assertEquals("Custom Theme 1\nActive from 8:00\u202fAM to 12:00\u202fPM\n", TestSupport.texts(row(0)));

        // 10:00 to 14:00 overlaps 480-720, so OK is disabled and a toast warns.
        menu(1, 2);                                                      // dark over it is refused
        AlertDialog d = pick(10 * 60, 14 * 60);
        assertFalse(d.findViewById(R.id.ok).isEnabled());
        assertEquals(act.getString(R.string.already_active_warning), ShadowToast.getTextOfLatestToast());
        // A range starting at 720, the other theme's last minute, is allowed and stored from 721,
        // giving "721-840".
        pick(12 * 60, 14 * 60).findViewById(R.id.ok).performClick();     // adjoining is not
        assertEquals("721-840", Theme.loadTheme("dark").getAt());
        assertEquals("841-479", Theme.loadTheme("def").getAt());

        menu(0, 5);                                                      // rename
        d = ShadowAlertDialog.getLatestAlertDialog();
        EditText in = (EditText) ((FrameLayout) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).getChildAt(0);
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());  // nothing typed yet
        // Names already in use, as file name or display name, and a blank name all keep OK
        // disabled.
        for (String used : new String[]{"dark", "Default", "def", " "}) {
            in.setText(used);
            assertFalse(used, d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        }
        in.setText("Work");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Theme.loadTheme("Custom Theme 1"));
        assertEquals("480-720", Theme.loadTheme("Work").getAt());

        menu(0, 3);                                                      // deactivate "Work"
        // "0-0" marks the theme as inactive, and its minutes go back to "def", which now runs 841
        // through 720 across midnight.
        assertEquals("0-0", Theme.loadTheme("Work").getAt());
        assertEquals("841-720", Theme.loadTheme("def").getAt());
        menu(0, 4);                                                      // remove it, after asking
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("dark", "def"), Arrays.asList(theme(0).name, theme(1).name));
        // an empty file in the folder is no theme and hides no other
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CalendarSnooze/themes/empty.csthm").createNewFile());
        assertFalse(Theme.isThemeAvailable(act, "empty"));
        assertEquals(2, Theme.loadAll().size());

        menu(1, 1);                                                      // preview "def"
        Intent edit = shadowOf(act).getNextStartedActivity();
        themeEditor.themeEditActivity p = Robolectric.buildActivity(themeEditor.themeEditActivity.class, edit).setup().get();
        TestSupport.draw(p.getWindow());
        assertEquals("Default", ((TextView) p.findViewById(R.id.label)).getText().toString());
        assertTrue(((TextView) p.findViewById(R.id.when)).getText().length() > 0);
        ShadowToast.reset();
        Robolectric.buildActivity(themeEditor.themeEditActivity.class, new Intent(edit).putExtra("theme", "gone")).setup();
        assertEquals(act.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rangeArithmetic() {
        // "0-0" parses to the single minute 0.
        assertEquals(Collections.singletonList(0), themeEditor.themeList.parseMinutes("0-0"));
        // 1380-60 wraps: 1380 to 1439 is 60 minutes and 0 to 60 is 61, so 121 in all.
        assertEquals(121, themeEditor.themeList.parseMinutes("1380-60").size());
        // Minutes keep their order, and a minute that is already in the list, here 1, is not added
        // twice.
        assertEquals(Arrays.asList(1439, 0, 1, 2), themeEditor.themeList.parseMinutes("1439-1,1-2"));
        // Runs of consecutive minutes become ranges, and a run that reaches 1439 joins one
        // starting at 0: 1438,1439,0,1,2 gives "1438-2".
        assertEquals("1438-2,5-6", themeEditor.themeList.formatMinuteRanges(Arrays.asList(0, 1, 2, 5, 6, 1438, 1439)));
        assertEquals("1439-0", themeEditor.themeList.formatMinuteRanges(Arrays.asList(0, 1439)));
        // An empty list formats as "0-0", the same string as one minute at 0.
        assertEquals("0-0", themeEditor.themeList.formatMinuteRanges(Collections.<Integer>emptyList()));
        assertEquals("0-1439", themeEditor.themeList.formatMinuteRanges(themeEditor.themeList.parseMinutes("0-1439")));
    }

    private ListView list() {
        return (ListView) act.findViewById(android.R.id.list);
    }

    private View row(int pos) {
        // With no view to reuse, the adapter builds a fresh row on each call.
        return list().getAdapter().getView(pos, null, list());
    }

    private Theme theme(int pos) {
        return (Theme) list().getAdapter().getItem(pos);
    }

    /** The row's context menu entry: 1 edit, 2 active time, 3 deactivate, 4 remove, 5 rename. */
    private void menu(int pos, int id) {
        // Position and id are both pos; the activity reads the chosen row from this info.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(pos), pos, pos);
        act.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    /** Sets the ThemeTimePicker's start and end as the user turns them. */
    private AlertDialog pick(int start, int end) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker s = (TimePicker) d.findViewById(R.id.start_picker), e = (TimePicker) d.findViewById(R.id.end_picker);
        // Minutes of the day are split into hour and minute, e.g. 840 gives 14:00.
        e.setHour(end / 60);
        e.setMinute(end % 60);
        s.setHour(start / 60);
        s.setMinute(start % 60);
        idle();
        return d;
    }
}
