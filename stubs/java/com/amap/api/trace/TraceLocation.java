// Stand-in for AMap's TraceLocation (com.amap.api.trace): one recorded point of a trace.
package com.amap.api.trace;

public class TraceLocation {
    final double latitude;
    final double longitude;
    final float speed;
    final float bearing;
    final long time;

    public TraceLocation(double latitude, double longitude, float speed, float bearing, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.bearing = bearing;
        this.time = time;
    }
}
