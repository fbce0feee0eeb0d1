/*
 * Plays an HLS url through an npc client opened with type 3 at offset 0. The decoder is
 * initialized when the HLS info packet (type 9) arrives, and media packets of types 1 to 3 go
 * straight to inputData without buffering. Stopping also releases the player and always reports
 * true.
 */
package com.talvanor.player;

import com.talvanor.player.utils.ParseUtils;
import com.talvanor.player.utils.PlayerLog;

/**
 * Plays an HLS stream through an npc client; seeking is not supported.
 */
class HlsPlayer extends BaseHikPlayer {

    /**
     * Same tag string as HttpPlayer, so log lines from both classes share it.
     */
    private final static String TAG = "HttpHatPlayer";

    public HlsPlayer(PlayerOptions playOptions) {
        super(playOptions);
        setNpcDataCallback((iNpcId, iDataType, dataBuf, iBufSize) -> {
            PlayerLog.debugOnly(TAG, "playerId: " + playerPortId + ", npcId: " + formatNpcId() + ", dataType: " + iDataType + ", length: " + iBufSize);
            switch (iDataType) {
                // hls info
                case 9:
                    PlayerLog.d(TAG, "NPC_DATA_HLSINFO length: " + iBufSize);
                    PlayerLog.d(TAG, "hls head data: " + ParseUtils.bytesToHexStringLog(dataBuf));
                    // The info bytes are only logged; the decoder starts with no header.
                    initHlsPlayer(dataBuf, iBufSize);
                    break;
                // video / audio data
                case 1:
                case 2:
                case 3:
                    handleData(dataBuf, iBufSize);
                    break;
            }
        });
    }

    void handleData(byte[] dataBuf, int iBufSize) {
        if (null == dataBuf) return;
        inputData(dataBuf, iBufSize);
    }

    private void initHlsPlayer(byte[] head, int headSize) {
        boolean result = initPlayer(null, 0);
        if (!result) {
            // Reports the last SDK error through playFailCallback; the npc client is left open.
            playFailCallback(getLastError(), "init player fail");
        }
    }


    @Override
    public boolean stopPlay() {
        super.stopPlay();
        super.release();
        return true;
    }

    @Override
    public boolean startPlay() {
        super.startPlay();
        // The base startPlay result is ignored; success reflects opening the client only.
        return openNpc(0);
    }


    private boolean openNpc(long startOffset) {
        return openNpc(playOptions.getUrl(), 3, startOffset);
    }

    @Override
    public boolean openStream(byte[] head, int headSize) {
        return player.openStream(playerPortId, null, 0, playOptions.getBuffSize());
    }

    @Override
    public boolean handleSeek(int seekTime) {
        return false;
    }
}
