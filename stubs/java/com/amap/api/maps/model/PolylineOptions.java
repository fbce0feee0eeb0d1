// Stand-in for AMap's PolylineOptions (com.amap.api.maps.model): what a new line shows, in one
// colour, a gradient of colours or textures.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10;
    int color = 0xFF000000;
    boolean useGradient;
    List<Integer> colorValues;
    List<BitmapDescriptor> textures;
    List<Integer> textureIndex;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions useGradient(boolean useGradient) {
        this.useGradient = useGradient;
        return this;
    }

    public PolylineOptions colorValues(List<Integer> colors) {
        colorValues = new ArrayList<>(colors);
        return this;
    }

    public PolylineOptions setCustomTextureList(List<BitmapDescriptor> textures) {
        this.textures = new ArrayList<>(textures);
        return this;
    }

    public PolylineOptions setCustomTextureIndex(List<Integer> index) {
        textureIndex = new ArrayList<>(index);
        return this;
    }
}
