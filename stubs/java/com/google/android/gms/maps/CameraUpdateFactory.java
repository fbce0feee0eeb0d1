// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms:play-services-maps). The
// camera is a Web-Mercator one: at zoom z the world is 256 dp * 2^z wide.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final double TILE_DP = 256;
    static final double MAX_LATITUDE = 85.05112878;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate("newLatLng " + latLng, (from, w, h, d) -> new CameraPosition(latLng, from.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate("newLatLngZoom " + latLng + " " + zoom, (from, w, h, d) -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate("zoomIn", (from, w, h, d) -> new CameraPosition(from.target, from.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate("zoomOut", (from, w, h, d) -> new CameraPosition(from.target, from.zoom - 1));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate("zoomTo " + zoom, (from, w, h, d) -> new CameraPosition(from.target, zoom));
    }

    /**
     * The camera that shows the whole box, centred, inside the map less padding px on each side. The
     * map must have been laid out, as Google's needs.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate("newLatLngBounds " + bounds + " padding " + padding, (from, w, h, d) -> {
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            // A box that crosses 180° has east below west, so zoomX grows huge here. Google's
            // handles such boxes.
            double west = x(bounds.southwest.longitude);
            double east = x(bounds.northeast.longitude);
            double north = y(bounds.northeast.latitude);
            double south = y(bounds.southwest.latitude);
            double zoomX = log2(Math.max(w - 2.0 * padding, 1) / (TILE_DP * d * Math.max(east - west, 1e-12)));
            double zoomY = log2(Math.max(h - 2.0 * padding, 1) / (TILE_DP * d * Math.max(south - north, 1e-12)));
            LatLng center = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
            return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
        });
    }

    /** Longitude as a fraction of the world's width, 0 at 180°W. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a Mercator fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
