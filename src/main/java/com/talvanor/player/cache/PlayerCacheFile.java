/*
 * Spools raw stream data through a per-player file: writeData appends length-prefixed records,
 * while a reader thread started by start reads them back in order and passes each to the listener.
 * The constructor recreates the file and opens both an output and an input stream on it, so the
 * reader trails the writer through the same file. The reader ends when stop is called, when it
 * finds no data after setDataSourceClose(true) (then calling onEnd), or after 50 empty polls of
 * 100 ms. stop closes and nulls the streams while other threads may still use them, so each user
 * reads the field once into a local.
 */
package com.talvanor.player.cache;

import com.talvanor.player.PlayerConfig;
import com.talvanor.player.interfaces.RtpCacheListener;
import com.talvanor.player.utils.ParseUtils;
import com.talvanor.player.utils.PlayerLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 播放原始流缓存
 */
public class PlayerCacheFile {

    private final static String TAG = "PlayerCacheFile";
    private int emptyDataSleepTime;
    private FileOutputStream outputStream;
    private FileInputStream inputStream;
    private FileOutputStream resourceOutputStream;
    private RtpCacheListener listener;
    private ReadRtpCacheThread readFileThread;
    /**
     * Written through setDataSourceClose and polled by the reader thread, hence volatile.
     */
    private volatile boolean isDataSourceClose;

    /**
     * isStop stays true once set; running is true only between start and stop.
     */
    private volatile boolean isStop;
    private volatile boolean running;

    public PlayerCacheFile(int playerId, int emptyDataSleepTime, RtpCacheListener listener) {
        this.listener = listener;
        this.emptyDataSleepTime = emptyDataSleepTime;

        // One file per player id; an old file is deleted so stale records from an earlier session
        // are not read back.
        String path = PlayerConfig.CACHE_DIRECTORY + File.separator + "rtp_cache_" + playerId;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            outputStream = new FileOutputStream(file);
            // The input stream starts at offset 0 of the new, empty file and advances only as
            // records are read.
            inputStream = new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
            PlayerLog.e(TAG, "IOException: " + e.getMessage());
        }

