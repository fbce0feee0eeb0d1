// Stand-in for AMap's Circle (com.amap.api.maps.model): a circle on the map, logged when added.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Circle extends BaseOverlay {

    public Circle(AMap map, String name, CircleOptions options) {
        super(map, name);
        log(String.format(java.util.Locale.ROOT, "added centre %s radius %.0f m fill #%08x stroke #%08x width %.1f", options.center,
                options.radius, options.fillColor, options.strokeColor, options.strokeWidth));
    }
}
