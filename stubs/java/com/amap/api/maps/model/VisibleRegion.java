// Stand-in for AMap's VisibleRegion (com.amap.api.maps.model): the box the view shows.
package com.amap.api.maps.model;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng southwest, LatLng northeast) {
        this.latLngBounds = new LatLngBounds(southwest, northeast);
    }
}
