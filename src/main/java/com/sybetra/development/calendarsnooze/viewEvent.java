/*
 * Shows one stored alert and its calendar event, then snoozes or dismisses it. The alert comes
 * from the data uri's last segment; times come from the extras when present, else from the
 * database, and the calendar event can override the title. Snooze codes from ten preset
 * preferences and a comma-separated list become buttons and list rows, each labelled through
 * Statics, and are turned into a time by snoozeTime. Static fields track open and foregrounded
 * screens: onCreate/onDestroy keep openInstances and remindReceiver.activeViewCount in step, and
 * onResume/onPause keep foregroundCount and shownEvent. Snoozing or dismissing also stops speech
 * for the alert, cancels the wear notifications and closes every screen showing the same alert.
 */
package com.sybetra.development.calendarsnooze;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The alert screen. Started with data content://calendar/snooze_alerts/<alertId> and extras
 * beginTime, endTime, early, foreground and fromNotification. Shows the event and offers
 * dismiss, the ten preset snooze buttons and the PSnoozeTimes list.
 */
public class viewEvent extends AppCompatActivity {

	final String logTag = "CalendarSnooze";

	/**
	 * Number of alert screens currently in the foreground.
	 */
	public static int foregroundCount = 0;

	/**
	 * All alert screens between onCreate and onDestroy.
	 */
	public static List<viewEvent> openInstances = new ArrayList<viewEvent>();

	/**
	 * Title of the alert on screen, null when no alert screen is in the foreground.
	 */
	public static String shownEvent = null;

	/**
	 * Same defaults as PreferencesFragment.extraDefaults for Pextra1..Pextra10.
	 */
	private static final String[] extraDefaults = {"5", "60", "B5", "F", "U", "10", "15", "1440", "2880", "10080"};

	/**
	 * Index i matches extraDefaults[i] and the preference "Pextra" + (i + 1), so the three arrays
	 * must keep the same order and length.
	 */
	private static final int[] extraButtonIds = {R.id.snooze1, R.id.snooze2, R.id.snooze3, R.id.snooze4, R.id.snooze5,
			R.id.snooze6, R.id.snooze7, R.id.snooze8, R.id.snooze9, R.id.snooze10};

	public Long alertId;
	private long beginTime;
	private long endTime;
	private String title;

	/**
	 * Closes every open screen showing this alert.
	 */
	public static void stopInstances(long alertId) {
		// It walks a copy, so openInstances can change while the loop runs without breaking the
		// iteration.
		for (viewEvent instance : new ArrayList<viewEvent>(openInstances)) {
			// alertId is null for an instance whose id is not parsed yet; the null check avoids an
			// unboxing NullPointerException.
			if (instance.alertId != null && instance.alertId == alertId)
				instance.finish();
		}
	}

