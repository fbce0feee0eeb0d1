/*
 * Holds two executors shared across the process. One runs tasks one at a time in submission order.
 * The other has 3 to 5 threads and a 60-task queue, and when it is saturated it drops the oldest
 * queued task to admit the new one. recycle() shuts both down permanently.
 */
package com.talvanor.player.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    private static ExecutorService singleThreadExecutor = Executors
            .newSingleThreadExecutor();
    /**
     * Threads beyond the third start only once the queue holds 60 tasks.
     */
    private static ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(3,
            5, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(60),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    public static void executeSingle(Runnable runnable) {
        singleThreadExecutor.execute(runnable);
    }

    public static Future submitSingle(Runnable runnable) {
        return singleThreadExecutor.submit(runnable);
    }

    public static void execute(Runnable runnable) {
        poolExecutor.execute(runnable);
    }


    public static void recycle() {
        poolExecutor.shutdown();
        singleThreadExecutor.shutdown();
    }
}
