/*
 * An immutable nearby place: the constructor sets direction, distance and title once, and only
 * getters follow.
 */
package com.talvanor.map.bean.search;

/**
 * A place near a looked-up point; distance (metres) is null when the source gives none.
 */
public class PoiInfo {

    private String direction;
    /**
     * Boxed so it can be null; unboxing it into an int without a check throws
     * NullPointerException.
     */
    private Integer distance;
    private String title;

    /**
     * Takes any values, nulls included, without checks.
     */
    public PoiInfo(String direction, Integer distance, String title) {
        this.direction = direction;
        this.distance = distance;
        this.title = title;
    }

    public String getDirection() {
        return direction;
    }

    public Integer getDistance() {
        return distance;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "PoiInfo{" +
                "direction='" + direction + '\'' +
                ", distance=" + distance +
                ", title='" + title + '\'' +
                '}';
    }
}
