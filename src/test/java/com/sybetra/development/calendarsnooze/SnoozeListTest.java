/*
 * Drives the snooze list editor through a Robolectric activity and checks that dragging, adding,
 * editing, deleting and text editing all end up in the comma-separated "PSnoozeTimes" preference.
 * After each step, saved pauses and resumes the activity and reads the stored string back. row
 * lays out the RecyclerView before it hands out a row. drag, asText and contextMenu imitate the
 * user's gestures and dialog clicks. They rely on ShadowAlertDialog's latest dialog being the one
 * just opened, so their order matters.
 */
package com.sybetra.development.calendarsnooze;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.sybetra.development.calendarsnooze.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/** The snooze list editor (snoozelist). */
@RunWith(RobolectricTestRunner.class)
public class SnoozeListTest {
    /**
     * Default preferences of the test application; the activity reads the list from, and writes it
     * to, "PSnoozeTimes".
     */
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    private snoozelist act;
    private RecyclerView rv;

    @Test
    public void editsAndSavesTheList() {
        // commit, not apply, so the list is stored before the activity is built and reads it
        // during setup.
        prefs.edit().putString("PSnoozeTimes", "5,10,60").commit();
        ActivityController<snoozelist> c = Robolectric.buildActivity(snoozelist.class,
                new Intent(TestSupport.app(), snoozelist.class)).setup();
        act = c.get();
        rv = ((DragListView) act.findViewById(R.id.list)).getRecyclerView();
        // Lays the window out on a tall screen so that every row is bound before the rows are
        // read.
        TestSupport.draw(act.getWindow());
        assertEquals(Statics.describeSnoozeCode("10", act) + "\n", TestSupport.texts(row(1).findViewById(R.id.label)));
        // Three entries plus a trailing add row, so position 3 is that row and not a fourth time.
        assertEquals(act.getString(R.string.add_litem) + "\n", TestSupport.texts(row(3)));

        // Moving "5" two rows down takes it from index 0 to index 2, which gives "10,60,5".
        drag(row(0).findViewById(R.id.dragView), 2);     // "5" below "60"
        assertEquals("10,60,5", saved(c));
        // Dragging the add row up three rows changes nothing; "+" stays last in the adapter's
        // list.
        drag(row(3).findViewById(R.id.label), -3);      // the "+" row stays put
        assertEquals("[10, 60, 5, +]", ((DragListView) act.findViewById(R.id.list)).getAdapter().getItemList().toString());

        row(3).performClick();                          // add "15" as text
        asText("15");
        assertEquals("10,60,5,15", saved(c));
        // After the add there are four entries, so the add row has moved to position 4.
        row(4).performClick();                          // a duplicate is refused
        asText("5");
        assertEquals(act.getString(R.string.double_preset), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("10,60,5,15", saved(c));

        contextMenu(1, 1);                              // edit "60" to "90"
        asText("90");
        // "15" is already in the list, so the edit is refused and "10" stays.
        contextMenu(0, 1);                              // editing "10" to "15" is refused
        asText("15");
        assertEquals("10,90,5,15", saved(c));
        contextMenu(2, 2);                              // delete "5"
        assertEquals("10,90,15", saved(c));

        shadowOf(act).clickMenuItem(R.id.action_edit_as_text);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The EditText sits inside two FrameLayout wrappers of the dialog's custom view.
        EditText et = (EditText) ((FrameLayout) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).getChildAt(0);
        assertEquals("10,90,15", et.getText().toString());
        et.setText("10,x");
        // The OK button follows validation as the text changes; "x" is not accepted as an entry.
        assertEquals(false, d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        et.setText("10,U,10");                          // a duplicate
        assertEquals(false, d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Letter codes such as "U" and "B5" pass the validation, so OK is enabled here.
        et.setText("U,B5,30");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Three entries plus the add row make 4 adapter items.
        assertEquals(4, rv.getAdapter().getItemCount());
        c.pause();
        assertEquals("U,B5,30", prefs.getString("PSnoozeTimes", null));
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so pos must
     * fit in the 480x800 list measured here.
     */
    private View row(int pos) {
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * The pause makes the activity store the list; the resume returns it to the state the next
     * steps expect.
     */
    private String saved(ActivityController<snoozelist> c) {
        c.pause().resume();
        return prefs.getString("PSnoozeTimes", null);
    }

    /** Touches the handle and moves the finger by rows (row height steps), as a user drags. */
    private void drag(View handle, int rows) {
        // Positions are taken relative to the DragListView because the events are dispatched to
        // it.
        DragListView dlv = (DragListView) act.findViewById(R.id.list);
        int[] at = new int[2], base = new int[2];
        handle.getLocationInWindow(at);
        dlv.getLocationInWindow(base);
        // The +5 puts the touch inside the handle rather than on its edge; h comes from row 0, so
        // rows are taken to share one height.
        float x = at[0] - base[0] + 5, y = at[1] - base[1] + 5, h = row(0).getHeight();
        long t = SystemClock.uptimeMillis();
        dlv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves cover rows*h in equal steps, plus up to 10 pixels of overshoot in the
            // drag's direction. For rows=2 and h=100, step 5 is at y+105. Idling after each move
            // lets the list follow.
            dlv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + rows * h * i / 10f + (rows > 0 ? 10 : -10) * i / 10f, 0));
            idle();
        }
        // The release lands exactly rows*h from the press, 300 ms after it.
        dlv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + rows * h, 0));
        // Two seconds of looper time let the drop animation end and the list settle before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** The type dialog's "as text" button, then the text and OK. */
    private void asText(String text) {
        AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
        type.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the neutral button did not open a second dialog.
        assertNotSame(type, d);
        EditText et = (EditText) ((FrameLayout) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).getChildAt(0);
        et.setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Long click on the row, then the context menu's entry (1 edit, 2 delete). */
    private void contextMenu(int pos, int id) {
        // The long click opens the row's context menu; the chosen entry is then handed straight to
        // the activity.
        row(pos).performLongClick();
        act.onContextItemSelected(new RoboMenuItem(id));
        idle();
    }
}
