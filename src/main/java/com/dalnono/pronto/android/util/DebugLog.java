/*
 * Writes each message to logcat under one tag and appends it, with a time stamp and level letter,
 * to a log file in the app's files directory, rotating to one older file past 256 KiB;
 * sendCrashReport either opens the crash log screen or shares the user's intro followed by the
 * tail of both files. toFile and readLog share this class's monitor, so a report never reads while
 * a line is being written.
 */
package com.dalnono.pronto.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalnono.pronto.android.R;
import com.dalnono.pronto.android.svc.Core;
import com.dalnono.pronto.android.view.CrashlogActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application log: android.util.Log plus a log file in the app's files directory, sent with crash reports.
 */
public class DebugLog {
    private static final String TAG = "Pronto";
    private static final String LOG_FILE = "pronto.log";
    private static final String OLD_LOG_FILE = "pronto.old.log";
    private static final long MAX_LOG_SIZE = 256 * 1024;
    private static final int MAX_REPORT_CHARS = 100 * 1024;
    private static final SimpleDateFormat stampFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static void info(String text) {
        // String.valueOf turns a null text into "null" for logcat.
        Log.i(TAG, String.valueOf(text));
        toFile('I', text);
    }

    public static void debug(String text) {
        Log.d(TAG, String.valueOf(text));
        toFile('D', text);
    }

    public static void err(String text, Throwable err) {
        Log.e(TAG, String.valueOf(text), err);
        // A null error writes only the text; otherwise the stack trace follows on the next lines.
        toFile('E', err == null ? text : text + "\n" + Log.getStackTraceString(err));
    }

    private static synchronized void toFile(char level, String text) {
        Core theCore = Core.getService();
        // Until the service exists, messages reach only logcat.
        if (theCore == null) {
            return;
        }
        try {
            File logFile = new File(theCore.getFilesDir(), LOG_FILE);
            // Past 256 KiB the file is renamed to the old log and the write below starts a new
            // one.
            if (logFile.length() > MAX_LOG_SIZE) {
                logFile.renameTo(new File(theCore.getFilesDir(), OLD_LOG_FILE));
            }
            FileWriter out = new FileWriter(logFile, true);
            try {
                out.write(stampFormat.format(new Date()) + " " + level + " " + text + "\n");
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot write the log file", e);
        }
    }

    private static synchronized String readLog(Context ctx) {
        StringBuilder theLog = new StringBuilder();
        for (String name : new String[]{OLD_LOG_FILE, LOG_FILE}) {
            File logFile = new File(ctx.getFilesDir(), name);
            if (!logFile.exists()) {
                continue;
            }
            try {
                FileInputStream in = new FileInputStream(logFile);
                try {
                    byte[] buf = new byte[(int) logFile.length()];
                    int n = 0, r;
                    // Reads until the buffer is full or the stream ends; n counts the bytes
                    // actually read.
                    while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
                        n += r;
                    }
                    theLog.append(new String(buf, 0, n, "UTF-8"));
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "cannot read the log file", e);
            }
        }
        // Keeps only the last 102,400 characters, and since the old file comes first the tail is
        // the newest text: a 150,000-character log drops its first 47,600.
        return theLog.length() > MAX_REPORT_CHARS ? theLog.substring(theLog.length() - MAX_REPORT_CHARS) : theLog.toString();
    }

    /**
     * send == false: opens CrashlogActivity where the user types the intro;
     * send == true: sends the intro and the log with an ACTION_SEND intent.
     */
    public static void sendCrashReport(Context ctx, boolean send, String intro) {
        Intent theIntent;
        if (!send) {
            theIntent = new Intent(ctx, CrashlogActivity.class);
        } else {
            theIntent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.applicationName) + " log")
                    .putExtra(Intent.EXTRA_TEXT, (intro == null ? "" : intro) + "\n\n" + readLog(ctx));
        }
        // Starting an activity from a context that is not an activity, such as the service, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(theIntent);
    }
}
