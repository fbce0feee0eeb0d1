// Stand-in for AMap's map controller (com.amap.api.maps.AMap; its renderer is native and the SDK
// at the needed version is not served). Keeps the camera, overlays, layers and listeners it is
// given and logs each change (tag AMap). The camera is a Web Mercator projection from its target,
// zoom and the view's size; every move calls the camera listener's change and finish. The map
// view reports taps (marker click listener when the tap is on a marker's icon) and long presses.
package com.amap.api.maps;

import android.graphics.Point;
import android.util.Log;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AMap {
    private static final String TAG = "AMap";
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final AtomicInteger overlays = new AtomicInteger();
    /** Until moved, the camera looks at Beijing, zoom 10. */
    private volatile CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
    private volatile int width;
    private volatile int height;
    private OnMapLoadedListener mapLoadedListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapLongClickListener mapLongClickListener;

    AMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, "camera");
    }

    /** Lands at once: the stand-in draws nothing in between. */
    public void animateCamera(CameraUpdate update) {
        move(update, "camera (animated)");
    }

    private void move(CameraUpdate update, String what) {
        CameraPosition position;
        synchronized (this) {
            position = update.apply(camera, width, height);
            camera = position;
        }
        Log.i(TAG, what + " " + position + " view " + width + "x" + height);
        // Every move gives exactly one change and one finish, both with the end position, whereas
        // an animated move in the SDK reports positions along the way first.
        OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            listener.onCameraChange(position);
            listener.onCameraChangeFinish(position);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width, height);
    }

    /** Metres one pixel spans at the camera's target. */
    public float getScalePerPixel() {
        CameraPosition position = camera;
        return (float) (2 * Math.PI * AMapUtils.EARTH_RADIUS * Math.cos(Math.toRadians(position.target.latitude))
                / (256 * Math.pow(2, position.zoom)));
    }

    public void setMapType(int type) {
        // Only logged: the type is not kept and neither the projection nor taps change, whereas
        // the SDK switches the base map between normal and satellite tiles.
        Log.i(TAG, "map type " + (type == MAP_TYPE_SATELLITE ? "satellite" : type == MAP_TYPE_NORMAL ? "normal" : type));
    }

    public void setTrafficEnabled(boolean enabled) {
        Log.i(TAG, "traffic layer " + (enabled ? "on" : "off"));
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        Log.i(TAG, "my location style " + style);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only logged: no location is sought and no dot is drawn, whereas the SDK turns on its
        // location layer and shows the device's place in the given style.
        Log.i(TAG, "my location " + (enabled ? "on" : "off"));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "marker#" + overlays.incrementAndGet(), options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(this, "circle#" + overlays.incrementAndGet(), options);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(this, "polygon#" + overlays.incrementAndGet(), options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(this, "polyline#" + overlays.incrementAndGet(), options);
    }

    /** The view's size; the first one loads the map. */
    void setSize(int width, int height) {
        boolean first = this.width == 0 && this.height == 0;
        this.width = width;
        this.height = height;
        Log.i(TAG, "view " + width + "x" + height);
        if (first && mapLoadedListener != null) {
            mapLoadedListener.onMapLoaded();
        }
    }

    /** A tap: the marker click listener gets the top clickable marker whose icon is under it. */
    void tap(int x, int y) {
        markers.removeIf(Marker::isRemoved);
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker marker : markers) {
            if (marker.isClickable() && marker.getPosition() != null && !marker.getIcons().isEmpty()
                    && (hit == null || marker.getZIndex() >= hit.getZIndex())) {
                BitmapDescriptor icon = marker.getIcons().get(0);
                Point at = projection.toScreenLocation(marker.getPosition());
                float left = at.x - marker.getAnchorU() * icon.getWidth();
                float top = at.y - marker.getAnchorV() * icon.getHeight();
                if (x >= left && x < left + icon.getWidth() && y >= top && y < top + icon.getHeight()) {
                    hit = marker;
                }
            }
        }
        Log.i(TAG, "tap " + x + "," + y + (hit == null ? " at " + projection.fromScreenLocation(new Point(x, y)) : " on " + hit));
        if (hit != null && markerClickListener != null) {
            // The listener's boolean is ignored here, whereas in the SDK returning false lets the
            // map's own handling of the click go on.
            markerClickListener.onMarkerClick(hit);
        }
    }

    void longPress(int x, int y) {
        LatLng latLng = getProjection().fromScreenLocation(new Point(x, y));
        Log.i(TAG, "long press " + x + "," + y + " at " + latLng);
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(latLng);
        }
    }

    void destroy() {
        markers.clear();
        Log.i(TAG, "destroyed");
    }
}
