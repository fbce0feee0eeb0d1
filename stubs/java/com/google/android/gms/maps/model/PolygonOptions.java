// Stand-in for Google Maps' PolygonOptions (com.google.android.gms:play-services-maps): outline points,
// colours and stroke width (Google's defaults: black 10 px stroke, no fill).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int fillColor = 0x00000000;
    private int strokeColor = 0xFF000000;
    private float strokeWidth = 10f;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    @Override
    public String toString() {
        return points.size() + " points " + points
                + String.format(" fill #%08X stroke #%08X", fillColor, strokeColor) + " width " + strokeWidth;
    }
}
