/*
 * Pulls a stream through an NPC client and feeds it into a Player port for live view, playback or
 * local files. openNpc creates and opens the client. Its data reaches the per-instance callback
 * through a static dispatcher keyed by client id. initPlayer configures and starts a port using
 * the first data block it is given, and inputData feeds later blocks either directly or through a
 * local cache file. In playback a timer runs handlePlayProgress, which reports progress and uses
 * runnables posted to the main thread to decide between play end and failure. release tears down
 * the NPC client, the port and the cache, in that order.
 */
package com.talvanor.player;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.util.SparseIntArray;

import com.talvanor.player.cache.PlayerCacheFile;
import com.talvanor.player.comm.NetSpeedStat;
import com.talvanor.player.comm.PlayProgressTimer;
import com.talvanor.player.constants.PlaySpeed;
import com.talvanor.player.constants.StreamType;
import com.talvanor.player.constants.TransportLayerProtocol;
import com.talvanor.player.interfaces.IBasePlayer;
import com.talvanor.player.interfaces.IPlayerListener;
import com.talvanor.player.interfaces.RtpCacheListener;
import com.talvanor.player.utils.FileUtil;
import com.talvanor.player.utils.HikPlayerUtil;
import com.talvanor.player.utils.PlayerLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;
import org.hik.npc.NPCConvert;
import org.hik.npc.NPCConvertCB;

abstract class BaseHikPlayer implements IBasePlayer {

    private static final String TAG = "BaseHatPlayer";
    /**
     * Sentinel meaning a baseline or playedTime has not been captured yet. It is compared with ==,
     * so any other value, even a negative one, counts as set.
     */
    protected static final int UNASSIGNED_START_TIME = -999;

    /**
     * Per-instance receiver for stream data. openNpc copies it into the static map under
     * npcClientId, so it must be set before openNpc to take effect.
     */
    protected NPCConvertCB.NPCDataCB npcDataCallback;

    protected NPCConvert npc;
    protected Player player;

    /**
     * -1 means there is no NPC client; npcValid tests exactly this value.
     */
    protected long npcClientId = -1L;
    /**
     * A negative value means there is no player port; playerValid and handlePlayProgress test for
     * >= 0.
     */
    protected int playerPortId = -1;
    protected PlayerCacheFile rtpCacheFile;
    protected PlayerOptions playOptions;
    protected PlayProgressTimer playProgressTimer;

    /**
     * Set when the NPC reports the stream closed (message types 1 and 2). Until then,
     * handlePlayProgress skips its end-or-fail logic unless the cache has stopped. openNpc and
     * seek clear it.
     */
    protected boolean npcStreamClosed = false;

    /**
     * The rate the player is at, as a PlaySpeed value. setPlaySpeed counts its steps relative to
     * this, so it must match the player's real rate. startPlay resets it to 1x.
     */
    protected int currentPlaySpeed;
    private NetSpeedStat netSpeedStat;

    private FileOutputStream recordOutputStream;
    private String recordSavePath;
    /**
     * Bytes left in the player's source buffer, sampled on each progress check. Zero after the
     * stream has closed triggers the end-or-fail decision.
     */
    private int bufferRemain;

    private long globalLastPlayedTime;
    /**
     * Static because the NPC library is given the single static npcDataCB. The synchronized
     * wrapper serializes put, get and remove coming from different threads.
     */
    private final static Map<Long, NPCConvertCB.NPCDataCB> npcDataCbMap = Collections.synchronizedMap(new HashMap<>());
    // 按 npcClientId 分发流数据回调
    private final static NPCConvertCB.NPCDataCB npcDataCB = new NPCConvertCB.NPCDataCB() {
        @Override
        public void onNPCData(long clientId, int dataType, byte[] data, int length) {
            // Data for an unknown client id, or for an id registered with a null callback, is
            // dropped silently.
            NPCConvertCB.NPCDataCB cb = npcDataCbMap.get(clientId);
            if (cb != null) {
                cb.onNPCData(clientId, dataType, data, length);
            }
        }
    };

    /**
     * Bound to the main looper, so every posted end or fail runnable runs on the main thread.
     * stopPlay and playEndCB clear all of its pending posts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Must be called before openNpc, which registers this reference. Changing it later does not
     * reroute data for a client that is already open.
     */
    protected void setNpcDataCallback(NPCConvertCB.NPCDataCB callback) {
        npcDataCallback = callback;
    }

    private void addNpcDataCbListener(NPCConvertCB.NPCDataCB cb) {
        // Without a valid client id there is no key, so nothing is registered.
        if (!npcValid()) return;
        npcDataCbMap.put(npcClientId, cb);
    }

