/*
 * Static logger that mirrors messages to Logcat and, once setOutputLog supplies a stream, appends
 * timestamped lines to that stream. setDebug gates only the Logcat output of e, i, d, v and w, so
 * they still write to the stream when DEBUG is false. debugOnly is gated by setOnlyDebug for both
 * outputs.
 */
package com.talvanor.transform;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志打印
 */
public class TransformLog {
    private static boolean DEBUG;
    private static boolean FREQUENTLY;
    /**
     * The stream belongs to the caller: this class writes to it but never flushes or closes it,
     * and null turns file output off.
     */
    private static FileOutputStream sFos;

    public static void setDebug(boolean isDebug) {
        DEBUG = isDebug;
    }

    public static void setOnlyDebug(boolean isOnlyDebug) {
        FREQUENTLY = isOnlyDebug;
    }

    public static void setOutputLog(FileOutputStream fos){
        sFos = fos;
    }

    public static void e(String tag, String msg) {
        if (DEBUG && !TextUtils.isEmpty(msg)) {
            Log.e(tag, msg);
        }
        writeLog(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (DEBUG && !TextUtils.isEmpty(msg)) {
            Log.i(tag, msg);
        }
        writeLog(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG && !TextUtils.isEmpty(msg)) {
            Log.d(tag, msg);
        }

        writeLog(tag, msg);
    }

    public static void debugOnly(String tag, String msg) {
        if (FREQUENTLY) {
            // Unlike the other levels, an empty message here reaches neither Logcat nor the
            // stream.
            if (TextUtils.isEmpty(msg)) return;
            Log.d(tag, msg);
            writeLog(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (DEBUG && !TextUtils.isEmpty(msg)) {
            Log.v(tag, msg);
        }
        writeLog(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (DEBUG && !TextUtils.isEmpty(msg)) {
            Log.w(tag, msg);
        }
        writeLog(tag, msg);
    }

    /**
     * 将日志写入已设置的输出流
     * @param tag tag
     * @param msg msg
     */
    public static void writeLog(String tag, String msg) {
        if (sFos != null) {
            try {
                // Milliseconds follow the seconds with no separator, so each line starts with a
                // 22-character stamp, then the tag and the message.
                String timeFormat = "yyyy-MM-dd HH:mm:ssSSS";
                SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.US);
                String time = sdf.format(new Date());
                String log = time + " " + tag + " " + msg + "\n";
                // getBytes uses the platform default charset; a failed write is only reported to
                // Logcat.
                sFos.write(log.getBytes());
            } catch (IOException e) {
                Log.e("PlayerLog", "writeLog err: " + e.getMessage());
            }
        }
    }
}