	/**
	 * The alert was snoozed or dismissed elsewhere (the watch), so its screens close.
	 */
	public static void onEventHandled(long alertId) {
		stopInstances(alertId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before anything can fail, so even a screen that finishes at once is counted
		// until onDestroy removes it.
		openInstances.add(this);
		remindReceiver.activeViewCount = openInstances.size();

		// The last path segment must be a decimal id, or parseLong throws and the screen fails to
		// open.
		alertId = Long.parseLong(getIntent().getData().getLastPathSegment());
		boolean early = getIntent().getBooleanExtra("early", false);
		AppLog.info(logTag, "viewEvent for alert " + alertId + ", foreground=" + getIntent().getBooleanExtra("foreground", false)
				+ ", fromNotification=" + getIntent().getIntExtra("fromNotification", 0));

		AlertDatabase db = new AlertDatabase(this);
		db.open();
		Cursor alert = db.getAlert(alertId);
		// An alert that is no longer stored closes the screen before any layout is set.
		if (alert == null || alert.getCount() == 0) {
			AppLog.error(logTag, "alert " + alertId + " not found, closing");
			if (alert != null) alert.close();
			db.close();
			finish();
			return;
		}
		Uri eventUri = Uri.parse(alert.getString(alert.getColumnIndex("eventUri")));
		title = alert.getString(alert.getColumnIndex("title"));
		// Extras win over the stored times, so a list row for a particular occurrence shows that
		// occurrence's times.
		beginTime = getIntent().getLongExtra("beginTime", alert.getLong(alert.getColumnIndex("beginTime")));
		endTime = getIntent().getLongExtra("endTime", alert.getLong(alert.getColumnIndex("endTime")));
		alert.close();
		db.close();

		Bundle event = Statics.readEventBundle(this, eventUri);
		// An empty bundle lets the getString and getInt calls below return null and 0 instead of
		// failing.
		if (event == null) event = new Bundle();
		// The calendar's current title replaces the stored one; if both are empty the generic
		// alert text is shown.
		if (event.getString("title") != null) title = event.getString("title");
		if (title == null || title.equals("")) title = getString(R.string.alertText);

		setContentView(R.layout.view_event);

		((TextView) findViewById(R.id.label)).setText(title);
		((TextView) findViewById(R.id.when)).setText(Statics.formatDateRange(this, beginTime, endTime,
				event.getInt("allDay") == 1, event.getString("eventTimezone")));
		((TextView) findViewById(R.id.due)).setText(Statics.describeDueTime(this, beginTime, endTime));
		showText(R.id.location, event.getString("location"));
		showText(R.id.description, event.getString("description"));
		// The early notice is shown only when the early extra is true.
		findViewById(R.id.early).setVisibility(early ? View.VISIBLE : View.GONE);

		findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// preset buttons; a code that does not apply to this event ("---") is hidden
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		for (int i = 0; i < 10; i++) {
			// Worked case: i = 0 reads "Pextra1" and falls back to "5"; i = 2 reads "Pextra3" with
			// default "B5".
			final String code = prefs.getString("Pextra" + (i + 1), extraDefaults[i]);
			Button button = (Button) findViewById(extraButtonIds[i]);
			String label = Statics.describeSnoozeCodeDetailed(code, beginTime, endTime, this);
			// A hidden button gets no listener, so only codes that apply to this event can be
			// clicked.
			if (label.equals("---")) {
				button.setVisibility(View.GONE);
				continue;
			}
			button.setText(label);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					snooze(code);
				}
			});
		}

		// the PSnoozeTimes list, with the same default as snoozelist
		final List<String> codes = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		// Empty pieces, such as those left by a trailing comma, are skipped, and codes and labels
		// stay index-aligned for the click handler.
		for (String code : prefs.getString("PSnoozeTimes", "B5,U,F,5,10,30,60,180,360,1440,2880,10080,E5").split(",")) {
			String label = Statics.describeSnoozeCodeAt(code, beginTime, endTime, this);
			if (code.length() == 0 || label.equals("---")) continue;
			codes.add(code);
			labels.add(label);
		}
		ListView list = (ListView) findViewById(R.id.snoozeTimes);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				snooze(codes.get(position));
			}
		});

		// Colours are applied last because applyTheme needs the views set up above.
		applyTheme();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The counter is shared by all alert screens; shownEvent holds the title of the most
		// recently resumed one.
		foregroundCount++;
		shownEvent = title;
	}

	@Override
	protected void onPause() {
		super.onPause();
		foregroundCount--;
		// shownEvent is cleared only when no alert screen is left in the foreground, so pausing
		// one of two keeps the other's title.
		if (foregroundCount <= 0) shownEvent = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view count is recomputed from the list rather than decremented, so it stays equal to
		// the number of open screens.
		openInstances.remove(this);
		remindReceiver.activeViewCount = openInstances.size();
	}

	private void showText(int id, String text) {
		TextView view = (TextView) findViewById(id);
		// Null, empty and whitespace-only text all hide the view instead of leaving a blank row.
		if (text == null || text.trim().length() == 0) view.setVisibility(View.GONE);
		else view.setText(text);
	}

	private void dismiss() {
		// The dismissal is stored first; speech, wear notifications and every screen for this
		// alert are then stopped, including this one.
		Statics.dismissAlert(getApplicationContext(), alertId);
		SpeechService.stopForAlert(alertId);
		if (AlertService.wearNotifier != null)
			AlertService.wearNotifier.cancelAllNotifications();
		stopInstances(alertId);
	}

	/**
	 * "U" asks a date and time, "F" asks a code and snoozes by it; any other code is turned into
	 * a time directly.
	 */
	private void snooze(String code) {
		// U and F are matched before snoozeTime, which would otherwise read them as numbers and
		// return -1.
		if (code.equalsIgnoreCase("U")) {
			CalendarSnoozeDialogs.DateTimePicker picker = new CalendarSnoozeDialogs.DateTimePicker(this);
			picker.setCallback(new CalendarSnoozeDialogs.DateTimePicker.DateTimeCallback() {
				@Override
				public void onDateTimeSet(Long date, Long first, Long second) {
					// Only the picked date is used; the other two values from the callback are
					// ignored.
					snoozeUntil(date);
				}
			});
			picker.show(System.currentTimeMillis());
		} else if (code.equalsIgnoreCase("F")) {
			new CalendarSnoozeDialogs.SnoozeSettingDialog(getString(R.string.snoozefor2), "5", new CalendarSnoozeDialogs.SnoozeSettingDialog.SnoozePresetListener() {
				@Override
				public void onPresetPicked(String old, String newSet) {
					// The picked code goes back through snooze, so it may itself be U or F and
					// open another dialog.
					snooze(newSet);
				}
			}).show(this);
		} else {
			long time = snoozeTime(code, beginTime, endTime);
			// -1 is the value snoozeTime returns for a code it cannot read; such a code only logs
			// and leaves the alert as it is.
			if (time < 0) {
				AppLog.error(logTag, "snooze code " + code + " gives no time");
				return;
			}
			snoozeUntil(time);
		}
	}

	private void snoozeUntil(long time) {
		// As with dismiss, the snooze is stored before speech, wear notifications and this alert's
		// screens are stopped.
		Statics.scheduleSnooze(getApplicationContext(), time, alertId, beginTime, endTime);
		SpeechService.stopForAlert(alertId);
		if (AlertService.wearNotifier != null)
			AlertService.wearNotifier.cancelAllNotifications();
		stopInstances(alertId);
	}

	/**
	 * Reads a snooze code the way the describe* methods of Statics do: minutes from now,
	 * B<n>/E<n> minutes before begin/end, T<minute>, W<weekday>T<minute>, D<day>T<minute> and
	 * M<month>D<day>T<minute>. Returns -1 when the code gives no time.
	 */
	static long snoozeTime(String code, long beginTime, long endTime) {
		// Upper-casing makes codes case-insensitive. M is tested before D because a month code
		// also contains D. Worked cases: "B5" with begin 10:00 gives 09:55; "E15" gives end minus
		// 15 minutes; "30" gives now plus 30 minutes; "M3D7T600" calls nextDateTime(3, 7, 600).
		String s = code.toUpperCase();
		try {
			if (s.startsWith("M") && s.contains("D") && s.contains("T"))
				return Statics.nextDateTime(Integer.parseInt(s.substring(1, s.indexOf('D'))),
						Integer.parseInt(s.substring(s.indexOf('D') + 1, s.indexOf('T'))),
						Integer.parseInt(s.substring(s.indexOf('T') + 1)));
			if (s.startsWith("D") && s.contains("T"))
				return Statics.nextMonthlyTime(Integer.parseInt(s.substring(1, s.indexOf('T'))),
						Integer.parseInt(s.substring(s.indexOf('T') + 1)));
			if (s.startsWith("T"))
				return Statics.nextTimeToday(Integer.parseInt(s.substring(1)));
			if (s.startsWith("W") && s.contains("T"))
				return Statics.nextWeekdayTime(Integer.parseInt(s.substring(1, s.indexOf('T'))),
						Integer.parseInt(s.substring(s.indexOf('T') + 1)));
			if (s.startsWith("B"))
				return beginTime - Long.parseLong(s.substring(1)) * DateUtils.MINUTE_IN_MILLIS;
			if (s.startsWith("E"))
				return endTime - Long.parseLong(s.substring(1)) * DateUtils.MINUTE_IN_MILLIS;
			// Anything that matched no prefix must be a plain minute count; a W without T, a bare
			// T or an unknown letter fails here or above with NumberFormatException and yields -1.
			return System.currentTimeMillis() + Long.parseLong(s) * DateUtils.MINUTE_IN_MILLIS;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Colours from the theme active now: the first theme whose AT ranges hold the current
	 * minute, else "def". Without theme files the layout keeps its own colours.
	 */
	private void applyTheme() {
		Calendar c = Calendar.getInstance();
		// Minute of the day, for example 13:45 gives 825, matched against each theme's AT ranges.
		int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		Theme theme = null;
		for (Theme t : Theme.loadAll()) {
			String at = t.getAt();
			// "def" is taken only as a fallback and does not stop the loop; the first other theme
			// whose range holds the minute wins and ends it. An AT of "0-0" or none never matches.
			if (t.name.equals("def")) {
				if (theme == null) theme = t;
			} else if (at != null && !at.equals("0-0") && themeEditor.themeList.parseMinutes(at).contains(minute)) {
				theme = t;
				break;
			}
		}
		// No theme found leaves the layout's colours untouched.
		if (theme == null) return;

		// 1 window background, 2 event header with 4 its text, 3 snooze buttons with 6 their
		// text, 7 the dismiss button, 8 the snooze list background
		try {
			// A missing colour throws ColorMissingException and skips the remaining steps, while
			// colours already set stay applied.
			findViewById(R.id.viewEventRoot).setBackgroundColor(theme.resolveColor(1));
			findViewById(R.id.eventContent).setBackgroundColor(theme.resolveColor(2));
			// the label carries its own HeaderColor background in eventview_content
			findViewById(R.id.label).setBackgroundColor(theme.resolveColor(2));
			int headerText = theme.resolveColor(4);
			for (int id : new int[]{R.id.label, R.id.when, R.id.due, R.id.location, R.id.description, R.id.early})
				((TextView) findViewById(id)).setTextColor(headerText);
			int buttonText = theme.resolveColor(6);
			// Hidden preset buttons are coloured too, so all ten ids must exist in the layout.
			for (int id : extraButtonIds) {
				findViewById(id).setBackgroundColor(theme.resolveColor(3));
				((Button) findViewById(id)).setTextColor(buttonText);
			}
			findViewById(R.id.dismiss).setBackgroundColor(theme.resolveColor(7));
			((Button) findViewById(R.id.dismiss)).setTextColor(buttonText);
			findViewById(R.id.snoozeTimes).setBackgroundColor(theme.resolveColor(8));
		} catch (Theme.ColorMissingException e) {
			e.printStackTrace();
		}
	}
}
