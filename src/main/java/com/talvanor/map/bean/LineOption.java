package com.talvanor.map.bean;

import com.talvanor.map.util.CommUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A line through positions, in one colour or a gradient of several. Colours are stored as strings
 * and converted on every call, as in TraceOption.
 */
public class LineOption {

    private String key;
    private List<Position> positions;
    private boolean needConvert = true;
    private int width;
    private List<String> colors;
    private String color;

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

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Parsed anew on each call into a new list. Null when no gradient was set, empty when the list
     * was empty.
     */
    public List<Integer> getColors() {
        if (colors == null) return null;

        List<Integer> list = new ArrayList<>();
        for (String s : colors) {
            list.add(CommUtil.parseColor(s));
        }
        return list;
    }

    public void setColors(List<String> colors) {
        this.colors = colors;
    }

    /**
     * Null when no single colour is set.
     */
    public Integer getColor() {
        // Parsed on every call, so the stored string is always the source.
        return color == null ? null : CommUtil.parseColor(color);
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        // Shows the colour strings as given, not the parsed values.
        return "LineOption{" +
                "key='" + key + '\'' +
                ", positions=" + positions +
                ", needConvert=" + needConvert +
                ", width=" + width +
                ", colors=" + colors +
                ", color='" + color + '\'' +
                '}';
    }
}
