/*
 * Loads the OpenCV and videostabilizer native libraries on class load. init hands the app's
 * AssetManager and an output directory to native code, while processVideo, cancel and
 * setProgressCallback call straight into native methods.
 */
package com.talvanor.videostabilizer;

import android.content.Context;
import android.content.res.AssetManager;

import java.util.Map;

public class VideoStabilizerLib {
    public native Map<String, Object> processVideo(
            String inputPath,
            String outputPath,
            Map<String, Object> config
    );

    public native void cancel();

    public native void setProgressCallback(OnVideoProcessProgressListener listener);

    public void init(Context context, String outputDirPath) {
        nativeInitAssetManager(context.getAssets(), outputDirPath);
    }

    private static native void nativeInitAssetManager(AssetManager assetManager, String outputDirPath);

    static {
        System.loadLibrary("opencv_java4");
        System.loadLibrary("videostabilizer");
    }
}
