/*
 * Static helpers for a calendar reminder snoozer. They read alerts from the app's AlertDatabase,
 * read events, instances and reminders from the Android calendar provider, turn them into spoken
 * text and display strings, and schedule or cancel AlarmManager broadcasts to AlertReceiver. A
 * snoozed alert is stored with its alarm time and state 0, then rearmed under a data URI built
 * from its ID; fireMissedAlerts rebuilds that same URI when it redelivers overdue alerts. Backup
 * alarms for the coming week are keyed by a URI of event, instance, times and reminder ID, and
 * cancelBackupAlarm rebuilds that URI to cancel them. startBackgroundCheck runs a thread that may
 * post a one-time notification and, when enabled, runs the backup and missed-alert passes and sets
 * the next check alarm.
 */
package com.sybetra.development.calendarsnooze;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.TimeZone;

public class Statics {

	/**
	 * Static cache of bundles holding eventID, beginTime and endTime, read by getEventBeginTime
	 * and getEventEndTime. It is shared by every thread of the process and accessed without
	 * locking.
	 */
	private static ArrayList<Bundle> pendingEvents = new ArrayList<Bundle>();

	/**
	 * Builds the text to speak for a stored alert. It reads the event URI, calendar ID and
	 * instance times from the alert row, then location and title from the provider, and fills that
	 * calendar's PSpeechReminder or PSpeech template. It returns "" when the alert row, its URI or
	 * the event query is missing, or when the title starts with "##".
	 */
	public static String describeAlert(Context context, boolean speechReminder, Long myAlertID) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ContentResolver cr = context.getContentResolver();

		// The database is opened for this call and closed as soon as the alert row has been read,
		// before the provider query runs.
		AlertDatabase db = new AlertDatabase(context);
		db.open();
		Cursor MyCursor = db.getAlert(myAlertID);
		Uri eventUri = null;
		long beginTime = 0;
		long endTime = 0;
		int calID = 0;
		String location = null;
		String title = null;
		
		if (MyCursor == null) return "";
		// Only the first alert row is read. With no row, eventUri stays null and the method
		// returns "" below.
		if (MyCursor.moveToFirst()) {
			eventUri = Uri.parse(MyCursor.getString(MyCursor.getColumnIndex("eventUri")));
			calID = MyCursor.getInt(MyCursor.getColumnIndex("calendar_id"));
			beginTime = MyCursor.getLong(MyCursor.getColumnIndex("beginTime"));
			endTime = MyCursor.getLong(MyCursor.getColumnIndex("endTime"));
		}
		MyCursor.close();
		db.close();

		if (eventUri==null) return "";

		// If the event query yields several rows, the last row's location and title win. With no
		// rows both stay null and become a single space below.
		Cursor EventCursor = cr.query(eventUri, new String[]{"eventLocation","title"}, null, null, null);
		if (EventCursor == null) return "";
		while(EventCursor.moveToNext()){
			location = EventCursor.getString(EventCursor.getColumnIndex("eventLocation"));
			title = EventCursor.getString(EventCursor.getColumnIndex("title"));
		}
		EventCursor.close();
		
		// Seconds until start and end; positive means in the future. Long division truncates
		// toward zero.
		Long dueTime = (beginTime - System.currentTimeMillis()) / 1000;
		Long dueEndTime = (endTime - System.currentTimeMillis()) / 1000;
		AppLog.debug(tag, "dueTime="+dueTime.toString()+" dueEndTime="+dueEndTime.toString());
		
		String sDueWhen = "";
		// Picks the due phrase with a 50-second dead band. A begin 600 s away gives "due in"
		// (600+30)/60 = 10 minutes. Begun 120 s ago and not yet ended gives the dueout text with
		// %x set to (120+30)/60 = 2 minutes. Within ±50 s gives "due now", and after the end the
		// phrase becomes null and then a space.
		if (dueTime >= 50) sDueWhen = context.getString(R.string.duein) + " " + formatDuration(context, (dueTime + 30) / 60);
		else if (dueTime <= -50 && dueEndTime >= 0) sDueWhen = replaceLiteral(context.getString(R.string.dueout), "%x", formatDuration(context, (0 - dueTime + 30) / 60));
		else if (dueTime < 50 && dueTime > -50) sDueWhen = context.getString(R.string.duenow);
		else sDueWhen = null;
		
		// Spaces replace nulls so the String.replace calls below never receive a null replacement,
		// which String.replace rejects with an exception.
		if (title == null) title = " ";
		if (location == null) location = " ";
		if (sDueWhen == null) sDueWhen = " ";
	
		String spokenText="";

