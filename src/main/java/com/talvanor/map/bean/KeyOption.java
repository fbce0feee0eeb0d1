/*
 * Carries two string keys, named for Android and iOS, as one mutable object with getters, setters
 * and a toString that prints both; either key stays null until it is set.
 */
package com.talvanor.map.bean;

public class KeyOption {

    String geoAndroidKey;
    String geoIosKey;

    public String getGeoAndroidKey() {
        return geoAndroidKey;
    }

    public void setGeoAndroidKey(String geoAndroidKey) {
        this.geoAndroidKey = geoAndroidKey;
    }

    public String getGeoIosKey() {
        return geoIosKey;
    }

    public void setGeoIosKey(String geoIosKey) {
        this.geoIosKey = geoIosKey;
    }

    @Override
    public String toString() {
        return "KeyOption{" +
                "geoAndroidKey='" + geoAndroidKey + '\'' +
                ", geoIosKey='" + geoIosKey + '\'' +
                '}';
    }
}
