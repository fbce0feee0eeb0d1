package com.talvanor.map.bean;

/**
 * A circle around a centre, its radius in metres. Colours are strings for CommUtil.parseColor; a
 * stroke width of 0 keeps the map's default.
 */
public class CircleOption {

    private String key;
    private Position center;
    /**
     * A new option starts with conversion on, unless Dart sets it false.
     */
    private boolean needConvert = true;
    /**
     * Whole metres only.
     */
    private int radius;
    /**
     * Null until set. Kept as text and parsed by the code that draws the circle.
     */
    private String fillColor;
    private String strokeColor;
    private float strokeWidth;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Position getCenter() {
        return center;
    }

    public void setCenter(Position center) {
        this.center = center;
    }

    public boolean isNeedConvert() {
        return needConvert;
    }

    public void setNeedConvert(boolean needConvert) {
        this.needConvert = needConvert;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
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
        // Colours appear here as the strings given, not parsed.
        return "CircleOption{" +
                "key='" + key + '\'' +
                ", center=" + center +
                ", needConvert=" + needConvert +
                ", radius=" + radius +
                ", fillColor='" + fillColor + '\'' +
                ", strokeColor='" + strokeColor + '\'' +
                ", strokeWidth=" + strokeWidth +
                '}';
    }
}
