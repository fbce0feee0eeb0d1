/*
 * Callbacks that report play, pause, resume and stop results, failures with a code and message,
 * the end of play, frame display times and received byte counts.
 */
package com.talvanor.player.interfaces;

public interface IPlayerListener {
    void onPlaySuccess();
    
    void onPlayFail(int error, String message);

    void onResumeSuccess();

    void onPauseSuccess();

    void onStopSuccess();

    void onPlayEnd();

    void onDisplay(int index, int playTime, int totalTime);

    void onReceiveDataStat(long increaseBytes, long totalBytes);

    void onReceiveDataTotal(long totalNetBytes);

    void onNpcOpenSuccess();
}
