/*
 * Exercises the snooze preset dialog, which builds a code through a chain of follow-up dialogs,
 * and the vibration pattern editor. Each follow-up dialog is reached through last(), the latest
 * dialog shown, so helper calls must follow the order in which the dialogs open. ok() presses the
 * positive button and runs queued work so the next dialog exists before it is read. Each finished
 * chain appends its code to codes, and the editor's result lands in pattern.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sybetra.development.calendarsnooze.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The snooze preset dialog and the vibration pattern editor. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
    private Activity act;
    /**
     * Codes in the order the chains finish; everyPresetTypeYieldsItsCode compares the whole list
     * at its end.
     */
    private final List<String> codes = new ArrayList<>();
    private long[] pattern;

    @Before
    public void host() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialogs shown on this activity take the app theme.
        act.setTheme(R.style.AppTheme);
    }

    private static AlertDialog last() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the preset dialog on value and taps the type radio (0 keeps the preselection). */
    private AlertDialog open(String value, int type) {
        // The listener ignores the old value and records only the new code.
        new CalendarSnoozeDialogs.SnoozeSettingDialog("Preset", value, new CalendarSnoozeDialogs.SnoozeSettingDialog.SnoozePresetListener() {
            @Override
            void onPresetPicked(String old, String code) {
                codes.add(code);
            }
        }).show(act);
        AlertDialog d = last();
        // type is a radio view id; 0 leaves the preselected type.
        if (type != 0) d.findViewById(type).performClick();
        return d;
    }

    /** From a fresh preset dialog: "until", then the until type. */
    private AlertDialog until(int untilType) {
        open("5", R.id.preunt);
        last().findViewById(untilType).performClick();
        return last();
    }

    /**
     * Expects the latest dialog to be the time picker; sets the time and confirms it.
     */
    private void time(int hour, int minute) {
        TimePickerDialog td = (TimePickerDialog) last();
        td.updateTime(hour, minute);
        ok(td);
    }

    private static NumberPicker picker(AlertDialog d, int id) {
        return (NumberPicker) d.findViewById(id);
    }

    @Test
    public void everyPresetTypeYieldsItsCode() {
        // "for": the preselected type opens the duration picker
        AlertDialog d = open("5", 0);
        TestSupport.draw(d.getWindow());
        ok(d);
        d = last();
        TestSupport.draw(d.getWindow());
        // With radioH checked the picker value counts as hours, so 2 gives code 120, two times 60
        // minutes.
        picker(d, R.id.numPicker).setValue(2);
        ((RadioGroup) d.findViewById(R.id.radioGroup)).check(R.id.radioH);
        ok(d);
        // pick a duration / a date and time when snoozing
        ok(open("5", R.id.picfor));
        ok(open("5", R.id.picunt));
        // until a time of day, prefilled from the old value
        ok(open("T600", 0));
        // Two OKs lead to the time picker; 9:30 then gives T570, 9 × 60 + 30 minutes after
        // midnight.
        ok(last());
        time(9, 30);
        // until a weekday at a time
        d = until(R.id.UW);
        // Weekday 2 at 8:15 gives W2T495, since 8 × 60 + 15 is 495.
        picker(d, R.id.weekDayPicker).setValue(2);
        ok(d);
        time(8, 15);
        // until a date (month index is one less than the picker's)
        d = until(R.id.UD);
        // Picker month 3 becomes M2; day 14 at 0:05 gives M2D14T5.
        picker(d, R.id.monthPicker).setValue(3);
        picker(d, R.id.datePicker).setValue(14);
        ok(d);
        time(0, 5);
        // before the end of the event
        d = until(R.id.UBE);
        // With radioE checked, 30 minutes before the end gives E30.
        picker(d, R.id.numPicker).setValue(30);
        ((RadioGroup) d.findViewById(R.id.radioGroup2)).check(R.id.radioE);
        ok(d);
        // as text: OK only for a valid code
        open("5", 0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button switches to typing the code, with the field prefilled by the old
        // value 5.
        idle();
        d = last();
        EditText input = (EditText) byText(d.getWindow().getDecorView(), "5");
        // OK starts disabled, stays so for X9 and turns on for B10.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText("X9");
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText("B10");
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ok(d);
        assertEquals(Arrays.asList("120", "F", "U", "T570", "W2T495", "M2D14T5", "E30", "B10"), codes);
    }

    @Test
    public void isValidSnooze_rules() {
        // From these cases: T takes minutes 0 to 1439, D days up to 30, W 0 to 6, and M a
        // zero-based month up to 11 with M1 limited to day 28; D, W and M need a T part, letters
        // pass in either case, and 0 or an empty code fails.
        for (String ok : new String[]{"5", "u", "F", "B0", "e15", "T0", "T1439", "D30T0", "W6T1439", "M1D28T0", "M11D30T10"})
            assertTrue(ok, CalendarSnoozeDialogs.SnoozeSettingDialog.isValidSnooze(ok));
        for (String bad : new String[]{"0", "", "X", "B", "T1440", "D31T0", "DT5", "W7T0", "W1", "M1D29T0", "M12D0T0", "M3D5"})
            assertFalse(bad, CalendarSnoozeDialogs.SnoozeSettingDialog.isValidSnooze(bad));
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; null when none
     * does.
     */
    private static TextView byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = byText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    private void click(AlertDialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    @Test
    public void vibratePatternEditor() {
        // The leading 0 gets no row, so four values show as three rows.
        new CalendarSnoozeDialogs.VibratePatternDialog(act, new long[]{0, 1000, 500, 250}, (old, p) -> pattern = p);
        AlertDialog d = last();
        TestSupport.draw(d.getWindow());
        LinearLayout body = (LinearLayout) d.findViewById(R.id.body);
        assertEquals(3, body.getChildCount());
        // add a pause after the last vibration, then remove it again
        click(d, R.id.add);
        assertEquals(4, body.getChildCount());
        assertEquals("w", body.getChildAt(3).getTag());
        body.getChildAt(3).findViewById(R.id.remove).performClick();
        assertEquals(3, body.getChildCount());
        // test plays the rows; a comma is a decimal separator, a cleared field is 0
        ((EditText) body.getChildAt(0).findViewById(R.id.value)).setText("1,5");
        ((EditText) body.getChildAt(1).findViewById(R.id.value)).setText("");
        click(d, R.id.test);
        // Row values are read as seconds: 1,5 becomes 1500 ms, the cleared row 0, and the
        // untouched third row keeps 250 ms.
        assertArrayEquals(new long[]{0, 1500, 0, 250}, shadowOf((Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        // as text: a negative value keeps OK disabled; a valid list reopens the editor with it
        click(d, R.id.asText);
        AlertDialog t = last();
        TestSupport.draw(t.getWindow());
        // The text field opens with the pattern joined by commas.
        EditText input = (EditText) byText(t.getWindow().getDecorView(), "0,1000,500,250");
        input.setText("0,-5");
        assertFalse(t.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText("0,200,100,300");
        ok(t);
        // The valid list reopens the editor with three rows, one per value after the leading 0.
        assertEquals(3, ((LinearLayout) last().findViewById(R.id.body)).getChildCount());

        // record: a 400 ms press becomes the pattern, OK returns it
        click(last(), R.id.record);
        // The record button's label is the vibrate string in upper case.
        Button b = (Button) byText(last().getWindow().getDecorView(), act.getString(R.string.vibrate).toUpperCase());
        long t0 = SystemClock.uptimeMillis();
        // Down and up events 400 ms apart in event time make the press recorded as 400 ms.
        b.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 400, MotionEvent.ACTION_UP, 0, 0, 0));
        ok(last());
        click(last(), R.id.ok);
        // Recording gives 0 then the press length; R.id.ok hands that pattern to the callback.
        assertArrayEquals(new long[]{0, 400}, pattern);
    }
}
