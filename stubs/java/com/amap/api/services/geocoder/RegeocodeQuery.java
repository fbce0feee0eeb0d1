// Stand-in for AMap's RegeocodeQuery (com.amap.api.services.geocoder): a point, a radius in metres
// and the point's coordinates ("gps" for WGS-84, else GCJ-02).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;
    final float radius;
    final String latLonType;
    String extensions = "base";

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }

    /** "all" adds the places and roads around the point. */
    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }
}
