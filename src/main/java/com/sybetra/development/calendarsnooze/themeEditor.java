/*
 * Lists the user's themes, lets them create, rename, retime, deactivate and delete them, and shows
 * one theme in the event-view layout. themeList.onCreate first makes sure stored themes named
 * "def" and "dark" exist, building them from older preference values, once storage write
 * permission is held. refreshThemes then reloads and sorts all themes and recomputes the "def"
 * theme's active time as the minutes no other theme covers. Each change in the list ends in
 * refreshThemes, which builds a new adapter. Active times are strings of comma-separated
 * "start-end" minute ranges within 0..1439, where a start above its end wraps past midnight and
 * "0-0" means inactive.
 */
package com.sybetra.development.calendarsnooze;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only a holder for the two nested activities; it has no members of its own.
 */
public class themeEditor {

    /**
     * Shows one theme, named by the "theme" string extra, in the event-view layout with a sample
     * description and time range. A missing extra or a theme that fails to load shows the failed
     * toast and returns before setContentView, so the activity stays open with no content.
     */
    public static class themeEditActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent i = getIntent();

            if (!i.hasExtra("theme")) {
                Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
                return;
            }

            Theme theme = null;
            try {
                // ThemeKeyException is caught and logged here, leaving theme null so the check
                // below handles it along with a null result.
                theme = Theme.loadTheme(i.getStringExtra("theme"));
            }
            catch (Theme.ThemeKeyException ke) {
                AppLog.error("themeEditActivity", "failed to get theme due to KeyException:" + ke.getMessage());
                ke.printStackTrace();
            }

            if (theme==null) {
                Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
                return;
            }

            setContentView(R.layout.eventview_content);

            TextView label       = (TextView) findViewById(R.id.label);
            TextView description = (TextView) findViewById(R.id.description);
            TextView when        = (TextView) findViewById(R.id.when);

