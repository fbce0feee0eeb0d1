// Stand-in for Google Maps' StyleSpan (com.google.android.gms:play-services-maps): the style of one
// segment of a polyline, given in segment order.
package com.google.android.gms.maps.model;

public final class StyleSpan {
    private final StrokeStyle style;

    public StyleSpan(StrokeStyle style) {
        this.style = style;
    }

    @Override
    public String toString() {
        return style.toString();
    }
}
