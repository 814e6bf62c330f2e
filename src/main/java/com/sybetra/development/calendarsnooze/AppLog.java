/*
 * Writes log messages to logcat and, when enabled, to a text file per day under
 * CalendarSnooze/logs in external storage. Each file line also goes to the Crashlytics log. A
 * static flag set by setFileLogging gates the file path, and canLogToFile tells callers whether
 * the preference and the storage permission allow turning it on. Each level method logs to logcat
 * first, then prefixes the tag with its level letter and calls logWithTimestamp, which stamps the
 * line and appends it to today's file.
 */
package com.sybetra.development.calendarsnooze;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class AppLog {
    /**
     * Shared by every caller and starts false, so only logcat is written until
     * setFileLogging(true).
     */
    private static Boolean fileLoggingEnabled = false;

    static boolean canLogToFile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // True only when the PLog preference is set and WRITE_EXTERNAL_STORAGE is granted. It does
        // not change the flag itself.
        return  prefs.getBoolean("PLog", false) &&
                android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    static void setFileLogging(boolean enabled) {
        fileLoggingEnabled = enabled;
    }

    static void debug(String tag, String msg) {
        Log.d(tag, msg);
        if (fileLoggingEnabled)
            logWithTimestamp("D/" + tag, msg);
    }

    static void verbose(String tag, String msg) {
        Log.v(tag, msg);
        if (fileLoggingEnabled)
            logWithTimestamp("V/" + tag, msg);
    }

    static void info(String tag, String msg) {
        Log.i(tag, msg);
        if (fileLoggingEnabled)
            logWithTimestamp("I/" + tag, msg);
    }

    static void error(String tag, String msg) {
        Log.e(tag, msg);
        if (fileLoggingEnabled)
            logWithTimestamp("E/" + tag, msg);
    }

    static void warning(String tag, String msg) {
        Log.w(tag, msg);
        if (fileLoggingEnabled)
            logWithTimestamp("W/" + tag, msg);
    }

    /**
     * Lets the file receive different text from the one logcat gets.
     */
    static void debugWithFileMessage(String tag, String fileMsg, String logMsg) {
        Log.d(tag, logMsg);
        if (fileLoggingEnabled)
            logWithTimestamp("D/" + tag, fileMsg);
    }

    public static void logWithTimestamp(String tag, String msg) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Fields are not zero-padded, and MONTH is shifted up from Calendar's zero-based value.
        // For example, month index 2, day 5, 9:07:03.045 gives 3-5 9:7:3.45.
        appendToDailyLog(String.valueOf(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.DAY_OF_MONTH)+" "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND)+"."+c.get(Calendar.MILLISECOND)+" "+tag+": "+msg);
    }

    /**
     * Uses the same stamp format as logWithTimestamp but writes to the given file and skips
     * Crashlytics.
     */
    public static void logToFile(File logfile, String tag, String msg) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        appendLine(logfile, String.valueOf(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.DAY_OF_MONTH)+" "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND)+"."+c.get(Calendar.MILLISECOND)+" "+tag+": "+msg);
    }

    public static void appendToDailyLog(String message) {
        // Crashlytics receives the message before the file write, whether or not that write
        // succeeds.
        com.crashlytics.android.Crashlytics.log(message);

        String storagePath = Environment.getExternalStorageDirectory().getPath();
        File folder = new File(storagePath, "CalendarSnooze/logs");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // The name uses the unpadded year, month and day. For example, year Y, month index 2 and
        // day 5 gives Y-3-5.txt, so one file collects a whole day.
        String logFileName = String.valueOf(c.get(Calendar.YEAR))+"-"+String.valueOf(c.get(Calendar.MONTH)+1)+"-"+String.valueOf(c.get(Calendar.DAY_OF_MONTH));

        File logFile = new File(folder.getAbsolutePath(), logFileName+".txt");
        try {
            logFile.createNewFile();
            appendLine(logFile, message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void appendLine(File logFile, String message) {
        try {
            logFile.createNewFile();
            // Opens the file in append mode for each line and closes it in finally. IOExceptions
            // are printed and swallowed, so logging never throws to its caller.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            try {
                buf.append(message);
                buf.write("\r\n");
            } finally {
                buf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the empty file for the given day, named the same way appendToDailyLog names it.
     */
    public static void createDailyLogFile(Calendar c) {
        String storagePath = Environment.getExternalStorageDirectory().getPath();
        File folder = new File(storagePath, "CalendarSnooze/logs");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        String logFileName = String.valueOf(c.get(Calendar.YEAR))+"-"+String.valueOf(c.get(Calendar.MONTH)+1)+"-"+String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        File logFile = new File(folder.getAbsolutePath(), logFileName+".txt");
        try {
            logFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
