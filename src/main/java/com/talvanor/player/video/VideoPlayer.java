/*
 * Connects one Flutter method channel to a native HatPlayer. Incoming calls carry a JSON string
 * argument, which is parsed and sent to a player operation, and the answer goes back through the
 * channel's Result. Player callbacks travel the other way: they become status method invocations
 * posted on the main thread. The picture goes to a Flutter registry texture, an Android
 * TextureView or a surface supplied later. When the TextureView is not yet available, the play
 * options are parked in optionsJson and replayed from handleTextureViewAvailable. Starting and
 * stopping run through ThreadPools, and the future field lets a new play request or a stop cancel
 * a start that has not finished.
 */
package com.talvanor.player.video;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvanor.player.HatPlayer;
import com.talvanor.player.PlayerOptions;
import com.talvanor.player.constants.PlaySpeed;
import com.talvanor.player.interfaces.IPlayerListener;
import com.talvanor.player.interfaces.PlayerListener;
import com.talvanor.player.model.SecurityContext;
import com.talvanor.player.utils.PlayerLog;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public class VideoPlayer implements MethodChannel.MethodCallHandler {
    private static final String TAG = VideoPlayer.class.getSimpleName();

    private int playerId;
    private TextureView textureView;
    private SurfaceTexture surfaceTexture;
    TextureRegistry.SurfaceTextureEntry surfaceTextureEntry;
    private HatPlayer player;
    private MethodChannel methodChannel;
    /**
     * Bound to the main looper so every invokeMethod on the channel runs on the platform main
     * thread, whatever thread the player callback or pool task came from.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One map is reused for every progress update; each call overwrites the same two keys instead
     * of allocating a new map.
     */
    private final Map<String, Integer> progressMap = new HashMap<>();
    /**
     * Handle of the most recently scheduled startPlay task; a new play request and stopPlay cancel
     * it.
     */
    private Future future;
    /**
     * Non-null only while a play request waits for the TextureView to become available;
     * handleTextureViewAvailable consumes and clears it.
     */
    private JSONObject optionsJson;
    /**
     * Set only by the texture-entry constructor and setSurfaceTextureEntry; otherwise it stays
     * null.
     */
    private Long textureId;

    /**
     * Turns player callbacks into notifyFlutter calls; payloads are maps with "param:" keys that
     * are sent as JSON strings, and plain status events send null.
     */
    private final IPlayerListener playerListener = new PlayerListener() {
        @Override
        public void onPlayFail(int errorCode, String errorMsg) {
            PlayerLog.d(TAG, "onPlayFail: " + errorCode + " - " + errorMsg);
            Map<String, Object> map = new HashMap<>();
            map.put("param:code", errorCode);
            map.put("param:msg", errorMsg);
            notifyFlutter("status:play_fail", map);
        }

        @Override
        public void onDisplay(int index, int playTime, int totalTime) {
            // Out-of-range values are filtered in notifyPlayProgress before anything reaches
            // Flutter.
            notifyPlayProgress(playTime, totalTime);
        }

        @Override
        public void onPlaySuccess() {
            notifyFlutter("status:play_start", null);
        }

        @Override
        public void onPauseSuccess() {
            notifyFlutter("status:paused_success", null);
        }

        @Override
        public void onResumeSuccess() {
            notifyFlutter("status:resume_success", null);
        }

        @Override
        public void onStopSuccess() {
            notifyFlutter("status:stop_success", null);
        }

        @Override
        public void onPlayEnd() {
            notifyFlutter("status:play_end", null);
        }

        @Override
        public void onReceiveDataStat(long receiveSize, long totalBytes) {
            // Only receiveSize is forwarded; totalBytes is not sent to Flutter.
            Map<String, Object> map = new HashMap<>();
            map.put("param:size", receiveSize);
            notifyFlutter("status:receive_data_stat", map);
        }

        @Override
        public void onReceiveDataTotal(long receiveTotal) {
            Map<String, Object> map = new HashMap<>();
            map.put("param:size", receiveTotal);
            notifyFlutter("status:receive_data_total", map);
        }
    };

    /**
     * Used by VideoView; no texture is taken here, so startPlay reads the view's texture at start
     * time.
     */
    public VideoPlayer(TextureView textureView, BinaryMessenger messenger, Map<String, Object> args) {
        this.textureView = textureView;
        init(messenger, args);
    }

    /**
     * Neither a view nor a texture is set, so startPlay passes a null surface unless
     * setSurfaceTextureEntry has run first.
     */
    public VideoPlayer(BinaryMessenger messenger, Map<String, Object> args) {
        init(messenger, args);
    }

    /**
     * The cast requires "param:texture_id" to arrive as a Long; any other boxed type throws
     * ClassCastException.
     */
    public VideoPlayer(TextureRegistry.SurfaceTextureEntry entry, BinaryMessenger messenger, Map<String, Object> args) {
        this.surfaceTextureEntry = entry;
        surfaceTexture = surfaceTextureEntry.surfaceTexture();
        // Fixes the producer buffer size at 1920x1080, independent of the stream's resolution.
        surfaceTexture.setDefaultBufferSize(1920, 1080);
        textureId = (Long) args.get("param:texture_id");
        init(messenger, args);
    }

    private void init(BinaryMessenger messenger, Map<String, Object> args) {
        methodChannel = new MethodChannel(messenger, (String) args.get("param:channel_name"));
        // Registering here means onMethodCall can receive calls as soon as construction finishes.
        methodChannel.setMethodCallHandler(this);
        player = new HatPlayer();
        // Unboxing requires "param:player_id" to be present and an Integer; a missing key throws
        // NullPointerException.
        playerId = (int) args.get("param:player_id");
        PlayerLog.d(TAG, "init... playerId: " + playerId);
    }

    private void startPlay(JSONObject playerOptions) {
        // Texture not ready yet: keep the options and start once it becomes available
        if (textureView != null && !textureView.isAvailable()) {
            optionsJson = playerOptions;
            return;
        }
        // The surface is chosen in this order: registry texture, then the TextureView's texture,
        // then null.
        PlayerOptions.Builder builder = new PlayerOptions.Builder();
        // fastjson's getIntValue and getBooleanValue return 0 and false for missing keys, so
        // absent numeric and flag options default to zero or false, while getString yields null.
        builder.setUrl(playerOptions.getString("url"))
                .setBuffSize(playerOptions.getIntValue("buffSize"))
                .setPlayerId(playerId)
                .setFileSize(playerOptions.getIntValue("fileSize"))
                .setTotalTime(playerOptions.getIntValue("totalTime"))
                .setHardDecode(playerOptions.getBooleanValue("hardDecode"))
                .setPlaySound(playerOptions.getBooleanValue("playSound"))
                .setStreamType(playerOptions.getIntValue("streamType"))
                .setPlayback(playerOptions.getBooleanValue("isPlayback"))
                .setSeekTime(playerOptions.getIntValue("seekTime"))
                .setServerIp(playerOptions.getString("serverIp"))
                .setServerPort(playerOptions.getIntValue("serverPort"))
                .setSurfaceTexture(surfaceTexture != null ? surfaceTexture : textureView != null ? textureView.getSurfaceTexture() : null)
                .setPlayerListener(playerListener)
                .setVideoFormat(playerOptions.getIntValue("videoFormat"))
                .setSyncGroup(playerOptions.getBooleanValue("syncGroup"))
                .setChanNo(playerOptions.getIntValue("chanNo"))
                .setMultiTS(playerOptions.getBooleanValue("isMultiTS"))
                .setDataStatEnable(playerOptions.getBooleanValue("dataStatEnable"))
                .setMultiTrack(playerOptions.getBooleanValue("isMultiTrack"));
        // The key is passed as its UTF-8 bytes and only when present; otherwise the builder keeps
        // its own default.
        if (playerOptions.getString("secretKey") != null) {
            builder.setSecretKey(playerOptions.getString("secretKey").getBytes(StandardCharsets.UTF_8));
        }

        // getBoolean returns null for a missing key, so useCacheFile is only set when Flutter
        // supplies it explicitly.
        if (playerOptions.getBoolean("useCacheFile") != null) {
            builder.setUseCacheFile(playerOptions.getBooleanValue("useCacheFile"));
        }

        // Optional block; any missing field inside it is stored as null.
        JSONObject securityContextObj = playerOptions.getJSONObject("securityContext");
        if (securityContextObj != null) {
            SecurityContext context = new SecurityContext();
            context.setCaPath(securityContextObj.getString("caPath"));
            context.setP12Path(securityContextObj.getString("p12Path"));
            context.setKeyPath(securityContextObj.getString("keyPath"));
            context.setCertPath(securityContextObj.getString("certPath"));
            context.setPassword(securityContextObj.getString("password"));
            builder.setSecurityContext(context);
        }

        PlayerOptions options = builder.build();
        PlayerLog.d(TAG, "start play, options: " + options);
        player.startPlay(options);
    }

    /**
     * Synchronized so this assignment cannot interleave with the clear in stopPlay; the lambda
     * captures option, so later changes to optionsJson do not affect it.
     */
    private synchronized void startPlayByThread(JSONObject option) {
        future = ThreadPools.submitSingle(() -> startPlay(option));
    }

    /**
     * Returns false when there is no player instead of calling into it.
     */
    private boolean pausePlay(boolean listenerCallback) {
        if (player != null) {
            return player.pausePlay(listenerCallback);
        }
        return false;
    }

    private boolean resumePlay(boolean listenerCallback) {
        if (player != null) {
            return player.resumePlay(listenerCallback);
        }
        return false;
    }

    private boolean seek(int seekTime) {
        Log.d(TAG, "seek player..." + seekTime);
        return player.seek(seekTime);
    }

    /**
     * The pending start is cancelled first so that a start queued before this stop cannot begin
     * after it; cancel(true) also interrupts a start already running. result is null when called
     * from release.
     */
    private void stopPlay(MethodChannel.Result result, boolean listenerCallback) {
        Log.d(TAG, "stop player..." + playerId);
        synchronized (this) {
            if (future != null && !future.isDone()) future.cancel(true);
            future = null;
        }
        boolean success = false;
        if (player != null) {
            success = player.stopPlay(listenerCallback);
        }
        if (result != null) result.success(success);
    }

    /**
     * The texture entry is released on the calling thread right away, while the stop is queued
     * with listener callbacks on, so a stop_success status can still reach Flutter after release.
     */
    public void release() {
        if (surfaceTextureEntry != null) {
            surfaceTextureEntry.release();
            surfaceTextureEntry = null;
        }
        ThreadPools.executeSingle(() -> stopPlay(null, true));
    }

    private boolean captureScreen(String path) {
        if (player == null) return false;
        return player.capturePhoto(path);
    }

    /**
     * A null or empty path is rejected before the player is called.
     */
    private boolean startRecord(String savePath) {
        if (player == null || savePath == null || savePath.isEmpty()) return false;
        return player.startRecordVideo(savePath);
    }

    private String stopRecord() {
        return player.stopRecordVideo();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        JSONObject argsJson = JSONObject.parseObject((String) call.arguments);
        // Play is left out of this log; startPlay logs the built options instead.
        if (!"method:play".equals(call.method)) {
            PlayerLog.d(TAG, "onMethodCall: " + call.method + " - " + call.arguments + ", playerId: " + playerId);
        }
        switch (call.method) {
            case "method:play":
                // A start that is still pending is cancelled before the new one is scheduled; play
                // sends no reply through result.
                if (future != null) future.cancel(true);
                JSONObject option = argsJson.getJSONObject("param:player_option");
                startPlayByThread(option);
                break;
            case "method:pause":
                boolean listenerCallback = argsJson.getBooleanValue("param:listener_callback");
                result.success(pausePlay(listenerCallback));
                break;
            case "method:resume_play":
                listenerCallback = argsJson.getBooleanValue("param:listener_callback");
                result.success(resumePlay(listenerCallback));
                break;
            case "method:seek":
                int seekTime = argsJson.getIntValue("param:seek_time");
                result.success(seek(seekTime));
                break;
            case "method:stop":
                // Stop runs on the pool, so the reply to Flutter is sent from that task once the
                // player has stopped.
                ThreadPools.executeSingle(() -> stopPlay(result, argsJson.getBooleanValue("param:listener_callback")));
                break;
            case "method:horizontal_flip":
                result.success(player.setHorizontalFlip(argsJson.getBooleanValue("param:is_flip")));
                break;
            case "method:vertical_flip":
                result.success(player.setVerticalFlip(argsJson.getBooleanValue("param:is_flip")));
                break;
            case "method:capture_screen":
                result.success(captureScreen(argsJson.getString("param:save_path")));
                break;
            case "method:start_record":
                result.success(startRecord(argsJson.getString("param:save_path")));
                break;
            case "method:stop_record":
                result.success(stopRecord());
                break;
            case "method:open_sound":
                result.success(player.playSound(true));
                break;
            case "method:close_sound":
                result.success(player.playSound(false));
                break;
            // Replies null when the size is unknown or either side is zero; for example, 1280x720
            // replies {"param:picture_width":1280,"param:picture_height":720} as a string.
            case "method:get_picture_size":
                JSONObject resObj = null;
                Size size = player.getPictureSize();
                if (size != null && size.getWidth() != 0 && size.getHeight() != 0) {
                    resObj = new JSONObject();
                    resObj.put("param:picture_width", size.getWidth());
                    resObj.put("param:picture_height", size.getHeight());
                }
                result.success(resObj != null ? resObj.toJSONString() : null);
                break;
            // Each entry is {type, key, value}; only type 0 is applied through setImageParam, and
            // other types are skipped without changing ret. Because of &&, once one call fails the
            // later type-0 entries are not applied: entries [ok, fail, ok] call setImageParam
            // twice and reply false. An empty array replies true.
            case "method:set_params":
                JSONArray paramsJson = argsJson.getJSONArray("param:json");
                boolean ret = true;
                for (int i = 0; i < paramsJson.size(); i++) {
                    JSONObject obj = paramsJson.getJSONObject(i);
                    int type = obj.getIntValue("param:type");
                    int key = obj.getIntValue("param:key");
                    int value = obj.getIntValue("param:value");
                    if (type == 0) {
                        ret = ret && player.setImageParam(key, value);
                    }
                }
                result.success(ret);
                break;
            case "method:set_play_speed":
                // The string key is mapped to a PlaySpeed constant by PlaySpeed.valueOfKey before
                // reaching the player.
                String speed = argsJson.getString("param:play_speed");
                result.success(player.setPlaySpeed(PlaySpeed.valueOfKey(speed)));
                break;
        }
    }

    /**
     * The map is serialized inside the posted runnable, so Flutter receives a JSON string, or null
     * when there is no payload. VideoView also uses this for click events.
     */
    public void notifyFlutter(String status, Map map) {
        uiHandler.post(() -> methodChannel.invokeMethod(status, map != null ? JSON.toJSONString(map) : null));
    }

    private void notifyPlayProgress(int progress, int total) {
        // Drops the update when there is no player, total is not positive, or progress exceeds
        // total: 30/0 and 125/120 are dropped, 60/120 is sent.
        if (player == null || total <= 0 || progress > total) return;
        progressMap.put("param:play_progress", progress);
        progressMap.put("param:total_time", total);
        notifyFlutter("status:play_progress", progressMap);
    }

    public long getTextureId() {
        return textureId;
    }

    public int getPlayerId() {
        return playerId;
    }

    /**
     * Only forwards the texture to the player; the surfaceTexture field is unchanged, so a later
     * startPlay still chooses from the fields.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (player != null) {
            player.setSurfaceTexture(surfaceTexture);
        }
    }

    /**
     * The entry is always stored, but the texture, buffer size and id are taken only when a player
     * exists.
     */
    public void setSurfaceTextureEntry(TextureRegistry.SurfaceTextureEntry entry, long textureId) {
        this.surfaceTextureEntry = entry;
        if (player != null) {
            surfaceTexture = surfaceTextureEntry.surfaceTexture();
            surfaceTexture.setDefaultBufferSize(1920, 1080);
            this.textureId = textureId;
        }
    }

    /**
     * A deferred start is replayed now that the view is available, so startPlay reads the view's
     * texture. Otherwise the new texture is handed to the existing player.
     */
    public void handleTextureViewAvailable(SurfaceTexture surfaceTexture) {
        if (optionsJson != null) {
            PlayerLog.d(TAG, "continue to play after surface texture available..." + playerId);
            startPlayByThread(optionsJson);
            // Clearing after scheduling is enough because the task already holds its own reference
            // to the options.
            optionsJson = null;
        } else if (player != null) {
            player.setSurfaceTexture(surfaceTexture);
        }
    }
}
