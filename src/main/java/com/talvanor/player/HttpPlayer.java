/*
 * Plays an HTTP url through an npc client opened with type 4, reading the file size from the head
 * packet (type 4) and initializing the decoder once. After each head packet, media packets of
 * types 1 to 3 are gathered in a 3 MB buffer and sent to the decoder in one block, then passed
 * straight through. Seeking works in bytes, so seekOffset lowers the buffering limit to what
 * remains of the file.
 */
package com.talvanor.player;

import com.talvanor.player.constants.VideoFormat;
import com.talvanor.player.utils.ParseUtils;
import com.talvanor.player.utils.PlayerLog;

import org.hik.npc.NPCConvertCB;

/**
 * DataInput: if seek, close original npc connection, then repeat open the same url npc client with new seek offset
 */
class HttpPlayer extends BaseHikPlayer {

    private final static String TAG = "HttpHatPlayer";
    /**
     * -1 with a null buffer arms buffering for the next media packet; 0 with a null buffer,
     * including before any head packet, sends packets straight to inputData.
     */
    private int   bufferIndex;
    private byte[] buffer;
    /**
     * File size from the head packet; stays 0 if the head array is shorter than 8 bytes, so the
     * first media packet already fails the limit and buffering never holds data.
     */
    private int totalSize = 0;
    private long seekOffset = 0;

    public HttpPlayer(PlayerOptions playOptions) {
        super(playOptions);
        setNpcDataCallback(new NPCConvertCB.NPCDataCB() {
            @Override
            public void onNPCData(long iNpcId, int iDataType, byte[] dataBuf, int iBufSize) {
                PlayerLog.debugOnly(TAG, "onNPCData, playerId: " + playerPortId + ", npcId: " + formatNpcId() + ", dataType: " + iDataType + ", length: " + iBufSize);
                switch (iDataType) {
                    // head data
                    case 4:
                        PlayerLog.d(TAG, "NPC_DATA_HEAD length: " + iBufSize);
                        PlayerLog.d(TAG, "http head data: " + ParseUtils.bytesToHexStringLog(dataBuf));
                        initHttpPlayer(dataBuf, iBufSize);
                        //reset buff
                        buffer = null;
                        // Runs even when initHttpPlayer returned early, so every head packet
                        // starts a new buffering phase.
                        bufferIndex = -1;
                        break;
                    // video / audio data
                    case 1:
                    case 2:
                    case 3:
                        handleData(dataBuf, iBufSize);
                        break;
                }
            }
        });
    }

    void handleData(byte[] dataBuf, int iBufSize) {
        if (null == dataBuf) return;
        if (null == buffer && bufferIndex == -1) {
            buffer = new byte[1024 * 1024 * 3];
            bufferIndex = 0;
        }
        if (null == buffer) {
            inputData(dataBuf, iBufSize);
            return;
        }
        // Copies while the packet fits and the running total has not reached what the file holds
        // from the seek offset; otherwise flushes what is held, sends the packet, and switches to
        // direct input.
        if ((bufferIndex + iBufSize < buffer.length) && bufferIndex + iBufSize < totalSize - seekOffset) {
            // Example: totalSize 1,000,000, no seek, 100,000-byte packets: nine are copied, the
            // tenth would reach 1,000,000 and fails the strict test, so 900,000 bytes go out and
            // then the tenth packet.
            System.arraycopy(dataBuf, 0, buffer, bufferIndex, iBufSize);
            bufferIndex += iBufSize;
        } else {
            if (bufferIndex > 0) {
                inputData(buffer, bufferIndex);
            }
            inputData(dataBuf, iBufSize);
            //reset buff
            buffer = null;
            bufferIndex = 0;
        }
    }

    private void initHttpPlayer(byte[] head, int headSize) {
        if (playerValid()) {
            PlayerLog.d(TAG, "player has inited...");
            return;
        }
        // Checks the array length, not headSize; bytes 4 to 7 are passed to ParseUtils in reversed
        // order.
        if (head.length >= 8) {
            byte[] fileSizeBuff = new byte[4];
            System.arraycopy(head, 4, fileSizeBuff, 0, 4);
            totalSize = ParseUtils.byteArrayToInt(new byte[]{fileSizeBuff[3], fileSizeBuff[2], fileSizeBuff[1], fileSizeBuff[0]}, 0);
            PlayerLog.d(TAG, "get http file size: " + totalSize);
        }
        boolean result = initPlayer(null, 0);
        if (!result) {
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
        return openNpc(0);
    }


    private boolean openNpc(long startOffset) {
        return openNpc(playOptions.getUrl(), 4, startOffset);
    }

    @Override
    public boolean openStream(byte[] head, int headSize) {
        return player.openStream(playerPortId, null, 0, playOptions.getBuffSize());
    }

    @Override
    public boolean handleSeek(int seekTime) {
        // At or past totalTime the listener gets onPlayEnd and the client is not reopened.
        if (seekTime >= playOptions.totalTime) {
            if (null != getPlayerListener()) getPlayerListener().onPlayEnd();
            return true;
        }
        //close SDK npc  client
        if (!npc.NPCClose(npcClientId)) {
            PlayerLog.d(TAG, "NPCClose success: " + false);
        } else {
            PlayerLog.d(TAG, "NPCClose success: " + true);
        }
        //reset buff
        resetBuffer();
        PlayerLog.d(TAG, "video format: " + playOptions.getVideoFormat());

        long byteOffset = 0;
        PlayerLog.d(TAG, "seek time: " + seekTime + ", totalSize: " + totalSize + ", totalTime: " + playOptions.totalTime);
        if (playOptions.getVideoFormat() == VideoFormat.MP4 || playOptions.getVideoFormat() == VideoFormat.PS) {
            // The SDK maps the time, in milliseconds, to a byte offset within the MP4 or PS
            // stream.
            byteOffset = player.getPlayTimeOffset(playerPortId, seekTime * 1000);
        } else {
            // Linear estimate; the long cast keeps the product from overflowing int: seekTime 100,
            // totalSize 60,000,000 and totalTime 200 give 6,000,000,000 / 200 = 30,000,000.
            byteOffset = (long) seekTime * totalSize / playOptions.totalTime;
        }

        PlayerLog.d(TAG, "seek, offset: " + byteOffset);
        seekOffset = byteOffset;
        // Reopens the same client id with the same callback; the open result is ignored and true
        // is returned.
        npc.NPCOpenEx(npcClientId, npcDataCallback, byteOffset);
        return true;
    }
}
