/*
 * Callback that receives integer progress updates from video processing.
 */
package com.talvanor.videostabilizer;

public interface OnVideoProcessProgressListener {
    void onProgress(int progress);
}
