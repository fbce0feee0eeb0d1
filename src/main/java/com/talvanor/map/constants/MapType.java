package com.talvanor.map.constants;

/**
 * The map engines by their Dart codes. Every code that isn't GOOGLE's, 0 included (what a missing
 * key gives), is AMAP.
 */
public enum MapType {
    AMAP(0),
    GOOGLE(1);

    private final int value;

    MapType(int value) {
        this.value = value;
    }

    public static MapType fromValue(int value) {
        // Never throws: an unknown code such as 2 or -1 silently picks AMAP.
        return value == GOOGLE.value ? GOOGLE : AMAP;
    }
}
