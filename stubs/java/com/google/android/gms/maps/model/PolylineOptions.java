// Stand-in for Google Maps' PolylineOptions (com.google.android.gms:play-services-maps): points, width,
// colour (Google's defaults: black, 10 px) and the style spans that style its segments in order.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private final List<StyleSpan> spans = new ArrayList<>();
    private float width = 10f;
    private int color = 0xFF000000;

    public PolylineOptions add(LatLng... points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions addSpan(StyleSpan span) {
        spans.add(span);
        return this;
    }

    public PolylineOptions addAllSpans(Iterable<StyleSpan> spans) {
        for (StyleSpan span : spans) {
            this.spans.add(span);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** Segment i runs from point i to point i+1 and takes span i; segments past the spans take the colour. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(points.size() + " points " + points + " width " + width);
        if (spans.isEmpty()) {
            return text.append(String.format(" color #%08X", color)).toString();
        }
        // Span i styles segment i only; Google's StyleSpan can cover several segments.
        for (int i = 0; i + 1 < points.size(); i++) {
            text.append("\n  segment ").append(i).append(": ")
                    .append(i < spans.size() ? spans.get(i).toString() : String.format("color #%08X", color));
        }
        return text.toString();
    }
}
