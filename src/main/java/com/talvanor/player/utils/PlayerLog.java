/*
 * Gates Timber logging behind two static switches. DEBUG, set by setDebug, enables e, i, d, v and
 * w. FREQUENTLY, set by setOnlyDebug, enables only debugOnly, so the two switches act
 * independently. Every method drops null or empty messages, and both switches start false, so
 * nothing is logged until one is set.
 */
package com.talvanor.player.utils;

import android.text.TextUtils;

import timber.log.Timber;

public class PlayerLog {
    private static boolean DEBUG;
    private static boolean FREQUENTLY;

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    /**
     * 某些频率很高的日志如果需要让研发调试时看到，可以就为true。
     * 但注意在非debug模式下进出该日志，免得导致日志过于频发影响客户反馈的日志查看
     */
    public static void setOnlyDebug(boolean only) {
        FREQUENTLY = only;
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
     * Logs at debug level but ignores DEBUG, so high-rate messages can be shown or hidden without
     * changing the other logs.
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
