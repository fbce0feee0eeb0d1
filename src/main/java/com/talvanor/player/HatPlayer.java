/*
 * Acts as the public entry point of the player: it turns a PlayerOptions into one concrete
 * IBasePlayer chosen by stream type, keeps it in a single field, and forwards each control call to
 * it. A player exists from startPlay until release, and starting again stops and drops the
 * previous one first. Outside that span, the forwarding methods other than getPlayedTime return
 * false or null. Stop, pause and resume can also fire the matching listener success callback.
 * Failures to create or start a player reach the listener as onPlayFail with code -1.
 */
package com.talvanor.player;

import android.graphics.SurfaceTexture;
import android.util.Size;

import com.talvanor.player.constants.PlaySpeed;
import com.talvanor.player.constants.StreamType;
import com.talvanor.player.interfaces.IBasePlayer;
import com.talvanor.player.utils.PlayerLog;

import org.MediaPlayer.PlayM4.Player;

public class HatPlayer {

    private static final String TAG = "HatPlayer";
    /**
     * Current concrete player; null until the first startPlay and again after release, while
     * stopPlay leaves it in place.
     */
    private IBasePlayer player;

    static {
        // Runs once when the class is loaded, before any constructor check, and logs the SDK
        // version both in decimal and in hex.
        int version = Player.getInstance().getSdkVersion();
        PlayerLog.d(TAG, "player version: " + version + "， " + Integer.toHexString(version));
    }

    public HatPlayer() {
        // Construction fails with IllegalArgumentException until PlayerConfig.init has set the
        // inited flag, which is also when the cache directory gets created.
        if (!PlayerConfig.inited) {
            throw new IllegalArgumentException("must call PlayerConfig.init() first");
        }
    }

    public void startPlay(PlayerOptions playOptions) {
        PlayerLog.d(TAG, "startPlay... options: " + playOptions);
        // Stops and drops any previous player so only one stream plays through this object;
        // playOptions must not be null, since its stream type is read right after.
        if (null != player) {
            player.stopPlay();
            player = null;
        }
        switch (playOptions.getStreamType()) {
            // rtsp
            case StreamType.RTSP:
                player = new RtspPlayer(playOptions);
                break;
            // local file
            case StreamType.LOCAL_FILE:
                player = new LocalPlayer(playOptions);
                break;
            // http
            case StreamType.HTTP:
                player = new HttpPlayer(playOptions);
                break;
            // hls
            case StreamType.HLS:
                player = new HlsPlayer(playOptions);
                break;
            // private formats
            case StreamType.PRIVATE_UNIVERSAL:
            // Both private stream types share PrivatePlayer; any other value logs an error and
            // leaves player null.
            case StreamType.PRIVATE_CONSUMER:
                player = new PrivatePlayer(playOptions);
                break;
            default:
                PlayerLog.e(TAG, "can't find player by protocol option: " + playOptions.getStreamType());
                break;
        }
        if (null == player) {
            if ((null != playOptions.getPlayerListener())) {
                playOptions.getPlayerListener().onPlayFail(-1, "none player by stream type: " + playOptions.getStreamType());
            }
        } else {
            // A player whose startPlay returns false stays in the field, so later calls still
            // reach it until release or the next startPlay.
            if (!player.startPlay() && null != playOptions.getPlayerListener()) {
                playOptions.getPlayerListener().onPlayFail(-1, "none player or start play fail...");
            }
        }
    }

    public boolean seek(int seekTime) {
        PlayerLog.d(TAG, "seek... time: " + seekTime);
        if (null == player) {
            PlayerLog.d(TAG, "player is null");
            return false;
        }
        // seekTime is passed on unchanged; the HTTP and local handleSeek overrides treat values at
        // or beyond totalTime, in seconds, as the end of playback.
        return player.seek(seekTime);
    }

    public boolean stopPlay(boolean callback) {
        PlayerLog.d(TAG, "stopPlay");
        if (null == player) {
            PlayerLog.d(TAG, "player is null");
            return false;
        }
        boolean result = player.stopPlay();
        // onStopSuccess fires only when the caller asks for it and the player reports success;
        // unlike release, the field is not cleared.
        if (callback && result && null != player && null != player.getPlayerListener()) {
            player.getPlayerListener().onStopSuccess();
        }
        return result;
    }

    public boolean pausePlay(boolean callback) {
        if (null == player) {
            PlayerLog.d(TAG, "player is null");
            return false;
        }
        boolean result = player.pausePlay();
        if (callback && result && null != player && null != player.getPlayerListener()) {
            player.getPlayerListener().onPauseSuccess();
        }
        return result;
    }

    public boolean resumePlay(boolean callback) {
        if (null == player) {
            PlayerLog.d(TAG, "player is null");
            return false;
        }
        boolean result = player.resumePlay();
        if (callback && result && null != player && null != player.getPlayerListener()) {
            player.getPlayerListener().onResumeSuccess();
        }
        return result;
    }

    public void release() {
        if (null != player) {
            // Releases the player and clears the field, so the guarded forwarding calls return
            // false or null until a new startPlay.
            player.release();
            player = null;
        }
    }


    public boolean setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (null == player) return false;
        return player.setSurfaceTexture(surfaceTexture);
    }

    public boolean capturePhoto(String picPath) {
        if (null == player) return false;
        return player.capturePhoto(picPath);
    }

    public boolean startRecordVideo(String savePath) {
        if (null == player) return false;
        return player.startRecordVideo(savePath);
    }

    public String stopRecordVideo() {
        if (null == player) return null;
        return player.stopRecordVideo();
    }

    public Size getPictureSize() {
        if (null == player) return null;
        return player.getPictureSize();
    }

    public boolean playSound(boolean isPlay) {
        if (null == player) return false;
        return player.playSound(isPlay);
    }

    public int getPlayedTime() {
        return player.getPlayedTime();
    }

    public boolean setHorizontalFlip(boolean isOpen) {
        if (null == player) return false;
        return player.setHorizontalFlip(isOpen);
    }

    public boolean setVerticalFlip(boolean isOpen) {
        if (null == player) return false;
        return player.setVerticalFlip(isOpen);
    }

    public boolean setPlaySpeed(PlaySpeed speed) {
        if (null == player) return false;
        return player.setPlaySpeed(speed);
    }

    /**
     * Clamping runs before the player check: 150 becomes 100, -250 becomes -100, and 42 passes
     * unchanged.
     */
    public boolean setImageParam(int type, int val) {
        // clamp value to [-100, 100]
        if (val >= 0) {
            val = Math.min(val, 100);
        } else {
            val = Math.max(val, -100);
        }
        if (null == player) return false;
        return player.setImageParam(type, val);
    }

}
