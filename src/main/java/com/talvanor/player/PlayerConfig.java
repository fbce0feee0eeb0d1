package com.talvanor.player;

import android.content.Context;

import com.talvanor.player.utils.PlayerLog;

import java.io.File;

/**
 * Global player config
 */
public class PlayerConfig {


    /**
     * need write SDK data
     */
    public static boolean writeData;

    /**
     * whether enable sdk log
     */
    static boolean enableSdkLog = false;

    /**
     * cache directory: external cache dir (internal one while external storage is unavailable) + /player
     */
    public static String CACHE_DIRECTORY = null;


    /**
     * whether init
     */
    static boolean inited;

    /**
     * need invoke this method before use HatPlayer
     * @param context  context
     */
    public static void init(Context context) {
        // Calling again is a no-op, so a later context never changes the cache directory.
        if(inited){
            return;
        }
        if (null == context) {
            throw new IllegalArgumentException("player init context can't be null");
        }
        // getExternalCacheDir returns null when external storage is unavailable; the app's internal
        // cache dir stands in then.
        File cacheDir = context.getApplicationContext().getExternalCacheDir();
        if (null == cacheDir) {
            cacheDir = context.getApplicationContext().getCacheDir();
        }
        CACHE_DIRECTORY = cacheDir.getAbsolutePath() + File.separator + "player";
        File directory = new File(CACHE_DIRECTORY);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // Set last, so a failed init leaves the flag false and HatPlayer still refuses to
        // construct.
        inited = true;
    }

    public static void enableLog(boolean enableLog, boolean enableSdkLog, boolean onlyDebug, boolean writeData) {
        PlayerLog.setDebug(enableLog);
        PlayerLog.setOnlyDebug(onlyDebug);
        PlayerConfig.enableSdkLog = enableSdkLog;
        PlayerConfig.writeData = writeData;
    }
}
