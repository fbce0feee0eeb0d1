/*
 * Shares two static executors. One is a single thread that runs tasks one at a time in submission
 * order; the other is a pool for tasks that may run in parallel. recycle shuts both down, and the
 * fields are never recreated. After that, the single thread executor throws on new tasks and the
 * pool silently drops them.
 */
package com.talvanor.player.video;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    private static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Keeps three core threads and adds up to five when the 60-slot queue is full; extra threads
     * end after 60 idle seconds. When five are busy and the queue is full, the oldest queued task
     * is dropped.
     */
    private static ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(3, 5, 60,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(60), new ThreadPoolExecutor.DiscardOldestPolicy());

    public static void executeSingle(Runnable runnable){
        singleThreadExecutor.execute(runnable);
    }


    public static Future submitSingle(Runnable runnable){
        return singleThreadExecutor.submit(runnable);
    }

    public static void execute(Runnable runnable){
        poolExecutor.execute(runnable);
    }

    /**
     * 回收
     */
    public static void recycle(){
        poolExecutor.shutdown();
        singleThreadExecutor.shutdown();
    }
}
