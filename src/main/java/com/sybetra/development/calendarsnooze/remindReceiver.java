/*
 * Handles each reminder alarm for a stored alert: it loads the alert row, checks the repeat limit,
 * the alert state and that the calendar event still exists, then shows the notification,
 * optionally starts spoken output and schedules the next alarm. Reminder counts and intervals come
 * from per-calendar settings through PreferenceHelper. Afterwards it wakes the screen when an
 * event view is already in the foreground; otherwise it opens viewEvent unless a view is active,
 * the calendar's setting turns that off, or a phone call is in progress.
 */
package com.sybetra.development.calendarsnooze;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;

public class remindReceiver extends BroadcastReceiver {

	final String logTag = "CalendarSnooze";

	/**
	 * Static, so it is shared by all receiver instances; a non-zero value stops onReceive from
	 * opening another viewEvent.
	 */
	public static int activeViewCount = 0;

	/**
	 * Held in fields so the countdown timer in wakeScreen can release them and then clear them to
	 * null.
	 */
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;
	

	final int notificationId = 1322;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Bundle bundle = intent.getExtras();
		long myId = bundle.getLong("myAlertID");
		
		long begin = bundle.getLong("beginTime");
		long end = bundle.getLong("endTime");
		// fired counts the reminders already fired for this alert; each rescheduled alarm carries
		// fired + 1.
		int fired = bundle.getInt("fired");
		
		Uri myUri = intent.getData();
		
		final AlertDatabase mDbHelper = new AlertDatabase(context);
		mDbHelper.open();
		
		Uri Eventuri;
		String title;
		int state, calendarId;
		
		// Both branches close the cursor and the database: the found branch right after reading
		// the columns, the missing branch before returning.
		Cursor myAlert = mDbHelper.getAlert(myId);
		
