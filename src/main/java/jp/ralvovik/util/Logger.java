/*
 * Writes each log line to logcat and, while a writer is open, also to a per-day file. init must
 * set the folder before start can open anything; start opens today's file, write rolls to a new
 * file when the date changes, and stop closes it. All file state is static and guarded by the
 * class lock.
 */
package jp.ralvovik.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * App log. Every line goes to android.util.Log; between start() and stop() it is also appended
 * to a daily file (yyyyMMdd.log) in the app's "log" folder, which the version menu's log dialog
 * reads through listLogFiles().
 */
public final class Logger {

    private static File logDir = null;
    private static PrintWriter writer = null;
    private static String writerDay = null;

    private Logger() {
    }

    public static synchronized void init(Context context) {
        logDir = new File(context.getFilesDir(), "log");
        logDir.mkdirs();
    }

    public static synchronized void start() {
        // A second start keeps the writer already open.
        if (writer == null) openWriter(today());
    }

    public static synchronized void stop() {
        if (writer != null) {
            writer.close();
            writer = null;
            writerDay = null;
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        // getStackTraceString keeps the whole trace, so this entry spans several lines in the
        // file.
        write("E", tag, msg + " : " + Log.getStackTraceString(t));
    }

    /**
     * The log files, oldest first.
     */
    public static synchronized File[] listLogFiles() {
        File[] files = logDir != null ? logDir.listFiles() : null;
        if (files == null) return new File[0];
        // Names are yyyyMMdd.log, so File's path order is also date order.
        Arrays.sort(files);
        return files;
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (writer == null) return;
        String day = today();
        // Checked on every write, so a session that runs past midnight continues in the next day's
        // file.
        if (!day.equals(writerDay)) {
            writer.close();
            openWriter(day);
            // If the new day's file cannot be opened, file logging stays off until start is called
            // again.
            if (writer == null) return;
        }
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        writer.println(time + " " + level + "/" + tag + ": " + msg);
        writer.flush();
    }

    private static void openWriter(String day) {
        writer = null;
        writerDay = null;
        if (logDir == null) return;
        try {
            // true opens in append mode, so starting again on the same day adds to the existing
            // file.
            Writer w = new FileWriter(new File(logDir, day + ".log"), true);
            writer = new PrintWriter(w);
            writerDay = day;
        } catch (IOException e) {
            Log.e("Logger", "cannot open log file", e);
        }
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
