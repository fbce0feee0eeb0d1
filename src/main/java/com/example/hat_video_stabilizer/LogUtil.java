/*
 * Wraps Timber in static switches. DEBUG gates e, i, d, v and w; FREQUENTLY gates debugOnly;
 * DEBUG_LOG also mirrors messages from the gated methods to android Log at debug level.
 */
package com.example.hat_video_stabilizer;

import android.text.TextUtils;
import android.util.Log;

import timber.log.Timber;

/**
 * 基于 Timber 的日志工具
 */
public class LogUtil {
    /**
     * Defaults are DEBUG on, so messages reach Timber, with FREQUENTLY and DEBUG_LOG off.
     */
    private static boolean DEBUG = true;
    private static boolean FREQUENTLY = false;
    private static boolean DEBUG_LOG = false;

    public static void setDebug(boolean debug) {
        DEBUG = debug;
    }

    /**
     * Sets FREQUENTLY, which only debugOnly reads; DEBUG is left unchanged.
     */
    public static void setOnlyDebug(boolean debug) {
        FREQUENTLY = debug;
    }

    public static void e(String tag, String msg) {
        // The mirror runs before the DEBUG and empty checks, so with DEBUG_LOG on, a message
        // suppressed from Timber is still written, always at debug level.
        if (DEBUG_LOG) Log.d(tag, msg);
        if (DEBUG) {
            // Empty or null messages never reach Timber. Timber.tag applies only to the log call
            // that follows it.
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Timber.tag(tag).e(msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG_LOG) Log.d(tag, msg);
        if (DEBUG) {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Timber.tag(tag).i(msg);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG_LOG) Log.d(tag, msg);
        if (DEBUG) {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Timber.tag(tag).d(msg);
        }
    }

    public static void debugOnly(String tag, String msg) {
        // Ignores DEBUG and DEBUG_LOG entirely.
        if (FREQUENTLY) {
            if (TextUtils.isEmpty(msg)) return;
            Timber.tag(tag).d(msg);
        }
    }

    public static void v(String tag, String msg) {
        if (DEBUG_LOG) Log.d(tag, msg);
        if (DEBUG) {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Timber.tag(tag).v(msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG_LOG) Log.d(tag, msg);
        if (DEBUG) {
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            Timber.tag(tag).w(msg);
        }
    }
}