            // The reserved names "def" and "dark" are shown as their localized labels, the same
            // mapping the list rows use; any other name is shown as it stands.
            if (theme.name.equals("def"))   label.setText(R.string.defTheme);
            else if (theme.name.equals("dark"))  label.setText(R.string.darkThemeLabel);
            else label.setText(theme.name);
            description.setText(R.string.description);
            // Sample range from now to one hour later.
            when.setText(Statics.formatDateRange(this, System.currentTimeMillis(), System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS, false, null));
        }
    }

    /**
     * Main theme screen: checks storage permission, seeds the built-in themes, lists every stored
     * theme with its active time, and offers create, edit, retime, deactivate, delete and rename
     * through the options and context menus.
     */
    public static class themeList extends AppCompatActivity {

        /**
         * Set only when the banner layout is used; onResume and onPause skip it while it is null.
         */
        private AdView adView;

        final String logTag = "ThemeList";
        /**
         * Replaced by a freshly loaded, sorted list on every refreshThemes; findTheme searches
         * this list.
         */
        private List<Theme> themes = new ArrayList<>();
        /**
         * Built anew on each refreshThemes around the current themes list.
         */
        private ThemeListAdapter adapter = null;

        ListView listView = null;

        /**
         * Adapter over the list it is given; it keeps that reference, so refreshThemes passes a
         * new list together with a new adapter. Item ids are simply row positions.
         */
        public class ThemeListAdapter extends BaseAdapter {

            private LayoutInflater inflater;
            private List<Theme> themes;

            public ThemeListAdapter(Context context, List<Theme> themes) {
                super();
                inflater = LayoutInflater.from(context);
                this.themes = themes;
            }

            @Override
            public int getCount() {
                return themes.size();
            }

            public Theme getTheme(int position) {
                return themes.get(position);
            }

            @Override
            public Object getItem(int position) {
                return getTheme(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // get view
                View view;
                // Reuses a recycled row when the ListView offers one, inflating row_theme only
                // when convertView is null.
                if (convertView == null)
                    view = inflater.inflate(R.layout.row_theme, parent, false);
                else
                    view = convertView;

                // get theme
                Theme theme = themes.get(position);
                if (theme != null) {
                    // controls
                    TextView label  = (TextView) view.findViewById(R.id.label);
                    TextView active = (TextView) view.findViewById(R.id.active);
                    LinearLayout root = (LinearLayout) view.findViewById(R.id.root);
                    View tab = view.findViewById(R.id.tab);

                    // Called before the colors are resolved, so resolveColor below can draw on it.
                    theme.setDefaultColor(R.color.HeaderColor);

                    // Each color is resolved in its own try, so a missing slot only skips that one
                    // view. Slot 1 colors the row, slot 2 the tab, and slot 5 both text views.
                    try {root.setBackgroundColor(theme.resolveColor(1));}
                    catch (Theme.ColorMissingException e) { e.printStackTrace(); }
                    try {tab.setBackgroundColor(theme.resolveColor(2));}
                    catch (Theme.ColorMissingException e) { e.printStackTrace(); }
                    try {
                        int col = theme.resolveColor(5);
                        label.setTextColor(col);
                        active.setTextColor(col);
                    }
                    catch (Theme.ColorMissingException e) { e.printStackTrace(); }

                    if (theme.name.equals("def"))   label.setText(R.string.defTheme);
                    else if (theme.name.equals("dark"))  label.setText(R.string.darkThemeLabel);
                    else label.setText(theme.name);

                    // save theme in view for context menu
                    view.setTag(theme);

                    // set active ranges
                    String theme_at = theme.getAt();
                    AppLog.info("ThemeList", "active time for theme " + theme.name + ": " + theme_at);
                    // Both checks compare the whole string, so these two labels appear only when
                    // the theme holds exactly one range of "0-0" or "0-1439".
                    if (theme_at.equals("0-0"))
                        // "not active"
                        active.setText(R.string.not_active);
                    else if (theme_at.equals("0-1439"))
                        // "all day"
                        active.setText(R.string.active_all_day);
                    else {
                        // this guy is a little complicated because we have different Strings Resources for a start,
                        // ranges in between and the end if there are more than one ranges.

                        String text = "";
                        // For example "0-59,120-179,300-359" gives three ranges: the first uses
                        // active_text, the middle one active_text_expansion with no separator, and
                        // the last active_text_expansion_last after a space. Two ranges skip the
                        // middle form.
                        String[] ranges = theme_at.split(",");
                        if (ranges.length == 1)
                            text += formatRange(themeList.this, ranges[0], R.string.active_text);
                        else if (ranges.length == 2) {
                            text += formatRange(themeList.this, ranges[0], R.string.active_text);
                            text += " " + formatRange(themeList.this, ranges[1], R.string.active_text_expansion_last);
                        } else {
                            text += formatRange(themeList.this, ranges[0], R.string.active_text);
                            for (int rangei = 1; rangei < ranges.length-1; rangei++) {
                                text += formatRange(themeList.this, ranges[rangei], R.string.active_text_expansion);
                            }
                            text += " " + formatRange(themeList.this, ranges[ranges.length-1], R.string.active_text_expansion_last);
                        }

                        active.setText(text);
                    }
                }

                return view;
            }
        }

        @Override
        public void onRequestPermissionsResult(
                int requestCode,
                String[] permissions,
                int[] grantResults)
        {
            // 19 is the request code passed to requestPermissions by the dialog in onCreate;
            // results for other codes are ignored.
            if (requestCode != 19)
                return;

            // onCreate skipped creating "def" and "dark" and loading while permission was missing,
            // so after a grant the screen is created again, now with the permission held. A
            // denial leaves it without an adapter.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.Thanks, Toast.LENGTH_SHORT).show();
                recreate();
            }
        }

        @Override
        public void onRestart() {
            super.onRestart();
        }

        @Override
        public void onResume() {
            super.onResume();

            if (adView != null)
                adView.resume();
        }

        @Override
        protected void onPause() {
            super.onPause();

            if (adView != null)
                adView.pause();
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_theme_list, menu);

            MenuItem miNew = menu.findItem(R.id.action_new_theme);
            // The item is made visible in the action bar if there is room; the null check covers a
            // menu resource without this item.
            if (miNew != null) miNew.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle item selection
            switch (item.getItemId()) {
                // Names are tried as "Custom Theme 1", "Custom Theme 2" and so on, and the first
                // one not found by isThemeAvailable is used; with 1 and 2 taken the new theme
                // becomes "Custom Theme 3". It is saved before refreshThemes, so the reload picks
                // it up and the default theme's range is recomputed.
                case R.id.action_new_theme:
                    // create new theme
                    Theme t = new Theme();
                    // malloc a name with format "Custom Theme n"
                    int n = 1;
                    while (Theme.isThemeAvailable(this, "Custom Theme " + n))
                        n++;
                    t.setName("Custom Theme " + n);

                    AppLog.info(logTag, "created new theme with label \"Custom Theme " + n + "\"");
                    t.save();
                    refreshThemes();
                    return true;
            }

            return false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // query the key provider
            try {
                ContentResolver cr = getContentResolver();
                // The provider's type is requested and the result discarded; any exception is
                // printed and ignored, so the screen still loads.
                cr.getType(Uri.parse("content://com.sybetra.development.calendarsnooze.key.Provider" + "/" + 2));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // A status of 2 selects the layout without a banner; every other value uses the banner
            // layout and requests an ad.
            if (LicenseManager.checkPaidStatus(this) == 2)
                setContentView(R.layout.theme_editor);
            else {
                // free version. build layout and ads.
                setContentView(R.layout.theme_editor_free);

                adView = (AdView) findViewById(R.id.adView);
                // Load ads into Banner Views
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build();
                // loadAd and the logging listener run only when the layout yields an AdView.
                if (adView != null) {
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            AppLog.info("Banner", "ad failed to load");
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            AppLog.info("Banner", "ad loaded");
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            AppLog.info("Banner", "ad opened");
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            AppLog.info("Banner", "ad closed");
                        }
                    });
                }
            }

            // get our list
            listView = (ListView) findViewById(android.R.id.list);

            // fetch themes
            int storagePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without write permission nothing is loaded and no adapter is set; the dialog below
            // asks for the permission, and onRequestPermissionsResult recreates the activity after
            // a grant.
            if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                // create dark theme?
                Boolean hasDark = false;
                // These become true when the theme already exists. The blocks below create a
                // theme only when its flag stays false.
                Boolean hasDef = false;
                // Stored themes are scanned only to learn whether "def" and "dark" already exist;
                // the list itself is loaded again by refreshThemes.
                List<Theme> storedThemes = Theme.loadAll();
                for (Theme t : storedThemes) {
                    if (t.name.equals("def"))   hasDef = true;
                    else if (t.name.equals("dark"))  hasDark = true;
                }

                SharedPreferences prefs = null;
                // Preferences are read only when a theme has to be built; both blocks below run
                // only in that case, so prefs is never null where they use it.
                if (!hasDark || !hasDef)
                    prefs = PreferenceManager.getDefaultSharedPreferences(this);

                if (!hasDark) {
                    // the user doesn't have a dark theme. malloc one that resembles former dark theme settings.
                    Theme dTheme = new Theme();
                    dTheme.setName("dark");

                    // handle that items PDark option
                    switch (prefs.getString("PDark", "Never")) {
                        case "AtNight": dTheme.setAt("1080-420"); break;
                        case "Always":  dTheme.setAt("0-1439"); break;
                        case "Never":   dTheme.setAt("0-0"); break;
                    }

                    // All six colors share one try, so a ThemeKeyException skips the colors after
                    // the failing one, but the theme is still saved below.
                    try {
                         // set dark colors
                        dTheme.setColor(3, Color.parseColor("#757575"));
                        dTheme.setColor(2, Color.parseColor("#757575"));
                        dTheme.setColor(9, Color.parseColor("#757575"));
                        dTheme.setColor(5, Color.WHITE);
                        dTheme.setColor(7, Color.parseColor("#607D8B"));
                        dTheme.setColor(1, Color.parseColor("#424242"));
                    }
                    catch (Theme.ThemeKeyException tke) {
                        AppLog.error(logTag, "failed to load dark theme default settings.");
                        tke.printStackTrace();
                    }

                    // save
                    dTheme.save();
                }
                if (!hasDef) {
                    // the user doesn't have a default theme. malloc one that resembles former theme settings.
                    Theme dTheme = new Theme();
                    dTheme.setName("def");

                    // read old color settings
                    int headerColor = Color.parseColor(prefs.getString("PHeaderColor", "#64B5F6"));
                    int buttonColor = Color.parseColor(prefs.getString("PButtonColor", "#2196F3"));

                    try { dTheme.setColor(2, headerColor); }
                    catch (Theme.ThemeKeyException tke) {
                        AppLog.error(logTag, "failed to load old header color setting into default theme.");
                        tke.printStackTrace();
                    }
                    try { dTheme.setColor(3, buttonColor); }
                    catch (Theme.ThemeKeyException tke) {
                        AppLog.error(logTag, "failed to load old button color setting into default theme.");
                        tke.printStackTrace();
                    }

                    // save
                    dTheme.save();
                }

                // finally refresh themes!
                refreshThemes();
            }
            else {
                // ask for the storage permission

                // show a dialog
                new AlertDialog.Builder(this)
                        .setTitle(R.string.filePerm)
                        .setMessage(R.string.filePermm)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // request permission
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},19);
                            }})
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Declining the permission closes the screen, since nothing can be
                                // listed without it.
                                finish();
                            }}).show();
            }
        }

        /**
         * Order matters: the list is loaded and sorted first so findTheme inside
         * recalculateDefaultTheme finds the new "def" instance, and the adapter is built last so
         * it shows the range just stored. Collections.sort uses Theme's own natural ordering.
         */
        private void refreshThemes() {
            themes = Theme.loadAll();

            // sort them
            Collections.sort(themes);

            // recalculate default theme
            recalculateDefaultTheme();

            // refresh adapter
            adapter = new ThemeListAdapter(this, themes);
            listView.setAdapter(adapter);
            registerForContextMenu(listView);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // The row's Theme comes from the tag getView set. "def" only gets edit; "dark" also
            // gets change active time and deactivate; every other theme gets all five items.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            int menuItemsCount = 1;

            menu.add(Menu.NONE, 1, menuItemsCount++, getString(R.string.edit_theme));
            if (!((Theme) info.targetView.getTag()).name.equals("def")) {
                menu.add(Menu.NONE, 2, menuItemsCount++, getString(R.string.change_active_time));
                menu.add(Menu.NONE, 3, menuItemsCount++, getString(R.string.deactivate_theme));
                if (!((Theme) info.targetView.getTag()).name.equals("dark")) {
                    menu.add(Menu.NONE, 4, menuItemsCount++, getString(R.string.remove_theme));
                    menu.add(Menu.NONE, 5, Menu.NONE, R.string.change_label);
                }
            }

            super.onCreateContextMenu(menu, v, menuInfo);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The Theme object is the row's instance from the current list, so changes here apply
            // to it directly before refreshThemes reloads.
            Theme thisTheme = (Theme) info.targetView.getTag();

            switch (item.getItemId()) {
                case 1: // edit theme
                    AppLog.info(logTag, "editing theme");
                    Intent editor = new Intent(themeList.this, themeEditActivity.class);
                    editor.putExtra("theme", thisTheme.name);
                    startActivity(editor);
                    return true;
                case 2: // change active time
                    AppLog.info(logTag, "changing active time");
                    // The picker reports the chosen ranges as a string in the same "start-end,..."
                    // format; the callback stores it, saves, and refreshes so the default theme
                    // gives up or takes back those minutes.
                    CalendarSnoozeDialogs.ThemeTimePicker picker = new CalendarSnoozeDialogs.ThemeTimePicker(
                            thisTheme,
                            new CalendarSnoozeDialogs.ThemeTimePicker.ThemeRangeCallback() {

                                @Override
                                public void onRangeSelected(String times) {
                                    // save to file
                                    try {
                                        thisTheme.setAt(times);
                                        // save is tried a second time when the first returns
                                        // false; only two failures in a row throw, which lands in
                                        // the catch and shows the failed toast.
                                        if (!thisTheme.save())
                                            if (!thisTheme.save()) {
                                                throw new Exception();
                                            }
                                    } catch (Exception ex) {
                                        Toast.makeText(themeList.this, R.string.failed, Toast.LENGTH_SHORT).show();
                                        ex.printStackTrace();
                                    }
                                    refreshThemes();
                                }
                            }
                    );
                    picker.show(themeList.this);
                    return true;
                case 3: // deactivate theme
                    AppLog.info(logTag, "deactivating theme");

                    // save to file
                    try {
                        // "0-0" marks the theme inactive, so after the refresh its minutes fall
                        // back to the default theme.
                        thisTheme.setAt("0-0");
                        if (!thisTheme.save())
                            if (!thisTheme.save()) {
                                throw new Exception();
                            }
                    } catch (Exception ex) {
                        Toast.makeText(themeList.this, R.string.failed, Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                    refreshThemes();
                    return true;
                case 4: // remove theme
                    AppLog.info(logTag, "removing theme");
                    // malloc an AlertDialog and DeleteIfSure
                    new AlertDialog.Builder(themeList.this)
                            .setTitle(R.string.sure)
                            .setMessage(R.string.sure_delete_theme)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // A failed delete only shows a toast; the list is refreshed
                                    // either way so it matches what is on disk.
                                    if (!thisTheme.deleteFile())
                                        Toast.makeText(themeList.this, R.string.failed, Toast.LENGTH_SHORT).show();
                                    refreshThemes();
                                }})
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }}).show();
                    return true;
                case 5: // change label
                    // get old label and show it as hint
                    final EditText input = new EditText(this);
                    input.setHint(thisTheme.name);

                    // padding
                    FrameLayout container = new FrameLayout(this);
                    // The input sits in a container whose FrameLayout margins of 8 dp on top and
                    // 16 dp on each side take effect because the container is itself placed in
                    // another FrameLayout, wrap.
                    container.addView(input);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin     = (int)Statics.dpToPx(16 / 2f, this);
                    params.leftMargin    = (int)Statics.dpToPx(16f, this);
                    params.rightMargin   = (int)Statics.dpToPx(16f, this);
                    container.setLayoutParams(params);

                    FrameLayout wrap = new FrameLayout(this);
                    wrap.addView(container);

                    // build dialog
                    final AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.change_label)
                            .setMessage(getString(R.string.change_label_msg).replace("%oldname", thisTheme.name))
                            .setView(wrap)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    AppLog.info(logTag, "changing theme name from " + thisTheme.name + " to " + input.getText());

                                    // delete file, set name, save
                                    thisTheme.deleteFile();
                                    thisTheme.setName(input.getText().toString());
                                    thisTheme.save();
                                    refreshThemes();
                                }})
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }}).show();

                    // install text change listener and check if anybody else has this label
                    input.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Checked on each edit, case-insensitively: the reserved names "def"
                            // and "dark", their localized labels, and names used by other themes
                            // disable OK. The theme's own current name is allowed. The watcher is
                            // added after show() because getButton needs a shown dialog. OK starts
                            // disabled, and an empty name keeps it so.
                            Boolean inUse = s.toString().trim().isEmpty();
                            // abort if the string is a reserved keyword
                            if (s.toString().equalsIgnoreCase("def") || s.toString().equalsIgnoreCase("dark")) {
                                Toast.makeText(themeList.this, getString(R.string.reserved_keyword).replace("%keyword", s), Toast.LENGTH_SHORT).show();
                                inUse = true;
                            }
                            else
                                // check if name is not unique
                                if ((!s.toString().equalsIgnoreCase(thisTheme.name) &&
                                        Theme.isThemeAvailable(themeList.this, s.toString())) ||
                                        s.toString().equalsIgnoreCase(getString(R.string.defTheme)) ||
                                        s.toString().equalsIgnoreCase(getString(R.string.darkThemeLabel))) {
                                Toast.makeText(themeList.this, R.string.already_in_use, Toast.LENGTH_SHORT).show();
                                inUse = true;
                            }

                            // enable/disable ok button
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!inUse);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    // falls through to default
                default:
                    return super.onContextItemSelected(item);
            }
        }

        /**
         * Linear, case-sensitive search of the current themes list; returns null when no theme has
         * that exact name.
         */
        Theme findTheme(String name) {
            for (Theme t : themes)
                if (t.name.equals(name))
                    return t;
            return null;
        }

        /**
         * Gives the "def" theme every minute of the day that no other active theme covers, and
         * always returns true. It reads themes straight from storage, but stores the result
         * through the "def" instance in the themes field, so callers must have loaded that list
         * first. For example, with only "dark" active at 1080-420, minutes 421 to 1079 stay free
         * and "def" gets "421-1079".
         */
        public Boolean recalculateDefaultTheme() {
            // parse time ranges and mark all minutes as taken
            // every minute of the day
            List<Integer> lFreeTime = new ArrayList<>();
            for (int i = 0; i < (60 * 24); i++)
                lFreeTime.add(i);

            // "def" is skipped so its own old range does not block minutes, and inactive "0-0"
            // themes take no minutes.
            List<Theme> themes = Theme.loadAll();
            for (Theme t : themes) {
                if (t.name.equals("def"))
                    continue;
                String at = t.getAt();
                if (at.equals("0-0"))
                    continue;
                // has a time range
                String[] ranges = at.split(",");
                for (String period : ranges) {
                    String[] startEnd = period.split("-");

                    int start = Integer.valueOf(startEnd[0]);
                    int end = Integer.valueOf(startEnd[1]);

                    // A start above its end wraps midnight: 1080-420 removes 1080 to 1439 and then
                    // 0 to 420.
                    if (start > end) {
                        // extended range
                        // remove start will last minute of day
                        for (int i = start; i <= (60 * 24) - 1; i++) {
                            if (lFreeTime.contains(i))
                                lFreeTime.remove((Integer) i);
                        }
                        // then from first minute to end
                        for (int i = 0; i <= end; i++) {
                            if (lFreeTime.contains(i))
                                lFreeTime.remove((Integer) i);
                        }
                    } else {
                        // normal range
                        for (int i = start; i <= end; i++) {
                            if (lFreeTime.contains(i))
                                lFreeTime.remove((Integer) i);
                        }
                    }
                }
            }

            // transform returned List<Integer> into range format
            String res = formatMinuteRanges(lFreeTime);

            // save default theme
            try {
                // findTheme returns null when the list has no "def" theme; the resulting exception
                // is caught below like a failed save and shows the failed toast.
                Theme defTheme = findTheme("def");
                defTheme.setAt(res);
                if (!defTheme.save())
                    if (!defTheme.save()) {
                        throw new Exception();
                    }
            } catch (Exception ex) {
                Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
            return true;
        }

        /**
         * Turns an ascending list of minutes into the range string; lFreeTime is ascending because
         * it is built in order and only has items removed. The sentinel -2 keeps the first minute
         * from looking adjacent, since 0 minus -1 would be 1. Example: 0..59 and 120..1439 first
         * give "0-59,120-1439", which the wrap step below makes "120-59".
         */
        public static String formatMinuteRanges(List<Integer> data) {
            String res = "";
            int lastNumber = -2;
            for (int nr : data) {
                if ((nr - lastNumber) != 1) {
                    // we found a hole between last and current number
                    // if we didn't just start, end the running range until last number
                    if (lastNumber != -2)
                        res += "-" + lastNumber + ",";
                    // start a new range with current number
                    res += nr;
                }
                lastNumber = nr;
            }
            // always end last range
            if (lastNumber != -2)
                res += "-" + lastNumber;
            // An empty list leaves res empty, so it becomes "0-0", the inactive marker.
            if (!res.contains("-"))
                res = "0-0";
            // A range starting at minute 0 and one ending at 1439 are really one range across
            // midnight: the last part loses its end and takes the first part's end, and the first
            // part is dropped. Only applies when there are at least two ranges.
            if (res.contains(",") &&
                    res.startsWith("0") &&
                    res.endsWith("1439")) {
                // patch up last range to combine with first
                String[] parts = res.split(",");
                String rebuild = parts[parts.length - 1].replaceFirst("1439$", "") + parts[0].replace("0-", "");
                for (int i = 1; i < parts.length-1; i++)
                    rebuild += "," + parts[i];
                res = rebuild;
            }
            return res;
        }

        /**
         * Renders one "start-end" range through a string resource by replacing %start and %end
         * with local clock times; 1080-420 shows as 18:00 and 07:00 in the device's time format.
         */
        private static String formatRange(Context c, String range, int stringRes) {
            // fills a "start-end" minute range into the given string resource
            String[] startEnd = range.split("-");
            int start = Integer.valueOf(startEnd[0]);
            int end = Integer.valueOf(startEnd[1]);
            // Minutes become milliseconds: 90 becomes 5,400,000 ms added to the base.
            // The base is local midnight of 2 January 1970, so the minutes show as the times they stand for.
            long midnight = DateUtils.DAY_IN_MILLIS - java.util.TimeZone.getDefault().getOffset(DateUtils.DAY_IN_MILLIS);
            String startText = DateUtils.formatDateTime(c, midnight + start*DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME);
            String endText = DateUtils.formatDateTime(c, midnight + end*DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME);
            return c.getString(stringRes)
                    .replace("%start", startText)
                    .replace("%end", endText);
        }

        /**
         * Expands a range string into its covered minutes, the reverse of formatMinuteRanges.
         * Wrapped ranges are split at midnight, so "1380-60" gives 1380 to 1439 then 0 to 60, and
         * duplicates from overlapping ranges are added once. The result is in insertion order, not
         * sorted, and a part without a dash or with a non-number throws.
         */
        public static List<Integer> parseMinutes(String data) {
            List<Integer> l = new ArrayList<>();
            for (String statement : data.split(",")) {
                String[] startEnd = statement.split("-");
                int start = Integer.parseInt(startEnd[0]);
                int end = Integer.parseInt(startEnd[1]);
                if (start > end) {
                    // spanning midnight, lets apply range in two steps
                    for (Integer i = start; i <= 1439; i++)
                        if (!l.contains(i))
                            l.add(i);
                    for (Integer i = 0; i <= end; i++)
                        if (!l.contains(i))
                            l.add(i);
                } else {
                    for (Integer i = start; i <= end; i++)
                        if (!l.contains(i))
                            l.add(i);
                }
            }

            return l;
        }
    }
}
