/*
 * Builds a text message describing a calendar event and its snooze choices, sends it to each
 * connected Wear device, and dismisses or snoozes the event when the watch replies. The
 * constructor stores the event's extras and id in static fields. showNotification then formats the
 * static message, connects a new static GoogleApiClient and starts StartWatchTask, which gathers
 * node ids and sends the message to each one. Replies reach onMessageReceived, which reads the
 * same static fields, so a newer instance's event replaces the older one's for all listeners.
 * cancelAllNotifications tells each stored node to clear its notifications and disconnects.
 */
package com.sybetra.development.calendarsnooze;

import android.content.Context;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearNotifier extends android.support.v7.app.AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener, MessageApi.MessageListener {

    /**
     * Set while a connection-failure resolution runs; it stops showNotification from connecting
     * and onConnectionFailed from starting a second resolution. onConnected clears it.
     */
    public static boolean resolving = false;
    public static GoogleApiClient apiClient;
    public static long eventId;
    public static Bundle eventExtras;
    /**
     * Filled by StartWatchTask; while it is still null, cancelAllNotifications does nothing.
     */
    public static Collection<String> nodeIds;
    /**
     * The full "#%#@"-separated payload; startWatchApp reads it from here rather than taking it as
     * a parameter.
     */
    public static String message;
    public Context context;

    /**
     * The event id is the last path segment, so ".../events/42" gives 42; a non-numeric segment
     * makes parseLong throw NumberFormatException. dtStart and dtEnd are later read from these
     * extras as millisecond times, and a missing one reads as 0.
     */
    public WearNotifier(Context context, Bundle extras, Uri eventUri) {
        this.context = context;
        eventExtras = extras;
        eventId = Long.parseLong(eventUri.getLastPathSegment());
    }

    /**
     * options is a comma-separated list such as "B15,E5,30": minutes before start, minutes before
     * end, or minutes from now. The info text is fitted into a two-line budget of 45 characters.
     * Only ArrayIndexOutOfBoundsException is caught.
     */
    public void showNotification(String eTitle, String eTime, String eInfo, String eLabel, String unit, String options) {
        try {
            Boolean eTimeLine = false;
            Boolean eInfoLine = false;
            Boolean eLabelLine = false;
            Boolean eLabelLong = false;
            Boolean abbrevOptions = false;

            if(eInfo == null || eInfo.length() == 0) { //if no info
                if(eLabel == null || eLabel.length() == 0) { //no info, no label
                    eInfo = (context.getString(R.string.no) + " " + (context.getString(R.string.info)).toLowerCase() );
                } else { //no info, yes label
                    eInfo = (context.getString(R.string.at) + ": " + eLabel);
                    // 42 characters plus "..." make exactly 45.
                    if( (eInfo.length() > 45) ) { //if eInfo won't fit if taking up first two lines
                        eInfo = eInfo.substring(0,42) + "...";
                    }
                }
            } else { //if info
                if(eLabel == null || eLabel.length() == 0) { //yes info, no label
                    if( (eInfo.length() > 45) ) { //if eInfo won't fit if taking up first two lines
                        eInfo = eInfo.substring(0,42) + "...";
                    }
                } else { //yes info, yes label
                    eInfo = (context.getString(R.string.info) + ": ") + eInfo;
                    eLabel = (context.getString(R.string.at) + ": ") + eLabel;

                    // Long pairs are trimmed so they add up to 45. An info over 30 becomes 27 +
                    // "..." = 30, and a label over 15 beside it becomes 15. An info of 16 to 30
                    // characters with a label over 30 becomes 15 and 30. For example, info 40 and
                    // label 20 end as 30 + 15.
                    if( (eInfo.length() + eLabel.length()) > 45) { //if both info and label won't fit
                        if(eInfo.length() > 30) {
                            eInfoLine = true;
                            eTimeLine = true;
                        } else if(eInfo.length() > 15) {
                            eTimeLine = true;
                        }
                        if(eLabel.length() > 30) {
                            eLabelLong = true;
                            eLabelLine = true;
                        } else if(eLabel.length() > 15) {
                            eLabelLine = true;
                        }

                        if(eInfoLine == true) {
                            eInfo = eInfo.substring(0,27) + "...";
                            if(eLabelLine == true) {
                                eLabel = eLabel.substring(0,12) + "...";
                            }
                        } else if(eTimeLine == true) {
                            if(eLabelLong == true) { //info is of medium length and label is long
                                eInfo = eInfo.substring(0,12) + "...";
                                eLabel = eLabel.substring(0,27) + "...";
                            }
                        }

                    }
                    eInfo = eInfo + "\n" + eLabel;
                }
            }

            List<String> optionsList = new ArrayList<String>(Arrays.asList(options.split(",")));

            // setup time options and names as String
            String[] nameOptions;
            List<String> times = new ArrayList<String>();  //options to send to watch for parsing to actual time
            List<String> names = new ArrayList<String>();  //options to show to watch

            // Dismiss is the first choice: the localised label is shown on the watch and the code
            // sent is "D".
            names.add(context.getString(R.string.dismissLabel));
            times.add("D");

            // Unpaid use offers plain times of at most 360 minutes.
            Boolean isPaid = LicenseManager.checkPaidStatus(this.context) == 2;

            for(String o : optionsList) { //determine whether each option is valid and build its name
                if(o.startsWith("B") || o.startsWith("b")) {
                   // Offered only while the target is more than a minute away. With dtStart 30
                   // minutes from now, "B15" lands 15 minutes out and is kept; "B29" lands one
                   // minute out, and after the 60000 ms margin it is dropped.
                   if(Long.valueOf(eventExtras.getLong("dtStart") - (Long.parseLong(o.substring(1)) * 1000 * 60)) - 60000 > System.currentTimeMillis()) {
                        try {
                            names.add( (Statics.formatDuration(Long.parseLong(o.replace("B", "").replace("b", "")), context)) + " " + context.getString(R.string.before));
                        } catch (Exception e) {
                            AppLog.debug("WearService", "exception while creating title for " + o);
                            e.printStackTrace();
                        }
                        times.add(o);
                    }
                } else if(o.startsWith("E") || o.startsWith("e")) {
                    // Same rule, measured from dtEnd.
                    if(Long.valueOf(eventExtras.getLong("dtEnd") - (Long.parseLong(o.substring(1)) * 1000 * 60)) - 60000 > System.currentTimeMillis()) {
                        try {
                            names.add( (Statics.formatDuration(Long.parseLong(o.replace("E", "").replace("e", "")), context)) + " " + context.getString(R.string.beforeend));
                        } catch (Exception e) {
                            AppLog.debug("WearService", "exception while creating title for " + o);
                            e.printStackTrace();
                        }
                        times.add(o);
                    }
                } else { //else if time
                    // Any character that isn't a digit rejects the option, a sign or a space
                    // included, and so does an empty option (an empty setting or a doubled comma).
                    boolean validTime = o.length() > 0;
                    // Check for non-number characters
                    for (char c : o.toCharArray()) {
                        if (!Character.isDigit(c)) {
                            validTime = false;
                        }
                    }

                    //only times up to 360 minutes are offered if not paid
                    if(!isPaid){
                        // validTime is checked first and && stops there, so parseLong never sees
                        // non-digits; an unpaid "480" is skipped.
                        abbrevOptions = (validTime) && (Long.parseLong(o) <= 360);
                    }else{
                        abbrevOptions = true;
                    }
                    if(!abbrevOptions || !validTime) continue; //skip this loop because it's not valid to show

                    try {
                        names.add( Statics.formatDuration(Long.parseLong(o), context) );
                        times.add(o);
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            }


            nameOptions = names.toArray(new String[names.size()]);

            String[] timeOptions = times.toArray(new String[times.size()]);

            // Seven fields joined by "#%#@": a fixed tag, the title (or a no-label text when it is
            // empty), the time, the info, the choice names, the choice codes and the unit.
            message = ( "\"title&Time\"#%#@" + (((eTitle == null || eTitle.length() == 0)) ? context.getString(R.string.nolabel) : eTitle) + "#%#@" + eTime + "#%#@" + eInfo + "#%#@" );
            for(String option : nameOptions) {
                // Choices inside a field are separated by "@##%", and the first entry is written
                // without one. In the codes field the leading "D" cannot recur, because every
                // other code starts with B, E or a digit.
                if(option.equals(nameOptions[0])) {
                    message = message + option;
                } else {
                    message = (message + "@##%" + option);
                }
            }
            message = message + "#%#@";
            for(String option : timeOptions) {
                if(option.equals(timeOptions[0])) {
                    message = message + option;
                } else {
                    message = (message + "@##%" + option);
                }
            }

            message = message + "#%#@" + unit;

            // split drops trailing empty strings. An empty unit leaves the message ending in
            // "#%#@" and gives six parts, and a field containing "#%#@" adds parts; in both cases
            // nothing is sent.
            if( (message.split("#%#@")).length != 7 ) {
                Toast.makeText(this.context, "can't start Wear\nContact developers if this happens frequently", Toast.LENGTH_LONG).show();
            } else {
                // the previous notification's client, with its listeners, is disconnected first
                if (apiClient != null) apiClient.disconnect();
                // This instance is registered for both callbacks, so onConnected and
                // onConnectionFailed run on it.
                apiClient = new GoogleApiClient.Builder(this.context)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

                //Connect the GoogleApiClient unless a connection failure is being resolved
                if(!resolving) apiClient.connect();

                AppLog.debug("WearNotification", "Message sending.");
                // The task reads the static message and apiClient, so it has to start after both
                // are set.
                new StartWatchTask().execute();
            }
        } catch(ArrayIndexOutOfBoundsException e) {
            AppLog.debug("WearNotification", "Error: " + e.toString());
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The listeners are added only here, so replies from the watch reach onMessageReceived
        // only after a successful connection.
        resolving = false;
        Wearable.DataApi.addListener(apiClient, this);
        Wearable.MessageApi.addListener(apiClient, this);
        AppLog.debug("WearNotification", "Connected with GoogleApiClient");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLog.debug("WearNotification", "Connection Suspended (GoogleApiClient)");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // May block the calling thread for up to 30 seconds while connecting; it only logs.
        if ((apiClient.isConnected() && apiClient.isConnecting()) || apiClient.blockingConnect(30, TimeUnit.SECONDS).isSuccess()) {
            for (DataEvent event : dataEvents) {
                if ("/data-item-received".equals(event.getDataItem().getUri().getPath())) {
                    AppLog.debug("WearNotification", "Message Received");
                }
            }
        }
    }

    //message from smartwatch
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Replies use the same "#%#@" separator: field 0 is the command and field 1, when present,
        // its argument. The bytes are decoded with the default charset, matching getBytes in the
        // send methods.
        final String msg = new String(messageEvent.getData());
        String SnoozeUntilString;
        long SnoozeUntil;
        switch (msg.split("#%#@")[0]) {
            case "/data-item-received":
                AppLog.debug("Wearable", "Received Confirmation");
                break;

            case "DISMISSED":
                Statics.dismissAlert(context, eventId);
                Toast.makeText(context, "Dismissed from smartwatch", Toast.LENGTH_SHORT).show();
                AppLog.debug("Wearable", "Dismissed from smartwatch");
                viewEvent.onEventHandled(eventId);
                cancelAllNotifications();
                break;

            case "SnzMsg":

                // Arguments are the codes from the choice list, such as "B15", "E5" or plain
                // minutes like "30".
                SnoozeUntilString = (msg.split("#%#@")[1]); //minutes, optionally prefixed with B or E

                if(SnoozeUntilString.startsWith("b") || SnoozeUntilString.startsWith("B")) {
                    // A before-start time already in the past becomes 20 seconds from now. For
                    // example, "B15" received 5 minutes before dtStart is never scheduled in the
                    // past.
                    SnoozeUntil = eventExtras.getLong("dtStart") - (Long.parseLong(SnoozeUntilString.substring(1)) * 1000 * 60);
                    if(SnoozeUntil < System.currentTimeMillis()) {
                        SnoozeUntil = System.currentTimeMillis() + 20000;
                    }
                } else if(SnoozeUntilString.startsWith("e") || SnoozeUntilString.startsWith("E")) {
                    SnoozeUntil = eventExtras.getLong("dtEnd") - (Long.parseLong(SnoozeUntilString.substring(1)) * 1000 * 60);
                    if(SnoozeUntil < System.currentTimeMillis()) {
                        SnoozeUntil = System.currentTimeMillis() + 20000;
                    }
                } else {
                    // Plain minutes count from when the reply is handled, so "30" gives now +
                    // 1,800,000 ms.
                    SnoozeUntil = System.currentTimeMillis() + (Long.parseLong(SnoozeUntilString) * 1000 * 60);
                }

                Statics.scheduleSnooze(context, SnoozeUntil, eventId, eventExtras);
                // Minutes are rounded to the nearest whole minute.
                Toast.makeText(context, "Snoozed for " + (Statics.formatDuration(Math.round((SnoozeUntil - System.currentTimeMillis()) / 60000.0), context)) + " from smartwatch", Toast.LENGTH_SHORT).show();
                // The log uses integer division, which truncates: 1,799,000 ms shows 29 here,
                // while the toast rounds it to 30.
                AppLog.debug("Wearable", "Snoozed for " + (Statics.formatDuration(((SnoozeUntil - System.currentTimeMillis()) / 1000 / 60), context)) + " from smartwatch");
                viewEvent.onEventHandled(eventId);
                // After a dismiss or a snooze, each node that received the notification is told to
                // clear it, and the client is disconnected.
                cancelAllNotifications();
                break;

            case "/ERROR":
                AppLog.debug("Wearable", "Received error from Smartwatch: " + msg.split("#%#@")[1]);
                break;
        }
    }

    /**
     * Runs off the main thread because getConnectedNodeIds blocks on await. The ids are kept in
     * nodeIds for cancelAllNotifications.
     */
    public class StartWatchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            nodeIds = getConnectedNodeIds();

            for (String nodeId : nodeIds) {
                startWatchApp(nodeId);
                AppLog.debug(nodeId, "starting smartwatch program");
            }

            return null;
        }
    }

    /**
     * When a resolution exists, it is started with request code 1000, and resolving blocks further
     * attempts until onConnected clears it. Otherwise the listeners are removed from the client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (!resolving) {
            if (connectionResult.hasResolution()) {
                try {
                    resolving = true;
                    connectionResult.startResolutionForResult(this, 1000);
                } catch (IntentSender.SendIntentException e) {
                    // Unable to resolve, connect again
                    apiClient.connect();
                }
            } else {
                resolving = false;
                Wearable.DataApi.removeListener(apiClient, this);
                Wearable.MessageApi.removeListener(apiClient, this);
            }
        }
    }

    /**
     * Blocks until the node query returns; the HashSet keeps each id once.
     */
    public Collection<String> getConnectedNodeIds() {
        Collection<String> connectedNodes = new HashSet<>();
        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();

        for (Node node : nodes.getNodes()) {
            connectedNodes.add(node.getId());
        }

        return connectedNodes;
    }

    /**
     * Sends the static message on the service path; a failure shows a toast, while success is only
     * logged.
     */
    public void startWatchApp(final String nodeId) {
        Wearable.MessageApi.sendMessage(apiClient, nodeId, "/C-SNOOZE_WEAR_SERVICE", message.getBytes())
                .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                if (sendMessageResult.getStatus().isSuccess()) {
                    AppLog.debug(nodeId, "Smartwatch started succesfully");
                } else {
                    Toast.makeText(context, "Smartwatch connection failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same path as startWatchApp; only failures are reported, as a toast.
     */
    public void sendMessage(String message, String node) {
        Wearable.MessageApi.sendMessage(apiClient, node, "/C-SNOOZE_WEAR_SERVICE", message.getBytes())
                .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                if (!sendMessageResult.getStatus().isSuccess()) {
                    Toast.makeText(context, "Connection Failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Walks nodeIds from the last index to the first, rebuilding the array at each step, and sends
     * the cancel marker to each node before disconnecting the client.
     */
    public void cancelAllNotifications(){
        if(nodeIds != null){
            for(int i = (nodeIds.size() - 1); i >= 0; i--){
                sendMessage("*#*CancelAllNotifications*#*", nodeIds.toArray()[i].toString());
            }
            apiClient.disconnect();
            AppLog.debug("Wearable", "closed googleApiClient and sent message to cancel all smartwatches.");
        }
    }
}
