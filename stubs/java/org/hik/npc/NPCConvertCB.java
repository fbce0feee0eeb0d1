// Stand-in for the NPC stream client's callback interfaces (org.hik.npc, not served).
package org.hik.npc;

public class NPCConvertCB {
    /**
     * Stream data of a client: 0 SDP (RTSP), 1 stream payload, 4 HTTP head (total size
     * little-endian in bytes 4-7), 9 HLS playlist.
     */
    public interface NPCDataCB {
        void onNPCData(long clientId, int dataType, byte[] data, int len);
    }

    /** Client messages: 1 the peer closed or failed mid-stream, 2 the stream ended. */
    public interface NPCMsgCB {
        void onNPCMsg(long clientId, int msgType, byte[] msg, int len);
    }
}
