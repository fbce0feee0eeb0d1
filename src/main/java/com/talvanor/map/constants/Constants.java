/*
 * Source-retained parameter annotations holding int constants: car status 1 to 4, layer type 1 and
 * 2, waypoint colour 1 to 4. No group defines 0, so an int left at its default matches none of
 * them.
 */
package com.talvanor.map.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Constants {

    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.SOURCE)
    @interface CarStatus {
        int running = 1, parking = 2, offline = 3, alarm = 4;
    }

    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.SOURCE)
    @interface LayerType {
        int satellite = 1, traffic = 2;
    }

    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.SOURCE)
    @interface WayPointColor {
        int green = 1, amber = 2, red = 3, blue = 4;
    }
}
