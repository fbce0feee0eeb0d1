// Stand-in for AMap's Polyline (com.amap.api.maps.model): a line on the map, logged when added.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends BaseOverlay {

    /**
     * Only logs the points, width and look; nothing is drawn, unlike AMap, which renders the line
     * on the map.
     */
    public Polyline(AMap map, String name, PolylineOptions options) {
        super(map, name);
        String look;
        if (options.textures != null) {
            look = "textures " + options.textures + " index " + options.textureIndex;
        } else if (options.useGradient && options.colorValues != null) {
            List<String> colors = new ArrayList<>();
            for (int color : options.colorValues) {
                colors.add(String.format(java.util.Locale.ROOT, "#%08x", color));
            }
            look = "gradient " + colors;
        } else {
            look = String.format(java.util.Locale.ROOT, "colour #%08x", options.color);
        }
        log(String.format(java.util.Locale.ROOT, "added %d points %s width %.1f %s", options.points.size(), options.points,
                options.width, look));
    }
}
