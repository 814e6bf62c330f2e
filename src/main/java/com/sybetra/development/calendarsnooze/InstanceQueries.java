/*
 * Builds a calendar provider query for event instances within a time window. The begin and end
 * timestamps are appended to the instances/when URI as path segments, and the query runs through
 * the supplied ContentResolver.
 */
package com.sybetra.development.calendarsnooze;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class InstanceQueries {
	public static final class InstanceQuery implements BaseColumns {
		public static final Uri
		calendarInstancesUri = Uri.parse("content://calendar/instances/when"),
		calendarExInstancesUri = Uri.parse("content://calendarEx/instances/when"),
		androidCalendarInstancesUri = Uri.parse("content://com.android.calendar/instances/when");

		public static final Cursor queryInstances(ContentResolver cr, String[] projection, long begin,
				long end, String selection, String sortOrder) {
			Uri.Builder uriBuilder = InstanceQuery.androidCalendarInstancesUri.buildUpon();
			ContentUris.appendId(uriBuilder, begin);
			ContentUris.appendId(uriBuilder, end);
			// Selection arguments are always null, so the selection must carry literal values; a
			// null sortOrder falls back to "begin ASC".
			return cr.query(uriBuilder.build(), projection, selection, null,
					(sortOrder == null ? "begin ASC" : sortOrder));
		}
	}
}
