// Stand-in for Google Maps' Circle (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private final String id;
    private final CircleOptions options;

    /** Made by GoogleMap.addCircle. */
    public Circle(GoogleMap map, String id, CircleOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public void remove() {
        map.removeOverlay(this);
    }

    @Override
    public String toString() {
        return "circle " + id + " " + options;
    }
}
