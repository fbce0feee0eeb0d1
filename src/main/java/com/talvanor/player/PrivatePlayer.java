/*
 * Plays a stream fetched by a private-protocol worker thread, which init builds as a playback
 * thread when the options ask for playback and as a preview thread otherwise. The thread reports
 * through dataListener: a header chunk (type 1) sets the total time and initializes the player,
 * media chunks (type 0) go to inputData, and any other type reports a failure. For formats other
 * than PS and TS, startPlay initializes the player first and arms a one-shot 3 MiB buffer. That
 * buffer gathers early chunks, is flushed once and then dropped, after which chunks pass straight
 * through.
 */
package com.talvanor.player;

import com.talvanor.player.constants.VideoFormat;
import com.talvanor.player.interfaces.IPrivateDataListener;
import com.talvanor.player.thread.BasePrivateProtocolThread;
import com.talvanor.player.thread.PrivateProtocolPlaybackThread;
import com.talvanor.player.thread.PrivateProtocolPreviewThread;
import com.talvanor.player.utils.ParseUtils;
import com.talvanor.player.utils.PlayerLog;

import java.util.Arrays;

class PrivatePlayer extends BaseHikPlayer {
    private static final String TAG = "PrivateHatPlayer";
    private byte[] buffer;
    /**
     * With a null buffer, 0 means buffering is off, and 0 is also the initial value, so PS and TS
     * streams never buffer.
     */
    private int bufferIndex; // 为-1且buffer为空时表示需要初始化buff

    private BasePrivateProtocolThread privateProtocolThread;

    public PrivatePlayer(PlayerOptions playOptions) {
        super(playOptions);
        init(playOptions);
    }

    private void init(PlayerOptions playOptions){
        if(playOptions.isPlayback()){
            privateProtocolThread = new PrivateProtocolPlaybackThread(
                    playOptions.getServerIp(),
                    playOptions.getServerPort(),
                    playOptions.getUrl(),
                    0,
                    playOptions.getSeekTime(),
                    playOptions.getStreamType());
        }else{
            privateProtocolThread = new PrivateProtocolPreviewThread(
                    playOptions.getServerIp(),
                    playOptions.getServerPort(),
                    playOptions.getStreamType(),
                    playOptions.getChanNo());
        }
        privateProtocolThread.setSecurityContext(playOptions.getSecurityContext());
        privateProtocolThread.setDataListener(dataListener);
    }

    private final IPrivateDataListener dataListener = new IPrivateDataListener() {
        @Override
        public void onReceiveData(int dataType, byte[] data, long dataOffset, long fileLength) {
            if (dataType == 1) { // 接收头部信息
                PlayerLog.d(TAG, "get header info: " + ParseUtils.bytesToHexStringLog(data));
                analyzeHikHeaderData(data);
                initPlayer(data, data.length);
            } else if (dataType == 0) { // 接收视频数据
                if (data == null) {
                    return;
                }
                // Allocates only on the first media chunk after useBuffData; after a flush the
                // index is 0, so the buffer is never rebuilt.
                if (needInitBuffData()) {
                    buffer = new byte[3 * 1024 * 1024];
                    bufferIndex = 0;
                }
                if (buffer != null) {
                    // Flushes when the chunk would overflow the buffer or when buffered plus new
                    // bytes equal fileLength. Example: with 3,145,728 bytes of room, 3,000,000
                    // buffered and a 200,000-byte chunk, 3,200,000 exceeds the room, so the
                    // buffered bytes go first and then the chunk, keeping their order.
                    if (bufferIndex + data.length > buffer.length || bufferIndex + data.length == fileLength) {
                        // Skipped when the very first chunk triggers the flush, so an empty buffer
                        // is never fed.
                        if (bufferIndex > 0) {
                            inputData(buffer, bufferIndex);
                        }
                        inputData(data, data.length);
                        noUseBuffData();
                    } else {
                        System.arraycopy(data, 0, buffer, bufferIndex, data.length);
                        bufferIndex += data.length;
                    }
                } else {
                    // Reached when buffering was never armed or has already been flushed.
                    inputData(data, data.length);
                }
            } else { // 接口调用失败
                playFailCallback(-1, "private protocol get file data fail");
            }
        }

        @Override
        public void onDownloadOver(boolean success) {
            PlayerLog.d(TAG, "onDownloadOver, success: " + success);
            if (!success) {
                playFailCallback(-1, "play fail");
                return;
            }

            // 设置cachefile的数据源已关闭
            if (rtpCacheFile != null) {
                // Marks the cache file's source as ended, so its reader can finish once the cached
                // data runs out instead of waiting out its empty-read timeout.
                rtpCacheFile.setDataSourceClose(true);
            }
        }
    };

