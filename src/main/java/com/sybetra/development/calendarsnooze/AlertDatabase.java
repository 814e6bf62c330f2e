/*
 * Stores snoozed calendar alerts as rows of one SQLite table, alerts, and wraps insert, delete,
 * query and update calls over it. The nested helper builds the table at schema version 9 for new
 * installs. For older files it runs upgrade steps in order, and each step sets oldVersion so the
 * next if-block runs in the same call. open() must be called before any data method, because they
 * all use the db field it sets. Rows are addressed by their _id, and every query returns all
 * fourteen columns.
 */
package com.sybetra.development.calendarsnooze;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;

public class AlertDatabase {
	/**
	 * Keeps the Context so the version 6 upgrade can read event titles through the
	 * ContentResolver.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private Context context;

		DatabaseHelper(Context context) {
			// Version 9 must match the schema onCreate builds. Raising it makes Android call
			// onUpgrade on existing files, passing the stored version as oldVersion.
			super(context, "snoozeCalendar.db", null, 9);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Builds the full version 9 schema at once, so fresh installs never run the upgrade
			// chain. A new column needs a change here and a matching upgrade step.
			db.execSQL(    "CREATE TABLE alerts (" +
								"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
								"event_id INTEGER," +
								"alarmTime INTEGER NOT NULL," +
								"creationTime INTEGER NOT NULL," +
								"notifyTime INTEGER," +
								"state INTEGER NOT NULL," +
								"beginTime INTEGER ," +
								"endTime INTEGER," +
								"eventUri TEXT," +
								"title TEXT," +
								"calendar_id INTEGER," +
								"alertID INTEGER," +
								"instanceID INTEGER," +
								"mins INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Files older than version 4 are dropped and rebuilt empty, so every stored alert is
			// lost.
			if (oldVersion < 4) {
				AppLog.warning("CalendarSnooze", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS alerts");
				onCreate(db);

				oldVersion = newVersion;	// onCreate made the current table, so no later step applies
			}
			// upgrade to version 5
			if (oldVersion == 4) {
				AppLog.warning("CalendarSnooze", "upgrading db from version 4 to version 5, preserving old data");
				
				db.execSQL("ALTER TABLE alerts ADD uri TEXT");
				// Builds each row's uri by appending alert_id as text to a fixed prefix. For
				// example, alert_id 42 gives the prefix followed by 42.
				db.execSQL("UPDATE alerts SET uri='content://calendar/calendar_alerts/'||CAST(alert_id as varchar(5))");
				
				// Each step sets oldVersion to the version it produced, so a version 4 file passes
				// through every later step up to 9 in one call.
				oldVersion = 5;
			}
			// upgrade to version 6
			if (oldVersion == 5) {
				AppLog.warning("CalendarSnooze", "upgrading db from version 5 to version 6, preserving old data");
				
				db.execSQL("ALTER TABLE alerts ADD eventUri TEXT");
				
				// fill the new event URI column from the event IDs
				int androidVer = Integer.parseInt(Build.VERSION.SDK);
				// Picks the calendar provider authority from the platform level parsed from
				// Build.VERSION.SDK. FROYO and later get the com.android.calendar form, and older
				// levels get the plain calendar form.
				if (androidVer >= Build.VERSION_CODES.FROYO)
					db.execSQL("UPDATE alerts SET eventUri='content://com.android.calendar/events/'||CAST(event_id as varchar(5))");
				else
					db.execSQL("UPDATE alerts SET eventUri='content://calendar/events/'||CAST(event_id as varchar(5))");
				db.execSQL("ALTER TABLE alerts ADD title TEXT");
				
				// For each stored eventUri, asks the calendar provider for the event title and
				// copies it into every row with that URI. Rows whose event is gone or has a null
				// title keep a null title.
				ContentResolver cr = context.getContentResolver();
				Cursor allEvents = db.query("alerts", new String[] {"eventUri"}, null, null, null, null, null);
				// If the table is empty, moveToFirst returns false and the loop body never runs.
				if (allEvents.moveToFirst()) do {
					Uri eventUri = Uri.parse(allEvents.getString(0));
					Cursor eventTitle = cr.query(eventUri, new String[] {"title"}, null, null, null);
					if (eventTitle != null && eventTitle.moveToFirst() && !eventTitle.isNull(0)) {
						// Single quotes are doubled because the title is spliced into an SQL
						// string literal. For example, it's becomes it''s.
						String title = eventTitle.getString(0).replaceAll("'", "''");
						db.execSQL("UPDATE alerts SET title='" + title + "' WHERE eventUri='" + eventUri.toString() + "'");
					}
					if (eventTitle != null)
						eventTitle.close();
				} while (allEvents.moveToNext());
				allEvents.close();
								
				// Rebuilds the table through a temporary copy that lists only the columns to keep,
				// which removes the uri column added by the version 5 step.
				db.execSQL("CREATE TEMPORARY TABLE alerts_backup(" +
								"_id INTEGER PRIMARY KEY," +
								"event_id INTEGER," +
								"alarmTime INTEGER NOT NULL," +
								"creationTime INTEGER NOT NULL," +
								"notifyTime INTEGER," +
								"state INTEGER NOT NULL," +
								"beginTime INTEGER ," +
								"endTime INTEGER," +
								"eventUri TEXT," +
								"title TEXT);");
				// _id is copied explicitly, so every row keeps the same id across the rebuild.
				db.execSQL("INSERT INTO alerts_backup SELECT " +
								"_id," +
								"event_id," +
								"alarmTime," +
								"creationTime," +
								"notifyTime," +
								"state," +
								"beginTime," +
								"endTime," +
								"eventUri," +
								"title" +
								" FROM alerts;");
				
				db.execSQL("DROP TABLE alerts;");
				// The recreated table gets AUTOINCREMENT back, which the backup table did not
				// have.
				db.execSQL("CREATE TABLE alerts(" +
								"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
								"event_id INTEGER," +
								"alarmTime INTEGER NOT NULL," +
								"creationTime INTEGER NOT NULL," +
								"notifyTime INTEGER," +
								"state INTEGER NOT NULL," +
								"beginTime INTEGER ," +
								"endTime INTEGER," +
								"eventUri TEXT," +
								"title TEXT);");
				db.execSQL("INSERT INTO alerts SELECT " +
								"_id," +
								"event_id," +
								"alarmTime," +
								"creationTime," +
								"notifyTime," +
								"state," +
								"beginTime," +
								"endTime," +
								"eventUri," +
								"title" +
								" FROM alerts_backup;");
				db.execSQL("DROP TABLE alerts_backup;");
				 
				oldVersion = 6;
			}
			// upgrade to version 7
			if (oldVersion == 6) {
				AppLog.warning("CalendarSnooze", "upgrading db from version 6 to version 7, preserving old data");

				// add and fill new field calendar_id
				db.execSQL("ALTER TABLE alerts ADD calendar_id INTEGER");
				// Every existing row gets the fixed calendar_id 999. No per-row lookup is done.
				db.execSQL("UPDATE alerts SET calendar_id=999");

				oldVersion = 7;
			}
			// upgrade to version 8
			if (oldVersion == 7) {
				AppLog.warning("CalendarSnooze", "upgrading db from version 7 to version 8, preserving old data");

				// add and fill new field
				db.execSQL("ALTER TABLE alerts ADD alertID INTEGER");
				// Existing rows all get alertID 1.
				db.execSQL("UPDATE alerts SET alertID=1");

				oldVersion = 8;
			}
			// upgrade to version 9
			if (oldVersion == 8) {
				AppLog.warning("CalendarSnooze", "upgrading db from version 8 to version 9, preserving old data");

				// add and fill new fields
				db.execSQL("ALTER TABLE alerts ADD instanceID INTEGER");
				db.execSQL("ALTER TABLE alerts ADD mins INTEGER");
				// Existing rows get instanceID -6 and mins 0. This is the last step, so oldVersion
				// is left as it is.
				db.execSQL("UPDATE alerts SET instanceID=-6");
				db.execSQL("UPDATE alerts SET mins=0");
			}

		}
	}

	private DatabaseHelper dbHelper;
	private final Context context;
	/**
	 * Null until open() runs. It still refers to the database after close(), so call open() again
	 * before reuse.
	 */
	private SQLiteDatabase db;


