/*
 * A mutable holder for one search hit, filled through its setters and read back through the
 * matching getters; toString prints every field for logging.
 */
package com.talvanor.map.bean;

/**
 * One place found by a POI search, in WGS-84.
 */
public class PoiResultItem {

    private String id;
    private String title;
    private String desc;
    /**
     * Stays 0.0 until set, as does longitude, so an item whose coordinates were never filled reads
     * as the point 0,0 rather than as missing.
     */
    private double latitude;
    private double longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, so a null title prints as title='null'.
        return "PoiResultItem{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
