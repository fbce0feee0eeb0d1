/*
 * An immutable nearby road, built the same way as PoiInfo: all three values are set in the
 * constructor, and there are only getters.
 */
package com.talvanor.map.bean.search;

/**
 * A road near a looked-up point; distance (metres) is null when the source gives none.
 */
public class RoadInfo {

    private String direction;
    /**
     * Boxed so it can be null; check it before unboxing to int.
     */
    private Integer distance;
    private String name;

    /**
     * No checks: a null direction or name is stored as given.
     */
    public RoadInfo(String direction, Integer distance, String name) {
        this.direction = direction;
        this.distance = distance;
        this.name = name;
    }

    public String getDirection() {
        return direction;
    }

    public Integer getDistance() {
        return distance;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "RoadInfo{" +
                "direction='" + direction + '\'' +
                ", distance=" + distance +
                ", name='" + name + '\'' +
                '}';
    }
}
