// Stand-in for the Places SDK's RectangularBounds (com.google.android.libraries.places:places): a
// box from its south-west to its north-east corner; a west edge east of the east edge means the box
// crosses the 180th meridian.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class RectangularBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    private RectangularBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        return new RectangularBounds(southwest, northeast);
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public LatLng getNortheast() {
        return northeast;
    }

    @Override
    public String toString() {
        return "RectangularBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
