// Stand-in for Google Maps' CircleOptions (com.google.android.gms:play-services-maps): centre, radius
// in metres, colours and stroke width (Google's defaults: black 10 px stroke, no fill).
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;
    private int fillColor = 0x00000000;
    private int strokeColor = 0xFF000000;
    private float strokeWidth = 10f;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    @Override
    public String toString() {
        return "center " + center + " radius " + radius + " m"
                + String.format(" fill #%08X stroke #%08X", fillColor, strokeColor) + " width " + strokeWidth;
    }
}
