// Stand-in for Google Maps' Polygon (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polygon {
    private final GoogleMap map;
    private final String id;
    private final PolygonOptions options;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(GoogleMap map, String id, PolygonOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public void remove() {
        map.removeOverlay(this);
    }

    @Override
    public String toString() {
        return "polygon " + id + " " + options;
    }
}
