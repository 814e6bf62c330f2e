/*
 * Gathers the text log files from the logs folder on external storage into one TextView, each file
 * under a header with its name. Files are ordered by the day encoded in their names, newest first,
 * because the unpadded names do not sort correctly as text.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the daily log files AppLog writes to CalendarSnooze/logs/<year>-<month>-<day>.txt,
 * newest day first, or a line saying there are none.
 */
public class viewLogs extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_logs);
		setTitle(R.string.logsTitle);

		// The folder sits under the external storage root, so it is read from there regardless of
		// the app's own storage.
		File folder = new File(Environment.getExternalStorageDirectory().getPath(), "CalendarSnooze/logs");
		File[] files = folder.listFiles();
		StringBuilder text = new StringBuilder();

		// listFiles returns null when the folder is missing or unreadable, which leads to the
		// no-logs text.
		if (files != null) {
			List<File> logs = Arrays.asList(files);
			Collections.sort(logs, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// The arguments are swapped so that larger day numbers, the newer days, come
					// first; names that do not parse count as 0 and sort last.
					return Long.compare(dayOf(b), dayOf(a));
				}
			});
			for (File log : logs) {
				// Non-.txt files are skipped, so a folder holding only other files also shows the
				// no-logs text.
				if (!log.getName().endsWith(".txt")) continue;
				text.append("=== ").append(log.getName()).append(" ===\n");
				try {
					BufferedReader reader = new BufferedReader(new FileReader(log));
					String line;
					while ((line = reader.readLine()) != null)
						text.append(line).append('\n');
					reader.close();
				} catch (IOException e) {
					// A file that fails to read keeps its header and whatever lines were read
					// before the error.
					e.printStackTrace();
				}
				text.append('\n');
			}
		}

		TextView logText = findViewById(R.id.logText);
		if (text.length() == 0) logText.setText(R.string.noLogs);
		else logText.setText(text.toString());
	}

	/**
	 * "2019-3-7.txt" gives 20190307. Months and days are not zero padded, so file names do not
	 * sort by text.
	 */
	private static long dayOf(File log) {
		try {
			String[] parts = log.getName().replace(".txt", "").split("-");
			// Any name without three numeric parts, such as "notes.txt", throws and is caught
			// below.
			return Long.parseLong(parts[0]) * 10000 + Long.parseLong(parts[1]) * 100 + Long.parseLong(parts[2]);
		} catch (Exception e) {
			return 0;
		}
	}
}
