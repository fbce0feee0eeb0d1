package com.talvanor.player.interfaces;

public interface IPrivateDataListener {
    void onDownloadOver(boolean downloadOver);

    /**
     * Each call carries one RTP payload with its channel, frame index and timestamp.
     */
    void onReceiveData(int mediaChannel,
                       byte[] rtpData, long frameIndex, long timestamp);
}
