// Stand-in for Google Maps' Polyline (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polyline {
    private final GoogleMap map;
    private final String id;
    private final PolylineOptions options;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, String id, PolylineOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public void remove() {
        map.removeOverlay(this);
    }

    @Override
    public String toString() {
        return "polyline " + id + " " + options;
    }
}