		if (myAlert.moveToFirst()){
		
		Eventuri = Uri.parse(myAlert.getString(myAlert.getColumnIndex("eventUri")));
		title = myAlert.getString(myAlert.getColumnIndex("title"));
		state = myAlert.getInt(myAlert.getColumnIndex("state"));
		
		calendarId = myAlert.getInt(myAlert.getColumnIndex("calendar_id"));
			
		myAlert.close();
		mDbHelper.close();

		if(viewEvent.shownEvent ==null)
			AppLog.info(logTag, "remindreceiver started, showing event is : none");
		else
			AppLog.info(logTag, "remindreceiver started, showing event is : " + viewEvent.shownEvent);
		
		// values containing 99999999 are stored as 100000000
		if (prefs.getString("PFirstSetNumber", "5").contains("99999999")){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("PFirstSetNumber", "100000000");
			editor.commit();
		}
		if (prefs.getString("PSecondSetNumber", "5").contains("99999999")){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("PSecondSetNumber", "100000000");
			editor.commit();
		}
		
		// Two reminder sets: times reminders every minutes, then times2 more every minutes2, each
		// looked up for this alert's calendar; the values are strings and parseInt throws on
		// non-numeric text.
		int times = Integer.parseInt(PreferenceHelper.getStringPref("PFirstSetNumber", calendarId, "5", prefs));
		int minutes = Integer.parseInt(PreferenceHelper.getStringPref("PFirstSetTime", calendarId, "30", prefs));
		
		int times2 = Integer.parseInt(PreferenceHelper.getStringPref("PSecondSetNumber", calendarId, "0", prefs));
		int minutes2 = Integer.parseInt(PreferenceHelper.getStringPref("PSecondSetTime", calendarId, "60", prefs));
		
		
		
		// With times 5 and times2 0, fired 6 returns here before any notification is touched.
		if (fired > (times + times2)) {
			AppLog.info(logTag, "No more reminders wanted");
			// no more reminders wanted
			return;
		} 
		
		// Cancelled before the state and existence checks, so an alert stopped by them still loses
		// its old notification although no new one is shown.
		CalendarNotifications.cancelAlertNotification(context, myId);
		
		if (state != 1) {
			AppLog.info(logTag, "Canceling reminder because event is already dismissed or snoozed " + String.valueOf(state));
			return;
		}
		
		if (!eventExists(context, Eventuri)) {
			AppLog.info(logTag, "Canceling reminder because event is deleted from calendar");
			return;
		}
			
		CalendarNotifications.showAlertNotification(context, begin, end, title, myId, calendarId, myUri);
		
		if (PreferenceHelper.getBooleanPref("PSpeakReminder", calendarId, false, prefs)){
			
			Intent startIntent =new Intent(context, SpeechService.class);
			
			String text = Statics.describeAlert(context, true, myId);
			
			startIntent.putExtra("text", text);
			startIntent.putExtra("delay", PreferenceHelper.getIntPref("DurationPNotificationTone", calendarId, 0, prefs));
			
			startIntent.putExtra("alertId", myId);
			
			context.startService(startIntent);
		}
		
		// Picks the next interval. With times 2, times2 3, minutes 30 and minutes2 60: fired 0
		// keeps 30, fired 1 to 3 switch to 60, and fired 4 gives 0, so nothing more is scheduled.
		if (fired + 1 >= times) {
			if (fired + 1 < times + times2)
				minutes = minutes2;
			else
				minutes = 0;
		}
		
		if (minutes != 0)
			AlarmScheduler.scheduleReminder(context, minutes, begin, end, myId, fired + 1);
		
		// The next alarm is already scheduled before this early return, so reminders keep
		// repeating while another event is shown.
		if (viewEvent.shownEvent != null) {
			AppLog.info(logTag, "Alert already on fg " + viewEvent.shownEvent);
			
			if (PreferenceHelper.getBooleanPref("PWake", calendarId, false, prefs))
				wakeScreen(context);
			
			return;
		}
		boolean isBusy = false;
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Any call state above idle (ringing or off-hook) counts as busy when the delay option is on.
		if (tm.getCallState() > TelephonyManager.CALL_STATE_IDLE && PreferenceHelper.getBooleanPref("PDelayWhileOnCall", calendarId, true, prefs)) {
			// there is an active phone call
			isBusy=true;
		}
		
		// forward copies every extra of the incoming intent and then sets the times and data
		// again; NEW_TASK is needed because a receiver's context is not an activity.
		if (activeViewCount == 0 && PreferenceHelper.getBooleanPref("PShowEvent", calendarId, true, prefs) && !isBusy) {
						
			AppLog.info(logTag, "Bringing activity to front for myId : " + String.valueOf(myId));

			Intent forward = new Intent(context, viewEvent.class);
			forward.putExtras(intent);
			forward.putExtra("beginTime", begin);
			forward.putExtra("endTime", end);
			forward.setData(myUri);
			forward.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(forward);
		}
		}
		else {
			// The alert row is gone, so only its notification is cleared and nothing is
			// rescheduled.
			AppLog.error(logTag, "myAlert not found, maybe deleted");
			CalendarNotifications.cancelAlertNotification(context, myId);
			myAlert.close();
			mDbHelper.close();
			return;
		}
	}
	public void wakeScreen(Context context){
		
		AppLog.info(logTag, "waking phone");
		
		final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on; the keyguard is disabled
		// as well, and the timer below undoes both.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "snoozeCalendar");

        final KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("snoozeCalendar");

        wakeLock.acquire();
        keyguardLock.disableKeyguard();
        // Runs for 10000 ms with a tick each second; only onFinish does work.
        new CountDownTimer(10000, 1000) {
             public void onTick(long millisUntilFinished) {}

             public void onFinish() {
      			AppLog.info(logTag, "releasing the wakelock");
      			if (wakeLock != null) {
                     wakeLock.release();
                     wakeLock = null;
                 }

                 if (keyguardLock != null) {
                     keyguardLock.reenableKeyguard();
                     keyguardLock = null;
                 }
             }
          }.start();

		
				
	}
	/**
	 * A null cursor counts as deleted, as does an empty result for the event Uri.
	 */
	private boolean eventExists(Context context, Uri uri) {

		final String columns[] = { CalendarContract.Events._ID };
		
		Cursor EventCursor = context.getContentResolver().query(uri, columns, null, null, null);
		
		if (EventCursor != null) {
			boolean exists = EventCursor.getCount() != 0;
			EventCursor.close();
			return exists;
		}
		
		return false;
	}
}