		if (title.startsWith("##")) {
			// titles starting with ## are not spoken
			spokenText = "";
		} else {
			// The text from the "##" marker onward is dropped, together with the one character
			// just before it. For example, "Lunch ##x" has the marker at index 6, so it is spoken
			// as "Lunch".
			if (title.contains("##")) {
				title = title.substring(0,title.indexOf("##")-1);
			}

			if (speechReminder) spokenText = PreferenceHelper.getStringPref("PSpeechReminder", calID, "", prefs);
			else spokenText = PreferenceHelper.getStringPref("PSpeech", calID, "", prefs);
	
			// In PrefText :	
			// replace %l with location
			// replace %la with appointment at <location> / ...
			// replace %t with title
			// replace %d with time to due
			spokenText = replaceLiteral(spokenText, "%t", title);
			spokenText = replaceLiteral(spokenText, "%T", title);
	
			// "%la" and "%LA" must be replaced before "%l" and "%L"; otherwise "%la" would become
			// the location followed by a literal "a". A blank location removes the whole "at"
			// phrase.
			if (location.trim().length() == 0) {				
				spokenText = replaceLiteral(spokenText, "%la", "");
				spokenText = replaceLiteral(spokenText, "%LA", "");
			}
			else {
				spokenText = replaceLiteral(spokenText, "%la", context.getString(R.string.at) + " " + location);
				spokenText = replaceLiteral(spokenText,"%LA", context.getString(R.string.at) + " " + location);
			}
			spokenText = replaceLiteral(spokenText, "%l", location);
			spokenText = replaceLiteral(spokenText, "%L", location);
			spokenText = replaceLiteral(spokenText, "%d", sDueWhen);
			spokenText = replaceLiteral(spokenText, "%D", sDueWhen);
			spokenText = spokenText+" ";
		}
		return spokenText;
	}

	/**
	 * Same due phrase as in describeAlert, but for given times. Once the event has ended, for
	 * example begun 10 minutes ago and ended 5 minutes ago, no branch matches and "" is returned.
	 */
	public static String describeDueTime(Context context, long beginTime, long endTime) {
        Long dueTime = (beginTime - System.currentTimeMillis()) / 1000;
        Long dueEndTime = (endTime - System.currentTimeMillis()) / 1000;
        
        AppLog.debug(tag,"dueTime="+dueTime.toString()+" dueEndTime="+dueEndTime.toString());
        
        String dueWhen = "";
        if (dueTime >= 50) dueWhen = context.getString(R.string.duein) + " " + formatDuration(context, (dueTime + 30) / 60);
        else if (dueTime <= -50 && dueEndTime >= 0) dueWhen = replaceLiteral(context.getString(R.string.dueout), "%x", formatDuration(context, (0 - dueTime + 30) / 60));
        else if (dueTime < 50 && dueTime > -50) dueWhen = context.getString(R.string.duenow);
        
        return dueWhen;
	}

	/**
	 *  Checks whether the snoozed alert is still valid (event still exists).
	 *
	 */

	public static boolean isAlertActive(Context context, Long myAlertID) {
		// r stays false on every early exit: no matching row, a null provider cursor, or an
		// SQLException.
		boolean r = false;

		try{
			AlertDatabase db = new AlertDatabase(context);
			db.open();			
			// Only state 1 rows count, so a snoozed (state 0) or dismissed (state 2) alert is
			// reported inactive.
			Cursor MyCursor = db.queryAlerts("_id="+myAlertID+" AND state=1");
			Uri eventUri = null;

			if (MyCursor.moveToFirst())
			{
				eventUri = Uri.parse(MyCursor.getString(MyCursor.getColumnIndex("eventUri")));
				MyCursor.close();
				db.close();
			} else {
				AppLog.error(tag, "myAlert not found, quiting");
				MyCursor.close();
				db.close();
				return r;
			}				

			ContentResolver cr = context.getContentResolver();
			Cursor EventCursor = cr.query(
					eventUri,
					new String[]{"_id"},
					null, null, null);
			if (EventCursor != null) {
				// A deleted event gives an empty cursor here, so the result is false.
				r = (EventCursor.getCount() != 0);
				EventCursor.close();
			}

		}
		catch (SQLException e)
		{
		}

		return r;
	}
	
	/**
	 * Formats a time span (in minutes).
	 *
	 * @param mins The time span in minutes.
	 * @param context Context
	 * @return The time span formatted as string.
	 */
	public static String formatDuration(Context context, Long mins) {
		// Splits mins into weeks, days, hours and minutes by successive subtraction. For example,
		// 1500 gives 0 weeks, 1 day, 1 hour, 0 minutes, which prints as "1 day 1 hour " with a
		// trailing space. Zero gives "0" plus the minutes word; a negative value matches no branch
		// and returns "".
		String dur = "";
		long weeks = ((mins / 60) / 24 / 7);
		long days = ((mins - weeks * 7 * 24 * 60) / 60 / 24);
		long hours = ((mins - weeks * 7 * 24 * 60 - days * 24 * 60) / 60);
		long minutes = (mins - weeks * 7 * 24 * 60 - days * 24 * 60 - hours * 60);

		if (weeks == 1) dur = dur + weeks + " " + context.getString(R.string.week) + " ";
		if (weeks > 1) dur = dur + weeks + " " + context.getString(R.string.weeks) + " ";

		if (days == 1) dur = dur + days + " " + context.getString(R.string.day) + " ";
		if (days > 1) dur = dur + days + " " + context.getString(R.string.days) + " ";

		if (hours == 1) dur = dur + hours + " " + context.getString(R.string.hour) + " ";
		if (hours > 1) dur = dur + hours + " " + context.getString(R.string.hours) + " ";

		if (minutes == 1) dur = dur + minutes + " " + context.getString(R.string.minute);
		if (minutes > 1) dur = dur + minutes + " " + context.getString(R.string.minutes);
		if (weeks==0 && days==0 && hours==0 && minutes==0) dur = dur + minutes + " " + context.getString(R.string.minutes);

		return dur;
	}

	/**
	 * Formats a time span (in minutes).
	 *
	 * @param mins The time span in minutes.
	 * @param context Context
	 * @return The time span formatted as string.
	 */
	public static String formatDuration(Long mins, Context context) { 
		// Identical to the overload above with the arguments swapped; the snooze-code describers
		// call this order, while the due-time code calls the other.
		String dur = "";
		long weeks = ((mins / 60) / 24 / 7);
		long days = ((mins - weeks * 7 * 24 * 60) / 60 / 24);
		long hours = ((mins - weeks * 7 * 24 * 60 - days * 24 * 60) / 60);
		long minutes = (mins - weeks * 7 * 24 * 60 - days * 24 * 60 - hours * 60);

		if (weeks == 1) dur = dur + weeks + " " + context.getString(R.string.week) + " ";
		if (weeks > 1) dur = dur + weeks + " " + context.getString(R.string.weeks) + " ";

		if (days == 1) dur = dur + days + " " + context.getString(R.string.day) + " ";
		if (days > 1) dur = dur + days + " " + context.getString(R.string.days) + " ";

		if (hours == 1) dur = dur + hours + " " + context.getString(R.string.hour) + " ";
		if (hours > 1) dur = dur + hours + " " + context.getString(R.string.hours) + " ";

		if (minutes == 1) dur = dur + minutes + " " + context.getString(R.string.minute);
		if (minutes > 1) dur = dur + minutes + " " + context.getString(R.string.minutes);
		if (weeks==0 && days==0 && hours==0 && minutes==0) dur = dur + minutes + " " + context.getString(R.string.minutes);

		return dur;
	}

	/**
	 * Schedules a snoozed alarm (locally).
	 *
	 * @param alarmTime The time to schedule the alarm for.
	 * @param myAlertID The ID of the record in the internal AlertDatabase.
	 */

	public static void scheduleSnooze(Context context, Long alarmTime, Long myAlertID, Bundle event) {
		// The alert is marked snoozed with its new alarm time before the alarm is armed.
		// fireMissedAlerts scans states 0 and 1 and can then redeliver it once alarmTime has
		// passed.
		AlertDatabase db = new AlertDatabase(context);
		db.open();
		ContentValues cv = new ContentValues();		
		cv.put("alarmTime", alarmTime);
		cv.put("state", Long.valueOf(0L)); // 0 = snoozed
		db.updateAlert(myAlertID, cv);
		db.close();

		//schedule the snooze alarm again 

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlertReceiver.class);
		intent.putExtra("mMyAlertID", myAlertID);

		// Reads the "dtStart" and "dtEnd" keys from the bundle; Bundle.getLong yields 0 for a
		// missing key.
		intent.putExtra("beginTime",event.getLong("dtStart"));
		intent.putExtra("endTime",event.getLong("dtEnd"));	

		// The per-alert data URI and a request code offset by the alert ID give each alert its own
		// PendingIntent. FLAG_UPDATE_CURRENT and AlarmManager's replace-on-match then make a
		// repeated snooze of the same alert move its pending alarm instead of adding a second one.
		intent.setData(Uri.parse("content://calendar/snooze_alerts/"+Long.toString(myAlertID)));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)(3424+myAlertID), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// From Android M on, setExactAndAllowWhileIdle keeps the alarm exact and lets it fire
		// during Doze; older versions use set, which the system may batch.
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
			else alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);

		// After rescheduling, the alert's current reminder and notification are withdrawn, so
		// nothing shows until the snooze alarm fires.
		AlarmScheduler.cancelReminder(context, myAlertID);

		CalendarNotifications.cancelAlertNotification(context, myAlertID);
	}	

	/**
	 * Schedules a snoozed alarm (locally).
	 *
	 * @param alarmTime The time to schedule the alarm for.
	 * @param myAlertID The ID of the record in the internal AlertDatabase.
	 */

	public static void scheduleSnooze(Context context, Long alarmTime, Long myAlertID, Long mBeginTime, Long mEndTime) {
		// Same steps as the overload above, but with begin and end passed in directly instead of
		// read from an event bundle.
		AlertDatabase db = new AlertDatabase(context);
		db.open();
		ContentValues cv = new ContentValues();		
		cv.put("alarmTime", alarmTime);
		cv.put("state", Long.valueOf(0L)); // 0 = snoozed
		db.updateAlert(myAlertID, cv);
		db.close();

		//schedule the snooze alarm again 

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlertReceiver.class);
		intent.putExtra("mMyAlertID", myAlertID);

		intent.putExtra("beginTime",mBeginTime);
		intent.putExtra("endTime",mEndTime);	

		intent.setData(Uri.parse("content://calendar/snooze_alerts/"+Long.toString(myAlertID)));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)(3424+myAlertID), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
			else alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);

		AlarmScheduler.cancelReminder(context, myAlertID);

		CalendarNotifications.cancelAlertNotification(context, myAlertID);
	}
	
	/**
	 * Cancels a reminder and updates the internal database.
	 *
	 * @param myAlertID The ID of the record in the internal AlertDatabase.
	 */

	public static void dismissAlert(Context context, Long myAlertID) {
		// State 2 marks the alert dismissed, which keeps it out of both fireMissedAlerts and
		// isAlertActive.
		AlertDatabase db = new AlertDatabase(context);
		db.open();
		ContentValues cv = new ContentValues();		
		cv.put("state", Long.valueOf(2L)); // 2 = dismissed
		db.updateAlert(myAlertID, cv);
		db.close();

		//dismiss alert

		AppLog.info(tag,"alert dismissed ");

		AlarmScheduler.cancelReminder(context, myAlertID);

		CalendarNotifications.cancelAlertNotification(context, myAlertID);
	}

	/**
	 * Same split as formatDuration but with the abbreviated unit strings. For example, 90 gives
	 * "1" plus the short hour word, then "30" plus the short minutes word.
	 */
	public static String formatShortDuration(Long mins, Context context) { 
		String dur = "";
		long weeks = ((mins / 60) / 24 / 7);
		long days = ((mins - weeks * 7 * 24 * 60) / 60 / 24);
		long hours = ((mins - weeks * 7 * 24 * 60 - days * 24 * 60) / 60);
		long minutes = (mins - weeks * 7 * 24 * 60 - days * 24 * 60 - hours * 60);

		if (weeks == 1) dur = dur + weeks + " " + context.getString(R.string.weekShort) + " ";
		if (weeks > 1) dur = dur + weeks + " " + context.getString(R.string.weeksShort) + " ";

		if (days == 1) dur = dur + days + " " + context.getString(R.string.dayShort) + " ";
		if (days > 1) dur = dur + days + " " + context.getString(R.string.daysShort) + " ";

		if (hours == 1) dur = dur + hours + " " + context.getString(R.string.hourShort) + " ";
		if (hours > 1) dur = dur + hours + " " + context.getString(R.string.hoursShort) + " ";

		if (minutes == 1) dur = dur + minutes + " " + context.getString(R.string.minuteShort);
		if (minutes > 1) dur = dur + minutes + " " + context.getString(R.string.minutesShort);
		if (weeks==0 && days==0 && hours==0 && minutes==0) dur = dur + minutes + " " + context.getString(R.string.minutesShort);

		return dur;
	}

	/**
	 * Formats an event's date range for display from a bundle holding allDay, eventTimezone,
	 * dtStart and dtEnd. Julian days use the device's default time zone with the offset in effect
	 * at each instant.
	 */
	public static String formatEventDateRange(Context context, Bundle eventBundle){
		
		boolean allDay = eventBundle.getBoolean("allDay");
		String timeZoneOfEvent = eventBundle.getString("eventTimezone");
	
		Calendar c = Calendar.getInstance();
		// Time.getJulianDay expects the offset in seconds, hence the division of the millisecond
		// offset by 1000.
		int todayJulianDay = Time.getJulianDay(c.getTimeInMillis(), c.getTimeZone().getOffset(c.getTimeInMillis()) / 1000);
		c.setTimeInMillis(eventBundle.getLong("dtStart"));
		int startJulianDay = Time.getJulianDay(c.getTimeInMillis(), c.getTimeZone().getOffset(c.getTimeInMillis()) / 1000);
		c.setTimeInMillis(eventBundle.getLong("dtEnd"));
		int endJulianDay = Time.getJulianDay(c.getTimeInMillis(), c.getTimeZone().getOffset(c.getTimeInMillis()) / 1000);
	
	    // All-day events end at the following midnight, so a one-day all-day event spans two
	    // Julian days and still counts as a single day.
	    boolean sameDay = (startJulianDay == endJulianDay);
	    sameDay |= (allDay && (startJulianDay == endJulianDay-1));

	    String formattedDate = null;
	    if (sameDay){
		    int days = 0;
		    days = startJulianDay-todayJulianDay;

	    	// Only single-day events at -1, 0 or +1 days from today get a word. Any other event
	    	// falls through with formattedDate still null.
	    	if (days==-1) formattedDate = context.getString(R.string.yesterday);
	    	if (days==0) formattedDate = context.getString(R.string.today);
	    	if (days==1) formattedDate = context.getString(R.string.tomorrow);
	 	   }
	
	   int flagsDate = 0;
	   if (allDay) {
		   flagsDate |= DateUtils.FORMAT_SHOW_DATE;
		   flagsDate |= DateUtils.FORMAT_SHOW_WEEKDAY;

		   // One day is subtracted from the exclusive all-day end, so a one-day event prints as
		   // one date rather than two.
		   if (formattedDate==null) formattedDate = DateUtils.formatDateRange(context, eventBundle.getLong("dtStart"), eventBundle.getLong("dtEnd") - DateUtils.DAY_IN_MILLIS, flagsDate);
	   } else {
			   flagsDate = DateUtils.FORMAT_SHOW_TIME;
			   if (formattedDate == null) {
				   flagsDate |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
				   formattedDate = DateUtils.formatDateRange(context, eventBundle.getLong("dtStart"), eventBundle.getLong("dtEnd"), flagsDate);
			   }
			   	else
			   	{
			   		// With a relative word the output is that word, two spaces, then only the time
			   		// range, for example the "today" string followed by the start and end times.
			   		formattedDate = formattedDate + "  " + DateUtils.formatDateRange(context, eventBundle.getLong("dtStart"), eventBundle.getLong("dtEnd"), DateUtils.FORMAT_SHOW_TIME);        		   			   		
			   	}
			   if (DateFormat.is24HourFormat(context)) flagsDate |= DateUtils.FORMAT_24HOUR;	           
			   
	            Time time = new Time();
	            String localTimeZone = time.timezone;
	            if (allDay) localTimeZone = Time.TIMEZONE_UTC;
	               
	            // The device zone's display name is appended, with no separator, only for timed
	            // events whose stored zone differs from the device zone. A zone whose ID is
	            // exactly "GMT" is appended as its raw ID instead.
	            if ((timeZoneOfEvent != null) && (!localTimeZone.equals(timeZoneOfEvent))) {
	            	if (!allDay)
	            	{
		            	TimeZone tZO  = TimeZone.getTimeZone(localTimeZone);
		            	if (tZO != null && !tZO.getID().equals("GMT")) formattedDate = formattedDate + tZO.getDisplayName();
		            		else formattedDate = formattedDate + localTimeZone;	            		
	            	}
	            }
          
	    }

	    return formattedDate;
	}
	
	/**
	 * Like formatEventDateRange, but it takes explicit arguments, sets an explicit 12- or 24-hour
	 * flag, and puts the zone on its own line.
	 */
	public static String formatDateRange(Context context, long dtStart, long dtEnd, boolean allDay, String timeZoneOfEvent){
		
		String formattedDate = null;
	
		Calendar c = Calendar.getInstance();
		int todayJulianDay = Time.getJulianDay(c.getTimeInMillis(), c.getTimeZone().getOffset(c.getTimeInMillis()) / 1000);
		c.setTimeInMillis(dtStart);
		int startJulianDay = Time.getJulianDay(c.getTimeInMillis(), c.getTimeZone().getOffset(c.getTimeInMillis()) / 1000);
		c.setTimeInMillis(dtEnd);
		int endJulianDay = Time.getJulianDay(c.getTimeInMillis(), c.getTimeZone().getOffset(c.getTimeInMillis()) / 1000);
	
	    Boolean sameDay = (startJulianDay == endJulianDay);
	    sameDay |= (allDay && (startJulianDay == endJulianDay-1));

	    int days = 0;
	    
	   if (sameDay){
	    // days is set only for single-day events. For multi-day events it stays 0, so they never
	    // count as within the coming week and always show the date.
	    days = startJulianDay-todayJulianDay;
	    
	    	if (days==-1) formattedDate = context.getString(R.string.yesterday);
	    	if (days==0) formattedDate = context.getString(R.string.today);
	    	if (days==1) formattedDate = context.getString(R.string.tomorrow);
	    }
	   else{
		   formattedDate = null;
	   }
	   int flagsDate = 0;
	   if (allDay) {
		   flagsDate |= DateUtils.FORMAT_SHOW_DATE;
		   flagsDate |= DateUtils.FORMAT_SHOW_WEEKDAY;

		   if (formattedDate==null) formattedDate = DateUtils.formatDateRange(context, dtStart, dtEnd - DateUtils.DAY_IN_MILLIS, flagsDate);
	   } else {
			   Boolean futureDate = false; 
				   
			   // Timed events two to six days ahead, such as one four days out, show weekday and
			   // time without the date.
			   if ((days<7)&&(days>1)) futureDate = true;
			   
			   if(DateFormat.is24HourFormat(context)) flagsDate = DateUtils.FORMAT_24HOUR;
			   else flagsDate = DateUtils.FORMAT_12HOUR;
			   
			   if (formattedDate == null) {
				   // within the coming week the weekday alone is enough
				   int rangeFlags = flagsDate | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY;
				   if (!futureDate) rangeFlags |= DateUtils.FORMAT_SHOW_DATE;
				   formattedDate = DateUtils.formatDateRange(context, dtStart, dtEnd, rangeFlags);
			   }
			   	else
			   	{
			   		// A relative word is followed by two spaces and the time range in the chosen
			   		// 12- or 24-hour style.
			   		formattedDate = formattedDate + "  " + DateUtils.formatDateRange(context, dtStart, dtEnd, DateUtils.FORMAT_SHOW_TIME | flagsDate);        		   			   		
			   	}
			   	
	            Time time = new Time();
	            String localTimeZone = time.timezone;
	            if (allDay) localTimeZone = Time.TIMEZONE_UTC;
	               
	            if ((timeZoneOfEvent != null) && (!localTimeZone.equals(timeZoneOfEvent))) {
	            	if (!allDay)
	            	{
		            	TimeZone tZO  = TimeZone.getTimeZone(localTimeZone);
		            	// The zone name goes on a new line below the range.
		            	if (tZO != null && !tZO.getID().equals("GMT")) formattedDate = formattedDate + "\n" + tZO.getDisplayName();
		            		else formattedDate = formattedDate + "\n" + localTimeZone;	            		
	            	}
	            }
          
	    }

	    return formattedDate;
	}
	
	/**
	 * Turns a snooze code into a sentence for lists. The code is upper-cased first, so matching
	 * ignores case. Times are minutes after midnight (0..1439) and days of month count from 0. The
	 * forms are M<month>D<day>T<time>, D<day>T<time>, T<time>, W<weekday>T<time>, B<minutes>
	 * before start, E<minutes> before end, F, U, and otherwise plain minutes from now; any
	 * unreadable or out-of-range form gives "---".
	 */
	public static String describeSnoozeCode(String code, Context context) {
		String s = code.toUpperCase();
		String r = "---";

		try {
			
		if (s.startsWith("M") && s.contains("D") && s.contains("T"))
		{
			// The code is cut at the first 'D' and the first 'T'. A non-numeric section becomes -1
			// through parseIntOrDefault and fails the range check, so "M1DXT600" yields "---".
			int month = parseIntOrDefault(s.substring(1,s.indexOf('D')));
			int dayOfMonth = parseIntOrDefault(s.substring(s.indexOf('D')+1,s.indexOf('T')));
			int timeOfDay = parseIntOrDefault(s.substring(s.indexOf('T')+1));
			
			if (month >=0 && month<12 && dayOfMonth >=0 && dayOfMonth<31 && timeOfDay >=0 && timeOfDay<1440)
			{
				// M1D13T600 means the next 14 February at 10:00. nextDateTime returns -1 when no
				// such date exists within five years, for example the 30th of February.
				long ntw = nextDateTime(month, dayOfMonth, timeOfDay);				
				if (ntw < 0) r = "---"; else {					
					r = context.getString(R.string.snooze_until) + " "
							+ context.getString(R.string.next).toLowerCase() + " "
							+ DateUtils.formatDateTime(context, ntw, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL).toLowerCase();
				}	
			} else r = "---";
		}
		else if (s.startsWith("D") && s.contains("T"))
		{
			int dayOfMonth = parseIntOrDefault(s.substring(1,s.indexOf('T')));
			int timeOfDay = parseIntOrDefault(s.substring(s.indexOf('T')+1));
			
			if (dayOfMonth >=0 && dayOfMonth<31 && timeOfDay >=0 && timeOfDay<1440)
			{
				// The zero-based day indexes a comma-separated list of ordinal words from
				// resources, so dayOfMonth 0 picks the list's first entry.
				String[] ordinalNumbers = context.getString(R.string.ordinalNumbers).split(",");
				String ord = ordinalNumbers[dayOfMonth];
				r = context.getString(R.string.snooze_until) + " "
						+ context.getString(R.string.next).toLowerCase() + " "
						+ ord + "("+context.getString(R.string.anyMonth).toLowerCase()+")";
			} else r = "---";
		}
		else if (s.startsWith("T") && parseIntOrDefault(s.substring(1))>=0 && parseIntOrDefault(s.substring(1))<1440 ) {               	
			// absolute snooze time
			r = context.getString(R.string.snooze_until) + " "
					+ DateUtils.formatDateTime(context, nextTimeToday(parseIntOrDefault(s.substring(1))), DateUtils.FORMAT_SHOW_TIME).toLowerCase();
		} 
		else if (s.startsWith("W") && s.contains("T"))
		{
			// Weekdays 0..6 map to Monday..Sunday in nextWeekdayTime, so W4T1080 means the next
			// Friday at 18:00.
			int dayOfWeek = parseIntOrDefault(s.substring(1,s.indexOf('T')));
			int timeOfDay = parseIntOrDefault(s.substring(s.indexOf('T')+1));
			
			if (dayOfWeek >=0 && dayOfWeek<7 && timeOfDay >=0 && timeOfDay<1440)
			{
				long ntw = nextWeekdayTime(dayOfWeek, timeOfDay); 
				if (ntw < 0) r = "---"; else {					
					r = context.getString(R.string.snooze_until) + " "
							+ context.getString(R.string.next).toLowerCase() + " "
							+ DateUtils.formatDateTime(context, ntw, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL).toLowerCase();
				}	
			} else r = "---";
		}
		else if ((s.startsWith("b") || s.startsWith("B")) ) {
			// relative snooze before event start time
			r = context.getString(R.string.snooze_until) + " "
					+ formatDuration(Long.parseLong(s.substring(1)), context).toLowerCase() + " " 
					+ context.getString(R.string.before).toLowerCase();
		}
		else if ((s.startsWith("e") || s.startsWith("E")) ) {
			// relative snooze before event end time
			r = context.getString(R.string.snooze_until) + " "
					+ formatDuration(Long.parseLong(s.substring(1)), context).toLowerCase() + " " 
					+ context.getString(R.string.beforeend).toLowerCase();
		}	
		else if (s.equalsIgnoreCase("F")) {
			// F and U map to fixed resource strings; nothing is parsed for them.
			r = context.getString(R.string.snoozefor2);
		}
		else if (s.equalsIgnoreCase("U")) {
			r = context.getString(R.string.snoozetill);
		} else {
			// relative snooze minutes after now
			r = context.getString(R.string.snoozefor) + " "
					+ formatDuration(Long.parseLong(s), context).toLowerCase();
		}

		}
		
		catch (NumberFormatException e) {
			
		}
		
		// A Long.parseLong failure in the B, E or plain-minutes branch throws before r is
		// assigned, so the caught exception leaves r at "---".
		return r;
	}

	/**
	 * Variant for one event instance. Absolute forms print the computed date and time, and B and E
	 * codes are shown only when the reminder would still be more than a minute in the future.
	 */
	public static String describeSnoozeCodeAt(String code, long beginTime, long endTime, Context context) {
		String s = code.toUpperCase();
		String r = "---";

		try {
			
		if (s.startsWith("M") && s.contains("D") && s.contains("T"))
		{
			int month = parseIntOrDefault(s.substring(1,s.indexOf('D')));
			int dayOfMonth = parseIntOrDefault(s.substring(s.indexOf('D')+1,s.indexOf('T')));
			int timeOfDay = parseIntOrDefault(s.substring(s.indexOf('T')+1));
			
			if (month >=0 && month<12 && dayOfMonth >=0 && dayOfMonth<31 && timeOfDay >=0 && timeOfDay<1440)
			{
				long ntw = nextDateTime(month, dayOfMonth, timeOfDay);				
				if (ntw < 0) r = "---"; else {					
					r = DateUtils.formatDateTime(context, ntw, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
				}	
			} else r = "---";
		}
		else if (s.startsWith("D") && s.contains("T"))
		{
			int dayOfMonth = parseIntOrDefault(s.substring(1,s.indexOf('T')));
			int timeOfDay = parseIntOrDefault(s.substring(s.indexOf('T')+1));
			
			if (dayOfMonth >=0 && dayOfMonth<31 && timeOfDay >=0 && timeOfDay<1440)
			{
				// For the D form, nextMonthlyTime searches forward month by month. D30T480 asked
				// during April, which has no 31st, gives 31 May at 08:00.
				long ntm = nextMonthlyTime(dayOfMonth, timeOfDay); 
				if (ntm < 0) r = "---"; else
				r = DateUtils.formatDateTime(context, ntm, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
			} else r = "---";
		}
		else if (s.startsWith("T") && parseIntOrDefault(s.substring(1))>=0 && parseIntOrDefault(s.substring(1))<1440 ) {               	
			// absolute snooze time
			
			long next = nextTimeToday(parseIntOrDefault(s.substring(1)));
			
			r = context.getString(R.string.snooze_until) + " "
					+ DateUtils.formatDateTime(context, next, DateUtils.FORMAT_SHOW_TIME);
		} 
		else if (s.startsWith("W") && s.contains("T"))
		{
			int dayOfWeek = parseIntOrDefault(s.substring(1,s.indexOf('T')));
			int timeOfDay = parseIntOrDefault(s.substring(s.indexOf('T')+1));
			
			if (dayOfWeek >=0 && dayOfWeek<7 && timeOfDay >=0 && timeOfDay<1440)
			{
				long ntw = nextWeekdayTime(dayOfWeek, timeOfDay); 
				if (ntw < 0) r = "---"; else {					
					// Weekly codes print the "next" word, then the weekday and time of the
					// computed instant.
					r = context.getString(R.string.next) + " " + DateUtils.formatDateTime(context, ntw, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY);
				}	
			} else r = "---";
		}
		else if ((s.startsWith("b") || s.startsWith("B")) ) {
			// relative snooze before event start time
			Long remindTime = beginTime-Integer.parseInt(s.substring(1))*1000L*60;
			// remindTime is begin minus the code's minutes. With begin 30 minutes away, B15 gives
			// a reminder 15 minutes ahead, which is shown. B30 gives now, which fails the
			// one-minute margin and shows "---".
			if (remindTime-60*1000>System.currentTimeMillis()) r = context.getString(R.string.snoozefor) + " " 
					+ formatDuration(Long.parseLong(s.substring(1)), context) + " " 
					+ context.getString(R.string.before);
			else r = "---"; // past event, do not show
		}
		else if ((s.startsWith("e") || s.startsWith("E")) ) {
			// relative snooze before event end time
			Long remindTime = endTime-Integer.parseInt(s.substring(1))*1000L*60;
			if (remindTime-60*1000>System.currentTimeMillis()) r = context.getString(R.string.snoozefor) + " " 
					+ formatDuration(Long.parseLong(s.substring(1)), context) + " " 
					+ context.getString(R.string.beforeend);
			else r = "---"; // past event, do not show
		}	
		else if (s.equalsIgnoreCase("F")) {
			r = context.getString(R.string.snoozefor2);
		}
		else if (s.equalsIgnoreCase("U")) {
			r = context.getString(R.string.snoozetill);
		} else {
			// relative snooze minutes after now
			r = context.getString(R.string.snoozefor) + " "
					+ formatDuration(Long.parseLong(s), context);
		}

		}
		
		catch (NumberFormatException e) {
		}
		
		return r;
	}
	
	/**
	 * Compact two-line form: date or weekday on the first line and the time on the second. B codes
	 * give "-" plus the short duration, E codes give "E" plus the short duration, and F and U give
	 * their short strings.
	 */
	public static String describeSnoozeCodeDetailed(String code, long beginTime, long endTime, Context context) {
		String s = code.toUpperCase();
		String r = "---";

		try {
			
		if (s.startsWith("M") && s.contains("D") && s.contains("T"))
		{
			int month = parseIntOrDefault(s.substring(1,s.indexOf('D')));
			int dayOfMonth = parseIntOrDefault(s.substring(s.indexOf('D')+1,s.indexOf('T')));
			int timeOfDay = parseIntOrDefault(s.substring(s.indexOf('T')+1));
			
			if (month >=0 && month<12 && dayOfMonth >=0 && dayOfMonth<31 && timeOfDay >=0 && timeOfDay<1440)
			{
				long ntw = nextDateTime(month, dayOfMonth, timeOfDay);				
				if (ntw < 0) r = "---"; else {					
					r = DateUtils.formatDateTime(context, ntw, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + "\n"
						+ DateUtils.formatDateTime(context, ntw, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
				}	
			} else r = "---";
		}
		else if (s.startsWith("D") && s.contains("T"))
		{
			int dayOfMonth = parseIntOrDefault(s.substring(1,s.indexOf('T')));
			int timeOfDay = parseIntOrDefault(s.substring(s.indexOf('T')+1));
			
			if (dayOfMonth >=0 && dayOfMonth<31 && timeOfDay >=0 && timeOfDay<1440)
			{
				long ntm = nextMonthlyTime(dayOfMonth, timeOfDay); 
				if (ntm < 0) r = "---"; else
				r = DateUtils.formatDateTime(context, ntm, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + "\n"
					+ DateUtils.formatDateTime(context, ntm, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
			} else r = "---";
		}
		else if (s.startsWith("T") && parseIntOrDefault(s.substring(1))>=0 ) {               	
			// absolute snooze time
			
			long next = nextTimeToday(parseIntOrDefault(s.substring(1)));
			
			r = DateUtils.formatDateTime(context, next, DateUtils.FORMAT_SHOW_TIME);
		} 
		else if (s.startsWith("W") && s.contains("T"))
		{
			int dayOfWeek = parseIntOrDefault(s.substring(1,s.indexOf('T')));
			int timeOfDay = parseIntOrDefault(s.substring(s.indexOf('T')+1));
			
			if (dayOfWeek >=0 && dayOfWeek<7 && timeOfDay >=0 && timeOfDay<1440)
			{
				long ntw = nextWeekdayTime(dayOfWeek, timeOfDay); 
				if (ntw < 0) r = "---"; else {					
					r = DateUtils.formatDateTime(context, ntw, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL) + "\n"
							+ DateUtils.formatDateTime(context, ntw, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);	
				}	
			} else r = "---";
		}
		else if ((s.startsWith("b") || s.startsWith("B")) ) {
			// relative snooze before event start time
			Long remindTime = beginTime-Integer.parseInt(s.substring(1))*1000L*60;
			// For example, B90 with begin well ahead gives "-" followed by the short form of 90
			// minutes.
			if (remindTime-60*1000>System.currentTimeMillis()) r = "-" + formatShortDuration(Long.parseLong(s.substring(1)), context);
			else r = "---"; // past event, do not show
		}
		else if ((s.startsWith("e") || s.startsWith("E")) ) {
			// relative snooze before event end time
			Long remindTime = endTime-Integer.parseInt(s.substring(1))*1000L*60;
			if (remindTime-60*1000>System.currentTimeMillis()) r = "E" + formatShortDuration(Long.parseLong(s.substring(1)), context);
			else r = "---"; // past event, do not show
		}	
		else if (s.equalsIgnoreCase("F")) {
			r = context.getString(R.string.snoozefor2Short);
		}
		else if (s.equalsIgnoreCase("U")) {
			r = context.getString(R.string.snoozetillShort);
		} else {
			// relative snooze minutes after now
			r = formatShortDuration(Long.parseLong(s), context);
		}

		}
		
		catch (NumberFormatException e) {		
		}
		
		return r;
	}
	/**
	 * Runs the backup-alarm pass, then the missed-alert pass. Any exception is printed, so it ends
	 * only this thread.
	 */
	private static Runnable createCheckRunnable(final Context context)
    {
        return new Runnable()
        {
            public void run()
            {
            	try {
            		scheduleBackupAlarms(context);
                    fireMissedAlerts(context);
            	} catch (Exception e) { 
       			 e.printStackTrace();
       		 	}
            }
        };
    }
    
	/**
	 * Body of startBackgroundCheck's thread: first the one-time notification, guarded by a
	 * preference flag, then, if PCheck is on, a separate check thread and the alarm for the next
	 * check.
	 */
	private static Runnable createScheduleRunnable(final Context context)
    {
        return new Runnable()
        {
            public void run()
            {
            	try {
	            	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	
	            	SharedPreferences.Editor editor = prefs.edit();
	
	            	// The flag is written once the notification has been shown, so later runs skip
	            	// it. The notification and its PendingIntent share the fixed ID -187.
	            	if (!prefs.getBoolean("inviteNotificationSent", false)) {
	        			AppLog.debug("background check", "Sending invite notification.");
	        			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sybetra.development.reminder_app"));
	
	        			final PendingIntent pi = PendingIntent.getActivity(context, -187, in, 0);
	        			CalendarNotifications.showSimpleNotification(context, context.getString(R.string.csReplacementAvailable), context.getString(R.string.snoozeItInvite), false, -187, pi);
	        			
	        			editor.putBoolean("inviteNotificationSent", true);
	        			editor.apply();
	        		}
	            	
	
	
	            	// PCheck defaults to off; in that case no further check alarm is set from
	            	// here.
	            	if (!prefs.getBoolean("PCheck", false)) {
	            		AppLog.debug("background check", "Background checks are disabled.");
	            	}
	            	else 
	            	{
	            		try {
			    			AppLog.debug("background check", "performing background check");
			    			// Checks run on their own thread, so setting the next alarm does not
			    			// wait for the provider queries.
			    			new Thread(createCheckRunnable(context)).start();
			    		} catch (Exception e) { 
		        			 e.printStackTrace();
		        		 }
	            		
	    				// PCheckInterval holds minutes as text, and the default "30" gives
	    				// 1,800,000 ms. A non-numeric value throws NumberFormatException into the
	    				// outer handler, so no next alarm is set.
	    				long delay = Integer.parseInt(prefs.getString("PCheckInterval", "30")) * 60 * 1000;
	    				long nextCheck = prefs.getLong("nextCheck", 0);            		  
	    				// A stored nextCheck more than 30 s ahead is kept, so repeated starts do
	    				// not push the check later. Otherwise it becomes now plus the interval,
	    				// for example now + 30 min.
	    				if (nextCheck <= System.currentTimeMillis() + 30000) {
	    					nextCheck = System.currentTimeMillis() + delay;
	    					editor.putLong("nextCheck", nextCheck);
	    					editor.apply();
	    				}
	    				final AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    				// The fixed action and request code 0 always produce the same
	    				// PendingIntent, so each run replaces the previous check alarm.
	    				Intent intent = new Intent("com.sybetra.development.calendarsnooze.performcheck");
	    				final PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    				AppLog.debug("background check", "scheduled new background check at " + nextCheck);
	    				if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextCheck, pi);
	    				else mgr.set(AlarmManager.RTC_WAKEUP, nextCheck, pi);
	            	}
            	} catch (Exception e) { 
       			 e.printStackTrace();
       		 	} 
            }
        };
    }
	
	/**
	 * Receiver that restarts the whole notification, check and scheduling cycle on every broadcast
	 * it receives.
	 */
	public static class checkIntentTarget extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.debug( "background check", "received new background check broadcast.");
			startBackgroundCheck(context);
		}
	}
	
	/**
	 * Replaces every literal occurrence; no pattern syntax is involved.
	 */
	private static String replaceLiteral(String haystack, String needle, String replace) {
		haystack = haystack.replace(needle, replace);
		return haystack;
	}

	/**
	 * Redelivers state 0 and state 1 alerts that are overdue, or due within ten minutes while the
	 * device is in Doze idle mode. Each one is sent as the same kind of intent scheduleSnooze
	 * arms, both as a broadcast and through a direct call to AlertReceiver.dispatchAlert.
	 */
	public static void fireMissedAlerts(Context context)
	{
		AlertDatabase db = new AlertDatabase(context);
		db.open();
		Cursor cursor = db.queryAlerts("state=0 OR state=1");
		Long now = System.currentTimeMillis();
		
		if (cursor.moveToFirst()) {
	           do {
	        	   long alarmTime = cursor.getLong(cursor.getColumnIndex("alarmTime"));

					// missed: already overdue, or due within the next ten minutes while the device is idle
					PowerManager pwm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
					
					// An alarm 5 minutes ahead fires now with "early" set if the device is idle on
					// M or later; if the device is not idle it waits for its own alarm.
					if( (alarmTime < now+10*60*1000 && android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && pwm.isDeviceIdleMode()) || alarmTime<now )
					{
					
						Intent intent = new Intent(context, AlertReceiver.class);
						intent.putExtra("mMyAlertID", cursor.getLong(cursor.getColumnIndex("_id")));
	
						intent.putExtra("beginTime", cursor.getLong(cursor.getColumnIndex("beginTime")));
						intent.putExtra("endTime", cursor.getLong(cursor.getColumnIndex("endTime")));	
						
						if(alarmTime>now) intent.putExtra("early", true);
	
						intent.setData(Uri.parse("content://calendar/snooze_alerts/"+String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))));
	
						context.sendBroadcast(intent);
	
						 AppLog.debug(tag,"fired missed snoozed alert with id "+cursor.getLong(cursor.getColumnIndex("_id")));
						
						 AlertReceiver.dispatchAlert(context, intent);
					}	
	           } while (cursor.moveToNext());
	    }
		
		cursor.close();
		db.close();
	}
	
	public static void startBackgroundCheck(final Context context) {
		new Thread(createScheduleRunnable(context)).start();
	}
	
	/**
	 * Reads one event into a bundle keyed title, rrule, hasAlarm, eventTimezone, allDay, eventID,
	 * dtstart, dtend, color, eventUri, location and description. It returns an empty bundle when
	 * the query yields nothing, and null on a SecurityException.
	 */
	public static Bundle readEventBundle(final Context context, final Uri eventUri) {

        try 
        {
        	Bundle r = new Bundle();
        	ContentResolver cr = context.getContentResolver();

        	Cursor EventCursor = null;

        	// Before Ice Cream Sandwich the color column is "color", afterwards "eventColor"; the
        	// same version test picks the column again when reading.
        	if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

        		EventCursor = cr.query(
        				eventUri,
        				new String[]{
        						"title",
        						"dtstart",
        						"dtend", 	//2
        						"rrule",
        						"hasAlarm",	//4
        						"eventTimezone",
        						"allDay",
        						"color",
        						"eventLocation",
        						"description",
        				},
        				null, null, null);
        	}
        	else {

        		EventCursor = cr.query(
        				eventUri,
        				new String[]{
        						"title",
        						"dtstart",
        						"dtend", 	//2
        						"rrule",
        						"hasAlarm",	//4
        						"eventTimezone",
        						"allDay",
        						"eventColor",
        						"eventLocation",
        						"description",
        				},
        				null, null, null);
        	}
        	
        	if (EventCursor != null) {
        		// Each row overwrites the keys, so the last row wins. A failing read is logged and
        		// leaves the keys stored up to that point.
        		while(EventCursor.moveToNext()){
        			try{
        				r.putString("title", EventCursor.getString(EventCursor.getColumnIndex("title")));
        				r.putString("rrule", EventCursor.getString(EventCursor.getColumnIndex("rrule")));
        				r.putInt("hasAlarm", EventCursor.getInt(EventCursor.getColumnIndex("hasAlarm")));
        				r.putString("eventTimezone", EventCursor.getString(EventCursor.getColumnIndex("eventTimezone")));
        				r.putInt("allDay", EventCursor.getInt(EventCursor.getColumnIndex("allDay")));
        				// eventID is the URI's last path segment parsed as a number; a non-numeric
        				// segment is caught by the per-row handler.
        				r.putLong("eventID", Long.valueOf(eventUri.getLastPathSegment()));

        				r.putLong("dtstart", EventCursor.getLong(EventCursor.getColumnIndex("dtstart")));
        				r.putLong("dtend", EventCursor.getLong(EventCursor.getColumnIndex("dtend")));

        				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
        					r.putInt("color", EventCursor.getInt(EventCursor.getColumnIndex("color")));
        				else r.putInt("color", EventCursor.getInt(EventCursor.getColumnIndex("eventColor")));        				

        				r.putString("eventUri", eventUri.toString());

        				r.putString("location", EventCursor.getString(EventCursor.getColumnIndex("eventLocation")));
        				r.putString("description", EventCursor.getString(EventCursor.getColumnIndex("description")));
        			}
        			catch(Exception e){
        				e.printStackTrace();
        			}
        		}
        		EventCursor.close();
        	}
        	return r;

        } catch (SecurityException se)
        {
        	AppLog.error(tag,"Failed to receive event, security exception.");
        	se.printStackTrace();
        }
        
        return null;
	}

	
    /**
     * Arms a backup alarm for every reminder of every calendar instance in the next seven days. It
     * returns false below Android M, without READ_CALENDAR, without an alarm service, or when the
     * instance query fails, and true otherwise.
     */
    public static boolean scheduleBackupAlarms(final Context context) {
    	if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
    		if(android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_CALENDAR") != PackageManager.PERMISSION_GRANTED) {
    			return false;
    		}
    	} else return false;
    	Context conCTX = context;
    	conCTX = conCTX.getApplicationContext();
    	
    	final long PREEMPT_TIME = 1000L * 60L * 60L * 24L * 7L;
    	AppLog.debug("scheduleAlerts", "scheduling alerts between now -> 1 week from now");

    	
        AlarmManager pAlarmSvc = (AlarmManager)conCTX.getSystemService(Context.ALARM_SERVICE);
        if (pAlarmSvc == null) {
            AppLog.error(tag, "Couldn't collect ALARM_SERVICE, failed to schedule backups.");
            return false;
        }
        
        List<Bundle> instances = queryUpcomingInstances(conCTX, PREEMPT_TIME);
        if (instances == null) return false;

        // for all instances starting within PREEMPT_TIME
        for (Bundle instance : instances) {

            // If the event cannot be read, a bundle holding just the eventID is used, so the URI
            // and log lines below still have an event ID.
            Bundle event = readEventBundle(conCTX, eventUri(instance.getLong("eventID")));
            if (event == null) {
                AppLog.error(tag, "failed to get event info");
                event = new Bundle();  // will be non-null in here
                event.putLong("eventID", instance.getLong("eventID"));
            }

            // for all associated reminders
            List<Bundle> reminders = queryReminders(conCTX, instance.getLong("eventID"));
            for (Bundle reminder : reminders) {
                // set backup alarm for alert
                long whenStart = instance.getLong("beginTime");
                // A begin at 10:00 with a 15-minute reminder gives 09:45; the alarm itself is set
                // one second later, at 09:45:01.
                long whenBackup = whenStart - reminder.getLong("mins") * 60L * 1000L;

                // The data URI encodes event, instance ID, begin, end and reminder ID. Instances
                // sharing a reminder ID still get distinct PendingIntents, while rerunning the
                // pass updates the same ones.
                Uri dataUri = Uri.parse("content://com.sybetra.development.calendarsnooze.backupalarm/"
                				+ event.getLong("eventID") + "/"
                				+ instance.getLong("ID") 
                				+ "-" + instance.getLong("beginTime") 
                				+ "-" + instance.getLong("endTime")
                				+ "/" + reminder.getLong("ID"));

                Intent intent = new Intent("com.sybetra.development.calendarsnooze.backupalarm", dataUri, conCTX, AlertReceiver.class);                
                intent.setData(dataUri);
                // like the calendar's own reminder it carries the alarm time: AlertService drops intents without extras
                intent.putExtra(CalendarContract.CalendarAlerts.ALARM_TIME, whenBackup + 1000);
                // The request code is the reminder ID truncated to int.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(conCTX, (int) reminder.getLong("ID"), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                
				String strFuture = DateUtils.formatDateTime(conCTX, whenBackup+1000, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
				
                // only schedule alarms more than a minute in the future
                if (whenBackup-System.currentTimeMillis() > 60*1000) {
                	if(event.containsKey("title")) AppLog.debugWithFileMessage("scheduleAlerts", "backup alarm \"" + event.getLong("eventID") + "\" -> " + strFuture
        				, "backup alarm \"" + event.getString("title") + "\" -> " + strFuture);
                	else AppLog.debug("scheduleAlerts", "backup alarm \"" + event.getLong("eventID") + "\" -> " + strFuture);
                	
                    pAlarmSvc.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenBackup+1000, pendingIntent);
                }
                else {
                	// Reminders whose backup time is a minute or less away, or already past, are
                	// only logged.
                	if(event.containsKey("title")) AppLog.debugWithFileMessage("scheduleAlerts", "no backup alarm \"" + event.getLong("eventID") + "\" -> " + strFuture
            			, "no backup alarm \"" + event.getString("title") + "\" -> " + strFuture);
                	else AppLog.debug("scheduleAlerts", "no backup alarm \"" + event.getLong("eventID") + "\" -> " + strFuture);
                }
            }
        }

        return true;
    }


	/**
	 * Returns all Bundles of current event instances
	 * @return List of Bundles with eventID, ID, beginTime and endTime of all instances starting from now and not later than limit milliseconds in future
	 */
	public static List<Bundle> queryUpcomingInstances(Context conCTX, long limit)
	{
		// Without READ_CALENDAR the method returns null rather than an empty list.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(conCTX, "android.permission.READ_CALENDAR") != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		
		// Instances are requested for the window from now to now + limit. A recurring event yields
		// several instances, each with its own _ID.
		Cursor cur = CalendarContract.Instances.query(conCTX.getContentResolver(), new String[] {
				CalendarContract.Instances._ID,			// timespan ID, because one event may occur multiple times -> multiple events with same ID but different time spans
				CalendarContract.Instances.EVENT_ID,
				CalendarContract.Instances.BEGIN,
				CalendarContract.Instances.END
		}, System.currentTimeMillis(), System.currentTimeMillis() + limit);
		List<Bundle> list = new ArrayList<Bundle>();
		if (cur == null) return null;

		while (cur.moveToNext()) {
			Bundle data = new Bundle();
			data.putLong("eventID", cur.getLong(cur.getColumnIndex(CalendarContract.Instances.EVENT_ID)));
			data.putLong("ID", cur.getLong(cur.getColumnIndex(CalendarContract.Instances._ID)));
			data.putLong("beginTime", cur.getLong(cur.getColumnIndex(CalendarContract.Instances.BEGIN)));
			data.putLong("endTime", cur.getLong(cur.getColumnIndex(CalendarContract.Instances.END)));
			list.add(data);
		}
		cur.close();
		return list;
	}

	/**
	 * Lists the reminder ID and lead minutes for one event; an event without reminders gives an
	 * empty list.
	 */
	public static List<Bundle> queryReminders(Context conCTX, long eventID)
	{
		Cursor cur = CalendarContract.Reminders.query(conCTX.getContentResolver(), eventID,
				new String[] {
						CalendarContract.Reminders._ID,
						CalendarContract.Reminders.MINUTES
				});
		List<Bundle> list = new ArrayList<Bundle>();
		while (cur.moveToNext()) {
			Bundle data = new Bundle();
			data.putLong("ID", cur.getLong(cur.getColumnIndex(CalendarContract.Reminders._ID)));
			data.putLong("mins", cur.getLong(cur.getColumnIndex(CalendarContract.Reminders.MINUTES)));
			list.add(data);
		}
		cur.close();
		return list;
	}

	/**
	 * Finds reminder alertID of event eventID and returns the event bundle plus alertID and
	 * alarmTime, where alarmTime is dtstart minus the reminder minutes. It returns null when the
	 * event has no such reminder.
	 */
	public static Bundle getAlertBundle(Context conCTX, long eventID, long alertID) {
		Cursor cur = CalendarContract.Reminders.query(conCTX.getContentResolver(), eventID,
				new String[]{
						CalendarContract.Reminders._ID,
						CalendarContract.Reminders.MINUTES
				});

		while (cur.moveToNext()) {
			if (cur.getLong(cur.getColumnIndex(CalendarContract.Reminders._ID)) == alertID) {

				// For a recurring event, the provider's dtstart is the series start, so the alarm
				// time computed from it can lie in the past.
				Bundle al = readEventBundle(conCTX, Uri.parse("content://com.android.calendar/events/" + String.valueOf(eventID)));
				al.putLong("alertID", cur.getLong(cur.getColumnIndex(CalendarContract.Reminders._ID)));

				long alarmDelay = cur.getLong(cur.getColumnIndex(CalendarContract.Reminders.MINUTES)) * 60L * 1000L;
				long alarmTime = al.getLong("dtstart") - alarmDelay;

				// When that time has passed, the pendingEvents cache may supply a later instance:
				// if the cached begin is not in the past, alarmTime, dtstart and dtend move to it.
				// With no cached entry begin is 0, and the past alarmTime stays.
				if (alarmTime < System.currentTimeMillis()) {
					Long beginTime = getEventBeginTime(eventID);
					Long endTime = getEventEndTime(eventID);

					if (beginTime >= System.currentTimeMillis()) {
						alarmDelay = cur.getLong(cur.getColumnIndex(CalendarContract.Reminders.MINUTES)) * 60L * 1000L;
						alarmTime = beginTime - alarmDelay;
						al.putLong("dtstart", beginTime);
						al.putLong("dtend", endTime);
					}
				}

				al.putLong("alarmTime",alarmTime);
				cur.close();
				return al;
			}
		}

		cur.close();
		return null;
	}

	
	/**
	 * Linear search of the cache where the first match wins; 0 when the event is absent.
	 */
	public static long getEventBeginTime(long eventID) {
		if( pendingEvents != null )
		{
			for( Bundle b : pendingEvents )
			{
				if(b.getLong("eventID")==eventID)
				{
					return b.getLong("beginTime");
				} 
			}
		}
		return 0;
	}

	
	/**
	 * Same as getEventBeginTime but for the end. A concurrent change to the list during the scan
	 * is caught and gives 0.
	 */
	public static long getEventEndTime(long eventID) {
		long ret = 0;
		try
		{
			if( pendingEvents != null )
			{
				for( Bundle b : pendingEvents )
				{
					if(b.getLong("eventID")==eventID)
					{
						ret = b.getLong("endTime");
						break; 
					}
				}
			}
		}
		catch(ConcurrentModificationException e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static void cancelBackupAlarm(Context context, long alertID) {
		AppLog.debug("cancelBackupAlarm", "canceling backup alarm for alert with id " + alertID);
		
		Context conCTX = context;
    	conCTX = conCTX.getApplicationContext();
    	AlarmManager pAlarmSvc = (AlarmManager)conCTX.getSystemService(Context.ALARM_SERVICE);
    	
    	// cancel only affects a PendingIntent whose action, data URI, component and request code
    	// all equal these, so they are built as scheduleBackupAlarms builds them: from the stored
    	// alert's event, instance and times, and the event's reminder with the alert's minutes.
    	AlertDatabase db = new AlertDatabase(conCTX).open();
    	Cursor alert = db.getAlert(alertID);
    	if (alert.getCount() > 0) {
    		long eventID = alert.getLong(alert.getColumnIndex("event_id"));
    		for (Bundle reminder : queryReminders(conCTX, eventID)) {
    			// Only reminders whose lead minutes equal the stored alert's mins are cancelled;
    			// if several reminders share that value, each one is cancelled.
    			if (reminder.getLong("mins") != alert.getLong(alert.getColumnIndex("mins"))) continue;
    			Uri dataUri = Uri.parse("content://com.sybetra.development.calendarsnooze.backupalarm/"
    					+ eventID + "/"
    					+ alert.getLong(alert.getColumnIndex("instanceID"))
    					+ "-" + alert.getLong(alert.getColumnIndex("beginTime"))
    					+ "-" + alert.getLong(alert.getColumnIndex("endTime"))
    					+ "/" + reminder.getLong("ID"));
    			Intent intent = new Intent("com.sybetra.development.calendarsnooze.backupalarm", dataUri, conCTX, AlertReceiver.class);
    			intent.setData(dataUri);
    			PendingIntent pendingIntent = PendingIntent.getBroadcast(conCTX, (int) reminder.getLong("ID"), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    			// AlarmManager.cancel removes any alarm whose intent matches this one, and does
    			// nothing if none exists.
    			pAlarmSvc.cancel(pendingIntent);
    		}
    	}
    	alert.close();
    	db.close();
	}
	
	/**
	 * Removes the reminder for one instance, either by deleting the reminder row or, when no row
	 * was deleted, by inserting a cancelled exception at the instance's dtstart. It returns false
	 * only when an exception was thrown.
	 */
	public static boolean dismissReminderInstance(Context context, long eventID, long alertID)  {
		boolean r = true;
		try {
			ContentResolver cr = context.getContentResolver();
			// Reminder row URI built from the reminder ID.
			Uri reminderUri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, alertID);
			int numRows = cr.delete(reminderUri, null, null);
	
			// reminder could not be deleted: cancel the instance by putting an event exception
			if (numRows <= 0) {
				// The exception URI path is the event ID followed by alertID.
				Uri.Builder builder = CalendarContract.Events.CONTENT_EXCEPTION_URI.buildUpon();
				builder.appendPath(String.valueOf(eventID));
				builder.appendPath(String.valueOf(alertID));
				Uri exceptionUri = builder.build();
				
				Bundle alert = Statics.getAlertBundle(context, eventID, alertID);
				// originalTime is 0 if the bundle has no dtstart. If getAlertBundle finds no
				// matching reminder it returns null; this line then throws and the method returns
				// false.
				long originalTime = alert.getLong(CalendarContract.Events.DTSTART, 0);
				
				ContentValues reminderValues = new ContentValues();
				reminderValues.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
				reminderValues.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, originalTime);
				cr.insert(exceptionUri, reminderValues);
			}
		} catch(Exception e)
		{
			e.printStackTrace();
			r = false;
		}
		
		return r;
	}
	
	public static boolean isAlertStored(Context context, long alertID)
	{
		AlertDatabase db = new AlertDatabase(context);
		db.open();

		// Reads the alert row and returns whether it is there.
		Cursor c = db.getAlert(alertID);
		Boolean r = c.getCount() > 0;
		c.close();
		db.close();
		
		return r;
	}
	
	/**
	 * Returns -1 for any text Integer.parseInt rejects, including null. Because "-1" also parses
	 * to -1, callers treat every negative value as invalid.
	 */
	public static int parseIntOrDefault( String s) {
		int r=-1;
		try {
			r = Integer.parseInt(s);}
		catch (Exception e){}
		return r;
	}
	
	/**
	 * Next instant at timeOfDay minutes after midnight on the given weekday, where 0 = Monday and
	 * 6 = Sunday.
	 */
	public static long nextWeekdayTime(int dayOfWeek, int timeOfDay) {
		Calendar c = Calendar.getInstance();

        // If the current time of day has already reached timeOfDay, the search starts tomorrow. At
        // 19:00 on a Friday, W4T1080 gives the Friday a week later.
        if (c.get(java.util.Calendar.HOUR_OF_DAY)*60+c.get(java.util.Calendar.MINUTE) >= timeOfDay) c.add(java.util.Calendar.DAY_OF_WEEK, 1);
		
		// Maps 0..5 onto Calendar.MONDAY (2)..SATURDAY (7); 6 becomes 8 and wraps to SUNDAY (1).
		dayOfWeek = dayOfWeek + 2;
		if (dayOfWeek > java.util.Calendar.SATURDAY) dayOfWeek = dayOfWeek - 7;
		int loopCount = 14;
		while (c.get(java.util.Calendar.DAY_OF_WEEK) != dayOfWeek) {              		                  		
	               c.add(java.util.Calendar.DAY_OF_WEEK, 1);
	               if (--loopCount < 1)
	            	   return -1;
        }              	
		c.set(Calendar.HOUR_OF_DAY,0);
		c.set(Calendar.MINUTE,0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND,0);
        
		// Midnight plus timeOfDay minutes, added as plain milliseconds.
		return c.getTimeInMillis() + (60000 * timeOfDay);		
	}
	
	/**
	 * Today at timeOfDay minutes after midnight, or tomorrow when that is not after now. At 09:00,
	 * T480 gives tomorrow at 08:00.
	 */
	public static long nextTimeToday(int timeOfDay) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY,0);
		c.set(Calendar.MINUTE,0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND,0);
		c.add(Calendar.MINUTE, timeOfDay);
		
		if (c.getTimeInMillis() <= System.currentTimeMillis() ) c.add(Calendar.DAY_OF_WEEK, 1);
		return c.getTimeInMillis();
	}
	
	// month: 0-11
	public static long nextDateTime(int month, int dayOfMonth, int timeOfDay) {
		// Next instant for month (0..11), zero-based dayOfMonth and timeOfDay, searched over this
		// year and the four after; -1 if none is found.
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
	
		// For example, 615 gives minute 15 and hour 10.
		int minute = timeOfDay%60;
		int hour = (timeOfDay-minute)/60;
		
		// With leniency off, an impossible date throws when getTimeInMillis computes it, and the
		// catch moves on to the next year. Month 1 with dayOfMonth 28 (29 February) waits for a
		// leap year; dayOfMonth 29 never exists and gives -1.
		c.setLenient(false);
		c.clear(); // whole minutes: no seconds or milliseconds of now
		for (int year = y; year-y<5; year++)
			try
			{
				c.set(year, month, dayOfMonth + 1, hour, minute);
				
				if (c.getTimeInMillis()>System.currentTimeMillis())
						return c.getTimeInMillis();
				
				// past date: retry with the next year
				Integer.parseInt("THROW EXCEPTION");
			}
			catch (Exception e) {
				// Both the deliberate NumberFormatException for a past date and the calendar's
				// validation error end here, and the loop tries the next year.
				e.printStackTrace();
				continue;
			}
		
		return -1;
	}

	/**
	 * Next instant on the zero-based dayOfMonth at timeOfDay. It starts in the current month and
	 * steps month by month over up to 60 months, returning -1 if none is found.
	 */
	public static long nextMonthlyTime(int dayOfMonth, int timeOfDay) {
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
	
		int minute = timeOfDay%60;
		int hour = (timeOfDay-minute)/60;
		
		c.setLenient(false);
		c.clear(); // whole minutes: no seconds or milliseconds of now
		int year = y;
		while (year-y<5)
			try
			{
				c.set(year, month, dayOfMonth + 1, hour, minute);
				
				if (c.getTimeInMillis()>System.currentTimeMillis())
						return c.getTimeInMillis();
				
				// past or invalid date: retry with the next month
				Integer.parseInt("THROW EXCEPTION");
				
			}
			catch (Exception e) {
				e.printStackTrace();
				// Moving past December rolls into January of the next year, which also advances
				// the loop's five-year bound.
				if (++month > 11) {
					month -= 12;
					year++;
				}
			}
		
		return -1;
	}
	
	/**
	 * DENSITY_DEFAULT is 160 dpi, so 4 dp at 320 dpi gives 8 px.
	 */
	public static float dpToPx(Float dp, Context context){
		// use like this: int padding = (int) Statics.dpToPx(4f, context);
	    return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
	
	/**
	 * Asks the package manager for the package's info; NameNotFoundException means it is not
	 * installed.
	 */
	public static boolean isPackageInstalled(Context context, String packagename) {
		try {
			context.getPackageManager().getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Parses a comma-separated minutes list; for example, "5, 10,70000" gives {5, 10, 60000}. Null
	 * input, any unparsable entry (so "" fails too), or 100 or more entries gives null. Negative
	 * values pass through unchanged.
	 */
	public static long[] parseMinutesList(String minutesDelimited) {
		List<Long> arrayList = new ArrayList<Long>();

		if (minutesDelimited == null)
			return null;
		
		String[] minutesArray = minutesDelimited.split(",");						
		for (int i = 0; i < minutesArray.length; i++) {
			final Long minutes;				
			try {
				minutes = Long.parseLong(minutesArray[i].trim());
			}
			catch (NumberFormatException e) {
				return null;
			}
			// values are capped at 60000
			if (minutes <= 60*1000)
				arrayList.add(minutes);
			else
				arrayList.add((long)(60*1000));
		}
		
		int size = arrayList.size();
		if (size > 0 && size < 100) {
			long[] minArray = new long[size];
			for (int i = 0; i < minArray.length; i++)
				minArray[i] = arrayList.get(i);
			return minArray;
		}
		return null;
	}
	
	/**
	 * Inverse of parseMinutesList, written without spaces; an empty array gives "".
	 */
	public static String joinMinutes(long[] minutes) {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < minutes.length; i++) {
			list.append(String.valueOf(minutes[i]));
			if (i != minutes.length - 1)
				list.append(",");
		}				
		return list.toString();
	}
	
	/**
	 * Log tag used by this class's AppLog calls; as a static constant it can be read by every
	 * method above it.
	 */
	private static final String tag = "CalendarSnooze";

	/**
	 * Calendar provider URI for one event, as passed to readEventBundle.
	 */
	public static Uri eventUri(Long eventID) {
		return Uri.parse("content://com.android.calendar/events/"+Long.toString(eventID));
	}
	
}
