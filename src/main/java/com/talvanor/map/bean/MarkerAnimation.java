/*
 * Holds the settings of one marker animation as four mutable ints that are all 0 until set, so an
 * untouched instance reads as type scale and mode restart from AnimationConstants.
 * MarkerCustomizeImage keeps one of these, and its toString nests this object's text inside its
 * own.
 */
package com.talvanor.map.bean;

public class MarkerAnimation {

    /**
     * {@link com.talvanor.map.constants.AnimationConstants.AnimationType}
     */
    int animationType;

    /**
     * {@link com.talvanor.map.constants.AnimationConstants.RepeatMode}
     */
    int repeatMode;

    /**
     * 动画持续时间
     */
    private int duration;

    /**
     * 重复次数
     */
    private int repeatCount;

    @Override
    public String toString() {
        return "MarkerAnimation{" +
                "animationType=" + animationType +
                ", repeatMode=" + repeatMode +
                ", duration=" + duration +
                ", repeatCount=" + repeatCount +
                '}';
    }

    public int getAnimationType() {
        return animationType;
    }

    /**
     * Stores any int as given; the AnimationType values defined so far are only 0 and 1.
     */
    public void setAnimationType(int animationType) {
        this.animationType = animationType;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }
}
