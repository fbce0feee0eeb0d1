/*
 * Holds two process-wide executors created at class load: a single thread that runs its tasks one
 * at a time in submission order, and a bounded pool. recycle shuts both down, and because they are
 * static fields set only in static blocks, nothing recreates them afterwards.
 */
package com.talvanor.transform_plugin;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static ExecutorService singleThreadExecutor;
    static {
        singleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    public static void executeSingle(Runnable runnable) {
        singleThreadExecutor.execute(runnable);
    }

    public static Future submitSingle(Runnable runnable) {
        return singleThreadExecutor.submit(runnable);
    }

    private static ThreadPoolExecutor poolExecutor;
    static {
        int corePoolSize = 3;
        int maximumPoolSize = 5;
        long keepAliveTime = 60;
        TimeUnit unit = TimeUnit.SECONDS;
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(60);
        // New tasks go to 3 core threads, then wait in a queue of 60; only when the queue is full
        // does the pool grow to 5 threads, and beyond that the oldest queued task is dropped to
        // admit the new one.
        RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.DiscardOldestPolicy();

        poolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, rejectedExecutionHandler);
    }

    public static void execute(Runnable runnable) {
        poolExecutor.execute(runnable);
    }

    public static void recycle(){
        poolExecutor.shutdown();
        singleThreadExecutor.shutdown();
    }
}