	public AlertDatabase(Context ctx) {
		this.context = ctx;
		dbHelper = new DatabaseHelper(context);
	}

	public AlertDatabase open() {
		// The first call may run onCreate or onUpgrade. Returning this allows new
		// AlertDatabase(ctx).open().
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}
		
	/**
	 * Puts each argument into its column and returns the new row id, or -1 if the insert fails.
	 */
	public long insertAlert(long eventID, long alarmTime, long creationDateInMs, long notifyTimeInMs, long state, long begin, long end, String uri, String title, int calendarId, long alertID, int instanceID, int mins) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("event_id", eventID);
		initialValues.put("alarmTime", alarmTime);
		initialValues.put("creationTime", creationDateInMs);
		initialValues.put("notifyTime", notifyTimeInMs);
		initialValues.put("state", state);
		initialValues.put("beginTime", begin);
		initialValues.put("endTime", end);
		initialValues.put("eventUri", uri);
		initialValues.put("title", title);
		initialValues.put("calendar_id", calendarId);
		initialValues.put("alertID", alertID);
		initialValues.put("instanceID", instanceID);
		initialValues.put("mins", mins);

		return db.insert("alerts", null, initialValues);
	}

	public boolean deleteAlert(long rowID) {
		AppLog.debug("CalendarSnooze", "deleting db entry " + rowID);
		// Returns true only when at least one row was removed.
		return db.delete("alerts", "_id=" + rowID, null) > 0;
	}

	/**
	 * where is a raw SQL selection with no bound arguments, and null selects every row. Results
	 * are ordered by alarmTime, earliest first.
	 */
	public Cursor queryAlerts(String where) {
		return db.query("alerts",
						new String[] { "_id",
										"event_id",
										"alarmTime",
										"creationTime",
										"notifyTime",
										"state",
										"beginTime",
										"endTime",
										"eventUri",
										"title",
										"calendar_id",
										"alertID",
										"instanceID",
										"mins"},
						where, null, null, null, "alarmTime");
	}

	/**
	 * Same columns as queryAlerts, but the latest beginTime comes first.
	 */
	public Cursor queryAlertsByBeginTime(String where) {
		return db.query("alerts",
						new String[] { "_id",
										"event_id",
										"alarmTime",
										"creationTime",
										"notifyTime",
										"state",
										"beginTime",
										"endTime",
										"eventUri",
										"title",
										"calendar_id",
										"alertID",
										"instanceID",
										"mins"},
						where, null, null, null, "beginTime DESC");
	}

	/**
	 * Moves the cursor to the row before returning it. If no row matches, moveToFirst fails and
	 * the cursor is empty, so callers must check its count before reading.
	 */
	public Cursor getAlert(long rowID) {
		Cursor mCursor =

			db.query(true, "alerts",
									new String[] {	"_id",
													"event_id",
													"alarmTime",
													"creationTime",
													"notifyTime",
													"state",
													"beginTime",
													"endTime",
													"eventUri",
													"title",
													"calendar_id",
													"alertID",
													"instanceID",
													"mins"},
						"_id=" + rowID, null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * A null where updates every row. Returns true when any row changed.
	 */
	public boolean updateAlerts(String where, ContentValues args) {
		return db.update("alerts", args, where, null) > 0;
	}
	
	/**
	 * A null id produces _id=null, which matches no row, so the method returns false.
	 */
	public boolean updateAlert(Long id, ContentValues args) {
		return db.update("alerts", args, "_id=" + id, null) > 0;
	}

	/**
	 * Runs one SQL statement that returns no rows, against the open database.
	 */
	public void execSql(String sql) {
		db.execSQL(sql);
	}
}
