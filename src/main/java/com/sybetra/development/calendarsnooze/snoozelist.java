/*
 * Lets the user view, reorder, add, edit and delete snooze presets, which are kept as one
 * comma-separated string under "PSnoozeTimes" in the default shared preferences. onCreate splits
 * that string into the presets list, and the adapter appends a "+" row to the same list and uses
 * it as its item list. Drags, dialogs and context-menu actions therefore all change one list and
 * then notify the adapter. The list is written back on pause and on stop through joinPresets,
 * which leaves out the "+" row. A long click records selectedPreset before the context menu opens,
 * and the menu actions act on that value.
 */
package com.sybetra.development.calendarsnooze;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sybetra.development.calendarsnooze.CalendarSnoozeDialogs.SnoozeSettingDialog;
import com.sybetra.development.calendarsnooze.CalendarSnoozeDialogs.SnoozeSettingDialog.SnoozePresetListener;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class snoozelist extends android.support.v7.app.AppCompatActivity {
    /**
     * Built in onCreate; onPause and onStop call it, so they rely on onCreate having run.
     */
    PresetAdapter adapter;
    SharedPreferences prefs;

    /**
     * Set by a preset row's long click and read when a context-menu item is chosen.
     */
    String selectedPreset = "";
    final String logTag = "snoozeList";
    /**
     * Shared by the activity and the adapter; once the adapter exists, its last element is the "+"
     * add row.
     */
    List<String> presets = new ArrayList<>();

    @Override
    public void onPause() {
        super.onPause();
        // commit writes synchronously, so the joined list is stored before the activity goes on.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("PSnoozeTimes", adapter.joinPresets());
        ed.commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("PSnoozeTimes", adapter.joinPresets());
        ed.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snoozelist);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The adapter constructor appends "+" to this list, so the presets must be loaded before
        // the adapter is created.
        for (String s : prefs.getString("PSnoozeTimes", "B5,U,F,5,10,30,60,180,360,1440,2880,10080,E5").split(","))
            presets.add(s);

        final DragListView dlv = (DragListView) findViewById(R.id.list);
        adapter = new PresetAdapter(this);
        dlv.setDragEnabled(true);
        dlv.setCanDragHorizontally(false);
        dlv.setCustomDragItem(new SnoozeDragItem(this));
        dlv.setAdapter(adapter, true);
        dlv.setLayoutManager(new LinearLayoutManager(this));

        // the last row ("+") can neither be dragged nor be a drop target
        dlv.setDragListCallback(new DragListView.DragListCallback() {
            @Override
            public boolean canDragItemAtPosition(int dragPosition) {
                // With the 13 default presets plus "+", size is 14, so positions 0 to 12 pass and
                // position 13, the "+" row, is refused.
                return dragPosition < presets.size() - 1;
            }

            @Override
            public boolean canDropItemAtPosition(int dropPosition) {
                return dropPosition < presets.size() - 1;
            }
        });
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 1 and 2 are the cases handled in onContextItemSelected.
        menu.add(0, 1, 0, getString(R.string.editPreset));
        menu.add(0, 2, 0, getString(R.string.deletePreset));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_snoozelist, menu);
        MenuItem editAsTextMenuItem = menu.findItem(R.id.action_edit_as_text);
        if (editAsTextMenuItem != null) {
            editAsTextMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed = false;

        // Other menu ids fall through and return false without calling super.
        if (id == R.id.action_edit_as_text) {
            showEditAsTextDialog(this, adapter.joinPresets());
            processed = true;
        }

        return processed;
    }

    private void showEditAsTextDialog(final Context context, String text) {
        // text edit field
        final EditText et = new EditText(context);
        et.setText(text);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(et);

        // set layout params
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is half the side margin: 8dp against 16dp.
        flp.topMargin = (int)Statics.dpToPx(16f / 2, context);
        flp.leftMargin = (int)Statics.dpToPx(16f, context);
        flp.rightMargin = (int)Statics.dpToPx(16f, context);
        frame.setLayoutParams(flp);

        // The inner frame carries FrameLayout.LayoutParams with margins, and those only take
        // effect because this outer FrameLayout is its parent.
        FrameLayout wrap = new FrameLayout(context);
        wrap.addView(frame);

        // build and show dialog
        final AlertDialog alert = new AlertDialog.Builder(context, R.style.popupStyle)
                .setTitle(context.getString(R.string.snooze_list))
                .setMessage(R.string.defsnoozed)
                .setView(wrap)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = et.getText().toString();
                        // The text watcher fires only on edits, so OK starts enabled even if the
                        // initial text is invalid; this check covers that case.
                        if (!isValidPresetList(text))
                            return;

                        // Clears and refills in place so the adapter keeps the same list object.
                        // The typed text has no "+", so the add row is appended again; "5,10,"
                        // gives 5, 10, "+".
                        presets.clear();
                        Collections.addAll(presets, text.split(","));
                        presets.add("+"); // add item

                        adapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

        final TextWatcher listener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button exists because edits can only happen after alert.show() below.
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValidPresetList(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        et.addTextChangedListener(listener);
        alert.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Captured now so the edit callback changes the preset chosen when the menu opened, even
        // if a later long click sets selectedPreset again.
        final String selected = selectedPreset;

        switch (item.getItemId()) {
            case 1:

                AppLog.debug(logTag, "editing preset");
                SnoozeSettingDialog dlg = new SnoozeSettingDialog(getString(R.string.edit_item), selected,
                        new SnoozePresetListener() {
                            @Override
                            public void onPresetPicked(String oldValue, String newValue) {
                                // An unchanged value does nothing. A value already in the list
                                // shows the duplicate dialog. Any other value replaces the
                                // selected entry at its index.
                                if (oldValue.equals(newValue))
                                    return;

                                if (presets.contains(newValue))
                                    showDoublePresetDialog(snoozelist.this);
                                else {
                                    presets.set(presets.indexOf(selected), newValue);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                dlg.show(this);
                return true;
            case 2:

                AppLog.debug(logTag, "deleting preset");
                // Removes by value, so the first entry equal to the selected preset goes.
                presets.remove(selected);
                adapter.notifyDataSetChanged();

                return true;
        }
        return super.onContextItemSelected(item);
    }

    private static void showDoublePresetDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.double_preset)
                .setMessage(R.string.doublePresetSum)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }


    /**
     * Gives the "+" row view type 1 and a different layout from preset rows, and joins the list
     * back into the stored string.
     */
    private class PresetAdapter extends DragItemAdapter {
        private Context context;

        public PresetAdapter(final Context context) {
            super();
            presets.add("+");
            setItemList(presets);

            this.context = context;
        }

        /**
         * Skips the "+" row and joins the rest with commas. For example 5, 10, "+" gives "5,10,",
         * then "5,10" after the trailing comma is cut. A list holding only "+" gives "".
         */
        public String joinPresets() {
            presets = getItemList();

            String joined = "";
            for (String s : presets) {
                if (s.equals("+")) continue; //dont write this
                joined += s + ",";
            }
            // remove last comma
            if (joined.endsWith(","))
                joined = joined.substring(0, joined.length() - 1);

            return joined;
        }

        @Override
        public int getItemCount() {
            return presets.size();
        }

        @Override
        public List<String> getItemList() {
            return presets;
        }

        @Override
        public int getItemViewType(int position) {
            return presets.get(position).equals("+") ? 1 : 0;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1)
                return new AddItemViewHolder(LayoutInflater.from(context).inflate(R.layout.row_new_snooze_list, parent, false), context);
            else
                return new PresetViewHolder(LayoutInflater.from(context).inflate(R.layout.row_snooze_list, parent, false), context);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            // Only preset rows need binding; the add row's layout is used as inflated.
            if (holder.getClass() == PresetViewHolder.class)
                ((PresetViewHolder) holder).bind(presets.get(position));
        }

        /**
         * Each character folds in as result = 14 * result + char + index. "5" gives 53; "10" gives
         * 49, then 14 * 49 + 48 + 1 = 735. Equal strings always get equal ids.
         */
        @Override
        public long getUniqueItemId(int position) {
            long result = 0;
            String word = presets.get(position);

            for (int i = 0; i < word.length(); i++) {
                result += word.charAt(i) + i + 13L * result;
            }

            return result;
        }

        class PresetViewHolder extends DragItemAdapter.ViewHolder {
            TextView label;
            View rowView;
            Context context;
            String preset;

            PresetViewHolder(View itemView, Context context) {
                // R.id.dragView is passed as this row's drag handle.
                super(itemView, R.id.dragView, false);
                this.context = context;
                label = (TextView) itemView.findViewById(R.id.label);
                rowView = itemView;
            }

            public void bind(String preset) {
                this.preset = preset;
                label.setText(Statics.describeSnoozeCode(preset, context));
                // Registered on every bind so that openContextMenu in onItemLongClicked has a menu
                // for this row view.
                registerForContextMenu(rowView);
            }

            @Override
            public boolean onItemLongClicked(View view) {
                // Records the preset before the menu opens, because onContextItemSelected has no
                // other way to know which row was pressed.
                selectedPreset = preset;
                openContextMenu(itemView);
                return true;
            }
        }

        class AddItemViewHolder extends DragItemAdapter.ViewHolder {
            Context context;

            AddItemViewHolder(View itemView, Context context) {
                super(itemView, R.id.label, false);
                this.context = context;
            }

            @Override
            public void onItemClicked(View view) {
                // Starts from an empty value. A picked value already in the list shows the
                // duplicate dialog instead of being added.
                SnoozeSettingDialog dialog = new SnoozeSettingDialog(context.getString(R.string.add_litem), "",
                        new SnoozePresetListener() {
                            @Override
                            public void onPresetPicked(String oldValue, String newValue) {
                                if (presets.contains(newValue))
                                    showDoublePresetDialog(context);
                                else {
                                    // Inserts at size - 1, just before the "+" row, so the add row
                                    // stays last.
                                    presets.add(presets.size() - 1, newValue);
                                    notifyDataSetChanged();
                                }
                            }
                        });
                dialog.show(context);
            }
        }
    }

    /**
     * Builds the floating view shown while a row is dragged, from its own layout, and copies the
     * pressed row's label text into it.
     */
    private static class SnoozeDragItem extends DragItem {
        public SnoozeDragItem(Context context) {
            super(context, R.layout.row_snooze_list_drag);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            super.onBindDragView(clickedView, dragView);
            TextView fromText = ((TextView) clickedView.findViewById(R.id.label));
            TextView toText = ((TextView) dragView.findViewById(R.id.label));
            if (fromText != null && toText != null) {
                toText.setText(fromText.getText());
            }
        }
    }

    /**
     * Each comma-separated entry must pass isValidSnooze and appear once, as the add and edit paths
     * refuse duplicates. split drops trailing empty entries, so a trailing comma is accepted. Any
     * exception counts as invalid.
     */
    public static Boolean isValidPresetList(String list) {
        try {
            for (String preset : list.split(",")) {
                if (!SnoozeSettingDialog.isValidSnooze(preset)
                        || Collections.frequency(Arrays.asList(list.split(",")), preset) > 1) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
