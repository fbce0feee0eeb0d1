/*
 * A mutable record of the nearest street, filled through setters one field at a time.
 */
package com.talvanor.map.bean.search;

/**
 * The street and house number nearest to a looked-up point, with its direction and distance in
 * metres from that point.
 */
public class StreetInfo {

    private String direction;
    /**
     * A primitive int, unlike the boxed distance in PoiInfo and RoadInfo, so it cannot be null: a
     * street whose distance was never set reads as 0 metres.
     */
    private int distance;
    private String name;
    /**
     * Kept as text rather than a number, so it is stored exactly as given.
     */
    private String number;

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "StreetInfo{" +
                "direction='" + direction + '\'' +
                ", distance=" + distance +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                '}';
    }
}
