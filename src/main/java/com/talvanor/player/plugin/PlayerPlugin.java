/*
 * Flutter plugin that serves the "player_plugin" method channel on Android. It creates and
 * releases VideoPlayer objects, hands out Flutter surface textures for them, reports whether an
 * HEVC decoder exists and passes logging switches to PlayerConfig. Players sit in two maps, one
 * keyed by the caller's channel name and one by texture id, and a player with a texture is in
 * both. createTexture and createPlayer may come in either order. releaseTexture clears a player
 * from both maps, while releasePlayer clears only the name map.
 */
package com.talvanor.player.plugin;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.NonNull;

import com.talvanor.player.PlayerConfig;
import com.talvanor.player.utils.PlayerLog;
import com.talvanor.player.video.VideoPlayer;
import com.talvanor.player.video.VideoViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

public class PlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String TAG = PlayerPlugin.class.getSimpleName();

    private MethodChannel channel; // 方法调用

    /**
     * Maps a channel name to its player; createTexture and createPlayer each keep at most one
     * player per name.
     */
    private final Map<String, VideoPlayer> playerMap = new HashMap<>();
    /**
     * Maps a texture id to the player drawing into it; only createTexture adds entries.
     */
    private final Map<Long, VideoPlayer> texturePlayerMap = new HashMap<>();
    /**
     * Saved on attach; later calls take the messenger and the texture registry from it.
     */
    private FlutterPluginBinding binding;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        PlayerLog.d(TAG, "onAttachedToEngine...");
        channel = new MethodChannel(binding.getBinaryMessenger(), "player_plugin");
        channel.setMethodCallHandler(this);
        this.binding = binding;

        // 注册视图工厂
        registerViews(binding);

        // 初始化其他东西
        initOthers(binding.getApplicationContext());
    }

    private void initOthers(Context context) {
        PlayerConfig.init(context);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Arguments are cast unchecked to a String-keyed map, so an argument of another type
        // throws ClassCastException. Unknown method names get notImplemented.
        switch (call.method) {
            case "createPlayer":
                createPlayer((Map<String, Object>) call.arguments);
                result.success(true);
                break;
            case "releasePlayer":
                releasePlayer((Map<String, Object>) call.arguments);
                result.success(true);
                break;
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case "createTexture":
                result.success(createTexture((Map<String, Object>) call.arguments));
                break;
            case "releaseTexture":
                releaseTexture((Map<String, Object>) call.arguments);
                result.success(true);
                break;
            case "isH265Supported":
                result.success(isH265Supported());
                break;
            case "configPlayer":
                configPlayer((Map<String, Object>) call.arguments);
                result.success(true);
                break;
            case "test":
                test();
                break;
            default:
                result.notImplemented();
        }
    }
    private void test() {
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        PlayerLog.d(TAG, "onDetachedFromEngine...");
        channel.setMethodCallHandler(null);
    }

    // 注册原生视图外观
    private void registerViews(FlutterPluginBinding binding) {
        // The factory is registered under the view type "hat_video_view", the name a Flutter
        // platform view must request to get it.
        binding.getPlatformViewRegistry().registerViewFactory("hat_video_view",
                new VideoViewFactory(binding.getBinaryMessenger()));
    }

    /**
     * Works in either order with createPlayer. If a player already exists under the channel name,
     * it gets the new surface. Otherwise a VideoPlayer is built from the arguments; it goes into
     * playerMap too, so a later createPlayer for the name finds it.
     */
    private long createTexture(Map<String, Object> arguments) {
        // 请求纹理, 返回值为SurfaceTextureEntry
        TextureRegistry.SurfaceTextureEntry surfaceTextureEntry = binding.getTextureRegistry().createSurfaceTexture();
        long id = surfaceTextureEntry.id();
        // The id is written into the caller's argument map before the player is built, so a
        // VideoPlayer made here receives it among its arguments.
        arguments.put("param:texture_id", id);

        String channelName = (String) arguments.get("param:channel_name");
        VideoPlayer videoPlayer = playerMap.get(channelName);
        if (videoPlayer == null) {
            videoPlayer = new VideoPlayer(surfaceTextureEntry, binding.getBinaryMessenger(), arguments);
            playerMap.put(channelName, videoPlayer);
        } else { // 表示播放器先创建了，这里再去请求纹理
            videoPlayer.setSurfaceTextureEntry(surfaceTextureEntry, id);
        }
        PlayerLog.d(TAG, "create texture id: " + id);
        // The player is registered here in both branches, so releaseTexture finds it whichever
        // call came first.
        texturePlayerMap.put(id, videoPlayer);
        PlayerLog.d(TAG, "size: " + texturePlayerMap.size() + "\n"
                + "texture player map: " + texturePlayerMap);
        return id;
    }

    private void releaseTexture(Map<String, Object> arguments) {
        if (arguments == null || arguments.isEmpty())
            return;
        Object id = arguments.get("param:texture_id");
        if (id != null) {
            // Flutter's standard codec sends small integers as Integer and larger ones as Long, so
            // the id goes through its text form: Integer 7 becomes "7", then 7L.
            long textureId = Long.parseLong(id.toString());
            PlayerLog.d(TAG, "remove texture id: " + textureId);
            // The player goes with its surface texture entry, and from playerMap, so releasePlayer
            // doesn't release it again.
            VideoPlayer removed = texturePlayerMap.remove(textureId);
            if (removed != null) {
                // Removes only the first name entry whose value is this player.
                playerMap.values().remove(removed);
                removed.release();
            }
        }
        PlayerLog.d(TAG, "texturePlayerMap size: " + texturePlayerMap.size() +
                "\n" + "texturePlayerMap: " + texturePlayerMap);
    }

    /** 创建视频对象 */
    private void createPlayer(Map<String, Object> arguments) {
        String channelName = (String) arguments.get("param:channel_name");
        VideoPlayer videoPlayer = playerMap.get(channelName);
        // An existing player under the same channel name is released and replaced, so each name
        // maps to at most one player; one that holds a texture is kept, as it already plays there.
        if (videoPlayer != null && texturePlayerMap.containsValue(videoPlayer)) {
            return;
        }
        if (videoPlayer != null) { // 先释放，再创建
            videoPlayer.release();
        }

        PlayerLog.d(TAG, "create Player, id: " + channelName);
        // This constructor takes no texture entry; a later createTexture for the same name
        // attaches one through setSurfaceTextureEntry.
        videoPlayer = new VideoPlayer(binding.getBinaryMessenger(), arguments);
        playerMap.put(channelName, videoPlayer);

        PlayerLog.d(TAG, "after create Player, size: " + playerMap.size() +
                "\n" + "player map: " + playerMap);
    }

    // 释放播放对象
    private void releasePlayer(Map<String, Object> arguments) {
        String channelName = (String) arguments.get("param:channel_name");
        PlayerLog.d(TAG, "release Player, id: " + channelName);
        // The player is removed before it is released, so a second releasePlayer for the same name
        // finds nothing. A texture map entry for the player stays until releaseTexture removes it.
        VideoPlayer videoPlayer = playerMap.remove(channelName);
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        PlayerLog.d(TAG, "after releasePlayer, size: " + playerMap.size() + ", " + "player map: " + playerMap);
    }

    /** 配置 */
    private void configPlayer(Map<String, Object> arguments) {
        PlayerLog.d(TAG, "config: " + arguments);
        if (arguments == null || arguments.isEmpty())
            return;
        // A missing key gives null, which is passed on unchanged; a value of another type throws
        // ClassCastException here.
        Boolean playerLogEnable = (Boolean) arguments.get("playerLogEnable");
        Boolean sdkLogEnable = (Boolean) arguments.get("sdkLogEnable");
        Boolean debugOnlyLogEnable = (Boolean) arguments.get("debugOnlyLogEnable");
        Boolean writeDataEnable = (Boolean) arguments.get("writeDataEnable");
        PlayerConfig.enableLog(playerLogEnable, sdkLogEnable, debugOnlyLogEnable, writeDataEnable);
    }

    private boolean isH265Supported() {
        // ALL_CODECS also lists codecs that REGULAR_CODECS leaves out, so any HEVC decoder on the
        // device counts.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            if (mediaCodecInfo.isEncoder())
                continue;
            String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
            for (String supportedType : supportedTypes) {
                // The match against "video/hevc" ignores case. The first decoder that lists it
                // ends the scan with true; false means no decoder lists it.
                if (supportedType.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    return true;
                }
            }
        }
        return false;
    }
}
