/*
 * Carries everything needed to draw one polygon as mutable fields, each set separately through its
 * setter. The colour strings are kept unparsed until CommUtil.parseColor reads them, so a
 * malformed colour throws only at that point, not when it is set here.
 */
package com.talvanor.map.bean;

import java.util.List;

/**
 * A filled polygon through positions. Colours are strings for CommUtil.parseColor; a stroke width
 * of 0 keeps the map's default.
 */
public class PolygonOption {

    private String key;
    /**
     * Stored as passed, not copied, so later changes the caller makes to the list show through.
     */
    private List<Position> positions;
    /**
     * The only field with a non-default start: true unless a caller sets it false.
     */
    private boolean needConvert = true;
    private String fillColor;
    private String strokeColor;
    private float strokeWidth;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }

    public boolean isNeedConvert() {
        return needConvert;
    }

    public void setNeedConvert(boolean needConvert) {
        this.needConvert = needConvert;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public String toString() {
        // Prints the positions through each Position's own toString.
        return "PolygonOption{" +
                "key='" + key + '\'' +
                ", positions=" + positions +
                ", needConvert=" + needConvert +
                ", fillColor='" + fillColor + '\'' +
                ", strokeColor='" + strokeColor + '\'' +
                ", strokeWidth=" + strokeWidth +
                '}';
    }
}
