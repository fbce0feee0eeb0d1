// Stand-in for AMap's CameraUpdateFactory (com.amap.api.maps).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate changeLatLng(LatLng target) {
        return new CameraUpdate(target, null, 0, Float.NaN, 0);
    }

    /** Centres the box and zooms so it fits in the view less padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds, padding, Float.NaN, 0);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, null, 0, Float.NaN, 1);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, null, 0, Float.NaN, -1);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, null, 0, zoom, 0);
    }
}
