/*
 * Holds the settings of one drawn trace: key, line width, two flags, its Positions and its
 * colours. Colours stay as the strings given to setColors and become int values only in getColors,
 * so the setter and the getter use different element types.
 */
package com.talvanor.map.bean;

import com.talvanor.map.util.CommUtil;

import java.util.ArrayList;
import java.util.List;

public class TraceOption {

    private String key;
    private int width;
    private boolean correctTrace;
    private boolean enableSmoothMove;
    private List<Position> positions;
    private List<String> colors;

    public boolean isCorrectTrace() {
        return correctTrace;
    }

    public void setCorrectTrace(boolean correctTrace) {
        this.correctTrace = correctTrace;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isEnableSmoothMove() {
        return enableSmoothMove;
    }

    public void setEnableSmoothMove(boolean enableSmoothMove) {
        this.enableSmoothMove = enableSmoothMove;
    }

    /**
     * Builds a fresh list on every call by passing each stored string through CommUtil.parseColor
     * in order; null stays null and an empty list gives an empty list.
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
}
