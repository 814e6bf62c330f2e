/*
 * Speaks an alert's text aloud with TextToSpeech on the IntentService worker thread. onCreate
 * registers the instance in a static list, starts the engine and requests audio focus; the engine
 * reports readiness asynchronously through onInit. onHandleIntent waits for an optional delay,
 * picks the music or notification stream, polls up to 5 s for readiness, speaks, and then polls up
 * to 15 s for onUtteranceCompleted. The static helpers let other code check readiness or stop
 * speech across all live instances, matched by alert id. onDestroy unregisters the instance and
 * shuts the engine down.
 */
package com.sybetra.development.calendarsnooze;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class SpeechService extends IntentService implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    /**
     * Set true in onCreate and false in onDestroy.
     */
    public static boolean running = false;
    /**
     * Live instances, added in onCreate and removed in onDestroy, so the static helpers can reach
     * them.
     */
    private static ArrayList<SpeechService> instances = new ArrayList<SpeechService>();
    private long alertId;
    final String logTag = "CalendarSnooze";
    private TextToSpeech tts = null;
    private AudioManager audioManager;
    private Boolean ttsReady = false;
    private Boolean speaking = false;
    private String text = null;
    private Object focusRequest = null; //passed to the audio focus calls

    public SpeechService() {
        super("AudioService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.verbose(logTag, "audioservice Intent Received");
        text = intent.getStringExtra("text");
        alertId = intent.getLongExtra("alertId", 0);
        // The delay is in milliseconds and blocks only this worker thread.
        if (intent.hasExtra("delay"))
            SystemClock.sleep(intent.getIntExtra("delay", 0));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // audioManager is set in onCreate, which runs before any intent is handled.
        boolean isBluetoothConnected = audioManager.isBluetoothA2dpOn();
        boolean isMusicStreamActive = audioManager.isMusicActive();
        //determine if it should use the bluetooth stream
        boolean use_bluetooth = false;
        // Bluetooth is chosen only when PUseBluetooth (default true) is on and A2DP is connected.
        // POnlyIfMusic (default true) also requires music to be playing: with both defaults, A2DP
        // on and no music, speech goes to the notification stream.
        use_bluetooth = prefs.getBoolean("PUseBluetooth", true)&& isBluetoothConnected;
        if (use_bluetooth) {

            if(!prefs.getBoolean("POnlyIfMusic", true))
                use_bluetooth =true;
            else
                use_bluetooth =isMusicStreamActive ; }

        // Null or empty text skips speaking, and the worker returns at once.
        if (text != null && text.length() != 0) {
            int loop = 0;

            while (loop < 500 && !ttsReady) { //loop 500 x 10ms = 5 sec max wait for tts engine
                loop++;
                SystemClock.sleep(10);
            }

            // A count of 500 means the 5 s wait ran out; nothing is spoken or waited for.
            if (loop == 500) {
                AppLog.verbose(logTag, "engine not running timeout");
            } else {
                if (ttsReady && tts != null) {
                    tts.setOnUtteranceCompletedListener(this);
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The text doubles as the utterance id; the completion callback needs an id to
                    // fire.
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
                    if (use_bluetooth) {
                        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                    } else {
                        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
                    }

                    // QUEUE_FLUSH drops anything still queued on the engine before speaking.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
                    speaking = true;
                }

                loop = 0;
                // Returning from onHandleIntent lets the IntentService stop and run onDestroy,
                // which shuts the engine down. The loop therefore holds the worker until the
                // utterance completes or 15 s pass.
                while (loop < 1500 && speaking) { //loop 1500 x 10ms = 15 seconds max wait for speech
                    loop++;
                    SystemClock.sleep(10);
                }
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        instances.add(this);
    	AppLog.verbose(logTag, "AudioService Created");
        running = true;
        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        tts = new TextToSpeech(this, this);
        requestAudioFocus();
    }

    @Override
    public void onDestroy() {
        instances.remove(this);
        AppLog.verbose(logTag, "destroy audio service");
        running = false;
        if (tts != null) {
            ttsReady = false;
            tts.stop();
            tts.shutdown();
        }
        releaseAudioFocus();
        super.onDestroy();
    }

    /**
     * Finds requestAudioFocus by name among AudioManager's declared methods and invokes each match
     * with focusRequest, STREAM_MUSIC and transient ducking focus. An exception from any
     * invocation ends the search and is only logged.
     */
    public void requestAudioFocus() {
        if (focusRequest == null)
        {
            AppLog.verbose(logTag, "getAudioFocus()");
            try {
                //Use reflection to find requestAudioFocus
                Class<?> audioManagerClass = audioManager.getClass();
                Method[] methodArray = audioManagerClass.getDeclaredMethods();
                for (Method method : methodArray) {
                    if (method.getName().equalsIgnoreCase("requestAudioFocus")) {
                        method.invoke(audioManager, focusRequest, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                        AppLog.verbose(logTag, "requestAudioFocus");
                    }
                }
            } catch (Exception e) {
                AppLog.debug(logTag, e.getMessage());
            }
        }
    }

    /**
     * Same name-based reflection as requestAudioFocus, invoking abandonAudioFocus with
     * focusRequest.
     */
    public void releaseAudioFocus() {
        if (focusRequest == null) {
            AppLog.verbose(logTag, "releaseAudioFocus()");
            try {
                Class<?> audioManagerClass = audioManager.getClass();
                Method[] methodArray = audioManagerClass.getDeclaredMethods();
                for (Method method : methodArray) {
                    if (method.getName().equalsIgnoreCase("abandonAudioFocus")) {
                        method.invoke(audioManager, focusRequest);
                    }
                }
            } catch (Exception e) {
                AppLog.verbose(logTag, e.getMessage());
            }
        }
    }

    @Override
    public void onInit(int status) {
        AppLog.verbose(logTag, "mtts init done status : " + String.valueOf(status));
        // Readiness is set whatever status the engine reports.
        ttsReady = true;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        AppLog.verbose(logTag, "speech done");
        // Ends the 15 s wait in onHandleIntent.
        speaking = false;
    }

    /**
     * The engine is shut down as well as stopped, so this instance cannot speak again.
     */
    public void stopSpeech() {
        tts.stop();
        tts.shutdown();
    }

    public static boolean isAnyReady() {
        for (SpeechService instance : instances) {
            if (instance.ttsReady)
                return true;
        }

        return false;
    }

    /**
     * Matches the alert id from the intent this instance handled last.
     */
    public static void stopForAlert(long alertId) {
        for (SpeechService instance : instances) {
            if (instance.alertId == alertId) {
                instance.stopSpeech();
            }
        }
    }

    public static void stopAll() {
        for (SpeechService instance : instances) {
            instance.stopSpeech();
        }
    }
}
