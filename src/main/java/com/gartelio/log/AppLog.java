package com.gartelio.log;

import android.text.TextUtils;
import android.util.Log;

import timber.log.Timber;

/**
 * Static facade over Timber; every level method drops the call when DEBUG is false or the message
 * is null or empty, so blank lines never reach the tree.
 */
public class AppLog {
    private static boolean DEBUG = true;

    /**
     * init
     */
    public static void init(boolean printLog, boolean writeLog, String logPath) {
        Log.d("AppLog", "init, printLog: " + printLog + ", writeLog: " + writeLog + ", logPath: " + logPath);
        // Uproot before planting so repeated init calls replace the tree instead of stacking one,
        // which would print and write each message twice; the old tree's log file is closed first.
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof AppLogTree) {
                ((AppLogTree) tree).close();
            }
        }
        Timber.uprootAll();
        Timber.plant(new AppLogTree(printLog, writeLog, logPath));
    }

    /**
     * e级别日志
     *
     * @param tag     TAG
     * @param message
     */
    public static void e(String tag, String message) {
        // Empty or null messages are skipped here, so Timber never sees them.
        if (DEBUG && !TextUtils.isEmpty(message)) {
            Timber.tag(tag).e(message);
        }
    }

    /**
     * i级别日志
     *
     * @param tag     TAG
     * @param message
     */
    public static void i(String tag, String message) {
        if (DEBUG && !TextUtils.isEmpty(message)) {
            Timber.tag(tag).i(message);
        }
    }

    /**
     * d级别日志
     *
     * @param tag     TAG
     * @param message
     */
    public static void d(String tag, String message) {
        if (DEBUG && !TextUtils.isEmpty(message)) {
            Timber.tag(tag).d(message);
        }
    }

    /**
     * v级别日志
     *
     * @param tag     TAG
     * @param message
     */
    public static void v(String tag, String message) {
        if (DEBUG && !TextUtils.isEmpty(message)) {
            Timber.tag(tag).v(message);
        }
    }

    /**
     * w级别日志
     *
     * @param tag     TAG
     * @param message
     */
    public static void w(String tag, String message) {
        if (DEBUG && !TextUtils.isEmpty(message)) {
            Timber.tag(tag).w(message);
        }
    }

}
