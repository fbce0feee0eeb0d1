/*
 * Callbacks for a start event, each received chunk of bytes, and an end event.
 */
package com.talvanor.player.interfaces;

public interface RtpCacheListener {
    void onStart();

    void onReceiveData(byte[] data);

    void onEnd();
}
