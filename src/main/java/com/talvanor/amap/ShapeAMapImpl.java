/*
 * Draws circles, polygons and polylines on the AMap from option objects and keeps each drawn
 * overlay in shapeMap under its option key. Positions are converted through the base class, and
 * colour strings are parsed with CommUtil. Every add draws the new shape first, then removes
 * whatever was stored under that key, then stores the new shape. release empties the key map and
 * drops the context, channel and map references.
 */
package com.talvanor.amap;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BaseOverlay;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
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

/**
 * Tracks circles, polygons and lines by key so they can be removed later. A repeated key first
 * takes the old shape off the map.
 */
class ShapeAMapImpl extends BaseAMapImpl implements IShape {

    /**
     * A key holds at most one shape of any type, so a circle and a line added under the same key
     * replace each other.
     */
    private Map<String, BaseOverlay> shapeMap = new ConcurrentHashMap<>();
    
    private static final String TAG = "ShapeAMapImpl";

    public ShapeAMapImpl(Context context, MethodChannel methodChannel, AMap aMap) {
        super(context, aMap, methodChannel);
    }

    /**
     * Fill and stroke colours are set only when given, and stroke width only when positive, so
     * zero or negative widths keep the map default.
     */
    @Override
    public void addCircle(CircleOption option) {

        CircleOptions circleOptions = new CircleOptions();

        circleOptions.center(getMapPosition(option.getCenter(), option.isNeedConvert())).radius(option.getRadius());

        if (option.getFillColor() != null) {
            circleOptions.fillColor(CommUtil.parseColor(option.getFillColor()));
        }

        if (option.getStrokeColor() != null) {
            circleOptions.strokeColor(CommUtil.parseColor(option.getStrokeColor()));
        }

        if (option.getStrokeWidth() > 0) {
            circleOptions.strokeWidth(option.getStrokeWidth());
        }

        Circle circle = aMap.addCircle(circleOptions);
        // The old shape is removed only after the new one exists. For a key not seen before,
        // remove finds nothing.
        remove(option.getKey());
        shapeMap.put(option.getKey(), circle);

    }

    /**
     * Same draw, remove, store order as addCircle; the positions are converted as one list by
     * getMapPositions.
     */
    @Override
    public void addPolygon(PolygonOption option) {
        PolygonOptions polygonOptions = new PolygonOptions();

        polygonOptions.addAll(this.getMapPositions(option.getPositions(), option.isNeedConvert()));

        if (option.getFillColor() != null) {
            polygonOptions.fillColor(CommUtil.parseColor(option.getFillColor()));
        }


        if (option.getStrokeColor() != null) {
            polygonOptions.strokeColor(CommUtil.parseColor(option.getStrokeColor()));
        }

        if (option.getStrokeWidth() > 0) {
            polygonOptions.strokeWidth(option.getStrokeWidth());
        }


        Polygon polygon = this.aMap.addPolygon(polygonOptions);
        remove(option.getKey());
        shapeMap.put(option.getKey(), polygon);
    }

    @Override
    public void addLine(LineOption option) {


        // A null option or an empty position list draws nothing and leaves any shape stored under
        // the key in place.
        if (option == null || option.getPositions() == null || option.getPositions().isEmpty()) {
            return;
        }
        List<LatLng> positions = new ArrayList<>();

        for (Position position : option.getPositions()) {
            positions.add(getMapPosition(position, option.isNeedConvert()));
        }

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(option.getWidth()).addAll(positions);

        // Two or more colour values turn on a gradient over them, even when a single colour is
        // also set. A one-element list falls back to the single colour, and when neither is given
        // the map default is kept.
        List<Integer> colorValues = option.getColors();
        if (colorValues != null && colorValues.size() > 1) {
            polylineOptions.useGradient(true)
                    .colorValues(colorValues);
        } else if (option.getColor() != null) {
            polylineOptions.color(option.getColor());
        }

        Polyline polyline = this.aMap.addPolyline(polylineOptions);
        remove(option.getKey());
        shapeMap.put(option.getKey(), polyline);
    }

    /**
     * An unknown key does nothing. The instanceof chain calls the remove of whichever of the three
     * shape types was stored.
     */
    @Override
    public void remove(String key) {
        BaseOverlay shape = shapeMap.remove(key);
        if (shape instanceof Circle) {
            ((Circle) shape).remove();
        } else if (shape instanceof Polygon) {
            ((Polygon) shape).remove();
        }else if(shape instanceof  Polyline){
            ((Polyline) shape).remove();
        }
    }

    /**
     * Clears only the key map; shapes already drawn are not taken off the map here.
     */
    @Override
    public void release() {
        shapeMap.clear();
        context = null;
        methodChannel = null;
        aMap = null;
    }


    /**
     * Returns a box reaching radius metres from center in each direction on a spherical Earth. y
     * turns the metre offset into degrees of latitude, and x does the same for longitude, widened
     * by 1/cos(latitude) because meridians converge. For radius 1000 at the equator both are about
     * 0.009 degrees; at latitude 60, x doubles to about 0.018.
     */
    private LatLngBounds calculateLl(LatLng center, int radius) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        //Create an array of bounds coordinates
        //Earths radius in meters = 6371000
        double earthR = 6371000;
        //Cos, etc, work in radians not degrees, so we must convert to radians
        Double x = radius * 180 / (earthR * Math.PI * Math.cos(Math.PI * center.latitude / 180));
        Double y = radius * 180 / (earthR * Math.PI);
        //Calculate the bounds by offsetting from center
        LatLng west = new LatLng(center.latitude, center.longitude - x);
        LatLng east = new LatLng(center.latitude, center.longitude + x);
        LatLng north = new LatLng(center.latitude + y, center.longitude);
        LatLng south = new LatLng(center.latitude - y, center.longitude);

        builder.include(west);
        builder.include(east);
        builder.include(north);
        builder.include(south);

        return builder.build();
    }
}
