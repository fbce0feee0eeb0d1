// Stand-in for AMap's MarkerOptions (com.amap.api.maps.model): what a new marker shows.
package com.amap.api.maps.model;

import java.util.ArrayList;

public class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    ArrayList<BitmapDescriptor> icons = new ArrayList<>();
    float anchorU = 0.5f;
    float anchorV = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icons = new ArrayList<>();
        icons.add(icon);
        return this;
    }

    public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
        this.icons = new ArrayList<>(icons);
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
