/*
 * Logging wrapper over Timber, gated by two static flags. DEBUG gates e, i, d, v and w, and
 * FREQUENTLY gates debugOnly alone. Null or empty messages are dropped by every method.
 */
package com.talvanor.map.util;

import android.text.TextUtils;

import timber.log.Timber;

public class MapLog {

    /**
     * On by default, so the five standard levels log until setDebug(false) is called.
     */
    private static boolean DEBUG = true;
    /**
     * Off by default, so debugOnly stays silent until setOnlyDebug(true) is called.
     */
    private static boolean FREQUENTLY  = false;

    /**
     * 默认是开启的
     * @param debug
     */
    public static void setDebug(boolean debug) {
        MapLog.DEBUG = debug;
    }
    /**
     * 控制 debugOnly 日志输出
     * @param frequently
     */
    public static void setOnlyDebug(boolean frequently) {
        MapLog.FREQUENTLY = frequently;
    }

    public static void e(String tag, String msg) {
        if (DEBUG && !TextUtils.isEmpty(msg)) {
            Timber.tag(tag).e(msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG && !TextUtils.isEmpty(msg)) {
            Timber.tag(tag).i(msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG && !TextUtils.isEmpty(msg)) {
            Timber.tag(tag).d(msg);
        }
    }

    /**
     * This method ignores DEBUG: with setDebug(false) and setOnlyDebug(true) it still logs at
     * debug level.
     */
    public static void debugOnly(String tag, String msg) {
        if (FREQUENTLY && !TextUtils.isEmpty(msg)) {
            Timber.tag(tag).d(msg);
        }
    }

    public static void v(String tag, String msg) {
        if (DEBUG && !TextUtils.isEmpty(msg)) {
            Timber.tag(tag).v(msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG && !TextUtils.isEmpty(msg)) {
            Timber.tag(tag).w(msg);
        }
    }
}
