/*
 * Plays a local file through the SDK's file API instead of an npc client. startPlay initializes
 * the decoder and, when the options carry no total time, fills it from the SDK's file time.
 * Seeking clears the source buffer and jumps by time in milliseconds, and stopping closes the file
 * before releasing.
 */
package com.talvanor.player;

import com.talvanor.player.utils.PlayerLog;

import org.MediaPlayer.PlayM4.PlayerCallBack;

class LocalPlayer extends BaseHikPlayer {

    private static final String TAG = "LocalHatPlayer";

    public LocalPlayer(PlayerOptions playOptions) {
        super(playOptions);
        init(playOptions);
    }


    private void init(PlayerOptions playOptions) {
        // Writes into the caller's options object, so isUseCacheFile returns false from then on
        // even if the Builder set it true.
        playOptions.useCacheFile = false;
    }

    @Override
    public boolean openStream(byte[] head, int headSize) {
        boolean result = player.setFileRefCB(playerPortId, fileRefCB);
        if (!result) {
            PlayerLog.e(TAG, "set file ref cb fail, code: " + getLastError());
        }
        result = player.openFile(playerPortId, playOptions.getUrl());
        if (!result) {
            PlayerLog.e(TAG, "open file fail, code: " + getLastError());
            playFailCallback(getLastError(), "open file fail");
        }
        // Returns true even when openFile fails; that failure reaches the caller only through
        // playFailCallback.
        return true;
    }


    @Override
    public boolean startPlay() {
        super.startPlay();
        //open and init player
        boolean result = initPlayer(null, 0);
        if (!result) {
            playFailCallback(getLastError(), "init player fail");
            return false;
        }
        //get totalTime when play local file
        if (playOptions.totalTime <= 0) {
            // Only a missing or non-positive total time is replaced, so a value set in the Builder
            // wins.
            playOptions.totalTime = (int) player.getFileTime(playerPortId);
        }
        PlayerLog.d(TAG, "file total time: " + playOptions.totalTime);
        return true;
    }

    @Override
    public boolean stopPlay() {
        super.stopPlay();
        player.closeFile(playerPortId);
        super.release();
        return true;
    }

    @Override
    public boolean handleSeek(int seekTime) {
        if (seekTime >= playOptions.totalTime) {
            // At or past the end, the file is stopped and closed before onPlayEnd fires.
            stopPlay();
            if (null != getPlayerListener()) getPlayerListener().onPlayEnd();
            return true;
        }
        PlayerLog.d(TAG, "before resetSourceBuffer");
        player.resetSourceBuffer(playerPortId);
        PlayerLog.d(TAG, "after resetSourceBuffer");
        // Seconds become milliseconds: 90 is passed as 90000.
        boolean result = player.setPlayedTimeEx(playerPortId, seekTime * 1000);
        if (!result) {
            PlayerLog.d(TAG, "setPlayedTimeEx fail , code: " + getLastError());
            return false;
        }
        PlayerLog.d(TAG, "after setPlayedTimeEx");
        return true;
    }


    private PlayerCallBack.PlayerFileRefCB fileRefCB = new PlayerCallBack.PlayerFileRefCB() {
        @Override
        public void onFileRefDone(int iPort) {
            PlayerLog.d(TAG, "onFileRefDone: " + iPort);
        }
    };
}
