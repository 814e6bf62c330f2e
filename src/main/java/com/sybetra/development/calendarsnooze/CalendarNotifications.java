/*
 * Builds and posts the app's notifications: quiet plain notices, and calendar alerts with dismiss
 * and snooze actions. It also keeps the Android O notification channels those alerts use in line
 * with the user's settings. A channel's sound, vibration and light cannot be changed once it is
 * created, so recreateChannels makes a fresh channel id by bumping a counter kept in shared
 * preferences (ALL-COUNT, or CAL-<id>-COUNT per calendar) and deletes the older ids.
 * showAlertNotification reads the same counters to pick its channel. Alerts use notification id
 * 3424 plus the alert id, and cancelAlertNotification and getActiveNotificationIds rely on that
 * offset.
 */
package com.sybetra.development.calendarsnooze;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class CalendarNotifications {
    /**
     * Holds the notification ids, 3424 plus the alert id, that showAlertNotification posted and
     * that were not cancelled in this process. It is read only below Android M, where the manager
     * cannot list active notifications.
     */
    static List<Long> scheduledIds = new ArrayList<>();
    /**
     * Returns alert ids rather than notification ids by taking off the 3424 offset again, e.g.
     * notification 3524 gives alert 100.
     */
    public static List<Long> getActiveNotificationIds(Context context) {
        List<Long> ids = new ArrayList<>();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Build.VERSION.SDK is the API level as a string, so parsing it gives the same number as
        // SDK_INT.
        if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.M){
            for (Long id : scheduledIds){
                ids.add(id - 3424L);
            }
        }
        else {
            // Every active notification of the app is listed here, plain ones from
            // showSimpleNotification included, and each is shifted by the same offset.
            for (StatusBarNotification notification : nm.getActiveNotifications()) {
                ids.add(notification.getId() - 3424L);
            }
        }
        return ids;
    }

    /**
     * Rebuilds the alert channels from the current settings. PSameSettings chooses either one
     * shared channel for all calendars or one channel per calendar from the query below, and the
     * channels of the mode not in use are deleted.
     */
    public static void recreateChannels(Context context){
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                List<Integer> calendarIDs = new ArrayList<Integer>();
                List<String> calendarNames = new ArrayList<>();
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // The plain "other" channel is created once and never replaced. It has low
                // importance, no vibration and no lights.
                if (nm.getNotificationChannel("com.sybetra.development.calendarsnooze.notifications.other") == null) {
                    NotificationChannel other = new NotificationChannel("com.sybetra.development.calendarsnooze.notifications.other", context.getString(R.string.otherChannel), NotificationManager.IMPORTANCE_LOW);
                    other.enableVibration(false);
                    other.setVibrationPattern(new long[] { 0 });
                    other.enableLights(false);
                    other.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    nm.createNotificationChannel(other);
                }
                String[] calendarProjection;
                String calendarSelection;
                // Calendar providers before Ice Cream Sandwich use the older column names for the
                // same id, name and access-level fields.
                if(Integer.parseInt(Build.VERSION.SDK) <Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    calendarProjection = new String[]{"_id","displayName"};
                    calendarSelection = "access_level>=500";
                }
                else{
                    calendarProjection = new String[]{"_id","calendar_displayName"};
                    calendarSelection = "calendar_access_level>=500";
                }
                Cursor cursor = context.getContentResolver().query(
                        Uri.parse("content://com.android.calendar/calendars"),
                        calendarProjection
                        , calendarSelection, null, null);
                int numRows = 0;
                // A null cursor counts as zero calendars, so then no per-calendar channel is
                // created or deleted.
                if(cursor !=null){
                    numRows = cursor.getCount();
                }
                if (numRows >= 1) {
                    cursor.moveToFirst();
                    do {
                        // Column 0 is the calendar id and column 1 its display name, in projection
                        // order. The two lists stay index-aligned for the name lookup further
                        // down.
                        calendarIDs.add(cursor.getInt(0));
                        calendarNames.add(cursor.getString(1));
                    } while (cursor.moveToNext());
                    cursor.close();
                }
                else if (cursor != null) cursor.close();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Shared-settings mode removes every per-calendar channel up to and including its
                // stored counter, but it does not advance those counters.
                if(prefs.getBoolean("PSameSettings", true)){
                    for (Integer calendarID : calendarIDs) {
                        String countKey = "CAL-" + calendarID + "-COUNT";
                        int currentCount = 0;
                        //first time, so no notification channel ever existed
                        if (!prefs.contains(countKey)) {
                            prefs.edit().putInt(countKey, 0).apply();
                        }
                        else {
                            currentCount = prefs.getInt(countKey, 0);
                        }
                        //start at 0, final one will be equal to the number in prefs
                        for (int i = 0; i <= currentCount; i++) {
                            NotificationChannel channelToDelete = nm.getNotificationChannel("com.sybetra.development.calendarsnooze.notifications.calendar." + calendarID + "." + i);
                            if (channelToDelete != null) {
                                nm.deleteNotificationChannel(channelToDelete.getId());
                            }
                        }
                    }
                    String allLabel = context.getString(R.string.allcalendar);
                    int newID = 0;
                    // ALL-COUNT advances on every call except the first, so each rebuild gets an
                    // unused id. For example, a stored 2 becomes 3, all.0 to all.2 are deleted and
                    // all.3 is created.
                    if (!prefs.contains("ALL-COUNT")) {
                        prefs.edit().putInt("ALL-COUNT",0).apply();
                    } else {
                        int oldCount = prefs.getInt("ALL-COUNT", 0);
                        prefs.edit().putInt("ALL-COUNT",oldCount+1).apply();
                        newID = oldCount+1;
                    }
                    // The loop stops below newID so the new channel id is never deleted.
                    // getNotificationChannel gives null for ids already removed, and those are
                    // skipped.
                    for(int i = 0; i< newID;i++){
                        NotificationChannel channelToDelete = nm.getNotificationChannel("com.sybetra.development.calendarsnooze.notifications.calendar.all."+ i);
                        if(channelToDelete != null){
                            nm.deleteNotificationChannel(channelToDelete.getId());
                        }
                    }
                    // The %calendar placeholder in the channel name is filled with the
                    // all-calendars label.
                    NotificationChannel calendarChannel = new NotificationChannel("com.sybetra.development.calendarsnooze.notifications.calendar.all." + newID, context.getString(R.string.calendarChannel).replace("%calendar", allLabel), NotificationManager.IMPORTANCE_HIGH);
                    calendarChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    // vibrate
                    if (PreferenceHelper.getBooleanPref("PVibrate", 1, true, prefs)) {
                        calendarChannel.enableVibration(true);

                        try {
                            // Any exception from parsing the pattern falls back to {0, 2500}: no
                            // delay, then 2500 ms of vibration.
                            calendarChannel.setVibrationPattern(Statics.parseMinutesList(PreferenceHelper.getStringPref("PVibPatern", 1, "0,2500", prefs)));
                        } catch (Exception e) {
                            AppLog.warning("CSNotification", "Problem in vibration settings, using default");
                            calendarChannel.setVibrationPattern(new long[]{0, 2500});
                        }
                    } else {
                        calendarChannel.enableVibration(false);
                        calendarChannel.setVibrationPattern(new long[]{0});
                    }

                    // led
                    if(PreferenceHelper.getBooleanPref("PLed", 1, true, prefs)) {
                        calendarChannel.enableLights(true);
                        int ledColor = Color.YELLOW;
                        // A null or unparsable colour setting leaves the LED yellow.
                        // Color.parseColor takes #RRGGBB-style strings or a few colour names.
                        String ledColorSetting = PreferenceHelper.getStringPref("PLedColor", 1, "Yellow", prefs);
                        if (ledColorSetting != null)
                            try {
                                ledColor = Color.parseColor(ledColorSetting);
                            } catch (IllegalArgumentException e) {
                            }
                        calendarChannel.setLightColor(ledColor);
                    }
                    else{
                        calendarChannel.enableLights(false);
                    }
                    //show Badge
                    calendarChannel.setShowBadge(true);
                    // FLAG_AUDIBILITY_ENFORCED is set only for this shared channel. The
                    // per-calendar channels below build their attributes without it.
                    final AudioAttributes attrs = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED).build();
                    // The tone is a URI string and defaults to the system notification-sound
                    // setting.
                    String tone = PreferenceHelper.getStringPref("PNotificationTone", 1, "content://settings/system/notification_sound", prefs);
                    calendarChannel.setSound(Uri.parse(tone),
                            attrs);
                    calendarChannel.setDescription(context.getString(R.string.changeSettingsInCS));
                    nm.createNotificationChannel(calendarChannel);
                }
                else{
                    // Per-calendar mode reads ALL-COUNT without advancing it. It deletes every
                    // shared channel from all.0 up to and including that number.
                    int newID = 0;
                    if (!prefs.contains("ALL-COUNT")) {
                        prefs.edit().putInt("ALL-COUNT",0).apply();
                    } else {
                        newID = prefs.getInt("ALL-COUNT", 0);
                    }
                    for(int i = 0; i<=newID;i++){
                        NotificationChannel channelToDelete = nm.getNotificationChannel("com.sybetra.development.calendarsnooze.notifications.calendar.all."+ i);
                        if(channelToDelete != null){
                            nm.deleteNotificationChannel(channelToDelete.getId());
                        }
                    }
                    for (Integer calendarID : calendarIDs) {
                        int newCount;
                        String countKey = "CAL-" + calendarID + "-COUNT";
                        //first time, so no notification channel ever existed
                        if (!prefs.contains(countKey)) {
                            prefs.edit().putInt(countKey, 0).apply();

                            newCount = 0;
                        } else {
                            // Each calendar's counter advances on every rebuild after its first.
                            // For example, a stored 4 becomes 5, channels <id>.0 to <id>.4 are
                            // deleted and <id>.5 is created.
                            int oldCount = prefs.getInt(countKey, 0);
                            prefs.edit().putInt(countKey, oldCount + 1).apply();
                            newCount = oldCount + 1;
                        }
                        for (int i = 0; i < newCount; i++) {
                            NotificationChannel channelToDelete = nm.getNotificationChannel("com.sybetra.development.calendarsnooze.notifications.calendar." + calendarID + "." + i);
                            if (channelToDelete != null) {
                                nm.deleteNotificationChannel(channelToDelete.getId());
                            }
                        }
                        // indexOf finds the first position of this id, which is also the position
                        // of its name because both lists were filled in the same loop.
                        String calendarName = calendarNames.get(calendarIDs.indexOf(calendarID));
                        NotificationChannel calendarChannel = new NotificationChannel("com.sybetra.development.calendarsnooze.notifications.calendar." + calendarID + "." + newCount, context.getString(R.string.calendarChannel).replace("%calendar", calendarName), NotificationManager.IMPORTANCE_HIGH);
                        calendarChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                        // vibrate
                        if (PreferenceHelper.getBooleanPref("PVibrate", calendarID, true, prefs)) {
                            calendarChannel.enableVibration(true);

                            try {
                                calendarChannel.setVibrationPattern(Statics.parseMinutesList(PreferenceHelper.getStringPref("PVibPatern", calendarID, "0,2500", prefs)));
                            } catch (Exception e) {
                                AppLog.warning("CSNotification", "Problem in vibration settings, using default");
                                calendarChannel.setVibrationPattern(new long[]{0, 2500});
                            }
                        } else {
                            calendarChannel.enableVibration(false);
                            calendarChannel.setVibrationPattern(new long[]{0});
                        }

                        // led
                        if (PreferenceHelper.getBooleanPref("PLed", calendarID, true, prefs)) {
                            calendarChannel.enableLights(true);
                            int ledColor = Color.YELLOW;
                            String ledColorSetting = PreferenceHelper.getStringPref("PLedColor", calendarID, "Yellow", prefs);
                            if (ledColorSetting != null)
                                try {
                                    ledColor = Color.parseColor(ledColorSetting);
                                } catch (IllegalArgumentException e) {
                                }
                            calendarChannel.setLightColor(ledColor);
                        } else {
                            calendarChannel.enableLights(false);
                        }
                        //show Badge
                        calendarChannel.setShowBadge(true);
                        final AudioAttributes attrs = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                .build();
                        String tone = PreferenceHelper.getStringPref("PNotificationTone", calendarID, "content://settings/system/notification_sound", prefs);
                        calendarChannel.setSound(Uri.parse(tone),
                                attrs);
                        calendarChannel.setDescription(context.getString(R.string.changeSettingsInCS));
                        nm.createNotificationChannel(calendarChannel);
                    }
                }
            }
        }
        catch (java.lang.NoSuchMethodError e){
            // notification channel API not available on this device
        }
    }

    /**
     * Posts a plain notification under the caller's id on the "other" channel and returns it.
     * showWarnings makes it ongoing so it cannot be swiped away, and a null content intent leaves
     * it without a tap action. Below Android O the condition is always true, so every call runs
     * recreateChannels.
     */
    public static Notification showSimpleNotification(Context context, String title, String text, Boolean showWarnings, int id, PendingIntent mContentIntent ){
        // Called first, while the "other" channel is missing, so it exists before posting to it.
        // Only then: recreating advances all channel counters and deletes the calendar channels,
        // which cancels the alert notifications posted to them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("com.sybetra.development.calendarsnooze.notifications.other") == null)
            CalendarNotifications.recreateChannels(context);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.sybetra.development.calendarsnooze.notifications.other");
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(showWarnings);
        if(mContentIntent != null){
            builder.setContentIntent(mContentIntent);
        }
        Notification notification = builder.build();
        // Posting under an id that is already shown replaces that notification.
        nm.notify(id, notification);
        return notification;
    }
    /**
     * Posts the alert for one event. It reads the event from the calendar, picks the channel,
     * sound, vibration and swipe behaviour from the settings, and wires tap, dismiss and snooze to
     * PendingIntents keyed by the alert id. Nothing is posted when the event bundle is null.
     */
    public static void showAlertNotification(Context context, Long begin,
                                             Long end, String title, Long myAlertID,
                                             int calendarID, Uri eventURI) {
        Bundle bundle = Statics.readEventBundle(context, eventURI);
        if(bundle == null)
            return;

        // event bundle
        final boolean allDay = (bundle.getInt("allDay") == 1);
        final String tzid = bundle.getString("eventTimezone");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String headerColorSetting = prefs.getString("PHeaderColor", "#64B5F6");
        int ledColor;
        // Header colour: the value "calendar" takes the event's colour, or blue if the bundle has
        // none. Any other value is parsed as a colour, and a parse failure is logged and leaves
        // this light-blue default.
        int color = Color.parseColor("#64B5F6");
        try{
            if (headerColorSetting.equals("calendar")) {
                // use calendar color
                color = bundle.getInt("color", Color.BLUE);

            } else {
                // use defined color
                try {
                    color = Color.parseColor(headerColorSetting);
                } catch (IllegalArgumentException e) {
                    AppLog.warning("ColorParser", e.toString());
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any state above idle, whether ringing or off-hook, counts as a call here.
        int callState = tm.getCallState();
        // Set when CallListener is started. The post below then goes to the quiet "other" channel
        // and skips tone and vibration.
        boolean listnerStarted = false;
        // delay the alert while on a call
        if (callState > TelephonyManager.CALL_STATE_IDLE && PreferenceHelper.getBooleanPref("PDelayWhileOnCall", calendarID, true, prefs)) {
            AppLog.debug("CSNotification", "call in progress , setting listner. state : "
                    + String.valueOf(callState));
            // call in progress

            Intent callListnerService = new Intent(context, CallListener.class);
            // Every argument of this method is copied into the extras for CallListener, with the
            // event URI as a string.
            callListnerService.putExtra("begin", begin);
            callListnerService.putExtra("end", end);
            callListnerService.putExtra("title", title);
            callListnerService.putExtra("myAlertID", myAlertID);
            callListnerService.putExtra("calendarID", calendarID);
            callListnerService.putExtra("eventUri", eventURI.toString());

            context.startService(callListnerService);
            listnerStarted = true;
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // A null or empty title falls back to the generic alert text.
        if(title == null || title.equals("")){
            title = context.getString(R.string.alertText);
        }
        String notifyText = Statics.formatDateRange(context, begin, end, allDay,
                tzid);

        // Intent for when the user clicks the notification
        Intent viewIntent = new Intent(context, viewEvent.class);
        viewIntent.putExtra("fromNotification",1);
        viewIntent.putExtra("beginTime",begin);
        viewIntent.putExtra("endTime",end);
        // The alert-specific data URI keeps each alert's view intent distinct. FLAG_CANCEL_CURRENT
        // drops any earlier PendingIntent with this request code before making one with these
        // extras.
        viewIntent.setData(Uri.parse("content://calendar/snooze_alerts/" + Long.toString(myAlertID)));
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent viewPendingIntent = PendingIntent.getActivity(context,
                (int) (3424 + myAlertID), viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Intent for the dismiss button
        Intent dismissFromNotification = new Intent(context, NotificationCallback.class);
        // Function 0 marks dismiss and 1 marks snooze for NotificationCallback. Both carry the
        // same times and alert id.
        dismissFromNotification.putExtra("Function", 0);
        dismissFromNotification.putExtra("dtStart", begin);
        dismissFromNotification.putExtra("dtEnd", end);
        dismissFromNotification.putExtra("AlertID", myAlertID);
        // The request code is the alert id's decimal digits with 0 appended, or 1 for snooze.
        // Alert 57 gives 570 and 571, so the two actions never share a PendingIntent. parseInt
        // throws NumberFormatException once that number passes Integer.MAX_VALUE, which happens
        // from alert id 214748365 up.
        PendingIntent dismissFromNotificationIntent = PendingIntent.getService(context,
                Integer.parseInt(myAlertID.toString() + "0"), dismissFromNotification,PendingIntent.FLAG_UPDATE_CURRENT);

        // Intent for when the user hits the notification button
        // This is the one for the snooze button
        Intent snoozeFromNotification = new Intent(context, NotificationCallback.class);
        snoozeFromNotification.putExtra("Function", 1);
        snoozeFromNotification.putExtra("dtStart", begin);
        snoozeFromNotification.putExtra("dtEnd", end);
        snoozeFromNotification.putExtra("AlertID", myAlertID);
        PendingIntent snoozeFromNotificationIntent = PendingIntent.getService(context,
                Integer.parseInt(myAlertID.toString() + "1"), snoozeFromNotification,PendingIntent.FLAG_UPDATE_CURRENT);
        String snoozeLabel;
        // describeSnoozeCodeAt is used from Android N up and describeSnoozeCodeDetailed below
        // that. Both get the PButtonTime code (default "5") and the event times.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

             snoozeLabel = Statics.describeSnoozeCodeAt(prefs.getString("PButtonTime","5"),begin, end, context);
        }
        else{
            snoozeLabel = Statics.describeSnoozeCodeDetailed(prefs.getString("PButtonTime","5"), begin, end, context);
        }
        // The LED colour follows the same rule as in recreateChannels. It reads this calendar's
        // settings even in shared mode.
        if(PreferenceHelper.getBooleanPref("PLed", calendarID,true,prefs)){
            ledColor = Color.YELLOW;
            String ledColorSetting = PreferenceHelper.getStringPref("PLedColor", calendarID, "Yellow", prefs);
            if(ledColorSetting != null)
                try {
                    ledColor = Color.parseColor(ledColorSetting);
                } catch (IllegalArgumentException e) {
                }
        }
        else{
            // With the LED setting off, colour 0 keeps the LED dark.
            ledColor = 0;
        }
        //if count doesn't exist this calendar has not a notificationchannel (yet)
        if(!prefs.contains("CAL-"+calendarID+"-COUNT")){
            // This creates the missing channel and counter. In shared mode it also advances
            // ALL-COUNT, so the channel id must be read after this call.
            CalendarNotifications.recreateChannels(context);
        }
        String channelId;

        // The id is rebuilt from the current counter, so it names the channel recreateChannels
        // made last, e.g. ALL-COUNT 3 selects the calendar.all.3 channel.
        if(prefs.getBoolean("PSameSettings", true)){
            channelId = "com.sybetra.development.calendarsnooze.notifications.calendar.all."+prefs.getInt("ALL-COUNT",0);
        }
        else {
            channelId = "com.sybetra.development.calendarsnooze.notifications.calendar."+calendarID+"."+prefs.getInt("CAL-"+calendarID+"-COUNT",0);

        }
        // From Android O the channel plays the tone, so while on a call the alert goes to the
        // silent "other" channel; CallListener posts it again after the call.
        if (listnerStarted)
            channelId = "com.sybetra.development.calendarsnooze.notifications.other";
        // setLights, setSound and setVibrate take effect only below Android O. From O, the chosen
        // channel's own settings apply instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title) // Title
                .setContentText(notifyText) // Main text
                .setContentIntent(viewPendingIntent)
                .setColor(color)
                .setLights(ledColor,300,300)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .addAction(0, context.getString(R.string.dismissLabel), dismissFromNotificationIntent)
                .addAction(0, snoozeLabel, snoozeFromNotificationIntent);

        if (!listnerStarted) { // only play tone if not on call
            // With PUseBluetooth on and A2DP connected, the tone goes to the music stream, unless
            // POnlyIfMusic is on and no music is playing. Every other case uses the notification
            // stream.
            boolean playToBluetooth = false;
            boolean bluetoothA2DPisOn = am.isBluetoothA2dpOn();
            boolean musicPlaying = am.isMusicActive();
            boolean allowPlayToBluetooth = prefs.getBoolean("PUseBluetooth", true);
            if(allowPlayToBluetooth && bluetoothA2DPisOn){
                if(prefs.getBoolean("POnlyIfMusic", true)){
                    if(musicPlaying){
                        playToBluetooth = true;
                    }
                }
                else{
                    playToBluetooth = true;
                }
            }
            int stream;
            if(playToBluetooth){
                stream = AudioManager.STREAM_MUSIC;
            }
            else{
                stream = AudioManager.STREAM_NOTIFICATION;
            }
            String tone = PreferenceHelper.getStringPref("PNotificationTone", calendarID, "content://settings/system/notification_sound", prefs);
            builder.setSound(Uri.parse(tone), stream);

            // vibrate
            if (PreferenceHelper.getBooleanPref("PVibrate", calendarID, true, prefs) || AudioManager.RINGER_MODE_VIBRATE == am.getRingerMode()) {
                // Vibration applies when PVibrate is on or the ringer is in vibrate mode. During
                // an off-hook call it is dropped unless PVibrateOnCall is set. A call reaches this
                // point only when the delay-while-on-call setting is off.
                if (callState == TelephonyManager.CALL_STATE_OFFHOOK && !PreferenceHelper.getBooleanPref("PVibrateOnCall", calendarID, false, prefs)) {
                    AppLog.debug("CSNotification", "canceling vibration because on call");
                } else {
                    long[] pattern = Statics.parseMinutesList(
                            PreferenceHelper.getStringPref("PVibPatern", calendarID, "0,2500", prefs));
                    // A null parsed pattern leaves the notification without vibration.
                    if (pattern != null)
                        builder.setVibrate(pattern);
                }
            }
        }
        // PSwipeToDismiss wins over PSwipeToSnooze. Either one makes the alert swipeable and sends
        // the matching action as its delete intent, and with neither set the alert is ongoing.
        if(prefs.getBoolean("PSwipeToDismiss", false)){
            builder.setOngoing(false);
            builder.setDeleteIntent(dismissFromNotificationIntent);
        }
        else if(prefs.getBoolean("PSwipeToSnooze",false)){
            builder.setOngoing(false);
            builder.setDeleteIntent(snoozeFromNotificationIntent);
        }
        else{
            builder.setOngoing(true);
        }

        // Id 3424 plus the alert id is the one that cancelAlertNotification cancels and that
        // getActiveNotificationIds maps back to the alert id.
        nm.notify((int)(3424+myAlertID), builder.build());
        scheduledIds.add(3424+myAlertID);
        AppLog.info("CSNotification", "Notified notification with id: "+ (3424+myAlertID));
    }

    /**
     * Clears what an alert has running: the speech first, then the notification and its entry in
     * scheduledIds. The long sum is cast to int so it matches the id used when posting.
     */
    public static void cancelAlertNotification(Context context, Long myAlertID) {
        AppLog.debug("CSNotification", "clearing notification for alert"+myAlertID + " with id: " + (myAlertID+3424));

        AppLog.info("CSNotification", "stopping Speechservice");
        context.stopService(new Intent(context, SpeechService.class));
        SpeechService.stopForAlert(myAlertID);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel((int)(myAlertID+3424));
        scheduledIds.remove(myAlertID+3424);
    }
}