        // With PlayerConfig.writeData set, a second file keeps the raw bytes without length
        // prefixes.
        if (PlayerConfig.writeData) {
            String resourcePath = PlayerConfig.CACHE_DIRECTORY + File.separator + "resource_" + playerId;
            File resourceFile = new File(resourcePath);
            if (resourceFile.exists()) {
                resourceFile.delete();
            }
            try {
                resourceOutputStream = new FileOutputStream(resourceFile);
            } catch (IOException e) {
                e.printStackTrace();
                PlayerLog.e(TAG, "IOException: " + e.getMessage());
            }
        }
    }

    public void writeData(byte[] data, int dataLength) {
        // Read once: stop may null the fields from the reader thread meanwhile.
        FileOutputStream outputStream = this.outputStream;
        FileOutputStream resourceOutputStream = this.resourceOutputStream;
        try {
            if (outputStream != null) {
                // Each record is a 4-byte length followed by that many bytes, so a 1,400-byte
                // packet takes 1,404 bytes; readRtpData decodes the prefix with
                // ParseUtils.byteArrayToInt, which must match this encoding.
                outputStream.write(ParseUtils.intToByteArray(dataLength)); // 写入的是整个rtp的大小
                outputStream.write(data, 0, dataLength);
            }
            if (PlayerConfig.writeData && resourceOutputStream != null) {
                resourceOutputStream.write(data, 0, dataLength);
            }
        } catch (IOException e) {
            e.printStackTrace();
            PlayerLog.e(TAG, "IOException: " + e.getMessage());
        }
    }

    public void start() {
        // Set before the thread starts, so isRunning is true at once.
        running = true;
        readFileThread = new ReadRtpCacheThread();
        readFileThread.start();
    }

    public void stop() {
        PlayerLog.d(TAG, "cache file stop...");
        // isStop is set first so the reader loop and its partial-read loop both exit; the
        // interrupt cuts short a sleep or a paused wait.
        isStop = true;
        running = false;
        if (readFileThread != null) {
            readFileThread.interrupt();
        }

        if (outputStream != null) {
            try {
                // A field is nulled only after its close succeeds; after an IOException it keeps
                // the stream.
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
                PlayerLog.e(TAG, "IOException: " + e.getMessage());
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
                PlayerLog.e(TAG, "IOException: " + e.getMessage());
            }
        }
        if (resourceOutputStream != null) {
            try {
                resourceOutputStream.close();
                resourceOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
                PlayerLog.e(TAG, "IOException: " + e.getMessage());
            }
        }
    }

    public boolean isStop() {
        return isStop;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 设置前端拉流的数据源（如rtsp）已结束，缓存中只剩最后的数据了，
     * 读取没有数据时就可以直接stop，
     * 否则无数据时会等待5秒才会调用stop方法
     */
    public void setDataSourceClose(boolean dataSourceClose) {
        isDataSourceClose = dataSourceClose;
    }

    public boolean availableData() {
        // Read once: the reader thread's stop may null the field meanwhile.
        FileInputStream inputStream = this.inputStream;
        try {
            // Counts only bytes already written but not yet read.
            return inputStream != null && inputStream.available() > 0;
        } catch (IOException e) {
            e.printStackTrace();
            PlayerLog.e(TAG, "IOException: " + e.getMessage());
        }
        return false;
    }

    private class ReadRtpCacheThread extends Thread {
        /**
         * While set, run blocks on lock until readResume notifies it; readPause itself wakes
         * nothing.
         */
        private boolean isReadPaused = false;
        private final Object lock = new Object();

        private void onThreadWait() {
            try {
                synchronized (lock) {
                    // Any exception, including the interrupt from stop, ends the wait, and run
                    // then rechecks isStop.
                    lock.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
                PlayerLog.e(TAG, "IOException: " + e.getMessage());
            }
        }

        public void readPause() {
            isReadPaused = true;
        }

        public void readResume() {
            isReadPaused = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            int emptyTimes = 0; // 读取无数据的次数
            // 50 polls of 100 ms make the 5 s limit.
            int timeout = 5000 / 100; // 超过5000毫秒写入无数据就认为结束了(5s)
            while (!isStop) {
                if (isReadPaused) {
                    onThreadWait();
                    continue;
                }
                byte[] data = readRtpData();
                if (data != null && data.length > 0) {
                    emptyTimes = 0;
                    if (listener != null) {
                        listener.onReceiveData(data);
                    }
                } else if (!isStop) { // a read cut off by stop is no empty read
                    PlayerLog.debugOnly(TAG, "read no data，" + " isDataSourceClose: " + isDataSourceClose + ", emptyCount: " + emptyTimes);
                    if (isDataSourceClose) { // 前端拉流源已结束就可以直接结束
                        PlayerLog.d(TAG, "isDataSourceClose is close, stop cache and call listener.onEnd()");
                        // Calling stop from the reader thread sets isStop, so this loop exits on
                        // its next check; onEnd follows stop.
                        PlayerCacheFile.this.stop();
                        if (listener != null) {
                            listener.onEnd();
                        }
                    } else {
                        emptyTimes++;
                        if (emptyTimes > timeout) {
                            PlayerLog.d(TAG, "empty over " + (timeout * 100 / 1000) + "s, return...");
                            // This timeout path stops without calling onEnd.
                            PlayerCacheFile.this.stop();
                        } else { // 没数据，休眠等待
                            try {
                                // An interrupt from stop ends the sleep early, and the loop then
                                // sees isStop.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                PlayerLog.e(TAG, "ReadRtpCacheThread InterruptedException: " + e.getMessage());
                            }
                        }
                    }
                }
            }
            PlayerLog.d(TAG, "ReadRtpCacheThread run over... isStop: " + isStop);
        }

        @Override
        public void interrupt() {
            super.interrupt();
        }

        /**
         * 读取一条数据：先读4字节长度，再读对应长度的数据
         */
        private byte[] readRtpData() {
            // Read once: stop may null the field from another thread meanwhile.
            FileInputStream inputStream = PlayerCacheFile.this.inputStream;
            if (inputStream == null) {
                PlayerLog.d(TAG, "inputStream is null");
                return null;
            }
            byte[] data = null;
            try {
                // More than 4 bytes are needed, the prefix plus at least one payload byte; a lone
                // prefix is left unread and run counts it as an empty read.
                if (inputStream.available() <= 4) {
                    PlayerLog.debugOnly(TAG, "inputStream available length <= 4");
                    return null;
                }
                data = new byte[4]; // 先读长度
                inputStream.read(data);
                int length = ParseUtils.byteArrayToInt(data, 0);
                // A non-positive length yields null, which run counts as an empty read.
                if (length <= 0) {
                    PlayerLog.d(TAG, "get length: " + length);
                    return null;
                }
                data = new byte[length]; // 开始读取数据
                int currentLength = 0;
                // Partial reads are retried every 100 ms until the full payload arrives or stop is
                // set. If stopped, null is returned for the partly read record.
                while (currentLength < length && !isStop) {
                    // The writer puts the prefix and the payload in separate writes, so the
                    // payload may still be arriving after the prefix has been read.
                    int readLength = inputStream.read(data, currentLength, length - currentLength);
                    PlayerLog.debugOnly(TAG, "read length: " + readLength + ", current length: " + currentLength + ", length: " + length);
                    if (readLength > 0) {
                        currentLength += readLength;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return currentLength == length ? data : null;
            } catch (IOException e) {
                e.printStackTrace();
                PlayerLog.e(TAG, "IOException: " + e.getMessage());
            }
            // a record cut off by the error (stop closes the stream) is not a record
            return null;
        }
    }
}
