/*
 * Gives every IPlayerListener callback an empty body, so a subclass overrides only the events it
 * needs and gets no-ops for the rest. The class is abstract but declares no abstract method, so
 * using it takes a subclass, even an anonymous one with no overrides.
 */
package com.talvanor.player.interfaces;

public abstract class PlayerListener implements IPlayerListener {
    @Override
    public void onPlaySuccess() {

    }

    @Override
    public void onPlayFail(int error, String message) {

    }

    @Override
    public void onResumeSuccess() {

    }

    @Override
    public void onPauseSuccess() {

    }

    @Override
    public void onStopSuccess() {

    }

    @Override
    public void onPlayEnd() {

    }

    @Override
    public void onDisplay(int index, int playTime, int totalTime) {

    }

    @Override
    public void onReceiveDataStat(long increaseBytes, long totalBytes) {

    }

    @Override
    public void onReceiveDataTotal(long totalNetBytes) {

    }

    @Override
    public void onNpcOpenSuccess() {

    }
}
