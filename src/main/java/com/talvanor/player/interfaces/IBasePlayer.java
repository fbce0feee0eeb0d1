/*
 * Declares a player's controls: start, pause, resume, stop, seek and release, recording and photo
 * capture to relative paths, sound, flips, image parameters and play speed. It also returns its
 * listener, the played time and the picture size.
 */
package com.talvanor.player.interfaces;

import android.graphics.SurfaceTexture;
import android.util.Size;

import com.talvanor.player.constants.PlaySpeed;

public interface IBasePlayer {
    IPlayerListener getPlayerListener();

    boolean startPlay();

    boolean setSurfaceTexture(SurfaceTexture surfaceTexture);

    boolean stopPlay();

    boolean pausePlay();

    boolean resumePlay();

    int getPlayedTime();

    boolean seek(int seek);

    void release();

    boolean startRecordVideo(String relativePath);

    String stopRecordVideo();

    boolean playSound(boolean enable);

    boolean capturePhoto(String relativePath);

    boolean setHorizontalFlip(boolean horizontalFlip);

    boolean setVerticalFlip(boolean verticalFlip);

    Size getPictureSize();

    boolean setImageParam(int type, int value);

    boolean setPlaySpeed(PlaySpeed playSpeed);
}
