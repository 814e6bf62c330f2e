/*
 * Lists the alerts stored in AlertDatabase, each with its event's time range and state, and opens
 * the alert screen when a row is tapped. Without both calendar permissions it shows nothing itself
 * and sends the user to the permission screen. The list is rebuilt on every resume so returning
 * from an alert screen shows current states. Two parallel lists keep each row's alert id and event
 * times at the same index as its row text, which the click handler relies on.
 */
package com.sybetra.development.calendarsnooze;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start. Without the calendar permissions it hands over to MissingPermission, which
 * comes back here on grant. Otherwise it starts the background check and lists the stored
 * alerts, newest event first; a tap opens the alert in viewEvent.
 */
public class snoozeCalendar extends AppCompatActivity {

	/**
	 * Parallel to the adapter rows: index n holds the id of row n, and alertTimes index n holds
	 * that row's begin and end.
	 */
	private final List<Long> alertIds = new ArrayList<Long>();
	private final List<Long[]> alertTimes = new ArrayList<Long[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both READ_CALENDAR and WRITE_CALENDAR are required; missing either one redirects.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			startActivity(new Intent(this, MissingPermission.class));
			// Returning here skips setContentView, so onResume finds no alertList and builds
			// nothing.
			finish();
			return;
		}

		setContentView(R.layout.snooze_calendar);
		// The background check is started on every successful open, not only the first.
		Statics.startBackgroundCheck(getApplicationContext());

		ListView list = (ListView) findViewById(R.id.alertList);
		list.setEmptyView(findViewById(R.id.noAlerts));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(snoozeCalendar.this, viewEvent.class);
				// The row's own begin and end go along as extras, which the alert screen prefers
				// over the stored times.
				intent.putExtra("beginTime", alertTimes.get(position)[0]);
				intent.putExtra("endTime", alertTimes.get(position)[1]);
				intent.setData(Uri.parse("content://calendar/snooze_alerts/" + Long.toString(alertIds.get(position))));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListView list = (ListView) findViewById(R.id.alertList);
		// The null check covers the case where onCreate finished early without a layout.
		if (list != null) showAlerts(list);
	}

	/**
	 * One row per stored alert: title, the event's time range and its state.
	 */
	private void showAlerts(ListView list) {
		// Cleared so repeated resumes do not append duplicate rows and misalign the id lists with
		// the new adapter.
		alertIds.clear();
		alertTimes.clear();
		List<String> rows = new ArrayList<String>();

		AlertDatabase db = new AlertDatabase(this);
		db.open();
		Cursor c = db.queryAlertsByBeginTime(null);
		while (c.moveToNext()) {
			long begin = c.getLong(c.getColumnIndex("beginTime"));
			long end = c.getLong(c.getColumnIndex("endTime"));
			String title = c.getString(c.getColumnIndex("title"));
			// An empty or missing title falls back to the generic alert text.
			if (title == null || title.equals("")) title = getString(R.string.alertText);

			String state;
			// State 0 is snoozed and shows the next alarm time, 1 is showing, and any other value
			// counts as dismissed.
			switch (c.getInt(c.getColumnIndex("state"))) {
				case 0:
					state = getString(R.string.stateSnoozed) + " " + DateUtils.formatDateTime(this, c.getLong(c.getColumnIndex("alarmTime")),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					break;
				case 1:
					state = getString(R.string.stateShowing);
					break;
				default:
					state = getString(R.string.stateDismissed);
			}

			// Ids and times are added in the same pass as the row text, which keeps the three
			// lists aligned for onItemClick.
			alertIds.add(c.getLong(c.getColumnIndex("_id")));
			alertTimes.add(new Long[]{begin, end});
			rows.add(title + "\n" + Statics.formatDateRange(this, begin, end, false, null) + "\n" + state);
		}
		// Cursor and database are closed before the adapter is set; the rows are already plain
		// strings, so the adapter does not need them.
		c.close();
		db.close();

		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			// The settings item opens the preferences screen; other items go to the default
			// handling.
			startActivity(new Intent(this, preferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
