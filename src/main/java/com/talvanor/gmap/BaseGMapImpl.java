/*
 * Shared base for the Google Map feature classes: it holds the map, the Android context and the
 * Flutter method channel that subclasses use, turns plugin Position values into LatLng, and moves
 * the camera. The moveCameraCenter overloads all end in the four-argument form. That form centers
 * on a single point, or fits several points into view with padding. zoom() turns a ZoomLevel into
 * a fixed level and moves the camera itself, so one centering call can change the camera twice.
 */
package com.talvanor.gmap;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talvanor.map.bean.Position;
import com.talvanor.map.constants.ZoomLevel;
import com.talvanor.map.interfaces.IBaseMap;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * base api for google map
 */
abstract class BaseGMapImpl implements IBaseMap<LatLng> {

    private final static String TAG = "BaseGMapImpl";
    protected GoogleMap gMap;
    protected Context context;
    protected MethodChannel methodChannel;

    public BaseGMapImpl(Context context, GoogleMap map, MethodChannel methodChannel) {
        this.gMap = map;
        this.context = context;
        this.methodChannel = methodChannel;
    }

    @Override
    public LatLng getMapPosition(Position source, boolean needConvert) {
        // needConvert is not read here, and latitude and longitude are copied as they are.
        return new LatLng(source.getLatitude(), source.getLongitude());
    }

    @Override
    public List<LatLng> getMapPositions(List<Position> source, boolean needConvert) {

        // The result has the same order and size as source. A null source throws at source.size().
        List<LatLng> latLngList = new ArrayList<>(source.size());
        for (Position item : source) {
            latLngList.add(getMapPosition(item, needConvert));
        }
        return latLngList;
    }

  /**
   * move camera to specified position
   * @param pos center position
   * @param zoom zoom level
   */
  protected void moveCameraCenter(LatLng pos, ZoomLevel zoom) {
    // Padding 0 has no effect because a single point never takes the bounds branch, and the move
    // is always animated.
    moveCameraCenter(new ArrayList<LatLng>() {{
      add(pos);
    }}, zoom, 0, true);
  }

    /**
     * move camera so that the specified positions are visible
     * @param positions specified positions
     */
    protected void moveCameraCenter(List<LatLng> positions, int padding) {
        // A null zoom level only matters for a single position: zoom() then returns -1, so the
        // camera is centered and keeps its current zoom.
        moveCameraCenter(positions, null, padding, true);
    }

    @Override
    public void moveCameraCenter(List<LatLng> positions, ZoomLevel zoomLevel, int padding, boolean animate) {
        // A null or empty list leaves the camera where it is.
        if (positions != null && !positions.isEmpty()) {
            CameraUpdate cameraUpdate;
            if (positions.size() == 1) {
                // zoom() has already moved the camera by the time it returns. For example, town
                // jumps straight to 15 and then animates to the point at 15. For next and pre it
                // steps the zoom and returns -1, so only a plain recenter follows.
                float zoom = this.zoom(zoomLevel);
                if (zoom > 0) {
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(positions.get(0), zoom);
                } else {
                    cameraUpdate = CameraUpdateFactory.newLatLng(positions.get(0));
                }

            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng point : positions) {
                    builder.include(point);
                }
                // All points are included, and padding is the margin kept around the fitted
                // bounds.
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            }

            if (animate) {
                gMap.animateCamera(cameraUpdate);
            } else {
                gMap.moveCamera(cameraUpdate);
            }
        }
    }

    @Override
    public int zoom(ZoomLevel level) {
        // Null returns -1 without touching the camera.
        if (level == null) {
            return -1;
        }
        // -1 is the result for next, pre and any level not listed, so callers treat a result of 0
        // or less as "no fixed zoom".
        int zoom = -1;
        CameraUpdate cameraUpdate = null;
        switch (level) {
            case street:
                zoom = 17;
                break;
            case town:
                zoom = 15;
                break;
            case city:
                zoom = 13;
                break;
            case province:
                zoom = 11;
                break;
            case country:
                zoom = 9;
                break;
            case min:
                zoom = 1;
                break;
            case max:
                zoom = 20;
                break;
            case next:
                cameraUpdate = CameraUpdateFactory.zoomIn();
                break;
            case pre:
                cameraUpdate = CameraUpdateFactory.zoomOut();
                break;
        }

        // Only the fixed levels get here without an update. For example, city builds zoomTo(13).
        if (cameraUpdate == null) {
            cameraUpdate = CameraUpdateFactory.zoomTo(zoom);
        }
        // The camera always jumps here and is never animated, whatever animate flag a caller of
        // moveCameraCenter passes.
        gMap.moveCamera(cameraUpdate);
        return zoom;
    }

}