    /**
     * 初始化播放器
     */
    @Override
    public boolean startPlay() {
        super.startPlay();
        // PS and TS streams wait for the header chunk to initialize the player, so buffering stays
        // off for them.
        if (playOptions.getVideoFormat() != VideoFormat.PS && playOptions.getVideoFormat() != VideoFormat.TS) {
            useBuffData();
            if (!initPlayer(null, 0)) { // 只有格式不为0或2时，才提前初始化播放器
                playFailCallback(getLastError(), "init player fail");
                return false;
            }
        }
        // The thread only starts here, after the player and the buffer state are ready for its
        // first chunk.
        privateProtocolThread.start();
        return true;
    }

    @Override
    public boolean stopPlay() {
        // The fetch thread is interrupted before the base player is stopped and released.
        privateProtocolThread.interrupt();
        super.stopPlay();
        super.release();
        return true;
    }

    /**
     * 是否需要重新初始化缓存数据，初始化为-1时会在这里等于true，初始化buff后置 index = 0，用完buff后置index为0
     */
    private boolean needInitBuffData() {
        return buffer == null && bufferIndex == -1;
    }

    /**
     * 使用buff缓存数据
     */
    private void useBuffData() {
        buffer = null;
        bufferIndex = -1;
    }

    private void noUseBuffData() {
        buffer = null;
        // Setting 0 rather than -1 keeps needInitBuffData false, so buffering does not restart.
        bufferIndex = 0;
    }

    /**
     * 解析头文件数据，提取startTime,endTime,fileSize
     * 作用：获取文件总的播放时间
     */
    private void analyzeHikHeaderData(byte[] headerData) {
        PlayerLog.d(TAG, "analyzeHikHeaderData");
        // The fields sit at fixed offsets in the first 40 bytes: start at 24–27, end at 28–31 and
        // file size at 32–35, each little-endian.
        if (playOptions.getTotalTime() <= 0 && headerData != null && headerData.length >= 40) { // 只有没主动设置过时才去设置时间，并且头部信息不为空
            byte[] head = Arrays.copyOfRange(headerData, 0, 40);
            int startTime = ParseUtils.bytesToIntLittle(Arrays.copyOfRange(head, 24, 28), 0); // 开始时间
            int endTime = ParseUtils.bytesToIntLittle(Arrays.copyOfRange(head, 28, 32), 0); // 结束时间
            int fileSize = ParseUtils.bytesToIntLittle(Arrays.copyOfRange(head, 32, 36), 0); // 文件大小
            PlayerLog.d(TAG, "startTime: " + startTime + ", endTime: " + endTime + ", fileSize: " + fileSize);
            // Example: start 1,000 and end 1,600 give a total time of 600; the file size is only
            // logged.
            playOptions.totalTime = endTime - startTime;
        }
    }


    @Override
    public boolean handleSeek(int seekTime) {
        // Seeking is never handled by this player.
        return false;
    }

    @Override
    public boolean openStream(byte[] data, int length) {
        return player.openStream(playerPortId, data, length, playOptions.getBuffSize());
    }
}
