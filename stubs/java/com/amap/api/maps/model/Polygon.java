// Stand-in for AMap's Polygon (com.amap.api.maps.model): a polygon on the map, logged when added.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Polygon extends BaseOverlay {

    public Polygon(AMap map, String name, PolygonOptions options) {
        super(map, name);
        log(String.format(java.util.Locale.ROOT, "added %s fill #%08x stroke #%08x width %.1f", options.points,
                options.fillColor, options.strokeColor, options.strokeWidth));
    }
}