    /**
     * Type 1 is a device close and is handled differently for live and playback. Type 2 only marks
     * the stream closed. Type 3 is only logged.
     */
    protected NPCConvertCB.NPCMsgCB npcMsgCB = new NPCConvertCB.NPCMsgCB() {
        @Override
        public void onNPCMsg(long lCliendID, int nMsgType, byte[] pMsg, int nLen) {
            PlayerLog.d(TAG, "onNPCMsg, msgType: " + nMsgType);
            switch (nMsgType) {
                case 1:
                    // 编码设备关流
                    if (!playOptions.isPlayback()) {
                        // For live streams a device close ends everything: stop, release, then
                        // report failure from the main thread.
                        stopAndRelease();
                        handler.postDelayed(npcCloseRunnable, 0);
                        return;
                    }
                    // Both values still at their initial state means no port was opened and no
                    // progress was ever computed before the close.
                    if (playerPortId < 0 && playedTime < 0) {
                        // 下载结束, 但却未取到下载数据, 则需要抛出错误
                        playFailCallback(-1, "not get stream and npc close, play fail");
                        return;
                    }
                    // 提前把远程取流关闭的开关设置为true, 供计算播放进度时判断
                    npcStreamClosed = true;
                    //使用缓存时需要告诉缓存关闭状态
                    if (rtpCacheFile != null) {
                        // With a cache, the player may still be consuming cached data, so no end
                        // is posted here. handlePlayProgress decides from the buffer state.
                        rtpCacheFile.setDataSourceClose(true);
                        handlePlayProgress();
                        return;
                    }
                    PlayerLog.d(TAG, "npc close, and post play end runnable...");
                    // 延迟1秒回调播放结束
                    handler.postDelayed(playEndRunnable, 1000);
                    // Runs a progress check now instead of waiting for the next tick. It may
                    // withdraw the pending end, or replace it with the fail runnable if the
                    // position is short of the total.
                    handlePlayProgress();
                    break;
                case 2:
                    // Unlike type 1 this never posts an end; the closed flag lets the next
                    // progress checks decide between end and fail.
                    npcStreamClosed = true;
                    //使用缓存时需要告诉缓存关闭状态
                    if (rtpCacheFile != null) {
                        rtpCacheFile.setDataSourceClose(true);
                        return;
                    }
                    handlePlayProgress();
                    break;
                case 3:
                    if (pMsg != null) {
                        PlayerLog.d(TAG, "NPC_STREAM_ANNOUCE: " + new String(pMsg));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posted with a delay so that a later progress check, a file-end callback or stopPlay can
     * cancel it before it reports failure.
     */
    private final Runnable npcCloseRunnable = () -> playFailCallback(-1, "npc stream closed");

    /**
     * Seconds played since the start baseline. It starts at the sentinel so a type 1 message can
     * tell that nothing was played.
     */
    private int playedTime = UNASSIGNED_START_TIME;
    /**
     * Last progress value reported per port. SparseIntArray.get returns 0 for a missing key, and
     * only positive, changed values are reported.
     */
    private final SparseIntArray progressMap = new SparseIntArray();
    /**
     * Reports final progress relative to the seek point, then calls onPlayEnd. Example: total 600
     * and seek 120 give onDisplay(0, 480, 600).
     */
    private final Runnable playEndRunnable = () -> {
        stopPlayProgress();
        if (getPlayerListener() != null) {
            PlayerLog.d(TAG, "playEndRunnable... playtime: " + playedTime + ", total: " + playOptions.getTotalTime());
            int total = playOptions.getTotalTime();
            int currentTime = total - playOptions.getSeekTime();
            getPlayerListener().onDisplay(0, currentTime, total);
            getPlayerListener().onPlayEnd();
        }
    };

    /**
     * Removing every pending handler post first cancels any queued fail or delayed end, so this
     * end is the one that fires.
     */
    protected PlayerCallBack.PlayerPlayEndCB playEndCB = new PlayerCallBack.PlayerPlayEndCB() {
        @Override
        public void onPlayEnd(int nPort) {
            PlayerLog.d(TAG, "file on play end...");
            handler.removeCallbacksAndMessages(null);
            handler.post(playEndRunnable);
        }
    };

    /**
     * Reused for each system-time conversion in the default time zone. Only differences between
     * two readings are used.
     */
    private final Calendar globalCalendar = Calendar.getInstance();
    /**
     * Epoch seconds of the first valid player system time after a reset; getPlayedTime subtracts
     * it from later readings.
     */
    private long globalStartPlayedTime = UNASSIGNED_START_TIME;
    /**
     * The player's played time captured at the first check after a frame was shown;
     * getRelativePlayedTime subtracts it.
     */
    protected int playedStartTime = UNASSIGNED_START_TIME;

    /**
     * Player and NPCConvert come from getInstance. Each instance identifies itself to them by its
     * own port and client id.
     */
    public BaseHikPlayer(PlayerOptions options) {
        playOptions = options;
        player = Player.getInstance();
        npc = NPCConvert.getInstance();
        initParams();
    }

    /**
     * Set by displayCB once a decoded frame is shown. getRelativePlayedTime takes no baseline
     * before this.
     */
    private boolean hasDisplayCB = false;

    private void initParams() {
    }

    /**
     * The client must exist before the transmit mode, data route and message callback can be bound
     * to its id. NPCOpenEx comes last, so data flows only after routing is registered. Any failure
     * returns false and leaves npcClientId set, so releaseNpc still closes and destroys it.
     */
    protected boolean openNpc(String url, int protocol, long startOffset) {
        // A new stream must not inherit a closed flag, which would let progress checks end or fail
        // it at once.
        npcStreamClosed = false;
        npcClientId = npc.NPCCreate(url, protocol);
        if (!npcValid()) {
            PlayerLog.d(TAG, "npc create fail");
            return false;
        }
        PlayerLog.d(TAG, "npcClientId: " + formatNpcId());

        // Only UDP gets explicit port settings; other protocols skip this call.
        if (playOptions.getTransportLayerProtocol() == TransportLayerProtocol.udp) {
            NPCConvert.NPC_PORT_INFO info = new NPCConvert.NPC_PORT_INFO();
            info.uMode = 1;
            info.uPort = 58802;
            info.uRange = 100;
            info.res = new byte[256];
            if (!npc.NPCSetTransmitModeEx(npcClientId, info)) {
                PlayerLog.d(TAG, "set NPCSetTransmitModeEx udp fail, " + getLastError());
                return false;
            }
        }
        addNpcDataCbListener(npcDataCallback);
        if (!npc.NPCSetMsgCB(npcClientId, npcMsgCB)) {
            PlayerLog.d(TAG, "npcSetMsgCallBack fail, " + getLastError());
            return false;
        }

        boolean open = npc.NPCOpenEx(npcClientId, npcDataCB, startOffset);
        if (!open) {
            PlayerLog.d(TAG, "npcOpen fail, " + open);
            return false;
        }

        // The listener is notified only after every step above has succeeded.
        if (getPlayerListener() != null) {
            getPlayerListener().onNpcOpenSuccess();
        }
        PlayerLog.d(TAG, "Npc open success");
        return true;
    }

    /**
     * Returns false only when getting a port, setting the stream mode, openStream, setting the
     * display callback, or starting play fails. Other settings are only logged on failure. On
     * success it notifies onPlaySuccess, then starts the progress timer, the cache file and the
     * speed stats.
     */
    protected boolean initPlayer(byte[] data, int length) {
        PlayerLog.d(TAG, "initPlayer, data length: " + length);

        // configure player log
        if (PlayerConfig.enableSdkLog) {
            PlayerLog.d(TAG, "config player log...");
            player.openDebugLogByCB(0, new PlayerCallBack.PlayerLogCB() {
                @Override
                public void onLog(int nPort, int nLogType, int nErrorCode, String sLogMessage, int nMessageLength) {
                    PlayerLog.d("Player SDK", "port: " + nPort + ", level: "
                            + nLogType + ", module: " + nErrorCode + ", log: " + sLogMessage);
                }
            });
        }

        // Every later call uses this port. It stays set even if a later step returns false, so
        // releasePlayer still frees it.
        playerPortId = player.getPort();
        if (playerPortId < 0) {
            PlayerLog.e(TAG, "player get port fail");
            return false;
        }
        PlayerLog.d(TAG, "player version: " + Integer.toHexString(player.getSdkVersion()));

        // Local files skip the stream mode, matching releasePlayer, which skips closeStream for
        // them.
        if (playOptions.getStreamType() != StreamType.LOCAL_FILE) {
            // 设置流模式: 回放为文件模式(1), 否则为实时流模式(0)
            if (!player.setStreamOpenMode(playerPortId, playOptions.isPlayback() ? 1 : 0)) {
                PlayerLog.e(TAG, "setStreamOpenMode fail, error: " + getLastError());
                return false;
            }
        }

        // 解码用的密钥信息
        byte[] secretKey = playOptions.getSecretKey();
        if (secretKey != null && secretKey.length > 0) {
            // 在调用解码接口之前调用
            if (!player.setSecretKey(playerPortId, 1, secretKey, secretKey.length * 8)) {
                PlayerLog.e(TAG, "player setSecretKey error with " + getLastError());
            }
        }

        // set other param
        if (!openStream(data, length)) {
            PlayerLog.e(TAG, "player set other info fail" + getLastError());
            return false;
        }

        if (!player.setDisplayBuf(playerPortId, 15)) {
            PlayerLog.e(TAG, "player setDisplayBuf error with " + getLastError());
        }

        // 非多轨播放时设置硬解码或软解码
        if (!playOptions.isMultiTrack() &&
                !player.setHardDecode(playerPortId, playOptions.isHardDecode() ? 1 : 0)) {
            PlayerLog.e(TAG, "player setHardDecode error with " + getLastError());
        }

        if (playOptions.isPlaySound() && !player.playSound(playerPortId)) {
            PlayerLog.e(TAG, "player playSound error with " + getLastError());
        }

        // 多路流播放相关设置
        if (playOptions.isMultiTS() && !player.setTargetStreamPID(playerPortId, 256)) {
            PlayerLog.e(TAG, "player setTargetStreamPID error with " + getLastError());
        }

        if (PlayerConfig.writeData) {
            player.configureWriteDataPath(playerPortId, PlayerConfig.CACHE_DIRECTORY);
            boolean result = player.switchToWriteData(playerPortId, 1, 0);
            PlayerLog.d(TAG, "player switchToWriteData: " + result);
        }

        // 设置解码回调, 可以返回解码后YUV数据
        if (!player.setDisplayCB(playerPortId, playOptions.isPlayback() ? displayCB : null)) {
            PlayerLog.e(TAG, "player setDisplayCB error with " + getLastError());
            return false;
        }

        // 同步组
        if (playOptions.isSyncGroup()) {
            player.setSycGroup(playerPortId, 1);
        }

        // 播放结束回调
        if (!player.setFileEndCB(playerPortId, playEndCB)) {
            PlayerLog.e(TAG, "set file end cb fail, code: " + getLastError());
        }

        // 开始播放
        PlayerLog.d(TAG, "player playEx with surface: " + playOptions.getSurfaceTexture() + ", playerPortId: " + playerPortId + "---" + playOptions.getSurfaceTexture());
        // Multi-track starts with playMultiTrack and binds the surface separately, with binding
        // errors only logged. A single track binds the surface inside playEx.
        if (playOptions.isMultiTrack()) {
            if (!player.playMultiTrack(playerPortId, -1)) {
                PlayerLog.e(TAG, "player playMultiTrack error with " + getLastError());
                return false;
            }
            PlayerLog.d(TAG, "player playMultiTrack success..., playerPortId: " + playerPortId + "---" + playOptions.getSurfaceTexture());
            if (!player.setVideoWindowExMultiTrack(playerPortId, 0,
                    playOptions.getSurfaceTexture(), 0)) {
                PlayerLog.i(TAG, "setVideoWindowExMultiTrack error with " + getLastError());
            }
        } else {
            if (!player.playEx(playerPortId, playOptions.getSurfaceTexture())) {
                PlayerLog.e(TAG, "player playEx error with " + getLastError());
                return false;
            }
            PlayerLog.d(TAG, "player playEx success..., playerPortId: " + playerPortId + "---" + playOptions.getSurfaceTexture());
        }

        if (getPlayerListener() != null) {
            getPlayerListener().onPlaySuccess();
        }

        // These three are set up only after play has started; any earlier false return leaves them
        // unset.
        startProgressTimer();
        initCacheFile();
        initNetSpeedStat();
        return true;
    }

    /**
     * Implemented by subclasses to hand the first data block to the port. It runs after the stream
     * mode and secret key are set and before display buffers, decoding mode and play start. A
     * false return aborts initPlayer.
     */
    public abstract boolean openStream(byte[] data, int length);

    /**
     * Only playback gets a timer; for live streams no timer is created.
     */
    private void startProgressTimer() {
        PlayerLog.d(TAG, "startProgressTimer...");
        if (playOptions.isPlayback()) {
            playProgressTimer = new PlayProgressTimer();
            playProgressTimer.start(this::handlePlayProgress);
        }
    }

    /**
     * Computes played time and fills in the total from the player when the options lack it. It
     * reports changed, positive progress. It posts the end as soon as seek plus played time
     * reaches the total. Otherwise, once the stream is closed or the cache has stopped, it uses
     * the source buffer to choose between end and failure.
     */
    private void handlePlayProgress() {
        if (playerPortId >= 0) {
            playedTime = getPlayedTime();
            bufferRemain = player.getSourceBufferRemain(playerPortId);
            int total = playOptions.getTotalTime();
            if (total <= 0) {
                total = (int) player.getFileTime(playerPortId);
                // Stores the player's file time in the options so later checks and playEndRunnable
                // use it.
                playOptions.totalTime = total;
                PlayerLog.d(TAG, "total time from getFileTime: " + total);
            }
            // for seek to update progress
            if (getPlayerListener() != null) {
                // Skips unchanged and non-positive values, so a paused or not-yet-started stream
                // sends no repeated progress.
                if (progressMap.get(playerPortId) != playedTime && playedTime > 0) {
                    progressMap.put(playerPortId, playedTime);
                    getPlayerListener().onDisplay(0, playedTime, total);
                }
            }
            PlayerLog.d(TAG, "port: " + playerPortId + " - buffer source remain: " + bufferRemain
                    + ", play-seek-total: " + playedTime + " - " + playOptions.getSeekTime() +
                    " - " + playOptions.getTotalTime() + ", playedStartTime: " + playedStartTime +
                    ", globalStartTime: " + globalStartPlayedTime + ", globalLastPlayedTime: " + globalLastPlayedTime);
            // Position in the whole file, since played time counts from the seek point. Example:
            // seek 100 and played 400 give 500.
            int currentPlayed = playedTime + playOptions.getSeekTime();
            // Reaching the total ends play after one second, whatever the stream or buffer state.
            // Any earlier pending end is removed so only one fires.
            if (total > 0 && (currentPlayed >= total)) {
                handler.removeCallbacks(playEndRunnable);
                handler.postDelayed(playEndRunnable, 1000);
                stopPlayProgress();
                return;
            }
            // 流未关闭且缓存未停止时不处理结束逻辑
            if (!npcStreamClosed && (rtpCacheFile == null || !rtpCacheFile.isStop())) {
                return;
            }
            // Cancels a pending close failure while data is still buffered, or when the buffer is
            // empty but the cache still holds data to feed.
            if (bufferRemain == 0) {
                if (rtpCacheFile != null && rtpCacheFile.availableData()) {
                    handler.removeCallbacks(npcCloseRunnable);
                }
            } else {
                handler.removeCallbacks(npcCloseRunnable);
            }
            if (bufferRemain == 0) {
                // 留2秒余量判断是否已播放到结尾
                if (currentPlayed >= (total - 2)) {
                    handler.removeCallbacks(playEndRunnable);
                    handler.postDelayed(playEndRunnable, 1000);
                } else {
                    PlayerLog.d(TAG, "remove play end runnable，because npc close exception...");
                    handler.removeCallbacks(playEndRunnable);
                    handler.removeCallbacks(npcCloseRunnable);
                    handler.postDelayed(npcCloseRunnable, 1000);
                }
                // The timer stops either way, so no later check revisits this decision.
                stopPlayProgress();
            } else {
                // Data is still buffered, so any previously posted end is withdrawn.
                handler.removeCallbacks(playEndRunnable);
            }
        }
    }

    /**
     * 优先返回基于播放库系统时间计算的已播放时长 (单位秒),
     * 获取不到系统时间时返回相对播放时长
     */
    @Override
    public int getPlayedTime() {
        // The player's system time takes priority. getGlobalPlayedTime returns 0 when none is
        // available, which selects the relative path. Example: a first reading of 1000 becomes the
        // baseline, and a later 1030 gives 30.
        globalLastPlayedTime = getGlobalPlayedTime();
        if (globalLastPlayedTime > 0) {
            if (globalStartPlayedTime == UNASSIGNED_START_TIME) {
                globalStartPlayedTime = globalLastPlayedTime;
            }
            playedTime = (int) (globalLastPlayedTime - globalStartPlayedTime);
        } else {
            playedTime = getRelativePlayedTime();
        }
        return playedTime;
    }

    private long getGlobalPlayedTime() {
        long playedTime = 0;
        Player.MPSystemTime systemTime = new Player.MPSystemTime();
        boolean result = player.getSystemTime(playerPortId, systemTime);
        if (!result) {
            PlayerLog.d(TAG, "player getSystemTime error with " + getLastError());
        } else {
            // clear() drops fields left from the previous reading, and ERA is pinned to AD before
            // the date is set.
            globalCalendar.clear();
            globalCalendar.set(Calendar.ERA, GregorianCalendar.AD);
            // Calendar 的月份从0开始
            globalCalendar.set(systemTime.year, systemTime.month - 1,
                    systemTime.day, systemTime.hour, systemTime.min, systemTime.sec);
            // Milliseconds are converted to whole seconds since the epoch.
            playedTime = globalCalendar.getTimeInMillis() / 1000;
        }
        return playedTime;
    }

    protected int getRelativePlayedTime() {
        // The player's own played time, used only as a difference from playedStartTime.
        int time = player.getPlayedTime(playerPortId);
        if (playedStartTime == UNASSIGNED_START_TIME) {
            PlayerLog.d(TAG, "getRelativePlayedTime, getPlayerPlayedTime: "
                    + time + ", this.playedTime: " + playedTime +
                    ", playedStartTime: " + playedStartTime + ", hasDisplayCB: " + hasDisplayCB);
            // Until a frame has been shown, no baseline is taken and 0 is returned, so progress
            // stays at zero.
            if (hasDisplayCB) {
                playedStartTime = time;
            } else {
                // 条件不成立就一直是默认值, 继续循环判断
                return 0;
            }
        }
        return time - playedStartTime;
    }

    /**
     * Called by startPlay and seek so that both time baselines are recaptured at the new position
     * and a newly shown frame is required first.
     */
    protected void resetPlayedStartTime() {
        playedStartTime = UNASSIGNED_START_TIME;
        globalStartPlayedTime = UNASSIGNED_START_TIME;
        hasDisplayCB = false;
    }

    /**
     * initPlayer registers this only for playback, while seek registers it in every mode. Its only
     * effect is to mark that a frame has been shown.
     */
    private PlayerCallBack.PlayerDisplayCB displayCB = new PlayerCallBack.PlayerDisplayCB() {
        @Override
        public void onDisplay(int nowPort, byte[] outData, int width, int height, int type, int stamp, int user, int reserved) {
            PlayerLog.debugOnly(TAG, "onDisplay: " + nowPort);
            hasDisplayCB = true;
        }
    };

    /**
     * Reads the error for the current port, so call it before releasePlayer resets the port to -1.
     */
    protected int getLastError() {
        return player.getLastError(playerPortId);
    }

    /**
     * Runs only when the options request caching. The cache is created but not started here;
     * inputData starts it on the first data block.
     */
    private void initCacheFile() {
        PlayerLog.d(TAG, "initCacheFile, isCache: " + playOptions.isUseCacheFile());
        if (!playOptions.isUseCacheFile()) return;
        // 创建本地缓存文件, 用于接收rtp码流
        rtpCacheFile = new PlayerCacheFile(playerPortId, 200, new RtpCacheListener() {
            @Override
            public void onReceiveData(byte[] data) {
                // Blocks the calling thread, retrying every 200 ms while the player rejects the
                // block, until it is accepted. If the port is released meanwhile, the block is
                // dropped.
                while (playerValid()) {
                    if (!player.inputData(playerPortId, data, data.length)) {
                        PlayerLog.debugOnly(TAG, "input fail, code: " + getLastError() + ", length: " + data.length);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
                // 这是播放库取流结束, 不是播放结束
                PlayerLog.d(TAG, "告诉播放库取流结束...");
                // 告诉播放库没有数据了
                player.inputData(playerPortId, null, -1);
            }
        });
    }

    private void writeRtpCacheData(byte[] data, int length) {
        if (rtpCacheFile != null) {
            rtpCacheFile.writeData(data, length);
        }
    }

    /**
     * Routes each block into the cache file, which feeds the player through onReceiveData, or
     * straight into the port. Either way the byte count goes to the speed stat.
     */
    protected void inputData(byte[] data, int length) {
        // 是否使用本地缓存方式
        if (playOptions.isUseCacheFile()) {
            // Starts the cache lazily. A stopped cache is never restarted here; resetBuffer builds
            // a new one.
            if (rtpCacheFile != null && !rtpCacheFile.isRunning() && !rtpCacheFile.isStop()) {
                rtpCacheFile.start();
            }
            writeRtpCacheData(data, length);
        } else {
            if (player != null) {
                // The return value is ignored, so a block the player rejects in direct mode is not
                // retried, unlike on the cache path.
                player.inputData(playerPortId, data, length);
            }
        }
        if (netSpeedStat != null) {
            netSpeedStat.receiveBytes(length);
        }
    }

    /**
     * Logs and notifies onPlayFail; it stops and releases nothing itself.
     */
    protected void playFailCallback(int errorCode, String message) {
        PlayerLog.e(TAG, message);
        if (getPlayerListener() != null) {
            getPlayerListener().onPlayFail(errorCode, message);
        }
    }

    @Override
    public boolean stopPlay() {
        PlayerLog.d(TAG, "stop player..." + playerPortId);
        // Cancels pending end and fail runnables first, so no deferred callback fires after stop.
        handler.removeCallbacksAndMessages(null);
        boolean result = false;
        if (playerValid()) {
            // Sound is stopped only when the options say it is on; playSound keeps that flag in
            // step with the share calls.
            if (playOptions.isPlaySound()) {
                player.stopSound();
                player.stopSoundShare(playerPortId);
            }
            result = player.stop(playerPortId);
        }
        stopPlayProgress();
        stopNetSpeedStat();
        return result;
    }

    /**
     * Returns true whatever stop and release return.
     */
    private boolean stopAndRelease() {
        stopPlay();
        release();
        return true;
    }

    private void stopPlayProgress() {
        PlayerLog.d(TAG, "stopPlayProgress...");
        // Nulled after stopping so startProgressTimer can create a fresh timer later.
        if (playProgressTimer != null) {
            playProgressTimer.stop();
            playProgressTimer = null;
        }
    }

    @Override
    public boolean pausePlay() {
        // No progress or end decision is made while paused. resumePlay creates a new timer, in
        // playback only.
        stopPlayProgress();
        return player.pause(playerPortId, 1);
    }

    @Override
    public boolean resumePlay() {
        startProgressTimer();
        boolean result = player.pause(playerPortId, 0);
        if (!result) {
            PlayerLog.e(TAG, "resumePlay fail: " + getLastError());
        }
        return result;
    }

    /**
     * Subclass-specific seek, called by seek between detaching and reattaching the display and
     * file-end callbacks.
     */
    abstract boolean handleSeek(int time);

    /**
     * Clears npcDataCallback and removes the map entry, so the dispatcher drops any later data for
     * this id. The id is reset even when it was already invalid.
     */
    protected void releaseNpc() {
        PlayerLog.d(TAG, "releaseNpc npcClientId: " + formatNpcId());
        if (npcValid()) {
            npcDataCallback = null;
            npc.NPCClose(npcClientId);
            npc.NPCDestroy(npcClientId);
            npcDataCbMap.remove(npcClientId);
        }
        npcClientId = -1L;
    }

    /**
     * Synchronized on the instance. closeStream is skipped for local files, matching initPlayer;
     * then the port is freed and reset to -1.
     */
    synchronized private boolean releasePlayer() {
        PlayerLog.d(TAG, "releasePlayer playerPortId: " + playerPortId);
        boolean result = false;
        if (playerValid()) {
            if (playOptions.getStreamType() != StreamType.LOCAL_FILE) {
                player.closeStream(playerPortId);
            }
            result = player.freePort(playerPortId);
        }
        playerPortId = -1;
        return result;
    }

    @Override
    public void release() {
        PlayerLog.d(TAG, "release player... npcClientId: " + formatNpcId()
                + ", playerPortId: " + playerPortId);
        releaseNpc();
        releasePlayer();
        stopCacheFile();
    }

    private void stopCacheFile() {
        if (rtpCacheFile != null) {
            PlayerLog.d(TAG, "stopCacheFile...");
            rtpCacheFile.stop();
        }
    }

    /**
     * Stops the old cache, empties the player's source buffer, then creates a new, unstarted cache
     * that inputData will start.
     */
    protected void resetBuffer() {
        stopCacheFile();
        player.resetSourceBuffer(playerPortId);
        initCacheFile();
    }

    @Override
    public IPlayerListener getPlayerListener() {
        if (playOptions == null) return null;
        return playOptions.getPlayerListener();
    }

    @Override
    public boolean setSurfaceTexture(SurfaceTexture texture) {
        if (playerPortId < 0) return false;
        if (playOptions.isMultiTrack()){
            // 第一次重置
            boolean result1 = player.setVideoWindowExMultiTrack(playerPortId, 0, null, 0);
            PlayerLog.d(TAG, "first reset, setVideoWindowEx to null: " + result1);
            // 重新设置surface
            boolean result2 = player.setVideoWindowExMultiTrack(playerPortId, 0, texture, 0);
            PlayerLog.d(TAG, "second setVideoWindowEx surfaceTexture: " + result2 + ", " + texture);
            return result2;
        }else {
            // 第一次重置
            boolean result1 = player.setVideoWindowEx(playerPortId, 0, null);
            PlayerLog.d(TAG, "first reset, setVideoWindowEx to null: " + result1);
            // 重新设置surface
            boolean result2 = player.setVideoWindowEx(playerPortId, 0, texture);
            PlayerLog.d(TAG, "second setVideoWindowEx surfaceTexture: " + result2 + ", " + texture);
            return result2;
        }

    }

    @Override
    public Size getPictureSize() {
        Player.MPInteger width = new Player.MPInteger();
        Player.MPInteger height = new Player.MPInteger();
        boolean result = player.getPictureSize(playerPortId, width, height);
        PlayerLog.d(TAG, "getPictureSize: " + result + ", error: " + getLastError());
        return new Size(result ? width.value : 0, result ? height.value : 0);
    }

    // 截图: 硬解时取BMP, 软解时取JPEG
    @Override
    public boolean capturePhoto(String path) {
        Size size = getPictureSize();
        boolean result;
        PlayerLog.d(TAG, "capturePhoto size: " + size + ", hard: " + player.getDecoderType(playerPortId));
        if (size.getHeight() == 0 && size.getWidth() == 0) return false;
        byte[] picture;
        Player.MPInteger nlen = new Player.MPInteger();
        // The BMP size is not known in advance. The first call, with a null buffer, only fills
        // nlen; a buffer of that size is then read.
        if (player.getDecoderType(playerPortId) == 1) {
            player.getBmpEx(playerPortId, null, 0, nlen);
            picture = new byte[nlen.value];
            result = player.getBmpEx(playerPortId, picture, nlen.value, nlen);
        } else {
            // The JPEG buffer is width*height*3/2 bytes, so 1920x1080 gives 3,110,400. Only nlen
            // bytes are written to the file.
            picture = new byte[size.getWidth() * size.getHeight() * 3 / 2];
            result = player.getJPEG(playerPortId, picture, picture.length, nlen);
        }
        if (!result) {
            PlayerLog.w(TAG, "capturePhoto fail, error: " + getLastError());
            return false;
        } else {
            FileUtil.bytesToFile(Arrays.copyOf(picture, nlen.value), path);
            return true;
        }
    }

    @Override
    public boolean startRecordVideo(String path) {
        PlayerLog.d(TAG, "startRecordVideo: " + path);
        if (TextUtils.isEmpty(path)) return false;
        // A non-null path marks a recording in progress, so a second start is refused.
        if (recordSavePath != null) {
            PlayerLog.d(TAG, "recording... return ");
            return false;
        }
        // Pre-record is enabled before the file is opened. If opening the file or setting the
        // callback fails, freeRecordRes clears the path and the stream.
        if (!player.setPreRecordFlag(playerPortId, true)) {
            PlayerLog.e(TAG, "start prerecord fail: " + getLastError());
            return false;
        }
        recordSavePath = path;
        boolean result = false;
        try {
            recordOutputStream = new FileOutputStream(recordSavePath);
            result = player.setPreRecordCallBack(playerPortId, playerPreRecordCB);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            PlayerLog.e(TAG, "FileNotFoundException: " + e.getMessage());
        }
        if (!result) {
            freeRecordRes();
        }
        return result;
    }

    @Override
    public String stopRecordVideo() {
        PlayerLog.d(TAG, "stopRecordVideo, recordSavePath: " + recordSavePath);
        if (recordSavePath == null || recordSavePath.isEmpty()) return null;
        String path = recordSavePath;
        // Resources are freed whether or not the flag clears; the path is returned only on
        // success.
        boolean result = player.setPreRecordFlag(playerPortId, false);
        PlayerLog.e(TAG, "stop prerecord result: " + result + ", err: " + getLastError());
        freeRecordRes();
        return result ? path : null;
    }

    /**
     * Writes each pre-record block to the open file. Blocks arriving after freeRecordRes find a
     * null stream and are dropped, and write errors lose the block.
     */
    private final PlayerCallBack.PlayerPreRecordCB playerPreRecordCB = new PlayerCallBack.PlayerPreRecordCB() {
        @Override
        public void onPreRecord(int nPort, byte[] pData, int nSize) {
            try {
                if (recordOutputStream != null) {
                    recordOutputStream.write(pData, 0, nSize);
                }
            } catch (IOException e) {
                e.printStackTrace();
                PlayerLog.e(TAG, "IOException: " + e.getMessage());
            }
        }
    };

    /**
     * Flushes and closes the file, then clears the path so a new recording can start.
     */
    private void freeRecordRes() {
        if (recordOutputStream != null) {
            try {
                recordOutputStream.flush();
                recordOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                PlayerLog.e(TAG, "IOException: " + e.getMessage());
            }
            recordOutputStream = null;
        }
        recordSavePath = null;
    }

    @Override
    public boolean playSound(boolean enable) {
        // The option is updated only on success, keeping stopPlay's sound check in line with the
        // real state.
        boolean result = enable ? player.playSoundShare(playerPortId) : player.stopSoundShare(playerPortId);
        if (result) {
            playOptions.setPlaySound(enable);
        }
        return result;
    }

    private boolean npcValid() {
        return npcClientId != -1L;
    }

    protected boolean playerValid() {
        return playerPortId >= 0;
    }

    protected String formatNpcId() {
        return Long.toHexString(npcClientId);
    }

    @Override
    public boolean setHorizontalFlip(boolean open) {
        return player.setFlipEffect(playerPortId, 1, open);
    }

    @Override
    public boolean setVerticalFlip(boolean open) {
        return player.setFlipEffect(playerPortId, 0, open);
    }

    @Override
    public boolean startPlay() {
        // Resets the speed baseline to 1x and clears both time baselines; it makes no call to the
        // player.
        globalStartPlayedTime = 0;
        currentPlaySpeed = PlaySpeed.SPEED_1.getSpeed();
        resetPlayedStartTime();
        return true;
    }

    @Override
    public boolean setPlaySpeed(PlaySpeed speed) {
        // The speed change is applied as a number of relative fast or slow steps from
        // currentPlaySpeed, not as an absolute value. Integer division and truncation apply. Going
        // from 1 to 4 gives rate 4, so fast() is called 2 times. Going from 1 to 8 gives rate 8,
        // log2 3, so 3 calls. Going from 4 to 1 gives 2 slow() calls.
        PlayerLog.d(TAG, "setPlaySpeed: " + speed + ", currentPlaySpeed: " + currentPlaySpeed);
        int targetSpeed = speed.getSpeed();
        if (targetSpeed == currentPlaySpeed) return true;
        int steps;
        if (targetSpeed > currentPlaySpeed) {
            // speed fast
            int rate = targetSpeed / currentPlaySpeed;
            // Example going from 2 to 8: rate 4 has two trailing zeros, giving two fast() calls.
            steps = Integer.numberOfTrailingZeros(rate);
            PlayerLog.d(TAG, "speed fast: " + rate + ", realMultiple: " + steps);
            while (steps-- > 0) {
                player.fast(playerPortId);
            }
        } else {
            // speed slow
            int rate = currentPlaySpeed / targetSpeed;
            steps = Integer.numberOfTrailingZeros(rate);
            PlayerLog.d(TAG, "speed slow: " + rate + ", realMultiple: " + steps);
            while (steps-- > 0) {
                player.slow(playerPortId);
            }
        }
        // The fast and slow results are not checked, so currentPlaySpeed follows the request.
        currentPlaySpeed = targetSpeed;
        return true;
    }

    /**
     * Runs only when data statistics are enabled, and forwards each report to the listener.
     */
    private void initNetSpeedStat() {
        PlayerLog.d(TAG, "initNetSpeedStat, enable: " + playOptions.isDataStatEnable());
        if (!playOptions.isDataStatEnable()) return;
        netSpeedStat = new NetSpeedStat();
        netSpeedStat.start(new NetSpeedStat.NetSpeedStatListener() {
            @Override
            public void onReceiveBytes(long increaseBytes, long totalBytes) {
                if (getPlayerListener() != null) {
                    getPlayerListener().onReceiveDataStat(increaseBytes, totalBytes);
                }
            }
        });
    }

    /**
     * Reports the total bytes once, stops the stat, then nulls it so inputData stops counting.
     */
    private void stopNetSpeedStat() {
        PlayerLog.d(TAG, "stopNetSpeedStat...");
        if (netSpeedStat != null) {
            if (getPlayerListener() != null) {
                getPlayerListener().onReceiveDataTotal(netSpeedStat.getTotalReceiveBytes());
            }
            netSpeedStat.stop();
            netSpeedStat = null;
        }
    }

    @Override
    public boolean setImageParam(int type, int value) {
        // HikPlayerUtil converts the raw value per type before it reaches the player.
        return player.setImagePostProcessParameter(playerPortId, type, HikPlayerUtil.getImageParamValue(type, value));
    }

    @Override
    public boolean seek(int seekTime) {
        // The display and file-end callbacks are detached during handleSeek, so an end from the
        // old position cannot post play end. The closed flag is cleared for the new range.
        player.setDisplayCB(playerPortId, null);
        player.setFileEndCB(playerPortId, null);
        npcStreamClosed = false;

        boolean result = handleSeek(seekTime);
        PlayerLog.d(TAG, "handleSeek result: " + result);

        // displayCB is reattached here in every stream mode, not only playback.
        player.setDisplayCB(playerPortId, displayCB);
        player.setFileEndCB(playerPortId, playEndCB);
        // The seek time is stored after handleSeek and the baselines are reset, so later progress
        // counts from the new position, with currentPlayed equal to played plus seekTime.
        playOptions.setSeekTime(seekTime);
        resetPlayedStartTime();
        return result;
    }
}
