package com.talvanor.player.interfaces;

public interface IPrivateDataListener {
    void onDownloadOver(boolean success);

    /**
     * Each call carries one piece of the stream: dataType 1 the header, 0 stream data, other values
     * a failed request; with the bytes read so far and the file's total length (0 when unknown).
     */
    void onReceiveData(int dataType,
                       byte[] data, long dataOffset, long fileLength);
}
