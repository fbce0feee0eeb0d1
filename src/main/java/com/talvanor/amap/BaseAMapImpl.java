/*
 * Shared base for the AMap feature implementations, holding the AMap, method channel and context
 * passed in by AMapView. It turns Position values into LatLng, either unchanged or converted from
 * GPS coordinates with a CoordinateConverter set up once in the constructor. moveCameraCenter
 * chooses between a single-point recentre and a bounding box, then applies a ZoomLevel through
 * zoom.
 */
package com.talvanor.amap;

import android.content.Context;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.talvanor.map.bean.Position;
import com.talvanor.map.constants.ZoomLevel;
import com.talvanor.map.interfaces.IBaseMap;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

abstract class BaseAMapImpl implements IBaseMap<LatLng> {

    private static final String TAG = "BaseAMapImpl";

    protected AMap aMap;
    protected MethodChannel methodChannel;
    protected Context context;
    /**
     * The converter and both DPoint fields are reused by every convert call, so each call
     * overwrites the previous values.
     */
    private CoordinateConverter converter;
    private DPoint dPoint;
    private DPoint source;


    public BaseAMapImpl(Context context, AMap aMap, MethodChannel methodChannel) {
        this.aMap = aMap;
        this.context = context;
        this.methodChannel = methodChannel;
        // The source type is fixed to GPS once here, and convert only swaps in the coordinate.
        converter = new CoordinateConverter(context.getApplicationContext());
        converter.from(CoordinateConverter.CoordType.GPS);
        source = new DPoint();
    }

    @Override
    public LatLng getMapPosition(Position position, boolean needConvert) {
        // A null Position yields null rather than throwing.
        if (position == null) {
            return null;
        }
        if (needConvert) {
            return convert(position.getLatitude(), position.getLongitude());
        } else {
            return new LatLng(position.getLatitude(), position.getLongitude());
        }
    }

    @Override
    public List<LatLng> getMapPositions(List<Position> pointList, boolean needConvert) {
        // Null entries from getMapPosition are kept, so the result has the same size and order as
        // pointList.
        List<LatLng> result = new ArrayList<>(pointList.size());
        for (Position point : pointList) {
            result.add(getMapPosition(point, needConvert));
        }
        return result;
    }

    protected void moveCameraCenter(final LatLng position, final ZoomLevel level) {
        // Wraps the single point in a list with padding 0 and animation on, so it takes the
        // changeLatLng path.
        moveCameraCenter(new ArrayList<LatLng>() {{
            add(position);
        }}, level, 0, true);
    }

    protected void moveCameraCenter(List<LatLng> positions, int padding) {
        // Passing a null level means the trailing zoom call changes nothing.
        moveCameraCenter(positions, null, padding, true);
    }

    @Override
    public void moveCameraCenter(List<LatLng> positions, ZoomLevel level, int padding, boolean animate) {
        if (positions != null && !positions.isEmpty()) {
            CameraUpdate cameraUpdate;
            // One point only recentres at the current zoom, while two or more are fitted into a
            // bounds box inset by padding.
            if (positions.size() == 1) {
                cameraUpdate = CameraUpdateFactory.changeLatLng(positions.get(0));
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng position : positions) {
                    builder.include(position);
                }
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            }
            if (animate) {
                aMap.animateCamera(cameraUpdate);
            } else {
                aMap.moveCamera(cameraUpdate);
            }
        }

        // zoom runs even when positions is null or empty, and it applies its change with
        // moveCamera regardless of animate.
        zoom(level);
    }

    @Override
    public int zoom(ZoomLevel zoomLevel) {
        // Returns -1 for null, next and pre, and otherwise the fixed level, e.g. city gives
        // zoomTo(13) and returns 13.
        CameraUpdate cameraUpdate = null;
        int zoom = -1;
        if (zoomLevel == null) {
            return zoom;
        }
        switch (zoomLevel) {
            case next:
                cameraUpdate = CameraUpdateFactory.zoomIn();
                break;
            case pre:
                cameraUpdate = CameraUpdateFactory.zoomOut();
                break;
            case min:
                zoom = 3;
                break;
            case country:
                zoom = 9;
                break;
            case province:
                zoom = 11;
                break;
            case city:
                zoom = 13;
                break;
            case town:
                zoom = 15;
                break;
            case street:
                zoom = 17;
                break;
            case max:
                zoom = 19;
                break;
        }

        // Only next and pre set cameraUpdate directly, and every other level falls through to
        // zoomTo.
        if (cameraUpdate == null) {
            cameraUpdate = CameraUpdateFactory.zoomTo(zoom);
        }
        aMap.moveCamera(cameraUpdate);
        return zoom;
    }

    // Converts a GPS (WGS84) coordinate into the map's coordinate system
    private LatLng convert(double latitude, double longitude) {
        try {
            // Any failure inside the converter is caught and reported as null.
            source.setLatitude(latitude);
            source.setLongitude(longitude);
            converter.coord(source);
            dPoint = converter.convert();
            return new LatLng(dPoint.getLatitude(), dPoint.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected int dp2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 + 0.5 = 28 px.
        return (int) (dipValue * scale + 0.5f);
    }

}
