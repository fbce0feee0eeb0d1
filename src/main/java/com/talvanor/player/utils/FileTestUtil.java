/*
 * Dumps byte chunks into a single file under the external storage root. init closes any stream
 * left open, resets the path and deletes the old file. Each later write appends to that file
 * through one stream that opens on first use. init must run before write, because write opens the
 * path that init sets.
 */
package com.talvanor.player.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTestUtil {
    /**
     * Opened by the first write after init and kept open across writes; only init closes it.
     */
    private static FileOutputStream outputStream;

    private static String cache;

    public static void init(){
        // A stream that write opened earlier is closed before it is dropped.
        if (outputStream != null){
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        outputStream = null;
        cache =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.mp4";
        File file = new File(cache);
        if (file.exists()){
            file.delete();
        }
    }

    public static void write(byte bytes[]){
        // Null or empty chunks return early and do not open the file.
        if (bytes == null || bytes.length == 0){
            return;
        }
        if(outputStream == null){
            try {
                outputStream = new FileOutputStream(cache);
            } catch (FileNotFoundException e) {
                // If opening fails the stream stays null, so this chunk is dropped and the next
                // write tries to open the file again.
                e.printStackTrace();
            }
        }
        try {
            if (outputStream != null){
                outputStream.write(bytes);
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
