// Stand-in for the PlayM4 player SDK's callback interfaces (org.MediaPlayer.PlayM4, not served):
// only the ones the player code implements.
package org.MediaPlayer.PlayM4;

public class PlayerCallBack {
    /** Runs when everything given to the port has been shown. */
    public interface PlayerPlayEndCB {
        void onPlayEnd(int nPort);
    }

    /** Runs for each picture shown: port, picture data (none here), size, type, time stamp (ms). */
    public interface PlayerDisplayCB {
        void onDisplay(int nPort, byte[] data, int width, int height, int type, int stamp, int user, int reserved);
    }

    /** Runs when a file opened with openFile has been indexed. */
    public interface PlayerFileRefCB {
        void onFileRefDone(int nPort);
    }

    /** Gets the stream's bytes as they are shown while pre-record is on. */
    public interface PlayerPreRecordCB {
        void onPreRecord(int nPort, byte[] data, int size);
    }

    /** Gets the SDK's own log lines. */
    public interface PlayerLogCB {
        void onLog(int nPort, int nLogType, int nErrorCode, String sLogMessage, int nMessageLength);
    }
}
