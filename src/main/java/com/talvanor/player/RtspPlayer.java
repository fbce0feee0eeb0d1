/*
 * Plays an RTSP URL by having the NPC layer convert it and deliver data through the callback set
 * in the constructor. An SDP block (type 0) is only stored. The first media frame (types 1 to 3)
 * after it initializes the player with that SDP, and every frame is then fed to inputData.
 * openStream picks how to open the player port from the SDP: it uses a 40-byte header decoded from
 * the media-header attribute when present, and otherwise passes the SDP itself to
 * openStreamAdvanced.
 */
package com.talvanor.player;

import com.talvanor.player.utils.ParseUtils;
import com.talvanor.player.utils.PlayerLog;

import org.MediaPlayer.PlayM4.Player;
import org.hik.npc.NPCConvertCB;

class RtspPlayer extends BaseHikPlayer {
    private static final String TAG = "RtspHatPlayer";
    /**
     * Latest SDP not yet used to initialize the player; null once used.
     */
    private byte[] sdp;

    public RtspPlayer(PlayerOptions playOptions) {
        super(playOptions);
        setNpcDataCallback(new NPCConvertCB.NPCDataCB() {
            /**
             * NPC转海康流回调接口
             * @param dwSession 会话id
             * @param dataType 数据类型，0-SDP信息，1/2/3-码流数据
             * @param pFrame 数据
             * @param iFrameSize 数据长度
             */
            @Override
            public void onNPCData(long dwSession, int dataType, byte[] pFrame, int iFrameSize) {
                PlayerLog.debugOnly(TAG, "playerId: " + playerPortId + ", npcId: " + formatNpcId()
                        + ", dataType: " + dataType + ", length: " + iFrameSize);
                switch (dataType) {
                    case 1:
                    case 2:
                    case 3:
                        if (sdp != null) { // 已收到sdp信息头数据，则先初始化播放器
                            initRtspPlayer(sdp, sdp.length);
                            // Clearing it runs the initialization once per SDP received; a later
                            // SDP causes another one on the next frame.
                            sdp = null;
                        }
                        inputData(pFrame, iFrameSize);
                        break;
                    case 0:
                        PlayerLog.d(TAG, "NPC_DATA_SDP length: " + iFrameSize);
                        // Decoded with the platform default charset, for logging only.
                        PlayerLog.d(TAG, "NPC_DATA_SDP info: " + new String(pFrame));
                        sdp = pFrame; // 保存SDP信息，等到收到数据时再初始化播放器
                        break;
                }
            }
        });
    }

    private void initRtspPlayer(byte[] info, int infoLength) {
        if (!initPlayer(info, infoLength)) {
            // A failed initialization is reported, but the frame that triggered it is still fed
            // afterwards.
            playFailCallback(getLastError(), "init player fail");
        }
    }

    @Override
    public boolean startPlay() {
        super.startPlay();
        // The result of opening the NPC session is the start result.
        return openNpc(playOptions.getUrl(), 1, 0);
    }

    @Override
    public boolean stopPlay() {
        super.stopPlay();
        super.release();
        return true;
    }

    @Override
    boolean handleSeek(int time) {
        return false;
    }

    @Override
    public boolean openStream(byte[] data, int nInfoLen) {
        byte[] headInfo = getHikHeader(data);
        if (headInfo != null) { // 如果有hikHeader字段，则用openstream()
            // 40 bytes is the size of the header decoded from 80 hex characters.
            if (!player.openStream(playerPortId, headInfo, 40, playOptions.getBuffSize())) {
                PlayerLog.e(TAG, "player openStream error with " + getLastError());
                return false;
            }
        } else { // 否则用openStreamAdvanced()解析rtspinfo
            Player.SESSION_INFO sessionInfo = new Player.SESSION_INFO();
            sessionInfo.nInfoLen = nInfoLen;
            sessionInfo.nInfoType = 1;
            if (!player.openStreamAdvanced(playerPortId, 1, sessionInfo, data, playOptions.getBuffSize())) {
                PlayerLog.e(TAG, "player openStreamAdvanced error with " + getLastError());
                return false;
            }
        }
        return true;
    }

    /**
     * 获取 a=Media_header:MEDIAINFO= 之后的80个十六进制字符，转换为hikHeader
     */
    private byte[] getHikHeader(byte[] data) {
        String info = new String(data);
        int start = info.indexOf("a=Media_header:MEDIAINFO=");
        if (start < 0) {
            return null;
        }
        // 25 is the length of the attribute prefix, so the next 80 hex characters become a 40-byte
        // header; fewer than 80 characters after the prefix make substring throw
        // StringIndexOutOfBoundsException.
        byte[] hikHeadInfo = ParseUtils.hexStrToBytes(info.substring(start + 25, start + 25 + 80));
        PlayerLog.d(TAG, "hikHeadInfo: " + ParseUtils.bytesToHexString(hikHeadInfo));
        return hikHeadInfo;
    }
}
