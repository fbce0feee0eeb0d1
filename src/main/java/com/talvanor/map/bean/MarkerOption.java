package com.talvanor.map.bean;

import java.util.Map;

/**
 * One marker as Dart describes it; the key identifies it. Positions are converted to the map's
 * coordinates unless needConvert is false. The same object goes back to Dart in click events.
 */
public class MarkerOption {

    /**
     * Identifies the marker across calls from Dart.
     */
    private String key;
    /**
     * {@link com.talvanor.map.constants.MarkerType}
     */
    private int markerType;
    private Position position;
    /**
     * Extra values by name, all strings (e.g. "param:car_status").
     */
    private Map<String, String> extData;
    private String desc;
    private String title;
    private String content;
    private MarkerCustomize markerCustomize;
    /**
     * Conversion is on unless Dart turns it off.
     */
    private boolean needConvert = true;
    /**
     * Markers are clickable unless Dart says otherwise.
     */
    private boolean clickable = true;
    /**
     * Anchor defaults of (0.5, 1.0) put the bottom centre of the icon on the position.
     */
    private float anchorX = 0.5f;
    private float anchorY = 1.0f;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getMarkerType() {
        return markerType;
    }

    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * The same map object, so changes made through it show in click events sent back to Dart.
     */
    public Map<String, String> getExtData() {
        return extData;
    }

    public void setExtData(Map<String, String> extData) {
        this.extData = extData;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public MarkerCustomize getMarkerCustomize() {
        return markerCustomize;
    }

    public void setMarkerCustomize(MarkerCustomize markerCustomize) {
        this.markerCustomize = markerCustomize;
    }

    public boolean isNeedConvert() {
        return needConvert;
    }

    public void setNeedConvert(boolean needConvert) {
        this.needConvert = needConvert;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public float getAnchorX() {
        return anchorX;
    }

    public void setAnchorX(float anchorX) {
        this.anchorX = anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public void setAnchorY(float anchorY) {
        this.anchorY = anchorY;
    }

    @Override
    public String toString() {
        // Lists every field, including the extra values and customization, as they are stored.
        return "MarkerOption{" +
                "key='" + key + '\'' +
                ", markerType=" + markerType +
                ", position=" + position +
                ", extData=" + extData +
                ", desc='" + desc + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", markerCustomize=" + markerCustomize +
                ", needConvert=" + needConvert +
                ", clickable=" + clickable +
                ", anchorX=" + anchorX +
                ", anchorY=" + anchorY +
                '}';
    }
}
