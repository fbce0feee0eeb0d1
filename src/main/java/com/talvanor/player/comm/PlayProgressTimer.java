/*
 * Calls a listener's onProgress every 100 ms on a java.util.Timer thread, with the first tick at
 * once. start first stops any running timer, so a second start replaces the first timer rather
 * than adding one. stop sets isStop, so a tick that begins after stop returns without calling
 * back.
 */
package com.talvanor.player.comm;

import java.util.Timer;
import java.util.TimerTask;

public class PlayProgressTimer {

    private static final int DURATION = 100;
    private Timer timer;
    private TimerTask timerTask;
    private boolean isStop;

    public void start(ProgressTimerListener progressListener) {
        stop();
        isStop = false;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (isStop)
                    return;
                if (progressListener != null)
                    progressListener.onProgress();
            }
        };
        timer.schedule(timerTask, 0, DURATION);
    }

    public void stop() {
        isStop = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public interface ProgressTimerListener {
        void onProgress();
    }
}
