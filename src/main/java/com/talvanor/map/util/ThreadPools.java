/*
 * Holds two process-wide executors. One is a single worker thread that runs tasks one at a time in
 * submission order. The other has 3 core threads and grows to 5 only once its 60-slot queue is
 * full, after which a new task evicts the oldest queued one. recycle shuts both down, and the
 * static fields are never recreated.
 */
package com.talvanor.map.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private static ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(3, 5, 60, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(60),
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

    /**
     * Afterwards execute drops tasks silently under the discard policy, while executeSingle and
     * submitSingle throw RejectedExecutionException.
     */
    public static void recycle() {
        poolExecutor.shutdown();
        singleThreadExecutor.shutdown();
    }
}
