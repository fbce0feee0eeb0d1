// Stand-in for AMap's CameraUpdate (com.amap.api.maps): one change of the camera, worked out
// against the camera and view size it is applied to.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdate {
    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 20;

    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;
    private final float zoom;
    private final float zoomBy;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding, float zoom, float zoomBy) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition camera, int width, int height) {
        LatLng newTarget = target != null ? target : camera.target;
        float newZoom = !Float.isNaN(zoom) ? zoom : camera.zoom + zoomBy;
        if (bounds != null) {
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);
            newTarget = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
            double fitX = Math.max(1, width - 2 * padding) / Math.max(east - west, 1e-9);
            double fitY = Math.max(1, height - 2 * padding) / Math.max(south - north, 1e-9);
            newZoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2));
        }
        return new CameraPosition(newTarget, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom)));
    }
}
