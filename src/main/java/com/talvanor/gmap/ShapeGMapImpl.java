/*
 * Draws circles, polygons and polylines on a Google map from Flutter options and tracks each under
 * its key so it can be removed later. Every point goes through getMapPosition with conversion on.
 * Adding a circle also animates the camera to a box around it, worked out by calculateLl.
 * Polylines with two or more colors are drawn as a chain of gradient spans.
 */
package com.talvanor.gmap;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.talvanor.map.bean.CircleOption;
import com.talvanor.map.bean.LineOption;
import com.talvanor.map.bean.PolygonOption;
import com.talvanor.map.bean.Position;
import com.talvanor.map.interfaces.IShape;
import com.talvanor.map.util.CommUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ShapeGMapImpl extends BaseGMapImpl implements IShape {
    private static final String TAG = "ShapeGMapImpl";
    /**
     * Values are Circle, Polygon or Polyline; remove checks the runtime type to take the shape off
     * the map.
     */
    private Map<String, Object> shapeMap = new ConcurrentHashMap<>();

    public ShapeGMapImpl(Context context, MethodChannel methodChannel, GoogleMap map) {
        super(context, map, methodChannel);
    }

    /**
     * Fill and stroke colors are only set when given, and stroke width only when positive, so the
     * map's defaults apply otherwise.
     */
    @Override
    public void addCircle(CircleOption option) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(getMapPosition(option.getCenter(), true))
                .radius(option.getRadius());
        if (option.getFillColor() != null) {
            circleOptions.fillColor(CommUtil.parseColor(option.getFillColor()));
        }
        if (option.getStrokeColor() != null) {
            circleOptions.strokeColor(CommUtil.parseColor(option.getStrokeColor()));
        }
        if (option.getStrokeWidth() > 0) {
            circleOptions.strokeWidth(option.getStrokeWidth());
        }
        Circle circle = gMap.addCircle(circleOptions);
        shapeMap.put(option.getKey(), circle);
        // Fits the camera to the circle's bounding box with 100 pixels of padding.
        gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(calculateLl(getMapPosition(option.getCenter(), true), option.getRadius()), 100));
    }

    @Override
    public void addPolygon(PolygonOption option) {
        PolygonOptions polygonOptions = new PolygonOptions();
        // Every vertex is converted the same way as circle centers and line points.
        polygonOptions.addAll(getMapPositions(option.getPositions(), true));
        if (option.getFillColor() != null) {
            polygonOptions.fillColor(CommUtil.parseColor(option.getFillColor()));
        }
        if (option.getStrokeColor() != null) {
            polygonOptions.strokeColor(CommUtil.parseColor(option.getStrokeColor()));
        }
        if (option.getStrokeWidth() > 0) {
            polygonOptions.strokeWidth(option.getStrokeWidth());
        }
        Polygon polygon = gMap.addPolygon(polygonOptions);
        shapeMap.put(option.getKey(), polygon);
    }

    @Override
    public void addLine(LineOption option) {
        // Null or empty point lists draw nothing and store nothing.
        if (option == null || option.getPositions() == null || option.getPositions().isEmpty()) return;
        List<LatLng> points = new ArrayList<>();
        for (Position position : option.getPositions()) {
            points.add(getMapPosition(position, true));
        }
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(option.getWidth()).addAll(points);
        List<Integer> colors = option.getColors();
        // With colors A, B, C the spans are A to B then B to C: each span starts at the previous
        // span's end color.
        if (colors != null && colors.size() > 1) {
            List<StyleSpan> styleSpans = new ArrayList<>();
            int start = colors.get(0);
            int end = colors.get(1);
            styleSpans.add(new StyleSpan(StrokeStyle.gradientBuilder(start, end).build()));
            if (colors.size() > 2) {
                // each further color gets a gradient span from the previous color
                for (int i = 2; i < colors.size(); i++) {
                    int next = colors.get(i);
                    styleSpans.add(new StyleSpan(StrokeStyle.gradientBuilder(end, next).build()));
                    end = next;
                }
            }
            polylineOptions.addAllSpans(styleSpans);
        } else if (option.getColor() != null) {
            // A single color, or one entry in colors, falls through to this plain color when it is
            // set.
            polylineOptions.color(option.getColor());
        }
        Polyline polyline = gMap.addPolyline(polylineOptions);
        shapeMap.put(option.getKey(), polyline);
    }

    @Override
    public void remove(String key) {
        // Unknown keys yield null, which matches no branch, so nothing happens.
        Object shape = shapeMap.remove(key);
        if (shape instanceof Circle) {
            ((Circle) shape).remove();
        } else if (shape instanceof Polygon) {
            ((Polygon) shape).remove();
        } else if (shape instanceof Polyline) {
            ((Polyline) shape).remove();
        }
    }

    /**
     * Empties the key map without removing the drawn shapes from the map.
     */
    @Override
    public void release() {
        shapeMap.clear();
        gMap = null;
        context = null;
        methodChannel = null;
    }

    /**
     * Builds bounds from four points one radius west, east, north and south of the center, turning
     * the radius into degrees as a share of the circumference value.
     */
    private LatLngBounds calculateLl(LatLng center, int radius) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        double latitude = center.latitude;
        double longitude = center.longitude;
        double circumference = 4.003017359204114E7;
        // Longitude degrees shrink with the cosine of latitude: radius 1000 at latitude 60 gives
        // about 0.018 degrees, twice the 0.009 at the equator.
        double radiusLng = 360.0 / (circumference * Math.cos((Math.PI * latitude) / 180.0)) * radius;
        double minlng = longitude - radiusLng;
        double maxlng = longitude + radiusLng;
        // Latitude spacing does not depend on latitude, so 1000 gives about 0.009 degrees
        // anywhere.
        double dlat = 360.0 / circumference * radius;
        double maxlat = latitude + dlat;
        double minlat = latitude - dlat;

        LatLng west = new LatLng(latitude, minlng);
        LatLng east = new LatLng(latitude, maxlng);
        LatLng north = new LatLng(maxlat, longitude);
        LatLng south = new LatLng(minlat, longitude);

        builder.include(west);
        builder.include(east);
        builder.include(north);
        builder.include(south);
        return builder.build();
    }
}
