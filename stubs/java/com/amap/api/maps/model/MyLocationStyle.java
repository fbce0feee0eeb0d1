// Stand-in for AMap's MyLocationStyle (com.amap.api.maps.model): how the map shows the device.
package com.amap.api.maps.model;

public class MyLocationStyle {
    /** Shows the device's place once, the camera staying where it is. */
    public static final int LOCATION_TYPE_SHOW = 0;

    private long interval;
    private BitmapDescriptor icon;
    private int type;

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        return "icon " + icon + " type " + type + " interval " + interval + " ms";
    }
}
