/*
 * A Timber tree that sends each message to logcat, to a log file, or to both, as set by two flags
 * fixed at construction. When writing is enabled, the constructor prunes the log directory and
 * opens a new file there. log() gives a default tag, appends any stack trace, and routes the
 * message. AppLog.init calls close() on the old tree before planting a new one.
 */
package com.gartelio.log;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class AppLogTree extends Timber.Tree {

    private static final String TAG = AppLogTree.class.getSimpleName();


    boolean printLogEnable;
    boolean writeLogEnable;

    /**
     * With 5 here, one file is deleted once the directory holds 5 or more entries. Only one file
     * is deleted per construction.
     */
    private int MAX_FILE = 5;

    /**
     * Timestamp for each file line, with millisecond resolution. Locale.US keeps the digits ASCII
     * whatever the device locale is.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Stays null when writing is disabled, the path is not a directory, or file creation throws.
     * writeLogs then drops every line without an error.
     */
    private FileOutputStream fileOutputStream = null;

    public AppLogTree(boolean printLogEnable, boolean writeLogEnable, String logPath) {
        this.printLogEnable = printLogEnable;
        this.writeLogEnable = writeLogEnable;
        if (writeLogEnable) {
            try {
                // On IOException the stream stays null, but the tree still logs to logcat if
                // printing is enabled.
                initFiles(logPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (tag == null) {
            tag = "Unknown";
        }

        // The trace is appended to the message itself, so logcat and the file both get it.
        if (t != null) {
            message += "\n" + Log.getStackTraceString(t);
        }

        if (printLogEnable) {
            Log.println(priority, tag, message);
        }

        if (writeLogEnable) {
            writeLogs(tag, message);
        }
    }


    private void writeLogs(String tag, String log) {
        if (fileOutputStream != null) {
            try {
                // Each line is the timestamp, the tag in 【】 brackets, the message and a newline,
                // encoded with the platform default charset.
                fileOutputStream.write((sdf.format(new Date()) + " 【" + tag + "】 "
                        + log + "\n").getBytes());
            } catch (IOException e) {
                Log.e(TAG, "writeLog err: " + e.getMessage());
            }
        }
    }


    void close() {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "close err: " + e.getMessage());
            }
        }
    }


    private void initFiles(String logPath) throws IOException {
        File dir = new File(logPath);
        // A missing path, or a path that is a plain file, returns before any file is created.
        if (!dir.isDirectory()) {
            return;
        }

        File[] logFiles = dir.listFiles();
        if (logFiles != null) {
            // The new file names embed a yyyyMMddHHmmssSSS stamp, so name order is creation order
            // for those files and index 0 is the oldest.
            Arrays.sort(logFiles, (o1, o2) -> o1.getName().compareTo(o2.getName()));

            AppLog.d(TAG, "log dir files size: " + logFiles.length);
            for (File logFile : logFiles) {
                AppLog.d(TAG, "log dir file name = " + logFile.getAbsolutePath());
            }

            if (logFiles.length > (MAX_FILE -1)) {
                //删除最早的文件
                logFiles[0].delete();
            }
        }

        // 重制日志文件
        File file = new File(logPath + File.separator + "Android_" +
                new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".txt");
        file.createNewFile();
        // The stream is held open until close(), and every writeLogs call appends to it.
        fileOutputStream = new FileOutputStream(file);
    }


}
