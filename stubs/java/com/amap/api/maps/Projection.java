// Stand-in for AMap's Projection (com.amap.api.maps): Web Mercator of 256-pixel tiles around the
// camera's target at its zoom, over the view's size.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** x of a longitude on the world at zoom 0 (0..256). */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    /** y of a latitude on the world at zoom 0 (0..256, north at 0). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    static double longitude(double worldX) {
        return worldX / 256 * 360 - 180;
    }

    static double latitude(double worldY) {
        double n = Math.PI - 2 * Math.PI * worldY / 256;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public Point toScreenLocation(LatLng point) {
        double scale = Math.pow(2, camera.zoom);
        double x = (worldX(point.longitude) - worldX(camera.target.longitude)) * scale + width / 2.0;
        double y = (worldY(point.latitude) - worldY(camera.target.latitude)) * scale + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / scale;
        double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / scale;
        return new LatLng(latitude(y), longitude(x));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(southwest, northeast);
    }
}
