/*
 * Pairs a foreground and a background MarkerCustomizeImage for one customised marker; both start
 * null and may stay so, and toString prints each image's own text, or null for an unset layer.
 */
package com.talvanor.map.bean;

public class MarkerCustomize {

    private MarkerCustomizeImage foregroundImage;
    private MarkerCustomizeImage backgroundImage;

    public MarkerCustomizeImage getForegroundImage() {
        return foregroundImage;
    }

    public void setForegroundImage(MarkerCustomizeImage foregroundImage) {
        this.foregroundImage = foregroundImage;
    }

    public MarkerCustomizeImage getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(MarkerCustomizeImage backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    @Override
    public String toString() {
        return "MarkerCustomize{" +
                "foregroundImage=" + foregroundImage +
                ", backgroundImage=" + backgroundImage +
                '}';
    }
}
