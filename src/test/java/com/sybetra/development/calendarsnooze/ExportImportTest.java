/*
 * Covers export and import of settings from the preferences screen. open() mounts storage, grants
 * write permission and starts the activity. Export writes a text file under external storage and
 * offers it through a share chooser. Import picks a file through ACTION_OPEN_DOCUMENT, asks for
 * confirmation, applies the values and then offers a restart. Keys that end in a calendar id are
 * written with the calendar's name and mapped back to the id on import.
 */
package com.sybetra.development.calendarsnooze;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.v7.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.sybetra.development.calendarsnooze.TestSupport.app;
import static com.sybetra.development.calendarsnooze.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings export and import from the advanced settings. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    private preferences act;
    /**
     * The support-library default preferences, the same store the settings screen edits.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    @Before
    public void open() {
        TestSupport.signApp();
        TestSupport.calendarProvider();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        act = Robolectric.buildActivity(preferences.class).setup().get();
        TestSupport.draw(act.getWindow());
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks the import entry and answers the file picker with uri. */
    private void importFrom(Uri uri) {
        // settingsFragment is a static field of preferences set when the screen is created.
        preferences.settingsFragment.findPreference("import").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Returns the uri as if the user had picked it in the file picker.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void exportSharesFileAndImportRestoresIt() throws Exception {
        ContentValues club = new ContentValues();
        // Calendar 11, named "Club", is added next to calendar 1, "Work", from the seeded
        // provider.
        club.put(CalendarContract.Calendars._ID, 11);
        club.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Club");
        app().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, club);
        // A mix of per-calendar keys, plain strings, an int, a long and a -COUNT key.
        prefs.edit().putBoolean("PWake1", true).putBoolean("PWake11", false).putString("PSpeech11", "club")
                .putString("Pextra1", "10").putString("PSpeech", "%t = %l")
                .putInt("PCount", 3).putLong("lastChecked", 7L).putInt("x-COUNT", 2).commit();
        preferences.settingsFragment.findPreference("export").performClick();

        File file = new File(Environment.getExternalStorageDirectory(), "CalendarSnooze/export/exported_settings.cscfg");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("Calendar Snooze settings backup file\n"));
        // Each line is "$", a type mark ("!" for booleans, "~" for strings, "#" for ints), then
        // the calendar name and ">" in place of the id suffix: PWake1 becomes Work>PWake.
        assertTrue(text.contains("\n$!Work>PWake=true\n"));
        assertTrue(text.contains("\n$!Club>PWake=false\n"));
        assertTrue(text.contains("\n$~Club>PSpeech=club\n"));
        assertTrue(text.contains("\n$#PCount=3\n"));
        // Pextra1 ends in 1, but it is not a per-calendar key, so it is written unchanged.
        assertTrue(text.contains("\n$~Pextra1=10\n"));           // not a calendar key
        assertFalse(text.contains("lastChecked") || text.contains("-COUNT"));
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The file is shared as the EXTRA_STREAM of the chooser's inner intent, through the
        // ".files" authority.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.sybetra.development.calendarsnooze.files", shared.getAuthority());

        // import asks first, then applies the typed values with each calendar's id
        prefs.edit().clear().commit();
        ShadowToast.reset();
        importFrom(shared);
        // Nothing is applied until the confirmation is accepted.
        assertFalse(prefs.contains("PWake1"));
        ok();
        assertTrue(prefs.getBoolean("PWake1", false));
        assertFalse(prefs.getBoolean("PWake11", true));
        assertEquals("club", prefs.getString("PSpeech11", null));
        // The "club" value goes to calendar 11 only, so no PSpeech1 key appears.
        assertFalse(prefs.contains("PSpeech1"));
        assertEquals(3, prefs.getInt("PCount", 0));
        assertEquals("10", prefs.getString("Pextra1", null));
        assertEquals("%t = %l", prefs.getString("PSpeech", null));
        // No toast shows that the import did not fail.
        assertEquals(0, ShadowToast.shownToastCount());
        ok();
        // Accepting the second dialog restarts into snoozeCalendar.
        assertEquals(snoozeCalendar.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void import_refusesWrongFileAndForbiddenKeys() throws Exception {
        File wrong = new File(app().getFilesDir(), "wrong.txt");
        Files.write(wrong.toPath(), "hello\n$!PWake=true\n".getBytes(StandardCharsets.UTF_8));
        importFrom(Uri.fromFile(wrong));
        // A file without the header line is refused with the wrongFile toast, and nothing is
        // written.
        assertEquals(app().getString(R.string.wrongFile), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("PWake"));

        File forbidden = new File(app().getFilesDir(), "forbidden.cscfg");
        Files.write(forbidden.toPath(), "Calendar Snooze settings backup file\n$!PWake=true\n$#failCount=0\n"
                .getBytes(StandardCharsets.UTF_8));
        importFrom(Uri.fromFile(forbidden));
        ok();
        // "failCount" is refused. The whole import fails, and even the valid PWake line is not
        // applied.
        assertEquals(app().getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("PWake"));
    }
}
