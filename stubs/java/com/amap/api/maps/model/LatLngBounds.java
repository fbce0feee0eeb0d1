// Stand-in for AMap's LatLngBounds (com.amap.api.maps.model): the box around the points included.
package com.amap.api.maps.model;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return point != null
                && point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
    }

    @Override
    public String toString() {
        return "[" + southwest + " - " + northeast + "]";
    }

    public static final class Builder {
        private double south = Double.NaN, west, north, east;

        public Builder include(LatLng point) {
            if (point == null) {
                return this;
            }
            if (Double.isNaN(south)) {
                south = north = point.latitude;
                west = east = point.longitude;
            } else {
                south = Math.min(south, point.latitude);
                north = Math.max(north, point.latitude);
                west = Math.min(west, point.longitude);
                east = Math.max(east, point.longitude);
            }
            return this;
        }

        /** Throws when no point was included, as there is no box. */
        public LatLngBounds build() {
            if (Double.isNaN(south)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
