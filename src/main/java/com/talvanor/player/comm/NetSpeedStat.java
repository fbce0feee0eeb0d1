package com.talvanor.player.comm;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 网速统计
 */
public class NetSpeedStat {
    private static final int DURATION = 1000;
    private long receiveBytes; // 每次1000ms后更新，并累加到totalReceiveBytes中
    private long totalReceiveBytes;
    private Timer timer;
    private TimerTask timerTask;

    public synchronized void receiveBytes(long bytes) {
        receiveBytes += bytes;
    }

    public long getTotalReceiveBytes() {
        return totalReceiveBytes;
    }

    /**
     * Any earlier timer is cancelled first, so only one task counts at a time. The first tick
     * fires at once, then every DURATION (1000 ms), so each callback reports about one second of
     * bytes.
     */
    public void start(NetSpeedStatListener listener) {
        stop();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Order matters: add to the total before the callback and reset after it, so the
                // listener sees this second's bytes and the updated total. receiveBytes waits
                // meanwhile, so no bytes are lost between them.
                synchronized (NetSpeedStat.this) {
                    totalReceiveBytes += receiveBytes;
                    if (listener != null)
                        listener.onReceiveBytes(receiveBytes, totalReceiveBytes);
                    receiveBytes = 0;
                }
            }
        };
        timer.schedule(timerTask, 0, DURATION);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public interface NetSpeedStatListener {
        void onReceiveBytes(long increaseBytes, long totalBytes);
    }
}
