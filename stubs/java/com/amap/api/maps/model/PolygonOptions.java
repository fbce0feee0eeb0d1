// Stand-in for AMap's PolygonOptions (com.amap.api.maps.model): what a new polygon shows.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int fillColor = 0xFF000000;
    int strokeColor = 0xFF000000;
    float strokeWidth = 10;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
