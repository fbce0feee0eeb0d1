// Stand-in for AMap's CameraPosition (com.amap.api.maps.model): the camera's target and zoom.
package com.amap.api.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "target " + target + " zoom " + String.format(java.util.Locale.ROOT, "%.2f", zoom);
    }
}
