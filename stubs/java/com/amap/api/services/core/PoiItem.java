// Stand-in for AMap's PoiItem (com.amap.api.services.core): a place near a reverse-geocoded point.
package com.amap.api.services.core;

/**
 * Holds only a title, direction and distance; AMap's PoiItem also carries an id, a point and more.
 */
public class PoiItem {
    private final String title;
    private final String direction;
    private final int distance;

    public PoiItem(String title, String direction, int distance) {
        this.title = title;
        this.direction = direction;
        this.distance = distance;
    }

    public String getTitle() {
        return title;
    }

    public String getDirection() {
        return direction;
    }

    public int getDistance() {
        return distance;
    }
}
